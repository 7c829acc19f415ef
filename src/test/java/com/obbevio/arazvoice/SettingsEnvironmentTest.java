/*
 * Checks that a key left empty or holding only spaces is taken from the environment, while a key
 * written in the file is kept. It also checks that the environment key alone is enough for
 * hasBrain to report true.
 */
package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** Job 16: empty keys fall back to the environment (run with the three variables set). */
class SettingsEnvironmentTest {

    @Test
    void emptyKeysComeFromTheEnvironment() throws Exception {
        Path config = Files.createTempDirectory("araz_voice");
        Files.writeString(config.resolve("araz_voice.json"),
                "{\"anahtar\": \" \", \"geminiAnahtar\": \"\", \"elevenAnahtar\": \"sk_own\"}");
        // Pointing the config directory at the temporary folder makes Settings.load read the file
        // just written there.
        FMLPaths.CONFIGDIR.set(config);
        Settings.load();

        Settings settings = Settings.get();
        assertEquals("gsk_from_environment", settings.effectiveKey());
        assertEquals("AIza_from_environment", settings.effectiveGeminiKey());
        assertEquals("sk_own", settings.effectiveElevenKey());
        assertTrue(settings.hasBrain());
    }
}
