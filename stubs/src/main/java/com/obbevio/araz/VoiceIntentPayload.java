// Stand-in for the base mod's voice intent packet, sent by this mod: the action Araz chose
// (1 approach, 2 attack, 3 leave, 4 prank, 5 lights out).
package com.obbevio.araz;

import com.obbevio.araz.platform.ArazPacket;
import com.obbevio.araz.platform.ArazPacketType;

import net.minecraft.resources.Identifier;

public record VoiceIntentPayload(int intent) implements ArazPacket {
    public static final ArazPacketType<VoiceIntentPayload> PACKET_TYPE =
            new ArazPacketType<>(Identifier.fromNamespaceAndPath("araz", "voice_intent"));

    @Override
    public ArazPacketType<?> type() {
        return PACKET_TYPE;
    }
}
