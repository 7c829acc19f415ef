// Stand-in for the base mod's packet type: the channel a packet travels on.
package com.obbevio.araz.platform;

import net.minecraft.resources.Identifier;

public record ArazPacketType<T extends ArazPacket>(Identifier id) {
}
