// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyConflictContext: where a key
// binding is active.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext {
    UNIVERSAL, GUI, IN_GAME
}
