/*
 * Keeps the most recent action countdowns in one shared static array and turns them into an
 * availability check and a prompt sentence. update stores a copy together with its arrival time.
 * isAvailable and promptLine read that copy and count it down by the seconds elapsed since it
 * arrived. forget clears it, after which every named action reads as available.
 */
package com.obbevio.arazvoice;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the latest action countdowns received from Araz.
 */
public final class ActionStatus {
    /**
     * The order here is the index order of the array passed to update, so the caller must send the
     * values in this same order.
     */
    public static final String[] NAMES = {"approach", "attack", "leave", "prank", "lights_out"};
    /**
     * A countdown equal to this value in the attack slot means attack is held back for now, not
     * merely cooling down.
     */
    public static final int PATIENCE = -2;

    private static final int ATTACK = 1;

    /**
     * Null until the first update and again after forget; readers take a local copy so one call
     * sees a single array.
     */
    private static volatile int[] remaining;
    private static volatile long receivedAt;

    private ActionStatus() {
    }

    public static synchronized void update(int[] values) {
        // Short arrays are ignored and the previous values stay in place.
        if (values == null || values.length < NAMES.length) return;
        remaining = values.clone();
        receivedAt = System.currentTimeMillis();
    }

    public static void forget() {
        remaining = null;
    }

    public static boolean isKnown() {
        return remaining != null;
    }

    /**
     * Returns -1 for any name outside NAMES, which isAvailable treats as unavailable.
     */
    private static int order(String action) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(action)) return i;
        }
        return -1;
    }

    public static boolean patience() {
        int[] copy = remaining;
        return copy != null && copy[ATTACK] == PATIENCE;
    }

    public static synchronized boolean isAvailable(String action) {
        int index = order(action);
        if (index < 0) return false;
        int[] copy = remaining;
        // With no status received, nothing is blocked.
        if (copy == null) return true;
        // Negative values, including PATIENCE, block the action regardless of elapsed time.
        if (copy[index] < 0) return false;
        // Elapsed whole seconds since receipt; for example, a countdown of 30 received 31 s ago
        // gives 30 - 31 = -1, so the action is available.
        long aged = (System.currentTimeMillis() - receivedAt) / 1000L;
        return copy[index] - aged <= 0L;
    }

    /**
     * Prompt sentence explaining which actions can be used right now.
     */
    public static String promptLine(boolean ignoreAttack) {
        boolean patience = patience();
        List<String> now = new ArrayList<>();
        List<String> notNow = new ArrayList<>();
        for (String name : NAMES) {
            // Under patience, attack is left out of both lists; ignoreAttack alone only moves it
            // into the "not now" list.
            if (patience && "attack".equals(name)) continue;
            ((ignoreAttack && "attack".equals(name)) || !isAvailable(name) ? notNow : now).add(name);
        }

        StringBuilder line = new StringBuilder("Actions you can do right now: ");
        line.append(now.isEmpty() ? "none" : String.join(", ", now));
        if (!notNow.isEmpty()) {
            line.append("; not now: ").append(String.join(", ", notNow));
        }
        line.append('.');

        if (patience) {
            line.append(" You could hunt them, but it is too early in the story: you choose patience for now, so attack is not an option. Do not say that you are coming for them, hunting them or attacking now: it would be a lie.");
            if (!ignoreAttack) {
                line.append(" If they provoke, dare, threaten or insult you, answer in their language that you are being patient and that they cannot make you angry, yet (e.g. in Turkish: Şimdilik sabrediyorum. Beni kızdıramazsın.). Keep your reply calm and patient; your anger is saved for later.");
            }
        }
        return line.toString();
    }
}
