// Stand-in for Mojang's com.mojang.blaze3d.platform.Window: the game window's size and GUI scale (a fixed 854x480 at
// scale 2) and its GLFW handle, a hidden window without client API on GLFW's null platform, so no display is needed
// (keys stay with the stand-in's keyboard: GLFW reports none held).
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class Window {
    private int width = 854;
    private int height = 480;
    private double guiScale = 2.0;
    private long handle;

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

    /** The GLFW window's handle, opened on first use. */
    public long getWindow() {
        if (handle == 0L) {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW did not start on its null platform");
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            handle = GLFW.glfwCreateWindow(width, height, "Minecraft", 0L, 0L);
        }
        return handle;
    }
}
