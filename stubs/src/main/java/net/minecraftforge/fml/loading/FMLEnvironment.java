// Stand-in for Forge's FMLEnvironment: the side this game runs as, set by the host at launch.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist;

    private FMLEnvironment() {
    }
}
