// Stand-in for a sound card: what the pretend microphone and speaker lines share - open/start/stop/
// close bookkeeping, a real-time frame clock, line events and (no) controls.
package standin.sound;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

abstract class StandInLine implements DataLine {
    final Object lock = new Object();
    private final StandInMixer mixer;
    private final DataLine.Info info;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    AudioFormat format;
    int bufferSize;
    boolean open;
    boolean running;
    /** Bumped by stop, close and flush so that blocked reads, writes and drains give up. */
    int interruptions;
    /** Audio time (in frames) passed as of the last start/stop, and when that was. */
    long baseFrames;
    long baseNanos;

    StandInLine(StandInMixer mixer, DataLine.Info info, AudioFormat defaultFormat) {
        this.mixer = mixer;
        this.info = info;
        this.format = defaultFormat;
        this.bufferSize = halfSecond(defaultFormat);
    }

    private static int halfSecond(AudioFormat f) {
        return Math.max(1, Math.round(f.getSampleRate() / 2)) * f.getFrameSize();
    }

    /** Called with the lock held when the line opens / closes. */
    abstract void prepare();
    abstract void release();
    /** Frames captured by / rendered from the line since it opened (lock held). */
    abstract long position();

    /** Frames of audio time that passed while the line was running (lock held). */
    final long clock() {
        double perNano = format.getSampleRate() / 1e9;
        // At 16000 Hz, a line started 0.5 s ago with baseFrames 100 reads 100 + 8000 = 8100
        // frames, while a stopped line stays at baseFrames.
        return running ? baseFrames + (long) ((System.nanoTime() - baseNanos) * perNano) : baseFrames;
    }

    /** Waits (lock held) for up to about the time of {@code frames}; false if the thread was interrupted. */
    final boolean await(long frames) {
        try {
            lock.wait(Math.max(1, Math.min(50, (long) Math.ceil(frames * 1000.0 / format.getSampleRate()))));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    final void checkFrames(byte[] b, int off, int len) {
        Objects.checkFromIndexSize(off, len, b.length);
        if (len % format.getFrameSize() != 0) {
            throw new IllegalArgumentException("Not a whole number of frames: " + len + " bytes");
        }
    }

    public void open(AudioFormat wanted, int wantedBuffer) {
        if (!StandInMixer.supported(wanted, true)) {
            throw new IllegalArgumentException("Unsupported format: " + wanted);
        }
        AudioFormat f = StandInMixer.normalize(wanted);
        synchronized (lock) {
            if (open) {
                if (StandInMixer.sameFormat(f, format)) {
                    return;
                }
                throw new IllegalStateException("Line already open with " + format);
            }
            int fs = f.getFrameSize();
            format = f;
            bufferSize = wantedBuffer > 0 ? Math.max(fs, wantedBuffer / fs * fs) : halfSecond(f);
            running = false;
            baseFrames = 0;
            prepare();
            open = true;
        }
        mixer.lineOpened(this);
        fire(LineEvent.Type.OPEN);
    }

    public void open(AudioFormat wanted) { open(wanted, AudioSystem.NOT_SPECIFIED); }
    @Override public void open() { open(getFormat(), AudioSystem.NOT_SPECIFIED); }

    @Override
    public void close() {
        boolean wasRunning;
        synchronized (lock) {
            if (!open) {
                return;
            }
            wasRunning = running;
            baseFrames = position();
            running = open = false;
            interruptions++;
            release();
            lock.notifyAll();
        }
        mixer.lineClosed(this);
        if (wasRunning) {
            fire(LineEvent.Type.STOP);
        }
        fire(LineEvent.Type.CLOSE);
    }

    @Override
    public void start() {
        synchronized (lock) {
            if (!open || running) {
                return;
            }
            baseNanos = System.nanoTime();
            running = true;
        }
        fire(LineEvent.Type.START);
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (!running) {
                return;
            }
            baseFrames = position();
            running = false;
            interruptions++;
            lock.notifyAll();
        }
        fire(LineEvent.Type.STOP);
    }

    private void fire(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, getLongFramePosition());
        listeners.forEach(l -> l.update(event));
    }

    @Override public boolean isOpen() { synchronized (lock) { return open; } }
    @Override public boolean isRunning() { synchronized (lock) { return open && running; } }
    @Override public boolean isActive() { return isRunning(); }
    @Override public AudioFormat getFormat() { synchronized (lock) { return format; } }
    @Override public int getBufferSize() { synchronized (lock) { return bufferSize; } }
    @Override public long getLongFramePosition() { synchronized (lock) { return position(); } }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    @Override public Line.Info getLineInfo() { return info; }

    @Override
    public long getMicrosecondPosition() {
        synchronized (lock) {
            return (long) (position() * 1e6 / format.getSampleRate());
        }
    }

    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
    @Override public void addLineListener(LineListener listener) { if (listener != null) listeners.add(listener); }
    @Override public void removeLineListener(LineListener listener) { listeners.remove(listener); }
}
