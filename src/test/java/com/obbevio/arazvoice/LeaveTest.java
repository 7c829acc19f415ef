package com.obbevio.arazvoice;

import static com.obbevio.arazvoice.Checks.awaitReplies;
import static com.obbevio.arazvoice.Checks.hellos;
import static com.obbevio.arazvoice.Checks.pause;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** Job 15: leaving the world after two rounds of talk. */
class LeaveTest {

    @Test
    void leavingSummarisesSavesAndResetsTheSession() {
        var game = TestGame.launch("\"anahtar\": \"gsk_test\"");
        var file = game.memoryFile("leaving");
        game.joinAndTalk("Leaving");
        game.host.chat("/arazvoice Araz, my name is Mert");
        awaitReplies(game, 1);
        pause(game, 3100);
        game.host.chat("/arazvoice Araz, who are you?");
        awaitReplies(game, 2);

        game.host.leave();
        game.awaitFile(file, "Their name is Mert.");
        var memory = JsonParser.parseString(game.read(file)).getAsJsonObject();
        assertEquals(4, memory.getAsJsonArray("konusma").size());
        assertEquals(0, memory.get("ozetSonrasi").getAsInt());

        // The next join starts a new session: Araz waits for the server's status, and the hello
        // goes out again.
        game.host.join("Leaving");
        game.host.tick();
        assertEquals(2, hellos(game));
        game.host.chat("/arazvoice Araz, are you back?");
        assertTrue(game.chatHas("Araz is not on this server"));
    }
}
