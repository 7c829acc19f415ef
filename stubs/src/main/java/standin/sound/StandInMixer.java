// Stand-in for a sound card: one mixer, either the capture side ("Stand-in microphone", giving
// TargetDataLines) or the playback side ("Stand-in speaker", giving SourceDataLines), for any
// 8/16-bit signed/unsigned mono/stereo PCM format. Mixer-level open/close is bookkeeping only.
package standin.sound;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Acts as a Java Sound mixer for one direction only, capture giving TargetDataLines and playback
 * giving SourceDataLines, for 8- or 16-bit PCM, mono or stereo, at any positive rate; unlike a
 * real mixer it opens no device, its own open and close only flip a flag and tell listeners, it
 * gives any number of lines, has no controls and refuses synchronization.
 */
final class StandInMixer implements Mixer {
    private static final int NS = AudioSystem.NOT_SPECIFIED;
    private final boolean capture;
    private final Mixer.Info info;
    private final DataLine.Info lineInfo;
    private final List<Line> openLines = new CopyOnWriteArrayList<>();
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    StandInMixer(boolean capture) {
        this.capture = capture;
        this.info = new Mixer.Info(capture ? "Stand-in microphone" : "Stand-in speaker", "araz_voice stand-in",
                capture ? "Pretend microphone playing the WAV file named by araz.mic.wav"
                        : "Pretend speaker recording to the WAV file named by araz.speaker.file", "1.0") { };
        List<AudioFormat> formats = new ArrayList<>();
        for (Encoding enc : new Encoding[] {Encoding.PCM_SIGNED, Encoding.PCM_UNSIGNED}) {
            for (int ch = 1; ch <= 2; ch++) {
                formats.add(new AudioFormat(enc, NS, 8, ch, ch, NS, false));
                formats.add(new AudioFormat(enc, NS, 16, ch, 2 * ch, NS, false));
                formats.add(new AudioFormat(enc, NS, 16, ch, 2 * ch, NS, true));
            }
        }
        this.lineInfo = new DataLine.Info(capture ? TargetDataLine.class : SourceDataLine.class,
                formats.toArray(new AudioFormat[0]), NS, NS);
    }

    /** True for PCM 8/16-bit mono/stereo; unspecified fields are accepted unless {@code full}. */
    static boolean supported(AudioFormat f, boolean full) {
        int bits = f.getSampleSizeInBits(), ch = f.getChannels(), fs = f.getFrameSize();
        boolean pcm = Encoding.PCM_SIGNED.equals(f.getEncoding()) || Encoding.PCM_UNSIGNED.equals(f.getEncoding());
        return pcm && (bits == 8 || bits == 16 || (!full && bits == NS)) && (ch == 1 || ch == 2 || (!full && ch == NS))
                && (f.getSampleRate() > 0 || (!full && f.getSampleRate() == NS))
                && (fs == NS || bits == NS || ch == NS || fs == ch * bits / 8);
    }

    /** The same format with a consistent frame size and frame rate. */
    static AudioFormat normalize(AudioFormat f) {
        int ch = f.getChannels(), bits = f.getSampleSizeInBits();
        // 8-bit formats come out little-endian and the frame rate always equals the sample rate,
        // so a 22050 Hz 16-bit stereo request gets a frame size of 4 and a frame rate of 22050.
        return new AudioFormat(f.getEncoding(), f.getSampleRate(), bits, ch, ch * bits / 8, f.getSampleRate(),
                bits > 8 && f.isBigEndian());
    }

    static boolean sameFormat(AudioFormat a, AudioFormat b) {
        return a.getEncoding().equals(b.getEncoding()) && a.getSampleRate() == b.getSampleRate()
                && a.getSampleSizeInBits() == b.getSampleSizeInBits() && a.getChannels() == b.getChannels()
                && (a.getSampleSizeInBits() <= 8 || a.isBigEndian() == b.isBigEndian());
    }

    void lineOpened(Line line) { openLines.add(line); }
    void lineClosed(Line line) { openLines.remove(line); }

    @Override public Mixer.Info getMixerInfo() { return info; }
    @Override public Line.Info[] getSourceLineInfo() { return getSourceLineInfo(lineInfo); }
    @Override public Line.Info[] getTargetLineInfo() { return getTargetLineInfo(lineInfo); }
    @Override public Line.Info[] getSourceLineInfo(Line.Info wanted) { return infos(!capture, wanted); }
    @Override public Line.Info[] getTargetLineInfo(Line.Info wanted) { return infos(capture, wanted); }

    private Line.Info[] infos(boolean side, Line.Info wanted) {
        return side && isLineSupported(wanted) ? new Line.Info[] {lineInfo} : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info wanted) {
        if (wanted == null || !wanted.getLineClass().isAssignableFrom(lineInfo.getLineClass())) {
            return false;
        }
        if (wanted instanceof DataLine.Info d) {
            for (AudioFormat f : d.getFormats()) {
                if (!supported(f, false)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A new line; its default format is the first fully specified one asked for, if any. */
    @Override
    public Line getLine(Line.Info wanted) {
        if (!isLineSupported(wanted)) {
            throw new IllegalArgumentException("Line not supported by " + info.getName() + ": " + wanted);
        }
        // These fixed defaults, 16 kHz 16-bit mono for capture and 44.1 kHz 16-bit stereo for
        // playback, stand where a real mixer would use a format of its own device.
        AudioFormat format = capture ? new AudioFormat(16000f, 16, 1, true, false)
                : new AudioFormat(44100f, 16, 2, true, false);
        if (wanted instanceof DataLine.Info d) {
            for (AudioFormat f : d.getFormats()) {
                if (supported(f, true)) {
                    format = normalize(f);
                    break;
                }
            }
        }
        return capture ? new StandInMicrophoneLine(this, lineInfo, format) : new StandInSpeakerLine(this, lineInfo, format);
    }

    @Override public int getMaxLines(Line.Info wanted) { return isLineSupported(wanted) ? NS : 0; }
    @Override public Line[] getSourceLines() { return capture ? new Line[0] : openLines.toArray(new Line[0]); }
    @Override public Line[] getTargetLines() { return capture ? openLines.toArray(new Line[0]) : new Line[0]; }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public void open() { setOpen(true); }
    @Override public void close() { setOpen(false); }
    @Override public boolean isOpen() { return open; }

    private synchronized void setOpen(boolean now) {
        if (open != now) {
            open = now;
            LineEvent event = new LineEvent(this, now ? LineEvent.Type.OPEN : LineEvent.Type.CLOSE, NS);
            listeners.forEach(l -> l.update(event));
        }
    }

    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
    @Override public void addLineListener(LineListener listener) { if (listener != null) listeners.add(listener); }
    @Override public void removeLineListener(LineListener listener) { listeners.remove(listener); }
}
