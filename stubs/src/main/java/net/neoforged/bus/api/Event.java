// Stand-in for NeoForge's net.neoforged.bus.api.Event: the base of everything posted on an event bus.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;
}
