// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: the client's keyboard, with the clipboard (kept in
// the process: the stand-in has no system clipboard).
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text == null ? "" : text; }
}
