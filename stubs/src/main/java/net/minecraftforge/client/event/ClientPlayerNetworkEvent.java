// Stand-in for Forge's client connection events: joining and leaving a world.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ClientPlayerNetworkEvent {
    private ClientPlayerNetworkEvent() {
    }

    public static final class LoggingIn {
        public static final EventBus<LoggingIn> BUS = new EventBus<>();
    }

    public static final class LoggingOut {
        public static final EventBus<LoggingOut> BUS = new EventBus<>();
    }
}
