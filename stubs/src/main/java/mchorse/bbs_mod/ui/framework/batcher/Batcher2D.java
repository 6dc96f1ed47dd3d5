// Stand-in for the BBS mod's 2D batcher: the UI's drawing calls; nothing is drawn (the font measures text).
package mchorse.bbs_mod.ui.framework.batcher;

import mchorse.bbs_mod.ui.utils.icons.Icon;
import mchorse.bbs_mod.ui.framework.elements.utils.FontRenderer;

public class Batcher2D {
    private final FontRenderer font;

    public Batcher2D(FontRenderer font) {
        this.font = font;
    }

    public FontRenderer getFont() {
        return this.font;
    }

    public void box(float x1, float y1, float x2, float y2, int color) {
    }

    public void text(String text, float x, float y, int color) {
    }

    public void text(String text, float x, float y, int color, boolean shadow) {
    }

    public void text(String text, float x, float y) {
    }

    public void icon(Icon icon, int color, float x, float y) {
    }
}
