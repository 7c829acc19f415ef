package com.obbevio.arazvoice;

import com.obbevio.araz.ArazVoiceHelloPayload;
import com.obbevio.araz.VoiceIntentPayload;

import java.util.List;

/** What the tests read from a running game, and waiting as the game ticks on. */
final class Checks {
    private Checks() {
    }

    /** Araz's lines in the chat. */
    static List<String> replies(TestGame game) {
        // Araz's replies are the chat lines that start with "Araz: ".
        return game.chat().stream().filter(line -> line.startsWith("Araz: ")).toList();
    }

    static void awaitReplies(TestGame game, int count) {
        // At least count replies, within 15 s.
        game.tickUntil(() -> replies(game).size() >= count, 15, count + " replies");
    }

    static List<VoiceIntentPayload> intents(TestGame game) {
        return game.sent().stream().filter(VoiceIntentPayload.class::isInstance).map(VoiceIntentPayload.class::cast).toList();
    }

    static long hellos(TestGame game) {
        return game.sent().stream().filter(ArazVoiceHelloPayload.class::isInstance).count();
    }

    /** Lets the game tick on for the given milliseconds. */
    static void pause(TestGame game, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The tick limit is the pause plus 5 s, so the limit does not run out before the time has
        // passed.
        game.tickUntil(() -> System.currentTimeMillis() >= end, millis / 1000.0 + 5, "time to pass");
    }
}
