/*
 * Sends typed lines through the chat command while a fake service answers the chat completions,
 * and counts the requests that reach it. A line within 3 s of the last is dropped, and the same
 * line after 3 s is held back as a repeat until Araz has stayed silent.
 */
package com.obbevio.arazvoice;

import static com.obbevio.arazvoice.Checks.awaitReplies;
import static com.obbevio.arazvoice.Checks.pause;
import static com.obbevio.arazvoice.Checks.replies;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** ArazBrain's filter: speech within 3 s is rapid, the same words within 60 s a repeat, unless he was silent. */
class SpeechFilterTest {

    @Test
    void rapidAndRepeatedWordsAreIgnoredUnlessHeStayedSilent() {
        var groq = new FakeService();
        var game = TestGame.launch("\"anahtar\": \"gsk_test\"", "\"groqAdres\": \"" + groq.url() + "/openai/v1/\"");
        groq.passTo(game.web.url());
        String chat = "/openai/v1/chat/completions";
        game.joinAndTalk("Filter");

        game.host.chat("/arazvoice Araz, look at me");
        game.host.chat("/arazvoice Araz, look away");
        // Only one reply, because "look away" came straight after the first line and was dropped.
        awaitReplies(game, 1);
        pause(game, 3100);
        game.host.chat("/arazvoice Araz, look away");
        pause(game, 3100);
        groq.answer = FakeService.reply("I would rather not answer.");
        game.host.chat("/arazvoice Araz, say something");
        awaitReplies(game, 2);
        assertEquals("Araz: …", replies(game).get(1));
        assertEquals(2, groq.count(chat));
        // The dropped line and the repeat are both reported to the model in the prompt of the next
        // request.
        assertTrue(groq.last(chat).contains("kept repeating themselves or talking over you (twice)"));

        // After his silence the same words, a second later, are a second try.
        groq.answer = null;
        // At 1.1 s this line is inside both windows, so only his silence lets it through.
        pause(game, 1100);
        game.host.chat("/arazvoice Araz, say something");
        awaitReplies(game, 3);
        assertEquals(3, groq.count(chat));
    }
}
