// Stand-in for Forge's key registration event: keys registered here reach the game's controls.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterKeyMappingsEvent {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = new EventBus<>();
    private final Consumer<KeyMapping> controls;

    public RegisterKeyMappingsEvent(Consumer<KeyMapping> controls) {
        this.controls = controls;
    }

    public void register(KeyMapping key) {
        controls.accept(key);
    }
}
