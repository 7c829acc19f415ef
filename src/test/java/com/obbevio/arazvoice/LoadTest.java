package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;
import standin.GameHost;

/** Job 1: Forge constructs the mod on the client. */
class LoadTest {

    @Test
    void loadsOnTheClient() throws Exception {
        Path config = Files.createTempDirectory("araz_voice");
        GameHost host = GameHost.launch(config, Dist.CLIENT);

        var file = JsonParser.parseString(Files.readString(config.resolve("araz_voice.json"))).getAsJsonObject();
        assertEquals("bulut_ollama", file.get("beyin").getAsString());
        assertTrue(file.get("acikMikrofon").getAsBoolean());
        assertEquals("", file.get("anahtar").getAsString());
        assertEquals("key.araz_voice.konus", host.keys.get(0).getName());
        assertNotNull(MinecraftForge.configScreen());

        // The login and tick listeners are in place: joining loads this world's memory, and the
        // command opens the settings on the next tick.
        host.join("Load");
        host.tick();
        // The memory file is written on the writer thread, so its first save is waited for.
        Path memory = config.resolve("araz_voice/hafiza/dunya_load.json");
        for (int i = 0; i < 100 && !Files.exists(memory); i++) Thread.sleep(50);
        assertTrue(Files.exists(memory));
        host.chat("/arazvoice");
        host.tick();
        assertInstanceOf(SettingsScreen.class, host.mc.gui.screen());
    }
}
