// Stand-in for the BBS mod's font renderer: measures text with the client font; draws nothing.
package mchorse.bbs_mod.ui.framework.elements.utils;

import net.minecraft.client.gui.Font;

public class FontRenderer {
    private final Font font;

    public FontRenderer(Font font) {
        this.font = font;
    }

    public int getWidth(String text) {
        return this.font.width(text);
    }

    public int getHeight() {
        return this.font.lineHeight;
    }
}
