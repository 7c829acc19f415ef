/*
 * Checks that a world and a server address each get their own memory file, and that a summary
 * asked for before an erase is thrown away when it comes back. Holding replies whose body contains
 * Old facts: keeps the summary asked for on leaving pending through a server visit and a rejoin.
 * Its release therefore lands only after unut has emptied konusma.
 */
package com.obbevio.arazvoice;

import static com.obbevio.arazvoice.Checks.awaitReplies;
import static com.obbevio.arazvoice.Checks.pause;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Memory: one file per world and per server address; an erase drops a summary made before it. */
class MemoryFileTest {

    @Test
    void eachWorldAndServerHasItsFileAndAnEraseDropsAnEarlierSummary() {
        var groq = new FakeService();
        var game = TestGame.launch("\"anahtar\": \"gsk_test\"", "\"groqAdres\": \"" + groq.url() + "/openai/v1/\"");
        groq.passTo(game.web.url());
        // Requests containing this text are kept unanswered until release is called, so the test
        // decides when the summary answer arrives.
        groq.hold = "Old facts:";
        var one = game.memoryFile("one");
        // The server file name has the address in lower case with the colon turned into an
        // underscore, while joinServer is given Play.Example.com:25565.
        var server = game.config.resolve("araz_voice/hafiza/sunucu_play.example.com_25565.json");

        game.joinAndTalk("One");
        game.host.chat("/arazvoice Araz, my name is Ada");
        awaitReplies(game, 1);
        pause(game, 3100);
        game.host.chat("/arazvoice Araz, who are you?");
        awaitReplies(game, 2);
        game.awaitFile(one, "Araz, who are you?");
        game.host.leave();
        game.tickUntil(() -> groq.requests.stream().anyMatch(r -> r.body().contains("Old facts:")), 5, "the last summary asked for");

        game.host.joinServer("Play.Example.com:25565");
        game.host.tick();
        game.awaitFile(server, "\"oturum\": 1,");
        assertFalse(game.read(server).contains("Ada"));
        game.host.leave();

        game.host.join("One");
        game.host.tick();
        game.awaitFile(one, "\"oturum\": 2,");
        assertTrue(game.read(one).contains("Araz, my name is Ada"));
        game.host.chat("/arazvoice unut");
        game.awaitFile(one, "\"konusma\": []");

        // The summary asked for before the erase arrives now, and is dropped.
        groq.release();
        game.tickUntil(() -> groq.answered.stream().anyMatch(r -> r.body().contains("Old facts:")), 5, "the summary answered");
        pause(game, 500);
        assertFalse(game.read(one).contains("Ada"));
    }
}
