// Stand-in for Mojang's com.mojang.blaze3d.platform.Window: the game window's size and GUI scale (the stand-in opens
// no window: a fixed 854x480 at scale 2).
package com.mojang.blaze3d.platform;

public final class Window {
    private int width = 854;
    private int height = 480;
    private double guiScale = 2.0;

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    public double getGuiScale() { return guiScale; }

    public void setGuiScale(double scale) { guiScale = scale; }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public long getWindow() { return 0L; }
}
