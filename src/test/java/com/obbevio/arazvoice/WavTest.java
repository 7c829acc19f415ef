/*
 * Checks WAV handling in both directions. Microphone.wav wraps raw PCM in a WAV header that Java
 * Sound reads back with the same format, length and bytes. AudioOutput.readWav turns 16-bit mono,
 * 16-bit stereo and 8-bit unsigned WAVs into float samples and reports the rate through a
 * one-element array. It returns null for bytes that are not audio.
 */
package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

/** The recording wrapped as WAV for Whisper, and a voice's WAV read back as samples. */
class WavTest {

    @Test
    void wrapsTheRecordingAsWav() throws Exception {
        byte[] pcm = Sound.pcm(0.01, 0.02);
        byte[] wav = Microphone.wav(pcm, 16000, 1);
        var in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
        assertEquals(Sound.MIC.toString(), in.getFormat().toString());
        // 480 frames at 16000 Hz is 0.03 s of sound.
        assertEquals(480, in.getFrameLength());
        assertArrayEquals(pcm, in.readAllBytes());

        // For 8 data bytes in stereo: the RIFF size at offset 4 is 36 + 8 = 44, the byte rate at
        // 28 is 22050 × 2 channels × 2 bytes, the block align at 32 is 4, and the data size at 40
        // is 8.
        var header = ByteBuffer.wrap(Microphone.wav(new byte[8], 22050, 2)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44, header.getInt(4));
        assertEquals(22050 * 4, header.getInt(28));
        assertEquals(4, header.getShort(32));
        assertEquals(8, header.getInt(40));
    }

    @Test
    void readsAnyPcmWavAsMonoSamples() throws Exception {
        int[] rate = new int[1];
        // Read as little-endian 16-bit and divided by 32768: 0x4000 gives 0.5, 0xC000 gives -0.5,
        // and 0x7FFF gives 32767/32768.
        byte[] mono = {0, 0x40, 0, (byte) 0xC0, (byte) 0xFF, 0x7F};
        assertArrayEquals(new float[] {0.5f, -0.5f, 32767 / 32768f}, AudioOutput.readWav(Microphone.wav(mono, 16000, 1), rate));
        assertEquals(16000, rate[0]);

        // Stereo: the channels are averaged.
        byte[] stereo = {0, 0x40, 0, 0x20, 0, (byte) 0xC0, 0, 0};
        // The first frame averages 0.5 and 0.25 to 0.375; the second averages -0.5 and 0 to -0.25.
        assertArrayEquals(new float[] {0.375f, -0.25f}, AudioOutput.readWav(Microphone.wav(stereo, 22050, 2), rate));
        assertEquals(22050, rate[0]);

        // 8-bit unsigned, as Java Sound writes it.
        var out = new ByteArrayOutputStream();
        byte[] bytes = {(byte) 0x80, (byte) 0xC0, 0x40};
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), new AudioFormat(8000, 8, 1, false, false), 3),
                AudioFileFormat.Type.WAVE, out);
        // With unsigned bytes, 0x80 is silence, 0xC0 is +64/128 and 0x40 is -64/128; the 1/128
        // tolerance allows one 8-bit step.
        assertArrayEquals(new float[] {0, 0.5f, -0.5f}, AudioOutput.readWav(out.toByteArray(), rate), 1 / 128f);
        assertEquals(8000, rate[0]);

        // An error body, such as a JSON reply, gives null rather than samples.
        assertNull(AudioOutput.readWav("{\"error\": \"not audio\"}".getBytes(), rate));
    }
}
