// Stand-in for the base mod's hello packet, which tells the server this addon is present.
package com.obbevio.araz;

import com.obbevio.araz.platform.ArazPacket;
import com.obbevio.araz.platform.ArazPacketType;

import net.minecraft.resources.Identifier;

public final class ArazVoiceHelloPayload implements ArazPacket {
    public static final ArazPacketType<ArazVoiceHelloPayload> PACKET_TYPE =
            new ArazPacketType<>(Identifier.fromNamespaceAndPath("araz", "voice_hello"));
    public static final ArazVoiceHelloPayload INSTANCE = new ArazVoiceHelloPayload();

    private ArazVoiceHelloPayload() {
    }

    @Override
    public ArazPacketType<?> type() {
        return PACKET_TYPE;
    }

    @Override
    public String toString() {
        return "ArazVoiceHelloPayload";
    }
}
