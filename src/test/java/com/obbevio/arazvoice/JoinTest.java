/*
 * Checks joining a world twice with the ollama brain. The first join writes the memory file only
 * on the next tick, with oturum 1, sends one hello and warms up the model with a POST to
 * /api/generate, and a spoken line is saved. On the second join oturum rises to 2, but the hello
 * waits until the channels are announced and a status arrives. The model is then sent the earlier
 * line.
 */
package com.obbevio.arazvoice;

import static com.obbevio.arazvoice.Checks.awaitReplies;
import static com.obbevio.arazvoice.Checks.hellos;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbevio.araz.ArazVoiceHelloPayload;
import com.obbevio.araz.VoiceIntentPayload;
import com.obbevio.araz.platform.ClientPlatform;

import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Job 2: joining a world, twice, with the brain "ollama". */
class JoinTest {

    @Test
    void loadsThisWorldsMemorySaysHelloAndWarmsUpOllama() {
        var ollama = new FakeService();
        var game = TestGame.launch("\"beyin\": \"ollama\"", "\"ollamaAdres\": \"" + ollama.url() + "/v1/\"");
        ollama.passTo(game.web.url());
        var file = game.memoryFile("alpha");

        game.host.join("Alpha");
        // Joining alone writes nothing; the tick that follows creates the file.
        assertFalse(Files.exists(file));
        game.host.tick();
        game.awaitFile(file, "\"oturum\": 1,");
        assertEquals(1, hellos(game));
        // Up to five seconds of ticking are allowed for the warm-up request to reach the local web
        // server.
        game.tickUntil(() -> game.web.requests().contains("POST /api/generate 200"), 5, "the model warmed up");

        game.host.status(1);
        game.host.chat("/arazvoice Araz, remember the red door");
        awaitReplies(game, 1);
        game.awaitFile(file, "Araz, remember the red door");
        game.host.leave();

        // The second time the server announces the channel only later, with its status.
        game.host.join("Alpha");
        // With no channels registered, the tick still starts the new session but cannot send the
        // hello, so the count stays at one.
        ClientPlatform.I.setChannels(Set.of());
        game.host.tick();
        game.awaitFile(file, "\"oturum\": 2,");
        assertEquals(1, hellos(game));
        ClientPlatform.I.setChannels(Set.of(VoiceIntentPayload.PACKET_TYPE, ArazVoiceHelloPayload.PACKET_TYPE));
        game.host.status(1);
        assertEquals(2, hellos(game));

        game.host.chat("/arazvoice Araz, what did I ask?");
        awaitReplies(game, 2);
        // The earlier line reaches the model as a message content from the saved konusma, not from
        // anything said in this session.
        assertTrue(ollama.last("/v1/chat/completions").contains("\"content\":\"Araz, remember the red door\""));
    }
}
