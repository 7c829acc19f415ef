package com.obbevio.arazvoice;

import com.obbevio.araz.ArazStatusPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Araz's emotions that rise and fall like the needle on an old gauge.
 * Everything decays in wall-clock time, so he calms down even when chat is
 * quiet. State lives in {@link Memory}, which writes it to disk. Deterministic,
 * without a thinking model.
 */
public final class Emotion {

    private Emotion() {}

    // ----- tuning (per minute decay) -----
    private static final double ANGER_DECAY = 0.06;          // per minute -> ~17 min to empty from full
    private static final double CURIOSITY_HALF_LIFE = 30.0;  // half-life in minutes towards the baseline
    private static final double AMUSEMENT_HALF_LIFE = 20.0;
    private static final double UNEASE_HALF_LIFE = 30.0;
    private static final double GRUDGE_HALF_LIFE = 4320.0;   // ~3 days, down to the death-based floor
    private static final double CURIOSITY_FLOOR = 0.30;

    // ----- anger cooldown -----
    private static final double ANGER_WINDOW_LIMIT = 0.30;   // max anger gain within the window
    /**
     * Burst-limit state is static and never persisted, so it resets on restart; only addAnger and
     * release touch it.
     */
    private static long angerWindowStart;
    private static double angerWindowTotal;

    // The emotion state lives in Memory (so it survives restarts); this only reads/writes it.
    private static Memory.EmotionData e() { return Memory.data().emotion; }

    private static void decay() {
        synchronized (Memory.class) {
            Memory.EmotionData d = e();
            long now = System.currentTimeMillis();
            // First call after a fresh state only stamps the clock; decaying from time zero would
            // flatten every value at once.
            if (d.time == 0L) { d.time = now; return; }
            // Negative elapsed time from a clock step backwards is treated as zero, so no emotion
            // ever grows by decaying.
            double minutes = Math.max(0.0, (now - d.time) / 60000.0);
            // Calls closer together than 0.6 seconds are skipped without updating time, so the
            // small gaps add up instead of being lost.
            if (minutes < 0.01) return;
            d.anger = Math.max(0.0, d.anger - minutes * ANGER_DECAY);
            // Curiosity relaxes toward 0.30 from either side; starting at 0.70, after 30 minutes
            // it is 0.30 + 0.40*0.5 = 0.50.
            d.curiosity = CURIOSITY_FLOOR + (d.curiosity - CURIOSITY_FLOOR) * Math.pow(0.5, minutes / CURIOSITY_HALF_LIFE);
            d.amusement *= Math.pow(0.5, minutes / AMUSEMENT_HALF_LIFE);
            d.unease *= Math.pow(0.5, minutes / UNEASE_HALF_LIFE);
            double floor = grudgeFloorFor(d.knownDeaths);
            // The grudge only decays down to the death floor and never below it: with 2 deaths the
            // floor is 0.50, so a grudge of 0.90 becomes 0.70 after about 3 days.
            d.grudge = floor + Math.max(0.0, d.grudge - floor) * Math.pow(0.5, minutes / GRUDGE_HALF_LIFE);
            d.time = now;
            Memory.markChanged();
        }
    }

    /**
     * Example: 1 death gives 0.25, 3 deaths 0.75, 4 or more stop at 0.80.
     */
    private static double grudgeFloorFor(int deaths) {
        // Upper limit so the grudge never becomes permanent however often they die.
        return Math.min(0.80, 0.25 * deaths);
    }

    private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }

    public static double anger() { decay(); synchronized (Memory.class) { return e().anger; } }

    /** Anger gain, capped by a cooldown: alerts arriving in bursts
     *  cannot drown the mood in a single line. Lets anger fall; returns the amount that actually entered. */
    public static double addAnger(double amount) {
        decay();
        synchronized (Memory.class) {
            Memory.EmotionData d = e();
            // Non-positive amounts bypass the window and lower anger, floored at zero.
            if (amount <= 0) { d.anger = Math.max(0.0, d.anger + amount); Memory.markChanged(); return amount; }
            long now = System.currentTimeMillis();
            // The 10-second window restarts on the first positive gain after it lapses, not on a
            // fixed schedule.
            if (now - angerWindowStart > 10_000) { angerWindowStart = now; angerWindowTotal = 0; }
            // Within one window at most 0.30 anger is admitted in total; a 0.5 request after 0.2
            // already counted admits only 0.1.
            double allowed = Math.min(amount, Math.max(0.0, ANGER_WINDOW_LIMIT - angerWindowTotal));
            angerWindowTotal += allowed;
            d.anger = Math.min(1.0, d.anger + allowed);
            Memory.markChanged();
            return allowed;
        }
    }

    public static void angerEvent(double amount) {
        // Unlike addAnger this ignores the burst window and can also lower anger, clamped to 0..1.
        decay(); synchronized (Memory.class) { e().anger = clamp(e().anger + amount); Memory.markChanged(); }
    }

    /** Mood response according to the tone of what was just said. */
    public static void tone(String intent) {
        decay();
        synchronized (Memory.class) {
            Memory.EmotionData d = e();
            switch (intent == null ? "neutral" : intent) {
                case "question" -> d.curiosity += 0.05;
                case "identity" -> { d.unease += 0.08; d.curiosity += 0.03; }
                case "insult" -> d.amusement += 0.05;
                case "threat", "order" -> d.amusement += 0.10;
                case "mock" -> d.grudge += 0.03;
                case "kind" -> { d.curiosity += 0.10; d.unease += 0.05; }
                default -> { /* neutral: nothing */ }
            }
            // The additions above can push a value past 1; clamping here keeps every field in
            // 0..1.
            clamp(d);
            Memory.markChanged();
        }
    }

    /** Reaction to the events he witnesses. */
    public static void observation(String event, boolean notable) {
        decay();
        synchronized (Memory.class) {
            Memory.EmotionData d = e();
            // Throws on a null event; the match order matters, since a death line mentioning the
            // nether counts only as a death.
            String ev = event.toLowerCase(Locale.ROOT);
            if (ev.startsWith("they died")) d.amusement += 0.15;
            else if (ev.contains("nether") || ev.contains("the end")) d.unease += 0.10;
            else if (ev.contains("slept")) d.curiosity += 0.05;
            else if (notable) d.curiosity += 0.08;
            clamp(d);
            Memory.markChanged();
        }
    }

    /** Takes in the reported death count: new deaths deepen the grudge, and the grudge never drops below the death-based floor. */
    public static void memories(ArazStatusPayload s) {
        decay();
        synchronized (Memory.class) {
            Memory.EmotionData d = e();
            // Only an increase adds grudge; a lower reported count (new world or reset) just
            // lowers knownDeaths.
            if (s.deaths() > d.knownDeaths) {
                d.grudge += 0.30 * (s.deaths() - d.knownDeaths);
                d.unease += 0.10;
            }
            d.knownDeaths = s.deaths();
            // Even without new deaths the grudge is lifted to the floor for the reported count,
            // but never raised above it here.
            d.grudge = Math.max(d.grudge, grudgeFloorFor(s.deaths())); // floor, not growth
            clamp(d);
            Memory.markChanged();
        }
    }

    private static void clamp(Memory.EmotionData d) {
        d.curiosity = clamp(d.curiosity);
        d.amusement = clamp(d.amusement);
        d.unease = clamp(d.unease);
        d.grudge = clamp(d.grudge);
    }

    /** The current mood rendered as a system line. */
    public static String line() {
        decay();
        List<String> parts = new ArrayList<>();
        synchronized (Memory.class) {
            Memory.EmotionData d = e();
            if (d.curiosity >= 0.5) parts.add("very curious about them");
            else if (d.curiosity >= 0.3) parts.add("curious");
            if (d.amusement >= 0.5) parts.add("amused by them");
            else if (d.amusement >= 0.25) parts.add("a little amused");
            if (d.unease >= 0.5) parts.add("uneasy");
            else if (d.unease >= 0.25) parts.add("slightly uneasy");
            if (d.grudge >= 0.5) parts.add("a deep grudge (they killed you)");
            else if (d.grudge >= 0.2) parts.add("a grudge against them");
        }
        // The anger level is not named here.
        return "Mood: " + (parts.isEmpty() ? "quiet, watchful" : String.join(", ", parts)) + ".";
    }

    /**
     * Clears the burst window so the next session starts with the full 0.30 allowance.
     */
    public static void release() { decay(); synchronized (Memory.class) { angerWindowStart = 0; angerWindowTotal = 0; } }
}
