// Stand-in for what the game and Forge do for the mod: launch it (config folder, side, the
// @Mod class constructed, key and command registration events), build a world with the player and
// one Araz a few blocks away, join and leave it, tick, and pass on what the player does (chat
// commands, keys, screen buttons and boxes, placing, hitting) and what befalls them (picking items
// up, respawning after death, going to another dimension); blocks are broken through gameMode.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.obbevio.araz.ArazStatusPayload;
import com.obbevio.araz.ArazVoiceHelloPayload;
import com.obbevio.araz.VoiceIntentPayload;
import com.obbevio.araz.platform.ClientPlatform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

public final class GameHost {
    /** The mod's entry class, as Forge finds it by its @Mod annotation. */
    private static final String ENTRYPOINT = "com.obbevio.arazvoice.platform.forge.ForgeAddonEntrypoint";
    /** The base mod's creature. */
    public static final EntityType<Entity> ARAZ = EntityType.register("araz:araz", 0.6f, 2.9f);

    public final Minecraft mc = Minecraft.getInstance();
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /** The keys the mod registered, as the controls screen lists them. */
    public final List<KeyMapping> keys = new ArrayList<>();
    public Entity araz;

    private GameHost() {
    }

    /** Starts the game with the mod on the given side, its config in the given folder. */
    public static GameHost launch(Path configDir, Dist dist) throws ReflectiveOperationException {
        FMLPaths.CONFIGDIR.set(configDir);
        FMLEnvironment.dist = dist;
        Class<?> entry = Class.forName(ENTRYPOINT);
        if (!"araz_voice".equals(entry.getAnnotation(Mod.class).value())) throw new IllegalStateException("not a mod: " + entry);
        entry.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext());
        GameHost host = new GameHost();
        RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent(host.keys::add));
        RegisterClientCommandsEvent.BUS.post(new RegisterClientCommandsEvent(host.dispatcher));
        return host;
    }

    /** Joins a local world: the player, and an Araz six blocks in front of them facing them. */
    public void join(String world) {
        join(new IntegratedServer(Path.of("saves", world)), null);
    }

    /** Joins a server by its address. */
    public void joinServer(String address) {
        join(null, new ServerData("Server", address));
    }

    private void join(IntegratedServer local, ServerData server) {
        // Every world is built the same: overworld, dark forest biome everywhere, clock at 1000. A
        // real save or server brings its own dimension, biomes and time.
        Level level = new Level(Level.OVERWORLD, biome("dark_forest"), 1000);
        mc.level = level;
        mc.setServer(local, server);
        LocalPlayer player = new LocalPlayer(level, RandomSource.create());
        player.setPos(0.5, 64, 0.5);
        level.addEntity(player);
        mc.player = player;
        araz = new Entity(ARAZ, level);
        araz.setPos(0.5, 64, 6.5);
        level.addEntity(araz);
        araz.lookAt(player.getEyePosition());
        player.lookAt(araz.getEyePosition());
        mc.gameMode = new MultiPlayerGameMode(mc);
        // The base mod's server announces its channels as the connection opens.
        ClientPlatform.I.setChannels(Set.of(VoiceIntentPayload.PACKET_TYPE, ArazVoiceHelloPayload.PACKET_TYPE));
        ClientPlayerNetworkEvent.LoggingIn.BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    private static ResourceKey<Biome> biome(String name) {
        return ResourceKey.create(Identifier.withDefaultNamespace("worldgen/biome"), Identifier.withDefaultNamespace(name));
    }

    /** A creature of the given kind at the position, with 20 health. */
    public LivingEntity spawn(EntityType<?> type, double x, double y, double z) {
        LivingEntity creature = new LivingEntity(type, mc.level, 20);
        creature.setPos(x, y, z);
        mc.level.addEntity(creature);
        return creature;
    }

    /** The player picks up a stack: it goes into the first free slot. */
    public void give(Item item, int count) {
        mc.player.getInventory().add(new ItemStack(item, count));
    }

    /**
     * The player right-clicks a face of a block with the main hand: Forge's event first; unless it is
     * cancelled, a block item places its block in the free space against that face, one used up
     * outside creative mode.
     */
    public void useItemOn(BlockPos pos, Direction face) {
        LocalPlayer player = mc.player;
        var event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, new BlockHitResult(pos, face));
        if (PlayerInteractEvent.RightClickBlock.BUS.post(event)) return;
        ItemStack held = player.getMainHandItem();
        BlockPos target = pos.relative(face);
        // Only air takes the block, and only in its default state. The game also places into
        // replaceable blocks such as tall grass, and turns blocks to suit the player.
        if (!(held.getItem() instanceof BlockItem item) || !mc.level.getBlockState(target).isAir()) return;
        mc.level.setBlock(target, item.getBlock().defaultBlockState());
        Inventory inventory = player.getInventory();
        if (!player.isCreative())
            inventory.setItem(inventory.selected, held.getCount() > 1 ? new ItemStack(item, held.getCount() - 1) : ItemStack.EMPTY);
    }

    /** The player hits a creature: Forge's event first; unless it is cancelled, the creature takes the damage. */
    public void attack(Entity target, float damage) {
        if (AttackEntityEvent.BUS.post(new AttackEntityEvent(mc.player, target))) return;
        if (target instanceof LivingEntity living) living.hurt(new DamageSource("player", mc.player, mc.player), damage);
    }

    /** After death the game makes a new player at the world's spawn, with full health and an empty inventory. */
    public void respawn() {
        mc.level.removeEntity(mc.player);
        LocalPlayer player = new LocalPlayer(mc.level, RandomSource.create());
        player.setPos(0.5, 64, 0.5);
        mc.level.addEntity(player);
        mc.player = player;
    }

    /** The player goes through a portal: the client gets a level of that dimension, holding the player. */
    public void changeDimension(ResourceKey<Level> dimension, String biome) {
        Level level = new Level(dimension, biome(biome), mc.level.getOverworldClockTime());
        mc.level.removeEntity(mc.player);
        // The same player object moves over, where the game builds a new LocalPlayer on a
        // dimension change.
        level.addEntity(mc.player);
        mc.level = level;
    }

    /** The base mod's server sends a status: 1 lets Araz talk. */
    public void status(int status) {
        ClientPlatform.I.receive(new ArazStatusPayload(status, 0, 0, 0, 0, 0));
    }

    public void leave() {
        ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        ClientPlatform.I.setChannels(Set.of());
        if (mc.gui.screen() != null) mc.gui.setScreen(null);
        mc.player = null;
        mc.level = null;
        mc.gameMode = null;
        mc.setServer(null, null);
    }

    /** One client tick: queued tasks run, the clock moves on, then the end-of-tick event. */
    public void tick() {
        mc.runTasks();
        if (mc.level != null) mc.level.tickTime();
        // Only the end-of-tick event is posted; Forge also posts one at the start of each tick.
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    /** A line typed into chat; one starting with "/" is a command, run as the chat screen closes. */
    public void chat(String line) {
        Screen before = mc.gui.screen();
        mc.gui.setScreen(new ChatScreen(line));
        try {
            // A line without "/" goes nowhere, where the game sends it to the server as chat.
            if (line.startsWith("/")) dispatcher.execute(line.substring(1), new CommandSourceStack());
        } catch (CommandSyntaxException e) {
            mc.gui.hud.getChat().addClientSystemMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
        }
        mc.gui.setScreen(before);
    }

    public KeyMapping key(String name) {
        return keys.stream().filter(k -> k.getName().equals(name)).findFirst().orElseThrow();
    }

    /** Presses the n-th widget (from 1) of the open screen, which must be a button. */
    public void press(int widget) {
        Screen screen = mc.gui.screen();
        if (!(widget(widget) instanceof Button button)) throw new IllegalArgumentException(widget + " is not a button");
        button.onPress();
        if (mc.gui.screen() == screen) Minecraft.show("screen", screen.describe());
    }

    /** Types text into the n-th widget (from 1) of the open screen, which must be a text box. */
    public void type(int widget, String text) {
        if (!(widget(widget) instanceof EditBox box)) throw new IllegalArgumentException(widget + " is not a text box");
        box.setValue(text);
    }

    private AbstractWidget widget(int n) {
        return mc.gui.screen().widgets().get(n - 1);
    }

    /** The mods list, and its config button for this mod. */
    public void openModConfig() {
        Screen mods = new Screen(Component.literal("Mods"));
        mc.gui.setScreen(mods);
        mc.gui.setScreen(MinecraftForge.configScreen().apply(mods));
    }
}
