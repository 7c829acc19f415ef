package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbevio.araz.platform.ArazPacket;
import com.obbevio.araz.platform.ClientPlatform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import standin.GameHost;
import standin.web.WebServices;

/**
 * The game with the mod loaded as Forge loads it, and the web services stand-in, for one test
 * class (each class runs in a JVM of its own). The settings file is written before the mod starts:
 * the services point at the stand-in, and unprompted talk, the open microphone and spoken replies
 * are off unless the given JSON fields say otherwise.
 */
final class TestGame {
    final WebServices web;
    final Path config;
    final GameHost host;

    private TestGame(WebServices web, Path config, GameHost host) {
        this.web = web;
        this.config = config;
        this.host = host;
    }

    /** Starts the game; {@code fields} are extra JSON members of araz_voice.json, e.g. "\"anahtar\": \"gsk_x\"". */
    static TestGame launch(String... fields) {
        try {
            var web = WebServices.start(0);
            var config = Files.createTempDirectory("araz_voice");
            // These defaults come first in the JSON. The tests rely on a later member from fields,
            // such as "sesliCevap": true, taking effect over them.
            var json = new StringBuilder("{\"kendiliginden\": false, \"acikMikrofon\": false, \"sesliCevap\": false");
            for (var service : new String[] {"groqAdres\": \"%s/openai/v1/", "geminiAdres\": \"%s/v1beta/openai/",
                    "elevenAdres\": \"%s/v1/", "ollamaAdres\": \"%s/v1/"}) {
                json.append(", \"").append(service.formatted(web.url())).append('"');
            }
            // Appended after the service addresses, so a test can give a service another address,
            // as SpeechFilterTest and TypedTalkTest do.
            for (var field : fields) json.append(", ").append(field);
            // Written before GameHost.launch so the mod reads these settings when it starts.
            Files.writeString(config.resolve("araz_voice.json"), json.append('}'));
            return new TestGame(web, config, GameHost.launch(config, Dist.CLIENT));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Joins a world, and the base mod's server lets Araz talk. */
    TestGame joinAndTalk(String world) {
        host.join(world);
        // One tick lets the join settle before the status is set.
        host.tick();
        host.status(1);
        return this;
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) host.tick();
    }

    /** Ticks, as the game would, until the condition holds; fails after the given seconds. */
    void tickUntil(BooleanSupplier condition, double seconds, String what) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        // The condition is checked before the first tick, so one that already holds returns
        // without ticking.
        while (!condition.getAsBoolean()) {
            // The chat so far goes into the failure message to show what did happen.
            if (System.nanoTime() > end) fail("timed out waiting for " + what + "; chat: " + chat());
            host.tick();
            try {
                // A short sleep between ticks gives background work, such as answers and file
                // writes, time to finish.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing the test.
                Thread.currentThread().interrupt();
                fail(e);
            }
        }
    }

    /** Ticks in bursts of 20, pausing a moment for answers on their way, until the condition holds. */
    void tickFastUntil(BooleanSupplier condition, double seconds, String what) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out waiting for " + what + "; chat: " + chat());
            // The condition is only checked between bursts of 20 ticks. A condition with side
            // effects therefore runs once per 20 ticks.
            ticks(20);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail(e);
            }
        }
    }

    /** Every chat line so far, as shown. */
    List<String> chat() {
        return host.mc.gui.hud.getChat().messages().stream().map(Component::getString).toList();
    }

    boolean chatHas(String text) {
        return chat().stream().anyMatch(line -> line.contains(text));
    }

    long chatCount(String text) {
        return chat().stream().filter(line -> line.contains(text)).count();
    }

    /** Waits until a chat line holds the text, and returns that line. */
    String awaitChat(String text) {
        tickUntil(() -> chatHas(text), 15, "a chat line with \"" + text + "\"");
        // The reduce keeps the last matching line, so an older line with the same text is not
        // returned.
        return chat().stream().filter(line -> line.contains(text)).reduce((a, b) -> b).orElseThrow();
    }

    List<ArazPacket> sent() {
        return ClientPlatform.I.sent();
    }

    /** The memory file of a local world. */
    Path memoryFile(String world) {
        return config.resolve("araz_voice/hafiza/dunya_" + world + ".json");
    }

    /** Writes a local world's memory file, as an earlier visit would have left it. */
    void writeMemory(String world, String json) {
        try {
            Files.createDirectories(memoryFile(world).getParent());
            Files.writeString(memoryFile(world), json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits until the world's memory file (written in the background) holds the text; returns it as JSON. */
    JsonObject awaitMemory(String world, String text) {
        Path file = memoryFile(world);
        awaitFile(file, text);
        return JsonParser.parseString(read(file)).getAsJsonObject();
    }

    /** Waits until the file exists and holds the text. */
    void awaitFile(Path file, String text) {
        // The existence check comes first because read throws on a missing file. The text check
        // guards against a file that is still only partly written.
        tickUntil(() -> Files.exists(file) && read(file).contains(text), 15, "\"" + text + "\" in " + file.getFileName());
    }

    String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
