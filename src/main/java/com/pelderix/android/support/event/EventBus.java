package com.pelderix.android.support.event;

import com.squareup.otto.Bus;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * One application-wide Otto bus. Registering an object that is already registered, or
 * unregistering one that is not, does nothing.
 */
public final class EventBus {

    private static final EventBus instance = new EventBus();

    private final Bus bus = new Bus();
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    private EventBus() {}

    public static EventBus getInstance() {
        return instance;
    }

    public static void register(Object subscriber) {
        if (instance.registered.add(subscriber)) {
            instance.bus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        if (instance.registered.remove(subscriber)) {
            instance.bus.unregister(subscriber);
        }
    }

    public void post(Object event) {
        bus.post(event);
    }
}
