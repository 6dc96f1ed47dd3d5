// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo: which mouse button (0 left, 1 right, 2 middle)
// and the modifier bits held.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
