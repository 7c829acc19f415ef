// Stand-in for the speech services (Groq Whisper transcription, Groq Orpheus and ElevenLabs speech):
// reads multipart uploads and WAV audio, guesses words from voiced stretches, and makes a buzzing voice.
package standin.web;

import static standin.web.WebServices.obj;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

final class Audio {
    private static final String[] WORDS = {"araz", "hello", "are", "you", "there", "watching", "me", "where", "come"};
    private static final Pattern NAME = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private Audio() {}

    /** Fields of a multipart/form-data body by name, or null when it is not one. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        String type = contentType == null ? "" : contentType;
        Matcher boundary = BOUNDARY.matcher(type);
        if (!type.toLowerCase().startsWith("multipart/form-data") || !boundary.find()) return null;
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte: nothing is lost
        Map<String, byte[]> fields = new HashMap<>();
        for (String part : text.split("(?:^|\r\n)--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) fields.put(name.group(1), part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1));
        }
        return fields;
    }

    /** Verbose Whisper-style result worked out from voiced stretches, or null for unreadable audio. */
    static Map<String, Object> transcribe(byte[] file, String language) {
        short[] samples;
        float rate;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(file))) {
            AudioFormat f = in.getFormat();
            rate = f.getSampleRate();
            int channels = Math.max(1, f.getChannels());
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, channels, 2 * channels, rate, false);
            byte[] bytes = (f.matches(pcm) ? in : AudioSystem.getAudioInputStream(pcm, in)).readAllBytes();
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            samples = new short[bytes.length / (2 * channels)];
            for (int i = 0; i < samples.length; i++) { // mix down to mono
                int sum = 0;
                for (int c = 0; c < channels; c++) sum += buffer.getShort();
                samples[i] = (short) (sum / channels);
            }
        } catch (Exception e) {
            return null;
        }
        if (rate <= 0) return null;

        int frame = Math.max(1, Math.round(rate * 0.02f)), frames = (samples.length + frame - 1) / frame;
        boolean[] voiced = new boolean[frames];
        for (int i = 0; i < frames; i++) {
            double sum = 0;
            int from = i * frame, to = Math.min(samples.length, from + frame);
            for (int j = from; j < to; j++) sum += (double) samples[j] * samples[j];
            voiced[i] = Math.sqrt(sum / (to - from)) >= 300;
        }
        List<int[]> stretches = new ArrayList<>(); // first and last voiced frame
        for (int i = 0; i < frames; i++) {
            if (!voiced[i]) continue;
            int[] last = stretches.isEmpty() ? null : stretches.get(stretches.size() - 1);
            if (last != null && (i - last[1] - 1) * 20 < 150) last[1] = i;
            else stretches.add(new int[] {i, i});
        }
        stretches.removeIf(s -> (s[1] - s[0] + 1) * 20 < 60);

        double duration = samples.length / rate;
        List<String> words = new ArrayList<>();
        for (int[] s : stretches) {
            double seconds = (s[1] - s[0] + 1) * 0.02;
            words.add(WORDS[Math.min(8, Math.max(0, (int) Math.round(seconds * 10) - 1))]);
        }
        if (!words.isEmpty()) {
            String first = words.get(0);
            words.set(0, Character.toUpperCase(first.charAt(0)) + first.substring(1));
            int end = words.size() - 1;
            words.set(end, words.get(end) + (first.equals("are") || first.equals("where") ? "?" : "."));
        }
        List<Object> segments = new ArrayList<>();
        for (int i = 0; i < stretches.size(); i++) {
            int[] s = stretches.get(i);
            int count = 0;
            for (int j = s[0]; j <= s[1]; j++) if (voiced[j]) count++;
            double fraction = count / (double) (s[1] - s[0] + 1);
            segments.add(segment(i, s[0] * 0.02, Math.min(duration, (s[1] + 1) * 0.02), " " + words.get(i),
                    Math.max(0, Math.min(1, 1 - fraction * 1.5))));
        }
        if (stretches.isEmpty()) segments.add(segment(0, 0, duration, "", 0.98));

        return obj("task", "transcribe", "language", language, "duration", round(duration),
                "text", String.join(" ", words), "segments", segments);
    }

    private static Map<String, Object> segment(int id, double start, double end, String text, double noSpeech) {
        return obj("id", id, "start", round(start), "end", round(end), "text", text,
                "no_speech_prob", round(noSpeech), "avg_logprob", -0.3);
    }

    private static double round(double v) {
        return Math.round(v * 1000) / 1000.0;
    }

    /**
     * A soft voice-like buzz for the text: 0.065 s per character (at least 0.5 s), harmonics of a
     * 110-140 Hz tone, four syllables a second, quieter on spaces and punctuation.
     */
    static short[] voice(String text, int rate) {
        int n = (int) Math.round(Math.max(0.5, 0.065 * text.length()) * rate);
        short[] out = new short[n];
        double phase = 0;
        for (int i = 0; i < n; i++) {
            double t = i / (double) rate;
            char c = text.isEmpty() ? 'a' : text.charAt(Math.min(text.length() - 1, (int) (t / 0.065)));
            double weight = Character.isLetterOrDigit(c) ? ("aeiouAEIOU".indexOf(c) >= 0 ? 1.0 : 0.7) : 0.15;
            double pitch = 125 + 15 * Math.sin(2 * Math.PI * 0.7 * t);
            phase += 2 * Math.PI * pitch / rate;
            double buzz = 0;
            for (int k = 1; k <= 6; k++) buzz += Math.sin(k * phase) / k;
            double syllable = 0.25 + 0.75 * Math.abs(Math.sin(Math.PI * 4 * t));
            double fade = Math.min(1, Math.min(t, n / (double) rate - t) / 0.02);
            out[i] = (short) Math.max(-32767, Math.min(32767, 8000 * weight * syllable * fade * buzz / 1.85));
        }
        return out;
    }

    /** A 16-bit mono WAV file holding the samples. */
    static byte[] wav(short[] samples, int rate) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples.length * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples.length * 2);
        byte[] data = pcm(samples), out = Arrays.copyOf(b.array(), 44 + data.length);
        System.arraycopy(data, 0, out, 44, data.length);
        return out;
    }

    /** Raw signed 16-bit little-endian samples. */
    static byte[] pcm(short[] samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) b.putShort(s);
        return b.array();
    }
}
