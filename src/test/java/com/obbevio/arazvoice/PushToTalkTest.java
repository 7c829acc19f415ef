package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.Test;

/** Job 6: hold the push-to-talk key, speak, release it. */
class PushToTalkTest {
    private TestGame game;
    private KeyMapping key;

    /** Holds the key for the given seconds of real time while the game ticks, then releases it. */
    private void hold(double seconds) {
        key.setDown(true);
        long end = System.nanoTime() + (long) (seconds * 1e9);
        game.tickUntil(() -> System.nanoTime() >= end, seconds + 5, "the key to be held");
        key.setDown(false);
        game.host.tick();
    }

    @Test
    void recordsWhileTheKeyIsHeld() {
        game = TestGame.launch().joinAndTalk("Talk");
        key = game.host.key("key.araz_voice.konus");

        hold(0.1);
        assertEquals(1, game.chatCount("No Groq API key"));
        Settings.get().key = "gsk_player";

        // A computer without any microphone: Java Sound offers no line at all.
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        thread.setContextClassLoader(ClassLoader.getPlatformClassLoader());
        try {
            hold(0.1);
        } finally {
            thread.setContextClassLoader(loader);
        }
        assertEquals(1, game.chatCount("The microphone could not be opened."));

        // A tap under 0.2 s is dropped without a word, one under 0.5 s is announced.
        System.setProperty("araz.mic.wav", Sound.micFile(0, 3));
        hold(0.1);
        assertEquals(0, game.chatCount("Too short"));
        hold(0.35);
        assertEquals(1, game.chatCount("Too short: hold the key"));

        System.clearProperty("araz.mic.wav");
        hold(0.7);
        assertEquals(1, game.chatCount("Araz heard only silence."));

        // "Araz" (0.1 s of voice) and "hello" (0.2 s), as the stand-in Whisper hears them, from the
        // microphone chosen in the settings.
        Settings.get().microphone = "Stand-in microphone";
        System.setProperty("araz.mic.wav", Sound.micFile(0.1, 0.1, 0.3, 0.2, 0.2));
        key.setDown(true);
        game.host.tick();
        assertEquals("Araz is listening…", game.host.mc.gui.hud.overlay().getString());
        hold(1.0);
        assertEquals("Araz heard you…", game.host.mc.gui.hud.overlay().getString());
        game.awaitChat("> Araz hello.");
        game.tickUntil(() -> game.chat().stream().anyMatch(line -> line.startsWith("Araz: ")), 10, "his answer");
        assertTrue(game.web.requests().contains("POST /openai/v1/audio/transcriptions 200"));
    }
}
