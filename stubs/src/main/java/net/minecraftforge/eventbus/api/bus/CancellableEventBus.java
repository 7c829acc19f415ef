// Stand-in for Forge's bus of cancellable events: a listener returns true to cancel, which stops
// the listeners after it; post() tells whether the event was cancelled.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public final class CancellableEventBus<E> {
    private final List<Predicate<E>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Predicate<E> listener) {
        listeners.add(listener);
    }

    public boolean post(E event) {
        for (Predicate<E> listener : listeners) {
            if (listener.test(event)) return true;
        }
        return false;
    }
}
