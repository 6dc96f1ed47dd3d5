// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenuRenderer: draws the node
// menu's panel and scroll bar through GuiGraphics (which draws nothing in the stand-in client).
package ltd.opens.mg.mc.client.gui.blueprint.menu;

import net.minecraft.client.gui.GuiGraphics;

public final class BlueprintMenuRenderer {
    private BlueprintMenuRenderer() {
    }

    public static void renderBackground(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xF01E1E1E);
    }

    /** The thumb's length is the visible share of the content, its place the scrolled share. */
    public static void renderScrollbar(GuiGraphics graphics, int x, int y, int width, int height, double scroll, int contentHeight) {
        if (contentHeight <= height) {
            return;
        }
        int thumb = Math.max(8, height * height / contentHeight);
        int travel = height - thumb;
        int thumbY = y + (int) (travel * Math.min(1.0, scroll / (contentHeight - height)));
        graphics.fill(x, thumbY, x + width, thumbY + thumb, 0xFF888888);
    }
}
