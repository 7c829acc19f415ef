/*
 * Types lines to Araz with the Groq address unreachable, then checks his answer, the intent sent,
 * the memory file written in the background, and the requests made.
 */
package com.obbevio.arazvoice;

import static com.obbevio.arazvoice.Checks.awaitReplies;
import static com.obbevio.arazvoice.Checks.intents;
import static com.obbevio.arazvoice.Checks.pause;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.obbevio.araz.VoiceIntentPayload;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 4: talking by typing, with Groq unreachable so that Ollama answers. */
class TypedTalkTest {

    @Test
    void typedWordsAreAnsweredActedOnAndRemembered() {
        var game = TestGame.launch("\"anahtar\": \"gsk_test\"", "\"groqAdres\": \"" + FakeService.deadAddress() + "/openai/v1/\"");
        game.joinAndTalk("Typed");
        var file = game.memoryFile("typed");

        String words = "Araz, my name is Tomas. Come closer.";
        game.host.chat("/arazvoice " + words);
        game.host.chat("/arazvoice " + words);
        // Both copies of the line are echoed in chat, but only one reply follows.
        assertEquals(2, game.chatCount("> " + words));
        awaitReplies(game, 1);
        assertTrue(game.chatHas("Groq did not answer; Ollama answered instead."));
        assertEquals(List.of(new VoiceIntentPayload(1)), intents(game));

        // Waiting past the 3 s window keeps the new question from being dropped as too fast.
        pause(game, 3100);
        game.host.chat("/arazvoice Araz, who are you?");
        awaitReplies(game, 2);
        game.awaitFile(file, "Araz, who are you?");
        var memory = JsonParser.parseString(game.read(file)).getAsJsonObject();
        // The first entry of "konusma" holds the first line, kept once although it was typed
        // twice.
        assertEquals(words, memory.getAsJsonArray("konusma").get(0).getAsJsonObject().get("icerik").getAsString());
        assertEquals("Tomas", memory.get("isim").getAsString());
        assertNotNull(memory.get("amac"));
        assertTrue(memory.getAsJsonObject("duygu").get("ofke").getAsDouble() > 0);
        // The fallback is announced once, and the repeated words never reached a brain.
        assertEquals(1, game.chatCount("answered instead"));
        // Two chat completions under the "/v1/" path that TestGame sets for Ollama, one for each
        // answered line.
        assertEquals(2, game.web.requests().stream().filter(r -> r.startsWith("POST /v1/chat/completions")).count());
    }
}
