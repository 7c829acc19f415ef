package com.obbevio.arazvoice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Records from the microphone and hands the audio over as WAV for
 * transcription. Start/finish only.
 *
 * <p>If the chosen device (settings) is unusable, it logs and falls back to the
 * system default.
 */
public final class Microphone {
    private Microphone() {}

    /** 16 kHz mono, 16 bit signed, little-endian. */
    static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);

    /** Hard cap on the recorded audio: 15 seconds. */
    private static final int MAX_BYTES = 16000 * 2 * 15;

    private static TargetDataLine line;
    private static Thread reader;
    private static ByteArrayOutputStream buffer;

    /** Names of the usable microphones. */
    public static List<String> devices() {
        var names = new ArrayList<String>();
        var info = new DataLine.Info(TargetDataLine.class, FORMAT);
        for (var mixerInfo : AudioSystem.getMixerInfo()) {
            try {
                if (AudioSystem.getMixer(mixerInfo).isLineSupported(info)
                    && !names.contains(mixerInfo.getName()))
                    names.add(mixerInfo.getName());
            } catch (IllegalArgumentException | SecurityException ignored) {
                // An unavailable mixer is simply not offered.
            }
        }
        return names;
    }

    /**
     * The chosen device is matched by exact mixer name. If it is missing, unsupported or fails, a
     * warning is logged and the system default line is used, which may itself throw.
     */
    static TargetDataLine openLine() throws LineUnavailableException {
        var info = new DataLine.Info(TargetDataLine.class, FORMAT);
        var wanted = Settings.get().microphone;
        if (wanted != null && !wanted.isBlank()) {
            for (var mixerInfo : AudioSystem.getMixerInfo()) {
                if (!mixerInfo.getName().equals(wanted)) continue;
                try {
                    var mixer = AudioSystem.getMixer(mixerInfo);
                    if (mixer.isLineSupported(info))
                        return (TargetDataLine) mixer.getLine(info);
                } catch (LineUnavailableException | IllegalArgumentException
                         | SecurityException e) {
                    break;
                }
            }
            ArazVoice.LOGGER.warn("Chosen microphone not available, using the system default: {}", wanted);
        }
        return (TargetDataLine) AudioSystem.getLine(info);
    }

    public static synchronized boolean isRecording() {
        return line != null;
    }

    /** Start recording; false if the microphone could not be opened. */
    public static synchronized boolean start() {
        // Calling again while recording is a no-op success.
        if (line != null) return true;
        TargetDataLine opened = null;
        try {
            opened = openLine();
            opened.open(FORMAT);
            opened.start();
            line = opened;
            buffer = new ByteArrayOutputStream();
            // The reader thread uses local copies so it keeps its own buffer and line even after
            // finish clears the fields.
            var target = buffer;
            var source = opened;
            reader = new Thread(() -> {
                var data = new byte[3200]; // 0.1 s
                // The loop ends when finish closes the line; reads past MAX_BYTES are dropped, so
                // the recording stops growing but the line stays drained.
                while (source.isOpen()) {
                    int read = source.read(data, 0, data.length);
                    if (read > 0 && target.size() < MAX_BYTES) target.write(data, 0, read);
                }
            }, "araz-voice-mikrofon");
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (LineUnavailableException | IllegalArgumentException
                 | SecurityException e) {
            ArazVoice.LOGGER.warn("Could not open the microphone: {}", e.getMessage());
            // A line that was opened but not handed over is closed so the device is not left held.
            if (opened != null) opened.close();
            line = null;
            return false;
        }
    }

    /** Stop recording and return the recording as WAV, or null if it should be discarded. */
    public static synchronized byte[] finish() {
        if (line == null) return null;
        line.stop();
        line.close();
        line = null;
        try {
            // Gives the reader up to 300 ms to finish its last read before the buffer is copied.
            reader.join(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] pcm = buffer.toByteArray();
        buffer = null;
        lastRejection = null;
        // Duration = bytes / (16000 × 2); 32000 bytes is 1.0 s.
        lastDuration = pcm.length / (double) (FORMAT.getFrameRate() * FORMAT.getFrameSize());
        // Recordings under 0.5 seconds are discarded.
        if (pcm.length < FORMAT.getFrameRate() * FORMAT.getFrameSize() / 2) {
            lastRejection = Rejection.TOO_SHORT;
            ArazVoice.LOGGER.info("Microphone recording discarded: too short ({} s; minimum 0.5 s).",
                format(lastDuration, 2));
            return null;
        }
        var levels = loudness(pcm);
        if (levels.isSilent()) {
            lastRejection = Rejection.SILENT;
            ArazVoice.LOGGER.info(
                "Microphone recording discarded: silent ({} s; RMS {}, noise floor {}, loudest segments {} — threshold {} or {} times the floor; peak {}).",
                format(lastDuration, 1), format(levels.rms(), 0), format(levels.noiseFloor(), 0),
                format(levels.loudest(), 0), format(ABSOLUTE_THRESHOLD, 0), format(FLOOR_MULTIPLE, 1),
                levels.peak());
            return null;
        }
        ArazVoice.LOGGER.info(
            "Microphone recording going to Whisper ({} s; RMS {}, noise floor {}, loudest segments {}, peak {}).",
            format(lastDuration, 1), format(levels.rms(), 0), format(levels.noiseFloor(), 0),
            format(levels.loudest(), 0), levels.peak());
        return wav(pcm, (int) FORMAT.getFrameRate(), FORMAT.getChannels());
    }

    /** Why a recording never reaches Whisper. */
    public enum Rejection {
        /** Shorter than 0.5 seconds. */
        TOO_SHORT,
        /** The loudest part of the recording did not rise clearly above silence or the noise floor. */
        SILENT
    }

    /** Why the last {@link #finish()} yielded no audio, or null if it did. */
    public static volatile Rejection lastRejection;

    /** Length of the last finished recording in seconds, whether it was sent or discarded. */
    public static volatile double lastDuration;

    /** Below this, even the loudest part of a recording counts as silence. */
    static final double ABSOLUTE_THRESHOLD = 120;

    /**
     * Speech must rise clearly above the recording's own noise floor: the
     * loudest segments have to reach three times the floor, the floor being
     * taken from the quietest fifth of the recording.
     */
    static final double FLOOR_MULTIPLE = 3.0;

    /**
     * A recording whose loudest segments reach this counts as speech whatever
     * the floor looked like.
     */
    static final double ABSOLUTE_LOUD = 600;

    /** Loudness figures of one recording, taken from its 20 ms segments. */
    record Loudness(double rms, double noiseFloor, double loudest, int peak) {
        /**
         * Example: with a floor of 100, loudest must reach 300 to pass, unless it is at least 600.
         * Anything under 120 is always silent.
         */
        boolean isSilent() {
            // It has to rise above the absolute threshold and reach FLOOR_MULTIPLE
            // times the floor, unless its loudest moment is loud enough to be
            // speech on its own (ABSOLUTE_LOUD).
            return loudest < ABSOLUTE_THRESHOLD
                || (loudest < FLOOR_MULTIPLE * noiseFloor && loudest < ABSOLUTE_LOUD);
        }
    }

    /** Whole-recording RMS, segment RMS at the 20th and 97th percentile, peak sample. */
    static Loudness loudness(byte[] pcm) {
        int samples = pcm.length / 2;
        if (samples == 0) return new Loudness(0, 0, 0, 0);
        int segmentSize = 320; // 20 ms at 16 kHz
        // A recording shorter than one segment still yields one segment; the last segment absorbs
        // any leftover samples.
        int segmentCount = Math.max(1, samples / segmentSize);
        var segmentRms = new double[segmentCount];
        double total = 0;
        int peak = 0;
        for (int segment = 0; segment < segmentCount; segment++) {
            double sum = 0;
            int from = segment * segmentSize;
            int to = segment == segmentCount - 1 ? samples : from + segmentSize;
            for (int i = from; i < to; i++) {
                // Little-endian in the frame buffer: low byte first.
                short sample = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
                sum += sample * (double) sample;
                // Math.abs(-32768) as short widened to int is 32768, so the peak can reach 32768.
                peak = Math.max(peak, Math.abs(sample));
            }
            total += sum;
            segmentRms[segment] = Math.sqrt(sum / Math.max(1, to - from));
        }
        var sorted = segmentRms.clone();
        Arrays.sort(sorted);
        // Percentile by index into the sorted segments: with 51 segments, the floor is index 10
        // and the loudest is index 48.
        double noiseFloor = sorted[(int) Math.floor(0.2 * (sorted.length - 1))];
        double loudest = sorted[(int) Math.floor(0.97 * (sorted.length - 1))];
        return new Loudness(Math.sqrt(total / samples), noiseFloor, loudest, peak);
    }

    private static String format(double value, int digits) {
        return String.format(Locale.ROOT, "%." + digits + "f", value);
    }

    /** Wrap raw PCM into a WAV container for upload. */
    public static byte[] wav(byte[] pcm, int sampleRate, int channels) {
        var header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1)
            .putShort((short) channels).putInt(sampleRate)
            .putInt(sampleRate * channels * 2).putShort((short) (channels * 2))
            .putShort((short) 16);
        header.put("data".getBytes()).putInt(pcm.length);
        var out = new ByteArrayOutputStream(44 + pcm.length);
        out.writeBytes(header.array());
        out.writeBytes(pcm);
        return out.toByteArray();
    }
}
