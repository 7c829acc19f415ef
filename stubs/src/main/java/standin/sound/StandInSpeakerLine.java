// Stand-in for a sound card: the speaker's SourceDataLine. It consumes audio in real time (running at
// most one buffer ahead) and records it to the WAV file named by the system property
// araz.speaker.file (read at each open), whose header is kept valid after every write; a line opened
// with another format than the file's starts the file over. Without the property the audio is dropped.
package standin.sound;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

final class StandInSpeakerLine extends StandInLine implements SourceDataLine {
    /** Guards the speaker file against all lines writing at once. */
    private static final Object FILE_LOCK = new Object();
    private static final int HEADER = 44;
    private File file;
    private long written;

    StandInSpeakerLine(StandInMixer mixer, DataLine.Info info, AudioFormat defaultFormat) {
        super(mixer, info, defaultFormat);
    }

    @Override
    void prepare() {
        String path = System.getProperty("araz.speaker.file");
        file = path == null || path.isBlank() ? null : new File(path);
        written = 0;
        if (file != null) {
            synchronized (FILE_LOCK) {
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    if (!headerMatches(raf, format)) {
                        raf.setLength(0);
                        raf.write(header(format));
                    }
                } catch (IOException e) {
                    // An unwritable file just means the audio is dropped.
                }
            }
        }
    }

    @Override
    void release() {
        file = null;
    }

    /** Frames played so far; when the writer falls behind, the clock waits for it (lock held). */
    @Override
    long position() {
        long played = clock();
        if (played > written) {
            baseFrames = played = written;
            baseNanos = System.nanoTime();
        }
        return played;
    }

    @Override
    public int write(byte[] b, int off, int len) {
        checkFrames(b, off, len);
        int fs = format.getFrameSize(), want = len / fs, done = 0;
        synchronized (lock) {
            int interrupted = interruptions;
            while (done < want && open && interrupted == interruptions) {
                int room = (int) Math.min(want - done, bufferSize / fs - (written - position()));
                if (room > 0) {
                    if (file != null) {
                        append(file, format, b, off + done * fs, room * fs);
                    }
                    written += room;
                    done += room;
                } else if (!running || !await(want - done)) {
                    break;
                }
            }
        }
        return done * fs;
    }

    @Override
    public void drain() {
        synchronized (lock) {
            int interrupted = interruptions;
            while (open && running && interrupted == interruptions && position() < written) {
                if (!await(written - position())) {
                    return;
                }
            }
        }
    }

    @Override
    public void flush() {
        synchronized (lock) {
            written = position();
            interruptions++;
            lock.notifyAll();
        }
    }

    @Override
    public int available() {
        synchronized (lock) {
            return open ? (int) Math.max(0, bufferSize - (written - position()) * format.getFrameSize()) : 0;
        }
    }

    /** Appends audio in WAV's sample layout (8-bit unsigned, 16-bit signed little-endian), fixing the sizes. */
    private static void append(File file, AudioFormat format, byte[] b, int off, int len) {
        byte[] data = Arrays.copyOfRange(b, off, off + len);
        int bytes = format.getSampleSizeInBits() / 8;
        boolean flipSign = AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding()) == (bytes == 1);
        for (int i = 0; i < data.length; i += bytes) {
            if (bytes == 2 && format.isBigEndian()) {
                byte t = data[i];
                data[i] = data[i + 1];
                data[i + 1] = t;
            }
            if (flipSign) {
                data[i + bytes - 1] ^= (byte) 0x80;
            }
        }
        synchronized (FILE_LOCK) {
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                if (raf.length() < HEADER) { // deleted or emptied meanwhile: start over
                    raf.setLength(0);
                    raf.write(header(format));
                } else if (!headerMatches(raf, format)) {
                    return; // a later line started the file over with another format
                }
                long end = raf.length();
                raf.seek(end);
                raf.write(data);
                int size = (int) Math.min(0xFFFFFFFFL - 36, end + data.length - HEADER);
                raf.seek(4);
                raf.writeInt(Integer.reverseBytes(36 + size));
                raf.seek(40);
                raf.writeInt(Integer.reverseBytes(size));
            } catch (IOException e) {
                // Dropped, as a speaker would.
            }
        }
    }

    /** Whether the file holds our 44-byte header for this format (sizes aside). */
    private static boolean headerMatches(RandomAccessFile raf, AudioFormat format) throws IOException {
        if (raf.length() < HEADER) {
            return false;
        }
        byte[] have = new byte[HEADER], want = header(format);
        raf.seek(0);
        raf.readFully(have);
        return Arrays.equals(have, 0, 4, want, 0, 4) && Arrays.equals(have, 8, 40, want, 8, 40);
    }

    private static byte[] header(AudioFormat f) {
        int ch = f.getChannels(), bits = f.getSampleSizeInBits(), rate = Math.round(f.getSampleRate());
        int block = ch * bits / 8;
        return ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) ch).putInt(rate).putInt(rate * block).putShort((short) block).putShort((short) bits)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0).array();
    }
}
