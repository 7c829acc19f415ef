package com.obbevio.arazvoice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Picks N entries out of a candidate pool by score: recent entries, entries never
 * shown and entries not shown in the last rounds score higher, with a small random
 * jitter against ties.
 */
public final class Recall {

    private Recall() {
    }

    /** A selectable entry: its text and when it happened. */
    public record Candidate(String text, long time) {
    }

    /** Per "group|text": how often it was shown, and the round it was last shown in. */
    private static final Map<String, int[]> SHOWN = new HashMap<>();
    private static int round;

    /** Starts a new selection round. */
    public static synchronized void beginRound() {
        round++;
    }

    /** Selects up to {@code n} candidates for {@code group} and returns them in
     * chronological order. */
    public static synchronized List<Candidate> pick(String group, List<Candidate> candidates, int n) {
        // With zero or one candidate, the input is returned as it is and none is scored. When n is
        // 0 or less, the method falls through and returns an empty list.
        if (candidates.size() <= 1 && n >= 1) {
            for (Candidate a : candidates) {
                markShown(group, a);
            }
            return new ArrayList<>(candidates);
        }
        long now = System.currentTimeMillis();
        List<Object[]> scored = new ArrayList<>();
        for (Candidate a : candidates) {
            // Times in the future count as 0 minutes old.
            double minutes = Math.max(0.0, (now - a.time()) / 60_000.0);
            // Example: an entry 15 minutes old scores 0.5; one 60 minutes old scores 0.2.
            double score = 1.0 / (1.0 + minutes / 15.0); // older entries score lower
            if (now - a.time() < 90_000L) {
                score += 1.0; // within the last 90 seconds
            }
            int[] shown = SHOWN.get(group + "|" + a.text());
            int times = shown == null ? 0 : shown[0];
            if (times == 0) {
                score += 0.8; // never shown yet
            }
            score -= 0.35 * Math.min(times, 5); // each showing lowers the score
            // A new entry has shown[1] = 0, so before any beginRound() it takes this penalty once it
            // has been shown.
            if (shown != null && round - shown[1] <= 1) {
                score -= 1.2; // shown in this or the previous round
            }
            score += ThreadLocalRandom.current().nextDouble() * 0.15; // jitter
            scored.add(new Object[]{a, score});
        }
        scored.sort(Comparator.comparingDouble((Object[] o) -> (double) o[1]).reversed());
        List<Candidate> chosen = new ArrayList<>();
        for (int i = 0; i < Math.min(n, scored.size()); i++) {
            Candidate a = (Candidate) scored.get(i)[0];
            chosen.add(a);
            markShown(group, a);
        }
        // Scores decide which entries are chosen; the result is then put back in time order.
        chosen.sort(Comparator.comparingLong(Candidate::time));
        return chosen;
    }

    private static void markShown(String group, Candidate a) {
        int[] shown = SHOWN.computeIfAbsent(group + "|" + a.text(), k -> new int[2]);
        shown[0]++;
        shown[1] = round;
    }

    /** Clears all history, e.g. when joining another world. */
    public static synchronized void forget() {
        SHOWN.clear();
        round = 0;
    }
}
