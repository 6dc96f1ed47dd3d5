// Stand-in for Minecraft's net.minecraft.client.MouseHandler: the pointer's position in the window.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    public void setPosition(double x, double y) {
        xpos = x;
        ypos = y;
    }

    public boolean isMouseGrabbed() { return mouseGrabbed; }

    public void grabMouse() { mouseGrabbed = true; }

    public void releaseMouse() { mouseGrabbed = false; }
}
