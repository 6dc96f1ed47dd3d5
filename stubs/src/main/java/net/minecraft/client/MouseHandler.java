// Stand-in for Minecraft's net.minecraft.client.MouseHandler: the pointer's position in the window and its button events.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    /**
     * A mouse button event from the window (GLFW button, action 1 press / 0 release, modifier bits): InputEvent.MouseButton.Pre
     * is posted first (canceled, the game doesn't see it); then an open screen gets the click at the pointer, otherwise
     * the button's key bindings go down or up (a release always reaches them).
     */
    public void onPress(long window, int button, int action, int modifiers) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers)).isCanceled()) return;
        Minecraft minecraft = Minecraft.getInstance();
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        if (action == 0) {
            KeyMapping.set(key, false);
            if (minecraft.screen != null) minecraft.screen.mouseReleased(xpos, ypos, button);
        } else if (minecraft.screen != null) {
            minecraft.screen.mouseClicked(xpos, ypos, button);
        } else {
            KeyMapping.set(key, true);
        }
    }

    /** The pointer moved in the window: with no screen open, the movement turns the local player. */
    public void onMove(long window, double x, double y) {
        Minecraft minecraft = Minecraft.getInstance();
        // Turns by the raw pointer change even when the mouse is not grabbed; Minecraft scales it
        // by sensitivity and turns only while grabbed.
        if (minecraft.screen == null && minecraft.player != null) minecraft.player.turn(x - xpos, y - ypos);
        setPosition(x, y);
    }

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
