// Stand-in for NeoForge's net.neoforged.bus.api.EventPriority: listener order on a bus, first to last.
package net.neoforged.bus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
