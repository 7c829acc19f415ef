// Stand-in for the game's chat box: keeps and prints every line.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addClientSystemMessage(Component message) {
        messages.add(message);
        Minecraft.show("chat", message.getString());
    }

    public List<Component> messages() {
        return messages;
    }
}
