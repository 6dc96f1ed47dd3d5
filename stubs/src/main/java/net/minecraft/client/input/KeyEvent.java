// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: one key press as the input handlers get it (GLFW key
// code, press/release/repeat action, modifier bits).
package net.minecraft.client.input;

public record KeyEvent(int key, int action, int modifiers) {
}
