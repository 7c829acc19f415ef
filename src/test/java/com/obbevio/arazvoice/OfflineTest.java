/*
 * Checks that with no key and a brain other than ollama, typed words get recorded replies matched
 * to their content. Each reply plays its sound, the recorded-only notice appears once, and no web
 * request is made at all.
 */
package com.obbevio.arazvoice;

import static com.obbevio.arazvoice.Checks.pause;
import static com.obbevio.arazvoice.Checks.replies;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 5: no keys and the brain not "ollama": recorded lines. */
class OfflineTest {

    @Test
    void recordedLinesMatchTheWords() {
        var game = TestGame.launch("\"sesliCevap\": true");
        game.joinAndTalk("Offline");

        game.host.chat("/arazvoice Go away");
        // Just over three seconds of ticking separate the two lines, so the second counts as a new
        // round rather than rapid speech.
        pause(game, 3100);
        game.host.chat("/arazvoice I want to sleep, Araz");

        assertEquals(List.of("Araz: Don't go.", "Araz: Don't sleep."), replies(game));
        assertEquals(List.of("araz:replik.en.gitme", "araz:replik.en.uyuma"),
                game.host.mc.getSoundManager().played().stream().map(s -> s.sound().location().toString()).toList());
        assertEquals(1, game.chatCount("Araz answers with recorded lines only."));
        assertTrue(game.web.requests().isEmpty());
    }
}
