// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.UIContext: the mouse state, the batcher, the focused
// element, the context menu and the notifications of one UI tree.
package mchorse.bbs_mod.ui.framework;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.batcher.Batcher2D;
import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.context.UISimpleContextMenu;
import mchorse.bbs_mod.ui.framework.elements.input.text.UIBaseTextbox;
import mchorse.bbs_mod.ui.framework.elements.utils.FontRenderer;
import net.minecraft.client.gui.Font;

public class UIContext {
    public final Batcher2D batcher = new Batcher2D(new FontRenderer(new Font()));
    public int mouseX;
    public int mouseY;
    public int mouseButton;
    public UIElement root;
    public UISimpleContextMenu contextMenu;
    public UIElement focused;
    public String lastNotification;

    public int mouseX() {
        return this.mouseX;
    }

    public int mouseY() {
        return this.mouseY;
    }

    public void replaceContextMenu(UISimpleContextMenu menu) {
        this.contextMenu = menu;
    }

    public void focus(UIElement element) {
        if (this.focused == element) return;
        this.unfocus();
        this.focused = element;
    }

    /** Drops the focus; a textbox losing it runs its blur callback. */
    public void unfocus() {
        UIElement previous = this.focused;
        this.focused = null;
        if (previous instanceof UIBaseTextbox textbox) textbox.blurred();
    }

    public void notifySuccess(IKey message) {
        this.lastNotification = message.get();
    }

    public void notifyError(IKey message) {
        this.lastNotification = message.get();
    }
}
