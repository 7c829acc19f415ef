// Stand-in for the game's command source on the client: replies go to the chat.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored here; in the game, true also informs operators.
        Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(message.get());
    }
}
