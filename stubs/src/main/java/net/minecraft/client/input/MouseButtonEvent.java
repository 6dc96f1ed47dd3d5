// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent: a mouse click at a GUI position with the
// button that was pressed.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
}
