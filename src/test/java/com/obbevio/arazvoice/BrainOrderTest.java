package com.obbevio.arazvoice;

import static com.obbevio.arazvoice.Checks.awaitReplies;
import static com.obbevio.arazvoice.Checks.pause;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** GroqClient's chain: Groq, then Gemini, then Ollama; a limited or rejected provider is set aside. */
class BrainOrderTest {

    @Test
    void aLimitedOrRejectedGroqIsSkippedAndGeminiAnswers() {
        var groq = new FakeService();
        var game = TestGame.launch("\"anahtar\": \"gsk_test\"", "\"geminiAnahtar\": \"AIza_test\"",
                "\"groqAdres\": \"" + groq.url() + "/openai/v1/\"");
        String chat = "/openai/v1/chat/completions";
        game.joinAndTalk("Order");

        // Every request to Groq now gets a rate-limit error instead of being passed on.
        groq.answer = FakeService.error(429, "rate_limit_exceeded", "Rate limit reached");
        game.host.chat("/arazvoice Araz, speak");
        awaitReplies(game, 1);
        pause(game, 3100);
        game.host.chat("/arazvoice Araz, speak again");
        awaitReplies(game, 2);
        // Only the first message tried Groq.
        assertEquals(1, groq.count(chat));
        assertEquals(1, game.chatCount("Groq reached its limit; Gemini answered instead."));

        // Saving the settings lifts the cooldown; now Groq rejects the key, and stays set aside.
        game.host.openModConfig();
        game.host.press(11);
        groq.answer = FakeService.error(401, "invalid_api_key", "Invalid API Key");
        pause(game, 3100);
        game.host.chat("/arazvoice Araz, answer me");
        awaitReplies(game, 3);
        pause(game, 3100);
        game.host.chat("/arazvoice Araz, answer me now");
        awaitReplies(game, 4);
        // One more Groq call after the save, then none for the fourth message.
        assertEquals(2, groq.count(chat));
        assertEquals(1, game.chatCount("Groq rejected the API key: Invalid API Key"));
        // The key-rejection case shows its own notice, not a second "answered instead" line.
        assertEquals(1, game.chatCount("answered instead"));

        assertEquals(4, game.web.requests().stream().filter("POST /v1beta/openai/chat/completions 200"::equals).count());
        assertFalse(game.web.requests().stream().anyMatch(r -> r.startsWith("POST /v1/chat")));
    }
}
