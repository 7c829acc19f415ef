// Stand-in for the base mod's action packet: seconds until each action may be used again
// (negative: not now; -2 in attack: holding back). Handed to clientListener on arrival.
package com.obbevio.araz;

import java.util.function.Consumer;

public record ArazActionPayload(int approach, int attack, int leave, int prank, int lights) {
    public static volatile Consumer<ArazActionPayload> clientListener;
}
