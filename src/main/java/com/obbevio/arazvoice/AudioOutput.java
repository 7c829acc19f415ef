package com.obbevio.arazvoice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays Araz's voice and his breathing while he thinks, each on its own daemon thread through a
 * Java Sound line, in stereo: panned (-1 left … 1 right) and leveled (0 … 1) after the Araz that
 * speaks. One voice plays at a time; a new one cuts off the last.
 */
public final class AudioOutput {

    /**
     * Only static members; no instances are made.
     */
    private AudioOutput() {}

    /** Breath is made at this rate; 0.1 s is written at a time. */
    private static final int BREATH_RATE = 22_050;

    /**
     * Read and replaced only inside the synchronized methods, so under the class lock.
     */
    private static Playback voice;
    private static Playback breath;

    /** One sound on its own line; stop() closes the line, which ends a blocked write. */
    private static final class Playback {
        /**
         * Volatile because the caller's thread writes these flags and the playback thread reads
         * them, and the other way round.
         */
        private volatile boolean stopped;
        private volatile boolean done;
        private volatile SourceDataLine line;

        /**
         * The flag is set first so the write loop ends once the closed line lets a blocked write
         * return.
         */
        void stop() {
            stopped = true;
            var current = line;
            if (current != null) {
                current.stop();
                current.close();
            }
        }
    }

    /** Writes the next stereo chunk; null when the sound is over. */
    @FunctionalInterface
    private interface Chunks {
        byte[] next();
    }

    /**
     * Mono samples in -1..1 from a WAV of any PCM form, channels averaged; {@code rate[0]} gets
     * its sample rate. Null when the bytes are not a readable WAV.
     */
    public static float[] readWav(byte[] wav, int[] rate) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
            var source = in.getFormat();
            int channels = source.getChannels();
            var pcm = new AudioFormat(source.getSampleRate(), 16, channels, true, false);
            // Converts to 16-bit signed little-endian at the source rate; an unsupported
            // conversion throws IllegalArgumentException, which gives null below.
            byte[] data = AudioSystem.getAudioInputStream(pcm, in).readAllBytes();
            // One sample per frame; a trailing partial frame is dropped. A 1000-byte stereo stream
            // gives 1000 / 4 = 250 samples.
            var samples = new float[data.length / (2 * channels)];
            for (int i = 0; i < samples.length; i++) {
                float sum = 0;
                for (int c = 0; c < channels; c++) {
                    int at = (i * channels + c) * 2;
                    // The low byte is masked to 0..255 and the high byte keeps its sign through
                    // the shift and the cast. Bytes 0x00, 0x80 give -32768, which is -1.0.
                    sum += (short) ((data[at] & 0xFF) | (data[at + 1] << 8)) / 32768f;
                }
                samples[i] = sum / channels;
            }
            // Set only on success; on failure rate[0] keeps whatever it held.
            rate[0] = Math.round(source.getSampleRate());
            return samples;
        } catch (UnsupportedAudioFileException | IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Plays the voice from Araz's direction, cutting off any voice still playing. */
    public static synchronized void play(SpeechSynthesizer.SpeechAudio audio, float pan, float volume) {
        if (voice != null) voice.stop();
        byte[] pcm = stereo(audio.samples(), audio.samples().length, pan, volume);
        // Bytes in 0.1 s of 16-bit stereo, 4 bytes a frame, so no chunk splits a frame. At 22050
        // Hz: 22050 / 10 * 4 = 8820.
        int step = audio.sr() / 10 * 4;
        // An array so the lambda can move it; only the playback thread touches it.
        int[] at = {0};
        voice = start("araz-voice-ses", audio.sr(), () -> {
            if (at[0] >= pcm.length) return null;
            int end = Math.min(pcm.length, at[0] + step);
            var chunk = java.util.Arrays.copyOfRange(pcm, at[0], end);
            at[0] = end;
            return chunk;
        });
    }

    public static synchronized boolean isPlaying() {
        // A stopped voice counts as playing until its thread has finished.
        return voice != null && !voice.done;
    }

    /**
     * A soft breath loop while Araz thinks: noise swelling in and out about every three seconds.
     * Already breathing: left as it is.
     */
    public static synchronized void breathe(float pan, float volume) {
        // A breath that ended on its own, or failed to open, is replaced; stopBreath clears it to
        // null.
        if (breath != null && !breath.done) return;
        var random = new Random();
        // 2205 samples, 0.1 s a chunk.
        float[] samples = new float[BREATH_RATE / 10];
        long[] position = {0};
        float[] low = {0};
        breath = start("araz-voice-nefes", BREATH_RATE, () -> {
            for (int i = 0; i < samples.length; i++, position[0]++) {
                // Low-passed noise under a slow swell: in 1.2 s, out 1.4 s, then 0.6 s of rest.
                low[0] += 0.08f * ((random.nextFloat() * 2 - 1) - low[0]);
                // The cycle is 22050 * 32 / 10 = 70560 samples, 3.2 s; t runs from 0 up to 3.2 s.
                double t = (position[0] % (BREATH_RATE * 32L / 10)) / (double) BREATH_RATE;
                // The breath out peaks at 0.7 of the breath in.
                double swell = t < 1.2 ? Math.sin(Math.PI * t / 1.2) : t < 2.6 ? 0.7 * Math.sin(Math.PI * (t - 1.2) / 1.4) : 0;
                samples[i] = (float) (low[0] * 0.6 * swell);
            }
            // Pan and volume stay as they were when breathe was called.
            return stereo(samples, samples.length, pan, volume);
        });
    }

    public static synchronized void stopBreath() {
        if (breath != null) breath.stop();
        // Cleared so the next breathe starts a new loop.
        breath = null;
    }

    /** Stops the voice and the breath. */
    public static synchronized void stopAll() {
        stopBreath();
        if (voice != null) voice.stop();
        voice = null;
    }

    /** 16-bit little-endian stereo, equal-power panned and scaled by the volume. */
    private static byte[] stereo(float[] samples, int count, float pan, float volume) {
        // Maps pan -1..1 to 0..π/2. Pan -1 gives left 1 and right 0. Pan 0 gives about 0.707 on
        // each side, so left² + right² stays at level².
        double angle = (Math.max(-1, Math.min(1, pan)) + 1) * Math.PI / 4;
        float level = Math.max(0, Math.min(1, volume));
        float left = (float) Math.cos(angle) * level;
        float right = (float) Math.sin(angle) * level;
        var out = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            // Clamped so a loud sample cannot pass 32767 after scaling.
            float s = Math.max(-1, Math.min(1, samples[i]));
            put(out, i * 4, s * left);
            put(out, i * 4 + 2, s * right);
        }
        return out;
    }

    private static void put(byte[] out, int at, float sample) {
        // -1..1 becomes -32767..32767, written low byte first.
        int value = Math.round(sample * 32767);
        out[at] = (byte) value;
        out[at + 1] = (byte) (value >> 8);
    }

    private static Playback start(String name, int rate, Chunks chunks) {
        var playback = new Playback();
        var thread = new Thread(() -> {
            var format = new AudioFormat(rate, 16, 2, true, false);
            try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
                line.open(format);
                // The line is published before the flag is checked. A stop() before this point is
                // caught by the check; one after it finds the line and closes it.
                playback.line = line;
                if (playback.stopped) return;
                line.start();
                byte[] chunk;
                while (!playback.stopped && (chunk = chunks.next()) != null) {
                    line.write(chunk, 0, chunk.length);
                }
                // Drain waits until the queued audio has played, so done means the sound is over;
                // after a stop there is nothing to wait for.
                if (!playback.stopped) line.drain();
            } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
                ArazVoice.LOGGER.warn("Sound could not be played: {}", e.getMessage());
            } finally {
                // Set on every exit, failure included, so isPlaying and breathe never wait on a
                // dead thread.
                playback.done = true;
            }
        }, name);
        // A daemon, so a sound still playing does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return playback;
    }
}
