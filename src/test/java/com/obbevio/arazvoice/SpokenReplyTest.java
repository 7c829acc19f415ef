package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.obbevio.araz.ArazSpeechPayload;
import com.obbevio.araz.platform.ClientPlatform;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 8: every line Araz says is voiced and played, with spoken replies on. */
class SpokenReplyTest {
    private TestGame game;

    /** Ticks until the speaker file holds audio, and returns its sample rate. */
    private double played(Path speaker) {
        // Waits for more than 0.2 s of audio, not just for the file to exist, with a 15 s limit.
        game.tickUntil(() -> Sound.secondsAndRate(speaker)[0] > 0.2, 15, "audio at the speaker");
        // The sample rate tells the voices apart in this test: 24000 for Groq, 22050 for the
        // others.
        return Sound.secondsAndRate(speaker)[1];
    }

    private long requests(String start) {
        return game.web.requests().stream().filter(r -> r.startsWith(start)).count();
    }

    @Test
    void speaksEveryLine() throws Exception {
        game = TestGame.launch("\"sesliCevap\": true", "\"anahtar\": \"gsk_player\"", "\"elevenAnahtar\": \"sk_player\"")
                .joinAndTalk("Voice");

        // He breathes while he thinks: the reply waits for the next tick.
        Path breath = Sound.speakerFile();
        game.host.chat("/arazvoice Araz, hello");
        // Sleeps without ticking: the reply waits for a tick, so any audio arriving here is the
        // breath.
        for (long end = System.nanoTime() + 5_000_000_000L; Sound.secondsAndRate(breath)[0] < 0.2; Thread.sleep(10)) {
            if (System.nanoTime() > end) fail("no breath while he thinks");
        }

        // ElevenLabs does not know the default voice: the first male voice it lists is taken and kept.
        assertEquals(22050, played(Sound.speakerFile()));
        // Requests are recorded as method, path and status.
        assertTrue(game.web.requests().containsAll(List.of("POST /v1/text-to-speech/nPczCjzI2devNBz1zQrb 404",
                "GET /v1/voices 200", "POST /v1/text-to-speech/standinMaleVoice01 200")));
        assertTrue(game.read(game.config.resolve("araz_voice.json")).contains("\"elevenSes\": \"standinMaleVoice01\""));

        // A rejected ElevenLabs key: skipped, announced once, not asked again; Groq speaks English.
        Settings.get().elevenKey = "rejected";
        // Delivers a speech payload straight to the client, as the server would.
        ClientPlatform.I.receive(new ArazSpeechPayload("araz.soz.tanisma"));
        assertEquals(24000, played(Sound.speakerFile()));
        // From an Araz at the player's right, the voice is louder on the right.
        game.host.araz.setPos(-5.5, 64, 0.5);
        Path right = Sound.speakerFile();
        ClientPlatform.I.receive(new ArazSpeechPayload("araz.soz.sunak.donus"));
        assertEquals(24000, played(right));
        double[] levels = Sound.leftAndRight(right);
        // The right channel's RMS must be more than five times the left's.
        assertTrue(levels[1] > 5 * levels[0], levels[0] + " left, " + levels[1] + " right");
        // One 401 across two lines: the rejected key is not tried again.
        assertEquals(1, requests("POST /v1/text-to-speech/standinMaleVoice01 401"));
        assertEquals(2, requests("POST /openai/v1/audio/speech 200"));
        assertEquals(1, game.chatCount("Voice by ElevenLabs skipped: Invalid API key."));

        // Only the chosen provider: the computer's own voice.
        Settings.get().ttsProvider = SpeechSynthesizer.SYSTEM;
        ClientPlatform.I.receive(new ArazSpeechPayload("araz.soz.sunak.canli"));
        assertEquals(22050, played(Sound.speakerFile()));
        // Counted without a status: no Groq request was added once only the system voice was
        // chosen.
        assertEquals(2, requests("POST /openai/v1/audio/speech"));
    }
}
