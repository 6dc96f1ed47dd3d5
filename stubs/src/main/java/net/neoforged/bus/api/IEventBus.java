// Stand-in for NeoForge's net.neoforged.bus.api.IEventBus: listeners are added as lambdas or as the
// @SubscribeEvent methods of an object (instance methods) or a class (static methods); post calls
// every listener whose event type the event is, in priority order, and hands the event back.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    void register(Object target);

    void unregister(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> listener);

    <T extends Event> T post(T event);
}
