package com.obbevio.arazvoice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/** Made-up microphone input (16 kHz 16-bit mono) and a look at what the speaker received. */
final class Sound {
    /**
     * Signed 16-bit little-endian mono at 16 kHz; pcm() writes each sample low byte first to
     * match.
     */
    static final AudioFormat MIC = new AudioFormat(16000f, 16, 1, true, false);

    private Sound() {}

    /** PCM of alternating silence and 440 Hz tone (amplitude 6000), lengths in seconds, silence first. */
    static byte[] pcm(double... silenceThenTone) {
        int total = 0;
        // Each part is rounded to whole samples before the array is sized, so 0.5 s becomes 8000
        // samples and 16000 bytes.
        for (double s : silenceThenTone) total += (int) Math.round(s * 16000);
        byte[] out = new byte[total * 2];
        int at = 0;
        for (int part = 0; part < silenceThenTone.length; part++) {
            int n = (int) Math.round(silenceThenTone[part] * 16000);
            for (int i = 0; i < n; i++, at++) {
                // Odd parts are tone and even parts silence; i counts from zero in each part, so
                // every tone starts at phase zero.
                int v = part % 2 == 1 ? (int) Math.round(6000 * Math.sin(2 * Math.PI * 440 * i / 16000.0)) : 0;
                out[2 * at] = (byte) v;
                out[2 * at + 1] = (byte) (v >> 8);
            }
        }
        return out;
    }

    /** A WAV file for the stand-in microphone, written by Java Sound. */
    static String micFile(double... silenceThenTone) {
        try {
            File file = Files.createTempFile("mic", ".wav").toFile();
            byte[] pcm = pcm(silenceThenTone);
            // Mono 16-bit has two bytes per frame, so the frame count is half the byte count.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), MIC, pcm.length / 2),
                    AudioFileFormat.Type.WAVE, file);
            return file.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A fresh path for the stand-in speaker to write into. */
    static Path speakerFile() {
        try {
            Path file = Files.createTempFile("speaker", ".wav");
            // The empty file is removed so that the path only exists once the speaker has written
            // to it. Until then secondsAndRate reports 0.
            Files.delete(file);
            System.setProperty("araz.speaker.file", file.toString());
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Root mean square of the left and the right channel of a 16-bit stereo WAV file. */
    static double[] leftAndRight(Path wav) throws IOException, UnsupportedAudioFileException {
        byte[] pcm = AudioSystem.getAudioInputStream(wav.toFile()).readAllBytes();
        double[] sums = new double[2];
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            short sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            // Stereo frames interleave the channels, so even sample indices are left and odd ones
            // are right.
            sums[i / 2 % 2] += sample * (double) sample;
        }
        // Each channel holds a quarter of the byte count in samples, so sums * 4 / length is its
        // mean square. For 8 bytes that is 2 samples per channel.
        return new double[] {Math.sqrt(sums[0] * 4 / pcm.length), Math.sqrt(sums[1] * 4 / pcm.length)};
    }

    /** Seconds of audio in a WAV file (0 when there is none yet), and its sample rate. */
    static double[] secondsAndRate(Path wav) {
        if (!Files.exists(wav)) return new double[] {0, 0};
        try {
            AudioFileFormat f = AudioSystem.getAudioFileFormat(wav.toFile());
            // Frames divided by rate gives seconds, so 44100 frames at 22050 Hz is 2 s.
            return new double[] {f.getFrameLength() / f.getFormat().getSampleRate(), f.getFormat().getSampleRate()};
        } catch (IOException | UnsupportedAudioFileException e) {
            return new double[] {0, 0};
        }
    }
}
