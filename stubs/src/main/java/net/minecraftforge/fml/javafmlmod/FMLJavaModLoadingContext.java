// Stand-in for Forge's loading context, handed to a mod's constructor; this mod reads nothing
// from it.
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
