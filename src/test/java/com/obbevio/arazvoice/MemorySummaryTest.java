package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** Job 12: the brain condenses what Araz knows of the player into the memory file. */
class MemorySummaryTest {
    private static final TestGame GAME = TestGame.launch("\"anahtar\": \"gsk_test\"");
    /** A memory left by an earlier visit, the given number of rounds after its last summary. */
    private static final String EARLIER = """
            {"ozetSonrasi": %d, "konusma": [{"rol": "user", "icerik": "I will come back tomorrow"},
             {"rol": "assistant", "icerik": "{\\"say\\": \\"I will be here.\\", \\"action\\": \\"none\\"}"}]}""";

    @Test
    void summarizesAtTheTenthRoundAndOnLeavingAfterTwo() {
        visit("rounds", 9);
        GAME.host.chat("/arazvoice Araz, my name is Kerem.");
        JsonObject memory = GAME.awaitMemory("rounds", "\"onem\"");
        assertEquals("[{\"metin\":\"Their name is Kerem.\",\"onem\":3},"
                + "{\"metin\":\"The player said: \\\"I will come back tomorrow\\\"\",\"onem\":2}]",
                memory.get("ozet").toString());
        assertEquals(0, memory.get("ozetSonrasi").getAsInt());

        visit("one", 1);
        int asked = chatsAnswered();
        visit("two", 2);
        GAME.host.leave();
        GAME.awaitMemory("two", "\"onem\"");
        assertEquals(asked + 1, chatsAnswered()); // leaving after one round asked for none
    }

    @Test
    void aSummaryComingBackAfterTheMemoryWasErasedIsDropped() {
        visit("erased", 9);
        int asked = chatsAnswered();
        GAME.host.chat("/arazvoice Araz, my name is Kerem.");
        GAME.awaitChat("Araz: Araz my name is"); // that round asked for the summary
        GAME.host.chat("/arazvoice unut");
        GAME.tickUntil(() -> chatsAnswered() == asked + 2, 15, "the summary's answer");
        long settled = System.currentTimeMillis() + 500;
        GAME.tickUntil(() -> System.currentTimeMillis() > settled, 2, "the writes to settle");
        assertFalse(GAME.read(GAME.memoryFile("erased")).contains("\"onem\""));
    }

    private static void visit(String world, int roundsSinceSummary) {
        if (GAME.host.mc.player != null) GAME.host.leave();
        GAME.writeMemory(world, EARLIER.formatted(roundsSinceSummary));
        GAME.joinAndTalk(world);
    }

    /** Chat requests the stand-in services answered: his replies and the summaries. */
    private static int chatsAnswered() {
        return (int) GAME.web.requests().stream().filter(r -> r.contains("/chat/completions 200")).count();
    }
}
