/*
 * Checks how the settings file is read at start. Unknown or blank values go back to their
 * defaults, a valid ollamaModeli is kept, and a retired Gemini model name, even with a leading
 * space and models/ prefix, is replaced and the replacement written back to the file. A file that
 * is not valid JSON leaves the defaults in place.
 */
package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;
import standin.GameHost;

/** Job 16: the settings file as the mod reads it at start. */
class SettingsFileTest {

    @Test
    void repairsBrokenValuesAndMovesARetiredGeminiModelForward() throws Exception {
        Path config = Files.createTempDirectory("araz_voice");
        Path file = config.resolve("araz_voice.json");
        Files.writeString(file, """
                {"beyin": "bulutt", "sohbetModeli": " ", "geminiModeli": " models/gemini-1.5-flash",
                 "groqAdres": "", "ollamaModeli": "llama3.2:3b"}""");
        // Launching the client loads the settings, so the launch alone does the reading and the
        // repair.
        GameHost.launch(config, Dist.CLIENT);

        Settings settings = Settings.get();
        assertEquals(Settings.BRAIN_CLOUD_OLLAMA, settings.brain);
        assertEquals("openai/gpt-oss-120b", settings.chatModel);
        assertEquals("https://api.groq.com/openai/v1/", settings.groqUrl);
        assertEquals("llama3.2:3b", settings.ollamaModel);
        assertEquals("gemini-3.5-flash-lite", settings.geminiModel);
        // The file on disk is rewritten as well, not only the value held in memory.
        assertTrue(Files.readString(file).contains("\"geminiModeli\": \"gemini-3.5-flash-lite\""));
    }

    @Test
    void anUnreadableFileKeepsTheDefaults() throws Exception {
        Path config = Files.createTempDirectory("araz_voice");
        // The JSON stops after the first key, so it cannot be parsed.
        Files.writeString(config.resolve("araz_voice.json"), "{\"beyin\": ");
        net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.set(config);
        Settings.load();
        assertEquals(Settings.BRAIN_CLOUD_OLLAMA, Settings.get().brain);
    }
}
