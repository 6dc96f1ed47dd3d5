// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: a screen the client shows, with its title and
// size; the stand-in draws nothing.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    public int width;
    public int height;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Called when the screen is shown (and when the window is resized). */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {}

    public void tick() {}

    public void removed() {}

    public void onClose() { minecraft.setScreen(null); }

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    /** Held modifier keys, as the client's keyboard last reported them. */
    public static boolean controlDown;
    public static boolean shiftDown;
    public static boolean altDown;

    public static boolean hasControlDown() { return controlDown; }

    public static boolean hasShiftDown() { return shiftDown; }

    public static boolean hasAltDown() { return altDown; }
}
