package com.obbevio.arazvoice;

import org.junit.jupiter.api.Test;

/**
 * A brain that cannot answer, with no other to fall back on, is announced by its cause. Each case
 * comes after joining again (so as not to be taken for rapid speech) and, where Groq was set aside,
 * after saving the settings.
 */
class ProviderErrorsTest {

    @Test
    void eachFailureHasItsNotice() {
        var groq = new FakeService();
        var game = TestGame.launch("\"anahtar\": \"gsk_test\"", "\"beyin\": \"bulut\"",
                "\"groqAdres\": \"" + groq.url() + "/openai/v1/\"", "\"ollamaAdres\": \"" + FakeService.deadAddress() + "/v1/\"");
        game.joinAndTalk("Errors");

        groq.answer = new FakeService.Answer(0, "");
        game.host.chat("/arazvoice Araz, one");
        game.awaitChat("Araz could not be reached: no connection.");

        groq.answer = FakeService.error(429, "rate_limit_exceeded", "Rate limit reached");
        game.host.leave();
        game.joinAndTalk("Errors");
        game.host.chat("/arazvoice Araz, two");
        game.awaitChat("Groq quota is used up for now: Rate limit reached");

        groq.answer = FakeService.error(404, "model_not_found", "The model `openai/gpt-oss-120b` does not exist");
        game.host.leave();
        game.joinAndTalk("Errors");
        game.host.openModConfig();
        game.host.press(11);
        game.host.chat("/arazvoice Araz, three");
        game.awaitChat("Groq has no model openai/gpt-oss-120b any more");

        // The brain "ollama", with nothing listening at Ollama's address.
        game.host.leave();
        game.joinAndTalk("Errors");
        game.host.openModConfig();
        game.host.press(6);
        game.host.press(11);
        game.host.chat("/arazvoice Araz, four");
        game.awaitChat("Ollama is not running or has no model gemma3:4b.");
    }
}
