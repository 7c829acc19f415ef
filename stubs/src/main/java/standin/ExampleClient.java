// The example: a console client that does the host's part for the mod, as the game and Forge
// would, so that a person can try it. It launches the mod, joins a world with one Araz a few blocks
// away (the base mod announces its channels and lets Araz talk), ticks 20 times a second on its
// client thread, and prints every chat line, overlay line, opened screen, played sound and sent
// packet. Lines typed on standard input:
//   /arazvoice ...     a chat command
//   hold, release      hold or release the push-to-talk key
//   press N            press button N of the open screen
//   type N TEXT        type TEXT into box N of the open screen
//   mods               open the mod's screen from the mods list
//   status N           the base mod's server sends a status (1 talks, 0 locked, 2 hunting, 3 dead)
//   line KEY           the base mod has Araz say a game line (a key of its lang file)
//   give ITEM N        the player picks up N of an item (a name the item registry knows)
//   mine BLOCK         a block of that kind in front of the player is broken through gameMode
//   place N            the player right-clicks N free spots in front of them with the held item
//   attack KIND        a creature of that kind appears beside the player, who hits it until it dies
//   hurt CAUSE AMOUNT  the player takes damage of that cause (e.g. fall, lava, drown)
//   respawn            the player is made again at the spawn, as after death
//   sleep              the player lies down in a bed, or gets up again
//   portal DIMENSION   the player goes through a portal into nether, end or overworld
//   screen             show the open screen again
//   wait SECONDS       let the game run before the next line (for scripted input)
//   leave, quit        leave the world; leave and quit
package standin;

import com.obbevio.araz.ArazSpeechPayload;
import com.obbevio.araz.platform.ClientPlatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

public final class ExampleClient {
    private static final String TALK_KEY = "key.araz_voice.konus";

    private ExampleClient() {
    }

    public static void main(String[] args) throws Exception {
        GameHost host = GameHost.launch(Path.of(args.length > 0 ? args[0] : "run/config"), Dist.CLIENT);
        host.join(args.length > 1 ? args[1] : "New World");
        host.tick();
        host.status(1);
        // The game fills its item and block registries as it starts.
        MethodHandles.lookup().ensureInitialized(Items.class);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (var reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) input.add(line.strip());
            } catch (IOException ignored) {
                // The console closed: nothing more is typed.
            }
        }, "console");
        console.setDaemon(true);
        console.start();
        System.out.println("Ready. Type /arazvoice <words>, hold, release, press N, type N TEXT, mods, status N, line KEY, "
                + "give ITEM N, mine BLOCK, place N, attack KIND, hurt CAUSE AMOUNT, respawn, sleep, portal DIMENSION, "
                + "screen, wait S, leave, quit.");
        long next = System.nanoTime();
        long waitUntil = 0;
        boolean joined = true;
        while (true) {
            String line = System.nanoTime() >= waitUntil ? input.poll() : null;
            if (line != null && !line.isEmpty()) {
                String[] words = line.split("\\s+", 3);
                try {
                    switch (words[0]) {
                        case "hold" -> host.key(TALK_KEY).setDown(true);
                        case "release" -> host.key(TALK_KEY).setDown(false);
                        case "press" -> host.press(Integer.parseInt(words[1]));
                        case "type" -> host.type(Integer.parseInt(words[1]), words.length > 2 ? words[2] : "");
                        case "mods" -> host.openModConfig();
                        case "status" -> host.status(Integer.parseInt(words[1]));
                        case "line" -> ClientPlatform.I.receive(new ArazSpeechPayload(words[1]));
                        case "give" -> host.give(named(BuiltInRegistries.ITEM, words[1]),
                                words.length > 2 ? Integer.parseInt(words[2]) : 1);
                        case "mine" -> {
                            BlockPos spot = ahead(host.mc.player, 2, 0).above();
                            host.mc.level.setBlock(spot, named(BuiltInRegistries.BLOCK, words[1]).defaultBlockState());
                            host.mc.gameMode.destroyBlock(spot);
                        }
                        case "place" -> place(host, Integer.parseInt(words[1]));
                        case "attack" -> {
                            LocalPlayer player = host.mc.player;
                            LivingEntity creature = host.spawn(named(BuiltInRegistries.ENTITY_TYPE, words[1]),
                                    player.getX() + 2, player.getY(), player.getZ());
                            while (!creature.isDeadOrDying()) host.attack(creature, 5);
                        }
                        case "hurt" -> host.mc.player.hurt(new DamageSource(words[1], null, null), Float.parseFloat(words[2]));
                        case "respawn" -> host.respawn();
                        case "sleep" -> host.mc.player.setSleeping(!host.mc.player.isSleeping());
                        case "portal" -> {
                            switch (words[1]) {
                                case "nether" -> host.changeDimension(Level.NETHER, "nether_wastes");
                                case "end" -> host.changeDimension(Level.END, "the_end");
                                case "overworld" -> host.changeDimension(Level.OVERWORLD, "dark_forest");
                                default -> throw new IllegalArgumentException("no such dimension: " + words[1]);
                            }
                        }
                        case "screen" -> Minecraft.show("screen", host.mc.gui.screen() == null
                                ? "(none)" : host.mc.gui.screen().describe());
                        case "wait" -> waitUntil = System.nanoTime() + (long) (Double.parseDouble(words[1]) * 1e9);
                        case "leave" -> {
                            if (joined) host.leave();
                            joined = false;
                        }
                        case "quit" -> {
                            if (joined) host.leave();
                            // Lets the mod's background writers finish before the game closes.
                            Thread.sleep(500);
                            System.exit(0);
                        }
                        default -> {
                            if (line.startsWith("/")) host.chat(line);
                            else System.out.println("Unknown: " + line);
                        }
                    }
                } catch (RuntimeException e) {
                    System.out.println("Could not do that: " + e);
                }
                // While the player is dead, the death screen holds the next line a second, as the game's
                // respawn button waits before it works.
                if (host.mc.player != null && host.mc.player.isDeadOrDying())
                    waitUntil = Math.max(waitUntil, System.nanoTime() + 1_000_000_000L);
            }
            host.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
    }

    /** What a registry holds under a name such as "stone" or "minecraft:stone". */
    private static <T> T named(Registry<T> registry, String name) {
        T value = registry.get(Identifier.parse(name));
        if (value == null) throw new IllegalArgumentException("no such kind: " + name);
        return value;
    }

    /** The ground block (under the player's feet) that lies a distance ahead and to the side of where they look. */
    private static BlockPos ahead(LocalPlayer player, double distance, double side) {
        Vec3 view = player.getViewVector(1);
        Vec3 forward = new Vec3(view.x, 0, view.z).normalize();
        return BlockPos.containing(player.getX() + forward.x * distance - forward.z * side, player.getY() - 1,
                player.getZ() + forward.z * distance + forward.x * side);
    }

    /** Right-clicks the top of n ground blocks in front of the player, in rows, skipping those already built on. */
    private static void place(GameHost host, int n) {
        for (int i = 0; n > 0; i++) {
            BlockPos ground = ahead(host.mc.player, 2 + i / 9, i % 9 - 4);
            if (!host.mc.level.getBlockState(ground.above()).isAir()) continue;
            host.useItemOn(ground, Direction.UP);
            n--;
        }
    }
}
