/*
 * Checks the list of speech providers that SpeechSynthesizer.order builds from the settings and a
 * language, and how synthesize skips a provider that fails. The helper writes its values into the
 * shared Settings before asking for the order, so later synthesize calls use them too; the second
 * test calls it only for that.
 */
package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** Which voices are tried for a line, and how long a failing one is left out. */
class SpeechProvidersTest {

    private static List<String> order(String chosen, String groqKey, String elevenKey, String language) {
        var settings = Settings.get();
        settings.ttsProvider = chosen;
        settings.key = groqKey;
        settings.elevenKey = elevenKey;
        return SpeechSynthesizer.order(language);
    }

    @Test
    void triesTheProvidersInOrderOrOnlyTheChosenOne() {
        // With both keys the automatic choice tries all three; for "tr" Groq is left out, an empty
        // choice acts as automatic, and a key of one space counts as none.
        assertEquals(List.of("elevenlabs", "groq", "sistem"), order("otomatik", "gsk_a", "sk_a", "en"));
        assertEquals(List.of("elevenlabs", "sistem"), order("otomatik", "gsk_a", "sk_a", "tr"));
        assertEquals(List.of("groq", "sistem"), order("", "gsk_a", " ", "en"));
        assertEquals(List.of("sistem"), order("otomatik", "", "", "en"));
        assertEquals(List.of("elevenlabs"), order("elevenlabs", "gsk_a", "sk_a", "en"));
        // A chosen provider gets no fallback: without its key, or with Groq for "de", the list is
        // empty.
        assertEquals(List.of(), order("elevenlabs", "gsk_a", "", "en"));
        assertEquals(List.of(), order("groq", "gsk_a", "sk_a", "de"));
        assertEquals(List.of("sistem"), order("sistem", "gsk_a", "sk_a", "en"));
    }

    @Test
    void aFailingProviderIsLeftOutUntilForgotten() throws Exception {
        FMLPaths.CONFIGDIR.set(Files.createTempDirectory("araz_voice"));
        var skipped = new CopyOnWriteArrayList<String>();
        Consumer<SpeechSynthesizer.Skipped> onSkipped = s -> skipped.add(s.provider + ": " + s.getMessage());
        try (var eleven = new CannedServer(503, "{\"detail\": {\"status\": \"busy\", \"message\": \"Try later.\"}}")) {
            // Automatic with only an ElevenLabs key gives ElevenLabs first, then the system voice,
            // whose audio comes out at 22050 Hz.
            order("otomatik", "", "sk_a", "en");
            Settings.get().elevenUrl = eleven.url();
            // ElevenLabs fails: the computer's own voice speaks, then again without asking ElevenLabs.
            assertEquals(22050, SpeechSynthesizer.synthesize("I am here.", "en", onSkipped).join().sr());
            SpeechSynthesizer.synthesize("Still here.", "en", onSkipped).join();
            // One call for two lines: after the 503, ElevenLabs is left out, and the skip is
            // reported once, with the message from the JSON detail.
            assertEquals(1, eleven.calls.size());
            assertEquals(List.of("elevenlabs: Try later."), skipped);
            // forget clears what was left out, so the third line asks ElevenLabs again.
            SpeechSynthesizer.forget();
            SpeechSynthesizer.synthesize("Here.", "en", onSkipped).join();
            assertEquals(2, eleven.calls.size());

            // The last voice fails too: the line goes unvoiced, and the next time it is not tried.
            skipped.clear();
            order("sistem", "", "", "xx");
            var error = assertThrows(CompletionException.class, () -> SpeechSynthesizer.synthesize("Hm.", "xx", onSkipped).join());
            assertEquals("system voice failed (exit 1)", error.getCause().getMessage());
            error = assertThrows(CompletionException.class, () -> SpeechSynthesizer.synthesize("Hm?", "xx", onSkipped).join());
            // Once the only provider has failed it is left out as well, so nothing remains to try
            // and no second skip is reported.
            assertEquals("no speech provider", error.getCause().getMessage());
            assertEquals(List.of("sistem: system voice failed (exit 1)"), skipped);
        }
    }
}
