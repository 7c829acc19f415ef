package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** The loudness figures of a recording and when they count as silence. */
class LoudnessTest {

    /** Square waves of ±amplitude, 320 samples (20 ms) each, then {@code extra} samples of the last one. */
    private static byte[] segments(int extra, int... amplitudes) {
        var out = new byte[(amplitudes.length * 320 + extra) * 2];
        for (int i = 0; i < out.length / 2; i++) {
            int a = amplitudes[Math.min(amplitudes.length - 1, i / 320)], v = i % 2 == 0 ? a : -a;
            out[2 * i] = (byte) v;
            out[2 * i + 1] = (byte) (v >> 8);
        }
        return out;
    }

    @Test
    void measuresTwentyMillisecondSegments() {
        // 100 segments, loudest first: the floor is the 20th percentile, the loudest the 97th.
        int[] amplitudes = IntStream.range(0, 100).map(i -> (99 - i) * 10).toArray();
        var levels = Microphone.loudness(segments(0, amplitudes));
        assertEquals(190, levels.noiseFloor(), 1e-9);
        assertEquals(960, levels.loudest(), 1e-9);
        assertEquals(990, levels.peak());
        assertEquals(Math.sqrt(IntStream.of(amplitudes).mapToDouble(a -> a * (double) a).sum() / 100), levels.rms(), 1e-9);

        // Samples past the last whole segment belong to it; a full negative sample peaks at 32768.
        levels = Microphone.loudness(segments(60, 0, -32768));
        assertEquals(Math.sqrt(380 * 32768.0 * 32768 / 700), levels.rms(), 1e-6);
        assertEquals(32768, levels.peak());
    }

    @Test
    void silenceIsWhatNeverRisesClearlyAboveTheFloor() {
        assertTrue(new Microphone.Loudness(0, 0, 119, 0).isSilent());
        assertFalse(new Microphone.Loudness(0, 0, 120, 0).isSilent());
        assertTrue(new Microphone.Loudness(0, 100, 299, 0).isSilent());
        assertFalse(new Microphone.Loudness(0, 100, 300, 0).isSilent());
        assertTrue(new Microphone.Loudness(0, 250, 599, 0).isSilent());
        assertFalse(new Microphone.Loudness(0, 250, 600, 0).isSilent());
    }
}
