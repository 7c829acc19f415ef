// Stand-in for the base mod's status packet: whether Araz can talk to this player (1 = yes, 0 =
// locked, 2 = hunting, other = dead) and the shared history: deaths, returns from death, summons
// while alive, the last of these (1 killed, 2 returned, 3 summoned) and its time in minutes since
// the epoch. The base mod hands each one that arrives to clientListener.
package com.obbevio.araz;

import java.util.function.Consumer;

public record ArazStatusPayload(int status, int deaths, int returns, int summons, int lastEvent,
                                long lastEventMinutes) {
    public static volatile Consumer<ArazStatusPayload> clientListener;
}
