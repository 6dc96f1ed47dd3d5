// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.UIRenderingContext: the render state handed to a menu
// before it draws; nothing is drawn.
package mchorse.bbs_mod.ui.framework;

import net.minecraft.client.gui.GuiGraphics;

public class UIRenderingContext {
    public final GuiGraphics graphics;

    public UIRenderingContext(GuiGraphics graphics) {
        this.graphics = graphics;
    }
}
