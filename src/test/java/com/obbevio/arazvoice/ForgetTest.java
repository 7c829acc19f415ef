/*
 * Checks that both unut and forget erase what was kept for the current world. After a reply stores
 * the player's name, unut empties konusma and removes isim while oturum stays at 1. Each word
 * posts the erase notice, and a later question sends the chat-completion service nothing of the
 * old name.
 */
package com.obbevio.arazvoice;

import static com.obbevio.arazvoice.Checks.awaitReplies;
import static com.obbevio.arazvoice.Checks.pause;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** Job 14: forgetting this world. */
class ForgetTest {

    @Test
    void unutAndForgetEraseThisWorldsMemory() {
        var groq = new FakeService();
        // groqAdres points the brain at the local FakeService, so the last chat request it
        // received can be searched for the old name at the end.
        var game = TestGame.launch("\"anahtar\": \"gsk_test\"", "\"groqAdres\": \"" + groq.url() + "/openai/v1/\"");
        groq.passTo(game.web.url());
        var file = game.memoryFile("forgetful");
        game.joinAndTalk("Forgetful");
        game.host.chat("/arazvoice Araz, my name is Lena");
        awaitReplies(game, 1);
        game.awaitFile(file, "\"isim\": \"Lena\"");

        game.host.chat("/arazvoice unut");
        game.awaitFile(file, "\"konusma\": []");
        var memory = JsonParser.parseString(game.read(file)).getAsJsonObject();
        assertEquals(1, memory.get("oturum").getAsInt());
        assertFalse(memory.has("isim"));
        game.host.chat("/arazvoice forget");
        // Two notices are expected, one from unut and one from forget, so both words lead to the
        // same erase.
        assertEquals(2, game.chatCount("Araz's memory of this world was erased. He starts over."));

        // He starts over: the earlier words are no longer sent to the brain.
        pause(game, 3100);
        game.host.chat("/arazvoice Araz, who am I?");
        awaitReplies(game, 2);
        assertFalse(groq.last("/openai/v1/chat/completions").contains("Lena"));
    }
}
