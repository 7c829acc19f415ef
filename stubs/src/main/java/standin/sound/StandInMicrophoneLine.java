// Stand-in for a sound card: the microphone's TargetDataLine. At each open it loads the WAV file named
// by the system property araz.mic.wav, converted to the line's format, and hands it out in real time
// from start(); after the file (or with no readable file) it hands out silence, still in real time.
package standin.sound;

import java.io.File;
import java.util.Arrays;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

final class StandInMicrophoneLine extends StandInLine implements TargetDataLine {
    private byte[] audio = new byte[0];
    private long delivered;

    StandInMicrophoneLine(StandInMixer mixer, DataLine.Info info, AudioFormat defaultFormat) {
        super(mixer, info, defaultFormat);
    }

    @Override
    void prepare() {
        audio = load(System.getProperty("araz.mic.wav"), format);
        delivered = 0;
    }

    @Override void release() { audio = new byte[0]; }
    @Override long position() { return clock(); }

    /** The WAV file in format {@code target}, whole frames; empty if there is none or it is unreadable. */
    static byte[] load(String path, AudioFormat target) {
        if (path == null || path.isBlank()) {
            return new byte[0];
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
            AudioFormat source = in.getFormat();
            AudioInputStream converted = in;
            if (!StandInMixer.sameFormat(source, target)) {
                if (!AudioSystem.isConversionSupported(target, source)) { // e.g. a-law: via 16-bit PCM first
                    converted = AudioSystem.getAudioInputStream(
                            new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false), in);
                }
                converted = AudioSystem.getAudioInputStream(target, converted);
            }
            byte[] bytes = converted.readAllBytes();
            return Arrays.copyOf(bytes, bytes.length - bytes.length % target.getFrameSize());
        } catch (Exception | LinkageError e) {
            return new byte[0];
        }
    }

    @Override
    public int read(byte[] b, int off, int len) {
        checkFrames(b, off, len);
        int fs = format.getFrameSize(), want = len / fs, got = 0;
        synchronized (lock) {
            int interrupted = interruptions;
            while (got < want && open && interrupted == interruptions) {
                // Unread audio is never lost here: a reader who falls behind later gets every
                // frame. A real capture line overruns its buffer and drops audio.
                int ready = (int) Math.min(want - got, clock() - delivered);
                if (ready > 0) {
                    copy(b, off + got * fs, delivered, ready);
                    delivered += ready;
                    got += ready;
                } else if (!running || !await(want - got)) {
                    break;
                }
            }
        }
        return got * fs;
    }

    /** Copies frames from {@code first} on into b, with silence past the end of the file. */
    private void copy(byte[] b, int off, long first, int frames) {
        int fs = format.getFrameSize(), len = frames * fs, bytes = format.getSampleSizeInBits() / 8;
        int fromFile = (int) Math.max(0, Math.min(len, audio.length - first * fs));
        if (fromFile > 0) {
            System.arraycopy(audio, (int) (first * fs), b, off, fromFile);
        }
        Arrays.fill(b, off + fromFile, off + len, (byte) 0);
        if (AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding())) { // unsigned silence is mid-scale
            for (int i = off + fromFile + (bytes == 2 && !format.isBigEndian() ? 1 : 0); i < off + len; i += bytes) {
                b[i] = (byte) 0x80;
            }
        }
    }

    @Override
    public int available() {
        synchronized (lock) {
            return open ? (int) Math.min(bufferSize, (clock() - delivered) * format.getFrameSize()) : 0;
        }
    }

    @Override
    public void drain() {
        // Nothing is queued for playback; captured audio waits for read().
    }

    @Override
    public void flush() {
        synchronized (lock) {
            delivered = Math.max(delivered, clock());
            interruptions++;
            lock.notifyAll();
        }
    }
}
