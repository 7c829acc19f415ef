package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Araz's mood: how it settles with time, and how much anger a burst of provocation can add. */
class EmotionTest {

    @Test
    void tenMinutesLaterEveryFeelingHasSettledTowardItsRest() {
        var mood = Memory.data().emotion;
        mood.anger = 1.0;
        mood.curiosity = 0.7;
        mood.amusement = 0.5;
        mood.unease = 0.4;
        mood.grudge = 0.9;
        mood.knownDeaths = 2; // the grudge never sinks below 0.5
        // As if the mood was last updated ten minutes ago.
        mood.time = System.currentTimeMillis() - 10 * 60_000L;

        // Anger drops from 1.0 to 0.4 over those ten minutes.
        assertEquals(0.4, Emotion.anger(), 0.001);
        assertEquals(0.617, mood.curiosity, 0.001);
        assertEquals(0.354, mood.amusement, 0.001);
        assertEquals(0.317, mood.unease, 0.001);
        // The grudge hardly moves: from 0.9 to 0.899.
        assertEquals(0.899, mood.grudge, 0.001);
        assertEquals("Mood: very curious about them, a little amused, slightly uneasy, a deep grudge (they killed you).",
                Emotion.line());
    }

    @Test
    void aBurstOfProvocationAddsAtMostThirtyHundredthsInTenSeconds() {
        // Starts a fresh allowance, so earlier tests count for nothing.
        Emotion.release();
        Memory.data().emotion.anger = 0;
        assertEquals(0.25, Emotion.addAnger(0.25), 0.001);
        // Only 0.05 is left of the 0.3 allowance.
        assertEquals(0.05, Emotion.addAnger(0.25), 0.001);
        assertEquals(0.0, Emotion.addAnger(0.1), 0.001);
        assertEquals(-0.1, Emotion.addAnger(-0.1), 0.001); // calming is never held back
        Emotion.angerEvent(0.3); // being summoned at the altar is not a burst
        // 0.25 + 0.05 + 0 - 0.1 + 0.3 = 0.5; the altar event does not use up the allowance.
        assertEquals(0.5, Emotion.anger(), 0.001);
        Emotion.release(); // a new session starts with the full allowance
        assertEquals(0.25, Emotion.addAnger(0.25), 0.001);
        // 0.5 + 0.25.
        assertEquals(0.75, Emotion.anger(), 0.001);
    }
}
