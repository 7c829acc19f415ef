// Stand-in for the base mod's client networking: knows the channels the server announced, sends
// packets (recorded and printed) and hands arriving packets to their clientListener.
package com.obbevio.araz.platform;

import com.obbevio.araz.ArazActionPayload;
import com.obbevio.araz.ArazSpeechPayload;
import com.obbevio.araz.ArazStatusPayload;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

public final class ClientPlatform {
    public static final ClientPlatform I = new ClientPlatform();

    private final Set<ArazPacketType<?>> channels = new CopyOnWriteArraySet<>();
    private final List<ArazPacket> sent = new CopyOnWriteArrayList<>();

    private ClientPlatform() {
    }

    public boolean serverHasChannel(ArazPacketType<?> type) {
        return channels.contains(type);
    }

    public void sendToServer(ArazPacket packet) {
        if (!serverHasChannel(packet.type())) throw new IllegalStateException("the server has no channel " + packet.type().id());
        sent.add(packet);
        Minecraft.show("packet", packet.toString());
    }

    public List<ArazPacket> sent() {
        return sent;
    }

    /** The server's list of channels, as it announces them on joining; empty on leaving. */
    public void setChannels(Set<ArazPacketType<?>> announced) {
        channels.clear();
        channels.addAll(announced);
    }

    /** A packet from the server reaches its listener. */
    public void receive(Object payload) {
        switch (payload) {
            case ArazStatusPayload status -> deliver(ArazStatusPayload.clientListener, status);
            case ArazSpeechPayload speech -> deliver(ArazSpeechPayload.clientListener, speech);
            case ArazActionPayload action -> deliver(ArazActionPayload.clientListener, action);
            default -> throw new IllegalArgumentException("unknown packet " + payload);
        }
    }

    private static <T> void deliver(Consumer<T> listener, T payload) {
        if (listener != null) listener.accept(payload);
    }
}
