// Stand-in for the game's GUI: the open screen and the HUD (chat and overlay line). Every screen
// opened is printed with its texts and widgets.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        boolean chat = this.screen instanceof ChatScreen;
        this.screen = screen;
        // The size is fixed here, whereas the game passes its scaled window width and height.
        if (screen != null) screen.init(minecraft, 427, 240);
        // The chat input line is not worth printing, nor its closing.
        if (screen instanceof ChatScreen || chat && screen == null) return;
        Minecraft.show("screen", screen == null ? "(closed)" : screen.describe());
    }

    /** The HUD: the chat box and the line above the hotbar. */
    public static class Hud {
        private final ChatComponent chat = new ChatComponent();
        private Component overlay;

        public ChatComponent getChat() {
            return chat;
        }

        public void setOverlayMessage(Component message, boolean animate) {
            overlay = message;
            Minecraft.show("overlay", message.getString());
        }

        public Component overlay() {
            return overlay;
        }
    }
}
