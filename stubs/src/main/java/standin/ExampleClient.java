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
//   screen             show the open screen again
//   wait SECONDS       let the game run before the next line (for scripted input)
//   leave, quit        leave the world; leave and quit
package standin;

import com.obbevio.araz.ArazSpeechPayload;
import com.obbevio.araz.platform.ClientPlatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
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
            }
            host.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
    }
}
