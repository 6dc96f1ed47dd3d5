// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: the client's keyboard (key events from the window), with the clipboard (kept in
// the process: the stand-in has no system clipboard).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class KeyboardHandler {
    private String clipboard = "";

    /**
     * A key event from the window (GLFW key, scan code, action, modifier bits): an open screen gets it (after
     * ScreenEvent.KeyPressed.Pre / KeyReleased.Pre, which a listener may cancel), otherwise the key's bindings go down
     * or up (a release, action 0, always reaches them); then InputEvent.Key is posted.
     */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        // The window argument is ignored; Minecraft drops events from other windows.
        Minecraft minecraft = Minecraft.getInstance();
        InputConstants.Key k = InputConstants.getKey(key, scanCode);
        Screen screen = minecraft.screen;
        if (action == 0) {
            KeyMapping.set(k, false);
            if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(screen, key, scanCode, modifiers)).isCanceled()) {
                screen.keyReleased(key, scanCode, modifiers);
            }
        } else if (screen != null) {
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, key, scanCode, modifiers)).isCanceled()) {
                screen.keyPressed(key, scanCode, modifiers);
            }
        } else {
            KeyMapping.set(k, true);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text == null ? "" : text; }
}
