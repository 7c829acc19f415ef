package com.obbevio.arazvoice;

import static com.obbevio.arazvoice.Checks.awaitReplies;
import static com.obbevio.arazvoice.Checks.intents;
import static com.obbevio.arazvoice.Checks.pause;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbevio.araz.ArazActionPayload;
import com.obbevio.araz.ArazSpeechPayload;
import com.obbevio.araz.VoiceIntentPayload;
import com.obbevio.araz.platform.ClientPlatform;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 3: what the base mod's packets do. */
class BaseModTest {

    @Test
    void statusGameLinesAndActionCountdowns() {
        var eleven = new FakeService();
        var game = TestGame.launch("\"anahtar\": \"gsk_test\"", "\"sesliCevap\": true", "\"seslendirici\": \"elevenlabs\"",
                "\"elevenAnahtar\": \"sk_test\"", "\"elevenSes\": \"standinMaleVoice01\"",
                "\"elevenAdres\": \"" + eleven.url() + "/v1/\"");
        eleven.passTo(game.web.url());
        game.host.join("Base");
        game.host.tick();

        // Until a status arrives, and while it says no, Araz cannot talk, and the notice says why.
        game.host.chat("/arazvoice Araz, can you hear me?");
        // No status has arrived yet at this point.
        assertTrue(game.chatHas("Araz is not on this server"));
        // Each status is paired with the notice at the same index; status 1, set below, is the one
        // that lets Araz talk.
        int[] statuses = {0, 2, 3};
        String[] notices = {"Araz is not talking to you yet.", "Araz is hunting you.", "Araz is dead."};
        for (int i = 0; i < statuses.length; i++) {
            game.host.status(statuses[i]);
            game.host.chat("/arazvoice Araz, can you hear me?");
            assertTrue(game.chatHas(notices[i]), notices[i]);
        }
        // While talking was blocked, nothing reached the web services.
        assertTrue(game.web.requests().isEmpty());
        game.host.status(1);

        // Game lines: translated and spoken; not the recorded one, nor a repeat within 30 s.
        for (var key : List.of("araz.soz.fisilti.adim", "araz.soz.yakin", "araz.soz.sunak.donus", "araz.soz.sunak.donus", "araz.soz.tanisma")) {
            ClientPlatform.I.receive(new ArazSpeechPayload(key));
        }
        String steps = "\"text\":\"I can hear your steps.\"", back = "\"text\":\"The dark let me go. I came back.\"",
                meeting = "\"text\":\"So you are the one who walks.\"";
        game.tickUntil(() -> spoken(eleven).containsAll(List.of(steps, back, meeting)), 10, "the game lines spoken");
        assertEquals(1, Collections.frequency(spoken(eleven), back));
        assertFalse(spoken(eleven).stream().anyMatch(text -> text.contains("Closer")));

        // Countdowns: leave is 60 s away, approach is ready.
        ClientPlatform.I.receive(new ArazActionPayload(0, -2, 60, 0, 0));
        game.host.chat("/arazvoice Araz, leave now");
        awaitReplies(game, 1);
        // Leaving is not ready, so the reply comes but no intent is sent.
        assertEquals(List.of(), intents(game));
        pause(game, 3100);
        game.host.chat("/arazvoice Araz, come closer");
        // replies counts every Araz line in the chat, so the second message waits for two.
        awaitReplies(game, 2);
        assertEquals(List.of(new VoiceIntentPayload(1)), intents(game));
    }

    /** The "text" of each line sent to ElevenLabs. */
    private static List<String> spoken(FakeService eleven) {
        // Keeps only the leading "text" pair of each body. For example, {"text":"Hi","x":1}
        // becomes "text":"Hi".
        return eleven.requests.stream().filter(r -> r.path().startsWith("/v1/text-to-speech/"))
                .map(r -> r.body().replaceAll("^\\{(\"text\":\"[^\"]*\").*", "$1")).toList();
    }
}
