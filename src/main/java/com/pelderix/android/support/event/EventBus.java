package com.pelderix.android.support.event;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One application-wide Otto bus. Registering an object that is already registered, or
 * unregistering one that is not, does nothing. Otto finds only the @Subscribe methods the
 * subscriber's own class declares; those its superclasses declare (and the subscriber does not
 * override) are called here.
 */
public final class EventBus {

    private static final EventBus instance = new EventBus();

    private final Bus bus = new Bus();
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private final Map<Object, List<Method>> inherited = new IdentityHashMap<Object, List<Method>>();

    private EventBus() {}

    public static EventBus getInstance() {
        return instance;
    }

    public static void register(Object subscriber) {
        if (instance.registered.add(subscriber)) {
            instance.bus.register(subscriber);
            List<Method> methods = new ArrayList<Method>();
            for (Class<?> type = subscriber.getClass().getSuperclass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(Subscribe.class) && isOwnMethod(subscriber, method)) {
                        methods.add(method);
                    }
                }
            }
            if (!methods.isEmpty()) {
                instance.inherited.put(subscriber, methods);
            }
        }
    }

    public static void unregister(Object subscriber) {
        if (instance.registered.remove(subscriber)) {
            instance.bus.unregister(subscriber);
            instance.inherited.remove(subscriber);
        }
    }

    public void post(Object event) {
        bus.post(event);
        for (Map.Entry<Object, List<Method>> entry : new ArrayList<Map.Entry<Object, List<Method>>>(inherited.entrySet())) {
            for (Method method : entry.getValue()) {
                if (method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(entry.getKey(), event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    }
                }
            }
        }
    }

    /** True unless a subclass overrides the method (Otto or a lower class then handles it). */
    private static boolean isOwnMethod(Object subscriber, Method method) {
        try {
            return subscriber.getClass().getMethod(method.getName(), method.getParameterTypes()).getDeclaringClass()
                    == method.getDeclaringClass();
        } catch (NoSuchMethodException e) {
            return true;
        }
    }
}
