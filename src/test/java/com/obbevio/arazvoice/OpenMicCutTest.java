package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

/**
 * How the open microphone cuts utterances out of what it hears: a start after 100 ms of voice with
 * 300 ms kept from before, an end after 700 ms of silence keeping 200 ms of it, at least 0.6 s.
 * What it sends to Whisper is read back in 20 ms frames: 1 voiced, 0 silent.
 */
class OpenMicCutTest {

    private static String frames(byte[] wav) throws Exception {
        byte[] pcm = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav)).readAllBytes();
        var out = new StringBuilder();
        for (int frame = 0; frame < pcm.length; frame += 640) {
            double sum = 0;
            for (int i = frame; i < frame + 640; i += 2) {
                short sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                sum += sample * (double) sample;
            }
            out.append(Math.sqrt(sum / 320) > 1000 ? '1' : '0');
        }
        return out.toString();
    }

    private static String pattern(int... silentThenVoiced) {
        var out = new StringBuilder();
        for (int i = 0; i < silentThenVoiced.length; i++) out.append(String.valueOf(i % 2).repeat(silentThenVoiced[i]));
        return out.toString();
    }

    @Test
    void cutsUtterancesByLoudness() throws Exception {
        try (var whisper = new CannedServer(200, "{\"text\": \"\"}")) {
            var game = TestGame.launch("\"acikMikrofon\": true", "\"anahtar\": \"gsk_player\"");
            Settings.get().groqUrl = whisper.url();

            // A 80 ms click starts nothing; a pause of 680 ms does not end the utterance.
            System.setProperty("araz.mic.wav", Sound.micFile(0.5, 0.08, 0.2, 0.4, 0.68, 0.3, 1.0));
            game.joinAndTalk("Cut");
            game.tickUntil(() -> whisper.calls.size() == 1, 6, "an utterance");
            assertEquals(pattern(10, 20, 34, 15, 10), frames(whisper.calls.get(0).file()));

            // 700 ms of silence ends one: 0.5 s long, it is dropped; the next, of 0.6 s, is sent.
            game.host.leave();
            System.setProperty("araz.mic.wav", Sound.micFile(0.3, 0.1, 0.7, 0.4, 1.0));
            game.joinAndTalk("Cut");
            game.tickUntil(() -> whisper.calls.size() == 2, 6, "an utterance");
            assertEquals(pattern(0, 20, 10), frames(whisper.calls.get(1).file()));
        }
    }
}
