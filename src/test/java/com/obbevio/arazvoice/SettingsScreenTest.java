/*
 * Checks the settings screen. Each of the three commands opens it only once the chat screen has
 * closed, and Cancel returns to the Mods list with the file unchanged. Save writes the key, voice
 * and brain chosen. A rejected Groq key is set aside while another brain answers, and saving lifts
 * that cooldown so the next question goes to Groq again.
 */
package com.obbevio.arazvoice;

import static com.obbevio.arazvoice.Checks.awaitReplies;
import static com.obbevio.arazvoice.Checks.pause;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.gui.screens.ChatScreen;
import org.junit.jupiter.api.Test;

/** Job 13: the settings screen. Widgets: 1 Groq key, 5 voice, 6 brain, 11 Save, 12 Cancel. */
class SettingsScreenTest {

    @Test
    void opensFromChatOrTheModsListAndSavesOrCancels() throws Exception {
        var game = TestGame.launch("\"anahtar\": \"gsk_\"");
        var file = game.config.resolve("araz_voice.json");
        var gui = game.host.mc.gui;
        game.joinAndTalk("Screens");

        for (var command : List.of("/arazvoice", "/arazvoice settings", "/arazvoice ayar")) {
            gui.setScreen(new ChatScreen(""));
            game.host.chat(command);
            game.host.tick();
            // While the chat screen is still open the command has not switched screens; the
            // settings screen appears only on the tick after it closes.
            assertInstanceOf(ChatScreen.class, gui.screen(), command);
            gui.setScreen(null);
            game.host.tick();
            assertInstanceOf(SettingsScreen.class, gui.screen(), command);
            // Widget 12 is Cancel; when the screen was opened by command, it closes to no screen
            // at all.
            game.host.press(12);
            assertNull(gui.screen());
        }

        // Groq rejects the key and is set aside for good; Ollama answers.
        game.host.chat("/arazvoice Araz, are you there?");
        awaitReplies(game, 1);
        assertTrue(game.chatHas("Groq rejected the API key"));

        String before = Files.readString(file);
        game.host.openModConfig();
        game.host.type(1, "gsk_other");
        // The brain is changed before Cancel to show that every edit, not just the key, is
        // discarded.
        game.host.press(6);
        game.host.press(12);
        assertEquals("Mods", gui.screen().getTitle().getString());
        assertEquals(before, Files.readString(file));

        game.host.openModConfig();
        game.host.type(1, "gsk_good");
        game.host.press(5);
        game.host.press(6);
        // Widgets 5 and 6 switch the voice to elevenlabs and the brain to bulut, as the saved file
        // then shows.
        game.host.press(11);
        assertEquals("Mods", gui.screen().getTitle().getString());
        var saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("gsk_good", saved.get("anahtar").getAsString());
        assertEquals("elevenlabs", saved.get("seslendirici").getAsString());
        assertEquals("bulut", saved.get("beyin").getAsString());

        // Saving lifted Groq's cooldown: the corrected key is used at once.
        pause(game, 3100);
        game.host.chat("/arazvoice Araz, are you there now?");
        awaitReplies(game, 2);
        // The chat-completion path now answers with 200, so Groq is in use again with the saved
        // key.
        assertTrue(game.web.requests().contains("POST /openai/v1/chat/completions 200"));
    }
}
