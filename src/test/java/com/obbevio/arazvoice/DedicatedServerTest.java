/*
 * Launches the host as a dedicated server with an empty temporary config folder, then checks that
 * the mod set nothing up: no settings file, no key bindings, no config screen and no arazvoice
 * command.
 */
package com.obbevio.arazvoice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;
import standin.GameHost;

/** Job 1 on a dedicated server: nothing at all is done. */
class DedicatedServerTest {

    @Test
    void doesNothingOnADedicatedServer() throws Exception {
        Path config = Files.createTempDirectory("araz_voice");
        GameHost host = GameHost.launch(config, Dist.DEDICATED_SERVER);

        assertFalse(Files.exists(config.resolve("araz_voice.json")));
        assertTrue(host.keys.isEmpty());
        assertNull(MinecraftForge.configScreen());
        // The dispatcher does not know the command, so running it throws a syntax error.
        assertThrows(CommandSyntaxException.class,
                () -> host.dispatcher.execute("arazvoice", new CommandSourceStack()));
    }
}
