// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyModifier: the modifier key a
// binding needs held.
package net.neoforged.neoforge.client.settings;

public enum KeyModifier {
    CONTROL, SHIFT, ALT, NONE
}
