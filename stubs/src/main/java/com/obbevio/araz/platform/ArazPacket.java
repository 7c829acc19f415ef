// Stand-in for the base mod's packet interface.
package com.obbevio.araz.platform;

public interface ArazPacket {
    ArazPacketType<?> type();
}
