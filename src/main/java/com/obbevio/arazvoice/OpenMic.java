package com.obbevio.arazvoice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Always-on microphone: cuts the input into utterances by loudness and sends them
 * to Whisper, or, without a key, lets Araz react with a recorded line.
 */
final class OpenMic {
    /**
     * The 16 kHz mono 16-bit format comes from Microphone.FORMAT. Changing that format breaks
     * every frame and seconds calculation here.
     */
    private static final int FRAME_SAMPLES = 320; // 20 ms at 16 kHz
    private static final int FRAME_BYTES = FRAME_SAMPLES * 2;
    private static final double FRAME_SECONDS = FRAME_SAMPLES / 16_000.0;
    /**
     * Five voiced frames in a row (100 ms) are needed to start, so clicks and short noises do not
     * open a snippet.
     */
    private static final int START_FRAMES = 5; // >= 100 ms speech => start
    private static final int END_SILENCE_FRAMES = 35; // 700 ms silence => snippet done
    /** Frames kept from before speech starts, so word beginnings are not cut off. */
    private static final int PRE_ROLL_FRAMES = 15;
    private static final double MIN_SECONDS = 0.6; // too short => interference
    private static final int MAX_FRAMES = 750; // 15 s maximum per snippet
    /** Trailing silence kept at the end of a snippet (~200 ms). */
    private static final int TRAILING_KEEP_FRAMES = 10;
    private static final long TRANSCRIBE_INTERVAL = 8_000L;
    /** After a reply, speech within this time counts as talking to Araz. */
    private static final long CONVERSATION_WINDOW = 30_000L;
    /** Chance that speech not addressed to Araz still gets passed on to him. */
    private static final double OVERHEARD_CHANCE = 0.35;
    /** Wait before trying to open the microphone again after a failure. */
    private static final long RETRY_INTERVAL = 30_000L;

    private OpenMic() {
    }

    /** Common mishearings of the name Araz. */
    private static final Pattern MISHEARD_NAME =
            Pattern.compile("(?<!\\p{L})(aras|arus|arass|arras|araaz|arraz|harass)(?!\\p{L})");

    private static TargetDataLine line;
    private static Thread reader;
    private static long nextAttempt;
    /**
     * Written from the client thread and read by the reader thread, so these fields must be
     * volatile.
     */
    private static volatile long mutedUntil;
    private static volatile boolean playing;
    private static boolean transcribing;
    private static long lastTranscription;

    /** Called every client tick; opens or closes the microphone as needed. */
    static void tick(Minecraft mc, boolean talkKeyDown) {
        boolean wanted = Settings.get().openMic
                && mc.player != null
                && mc.level != null
                && ArazBrain.canTalk()
                && Compat.currentScreen(mc) == null
                && !talkKeyDown // push-to-talk has the microphone
                && !Microphone.isRecording();
        // Refreshed every tick before the early return, so the reader sees whether audio is
        // playing even while the microphone is being closed.
        playing = AudioOutput.isPlaying();
        if (!wanted) {
            stop();
            return;
        }
        if (!isOpen() && System.currentTimeMillis() >= nextAttempt) {
            if (start()) {
                noticeOnce();
            } else {
                // After a failure, opening is not tried again for 30 s, so a missing device does
                // not log a warning every tick.
                nextAttempt = System.currentTimeMillis() + RETRY_INTERVAL;
            }
        }
    }

    /** Ignores the microphone for a while, e.g. while Araz is speaking. */
    static void muteFor(long millis) {
        // Mutes only ever extend: a shorter mute never cuts an already longer one.
        mutedUntil = Math.max(mutedUntil, System.currentTimeMillis() + millis);
    }

    static synchronized boolean isOpen() {
        return line != null;
    }

    private static synchronized boolean start() {
        if (line != null) {
            return true;
        }
        TargetDataLine opened = null;
        try {
            opened = Microphone.openLine();
            opened.open(Microphone.FORMAT);
            opened.start();
        } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
            ArazVoice.LOGGER.warn("Open microphone could not be opened (retrying in 30 s): {}", e.getMessage());
            if (opened != null) {
                opened.close();
            }
            line = null;
            return false;
        }
        line = opened;
        TargetDataLine source = opened;
        // The line is passed as a parameter so that the thread keeps reading its own line, even if
        // stop() and start() replace the field.
        reader = new Thread(() -> listen(source), "araz-voice-acik-mikrofon");
        reader.setDaemon(true);
        reader.start();
        ArazVoice.LOGGER.info("Open microphone listening.");
        return true;
    }

    /** Closes the microphone and waits briefly for the reader thread. */
    static synchronized void stop() {
        if (line == null) {
            return;
        }
        // Stopping and closing the line makes the reader's isOpen() false, which ends its loop.
        line.stop(); // unblocks the blocking read
        line.close();
        line = null;
        // Skips the join when stop() runs on the reader thread itself, since a thread cannot wait
        // for itself. The join is limited to 300 ms so a stuck read cannot freeze the client.
        if (reader != null && reader != Thread.currentThread()) {
            try {
                reader.join(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        reader = null;
        ArazVoice.LOGGER.info("Open microphone closed.");
    }

    /** Resets all state, e.g. when joining a new world. */
    static void forget() {
        stop();
        nextAttempt = 0;
        transcribing = false;
        lastTranscription = 0L;
        mutedUntil = 0L;
    }

    private static void listen(TargetDataLine source) {
        byte[] frame = new byte[FRAME_BYTES];
        ArrayDeque<byte[]> preRoll = new ArrayDeque<>();
        ByteArrayOutputStream speech = null;
        double floor = -1;
        int voicedRun = 0;
        int silentRun = 0;
        int frames = 0;
        while (source.isOpen()) {
            // read() may return less than asked; fill the whole frame.
            int filled = 0;
            while (filled < FRAME_BYTES && source.isOpen()) {
                int n = source.read(frame, filled, FRAME_BYTES - filled);
                if (n <= 0) {
                    break;
                }
                filled += n;
            }
            // A short frame is thrown away; if the line closed, the outer loop condition then
            // exits.
            if (filled < FRAME_BYTES) {
                continue; // incomplete frame
            }
            // Any half-collected snippet is discarded, so Araz's own voice never ends up inside an
            // utterance.
            if (playing || System.currentTimeMillis() < mutedUntil) {
                // Drop everything while Araz's own audio may be playing.
                speech = null;
                silentRun = 0;
                voicedRun = 0;
                preRoll.clear();
                continue;
            }
            double rms = rms(frame);
            // The first frame seeds the noise floor. It starts at -1, meaning no floor yet.
            if (floor < 0) {
                floor = rms;
            }
            // Voiced means clearly above the tracked noise floor, or loud in absolute terms.
            // The floor adapts quickly downwards and slowly upwards, only between utterances.
            boolean voiced = rms >= Microphone.ABSOLUTE_THRESHOLD
                    && (rms >= Microphone.FLOOR_MULTIPLE * floor || rms >= Microphone.ABSOLUTE_LOUD);
            if (speech == null) {
                // The floor is updated only between utterances, so speech never raises its own
                // threshold.
                floor = rms < floor ? floor * 0.9 + rms * 0.1 : floor * 0.995 + rms * 0.005;
                // The frame is cloned because the frame buffer is reused for every read.
                preRoll.addLast(frame.clone());
                if (preRoll.size() > PRE_ROLL_FRAMES) {
                    preRoll.removeFirst();
                }
                voicedRun = voiced ? voicedRun + 1 : 0;
                if (voicedRun >= START_FRAMES) {
                    speech = new ByteArrayOutputStream();
                    for (byte[] f : preRoll) {
                        speech.write(f, 0, f.length);
                    }
                    // Counting starts at the pre-roll length, so the pre-roll counts toward the
                    // 750-frame cap.
                    frames = preRoll.size();
                    preRoll.clear();
                    silentRun = 0;
                }
            } else {
                speech.write(frame, 0, FRAME_BYTES);
                frames++;
                silentRun = voiced ? 0 : silentRun + 1;
                if (silentRun >= END_SILENCE_FRAMES || frames >= MAX_FRAMES) {
                    byte[] pcm = speech.toByteArray();
                    // Keep only a short part of the trailing silence.
                    int drop = Math.max(0, silentRun - TRAILING_KEEP_FRAMES) * FRAME_BYTES;
                    pcm = Arrays.copyOf(pcm, pcm.length - drop);
                    speech = null;
                    silentRun = 0;
                    voicedRun = 0;
                    // This counts bytes at 2 bytes per sample; 0.6 s is 19,200 bytes.
                    double seconds = pcm.length / (16_000.0 * 2);
                    if (seconds >= MIN_SECONDS && !Microphone.loudness(pcm).isSilent()) {
                        byte[] utterance = pcm;
                        // Handling moves to the client thread; the reader thread touches no game
                        // state.
                        Minecraft.getInstance().execute(() -> onUtterance(utterance, seconds));
                    }
                    // Too short or silent snippets are dropped as interference.
                }
            }
        }
    }

    private static double rms(byte[] frame) {
        double sum = 0;
        for (int i = 0; i < FRAME_SAMPLES; i++) {
            // Little-endian signed 16-bit: the low byte is masked to stay unsigned, and the high
            // byte keeps its sign.
            short s = (short) ((frame[2 * i] & 0xFF) | (frame[2 * i + 1] << 8));
            sum += (double) s * s;
        }
        return Math.sqrt(sum / FRAME_SAMPLES);
    }

    private static void onUtterance(byte[] pcm, double seconds) {
        Minecraft mc = Minecraft.getInstance();
        // Everything is checked again on the client thread, because state can change between
        // capture and handling.
        if (mc.player == null || !Settings.get().openMic || !isOpen()
                || Microphone.isRecording() // push-to-talk started in the meantime
                || !ArazBrain.canTalk()) {
            return;
        }
        if (Settings.get().effectiveKey().isEmpty()) {
            // No key: any utterance counts as heard.
            if (OfflineReply.heard(mc)) {
                ArazVoice.LOGGER.info("Open microphone: heard {} s of speech (no Groq key: a recorded line).",
                        String.format(Locale.ROOT, "%.1f", seconds));
            }
            return;
        }
        long now = System.currentTimeMillis();
        // At most one transcription at a time, and at least 8 s between starts; utterances that
        // arrive sooner are dropped, not queued.
        if (transcribing || now - lastTranscription < TRANSCRIBE_INTERVAL
                || ArazBrain.busyAnswering()) {
            ArazVoice.LOGGER.debug("Open microphone: utterance skipped (rate limit or Araz busy).");
            return;
        }
        // The timestamp is set before the request, so failed requests also count toward the 8 s
        // interval.
        transcribing = true;
        lastTranscription = now;
        ArazVoice.LOGGER.info("Open microphone: {} s of speech going to Whisper.",
                String.format(Locale.ROOT, "%.1f", seconds));
        ArazBrain.transcribing(true);
        CompletableFuture<GroqClient.Transcript> future;
        try {
            future = ArazVoice.transcribe(mc, Microphone.wav(pcm, 16_000, 1));
        } catch (RuntimeException e) {
            ArazBrain.transcribing(false);
            transcribing = false;
            ArazVoice.LOGGER.warn("Open microphone: speech could not be transcribed", e);
            return;
        }
        // The result is handled on the client thread; the flags are cleared there even when an
        // error happens.
        future.whenComplete((transcript, error) -> mc.execute(() -> {
            ArazBrain.transcribing(false);
            transcribing = false;
            String text = transcript == null ? null : transcript.text();
            if (error != null || text == null || text.isBlank()) {
                if (error != null) {
                    ArazVoice.LOGGER.warn("Open microphone: speech could not be transcribed", error);
                }
                return;
            }
            if (mc.player == null || !ArazBrain.canTalk()) {
                return;
            }
            if (addressesAraz(text)
                    || ArazBrain.sinceLastReply() < CONVERSATION_WINDOW) {
                Compat.printToChat(mc, Component.literal("> " + text).withStyle(ChatFormatting.DARK_GRAY));
                ArazBrain.say(text, transcript.language());
            } else if (mc.player.getRandom().nextFloat() < OVERHEARD_CHANCE) {
                Compat.printToChat(mc, Component.literal("> " + text).withStyle(ChatFormatting.DARK_GRAY));
                ArazBrain.overheard(text, transcript.language());
            } else {
                ArazVoice.LOGGER.info("Open microphone: overheard words left unanswered.");
            }
        }));
    }

    /** Whether the text calls Araz by name, including common mishearings. */
    static boolean addressesAraz(String text) {
        return SpeechAnalysis.analyze(text).addressedByName()
                || MISHEARD_NAME.matcher(SpeechAnalysis.normal(text)).find();
    }

    private static void noticeOnce() {
        Settings s = Settings.get();
        if (!s.openMicNoticeShown) {
            s.openMicNoticeShown = true;
            // The flag is saved before the announcement, so the notice appears once across
            // restarts.
            Settings.save(s);
            // Without a key the notice explains the local-only mode.
            ArazVoice.announce(Component.translatable(s.effectiveKey().isEmpty()
                    ? "araz_voice.acik_mikrofon.duyuru_yerel"
                    : "araz_voice.acik_mikrofon.duyuru"));
        }
    }
}
