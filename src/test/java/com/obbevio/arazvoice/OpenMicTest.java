package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbevio.araz.ArazSpeechPayload;
import com.obbevio.araz.platform.ClientPlatform;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/** Job 7: the open microphone, while Araz can talk and no screen is open. */
class OpenMicTest {
    private TestGame game;

    private long arazLines() {
        return game.chat().stream().filter(line -> line.startsWith("Araz: ")).count();
    }

    private void tickFor(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        game.tickUntil(() -> System.nanoTime() >= end, seconds + 5, "time to pass");
    }

    @Test
    void hearsUtterancesWhileOpen() {
        // Two utterances of 0.6 s, 4.4 s apart (past the 3 s the mic is muted after his line):
        // without a key only the first gets a recorded line.
        System.setProperty("araz.mic.wav", Sound.micFile(0.3, 0.6, 4.4, 0.6, 0.3));
        game = TestGame.launch("\"acikMikrofon\": true");
        game.host.join("Open");
        game.ticks(2);
        assertFalse(OpenMic.isOpen(), "not before the server lets Araz talk");
        game.host.status(1);
        game.ticks(1);
        assertTrue(OpenMic.isOpen());
        assertEquals(1, game.chatCount("without a key Araz only answers with recorded lines"));
        game.tickUntil(() -> arazLines() == 1, 5, "a recorded line");
        tickFor(5.6);
        assertEquals(1, arazLines());

        // With a key: an utterance naming Araz is transcribed and answered.
        Settings.get().key = "gsk_player";
        game.host.mc.gui.setScreen(new Screen(Component.literal("Pause")));
        game.ticks(1);
        assertFalse(OpenMic.isOpen(), "closed while a screen is open");
        System.setProperty("araz.mic.wav", Sound.micFile(0.3, 0.1, 0.3, 0.2, 1.0));
        game.host.mc.gui.setScreen(null);
        game.ticks(1);
        assertTrue(OpenMic.isOpen());
        game.awaitChat("> Araz hello.");
        game.tickUntil(() -> arazLines() == 2, 5, "his answer");

        game.host.key("key.araz_voice.konus").setDown(true);
        game.ticks(1);
        assertFalse(OpenMic.isOpen(), "closed while the key is held");
        game.host.key("key.araz_voice.konus").setDown(false);
        game.ticks(1);
        game.host.leave();
        assertFalse(OpenMic.isOpen(), "closed on leaving");

        // Words not naming him, within 30 s of a line of his, are answered too.
        System.setProperty("araz.mic.wav", Sound.micFile(0.3, 0.2, 0.3, 0.5, 1.0));
        game.joinAndTalk("Open");
        ClientPlatform.I.receive(new ArazSpeechPayload("araz.soz.fisilti.adim"));
        game.awaitChat("> Hello there.");
        game.tickUntil(() -> arazLines() == 3, 5, "his answer");
        assertEquals(1, game.chatCount("The open microphone is on"));
    }
}
