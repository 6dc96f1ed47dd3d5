// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.elements.buttons.UIIcon: an icon button that runs its
// callback on a left click inside its area; nothing is drawn.
package mchorse.bbs_mod.ui.framework.elements.buttons;

import java.util.function.Consumer;

import mchorse.bbs_mod.ui.framework.UIContext;
import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.utils.icons.Icon;

public class UIIcon extends UIElement {
    public Icon icon;
    public Consumer<UIIcon> callback;
    public int iconColor;
    public int hoverColor;
    public int activeColor;

    public UIIcon(Icon icon, Consumer<UIIcon> callback) {
        this.icon = icon;
        this.callback = callback;
        this.wh(20, 20);
    }

    public UIIcon iconColor(int color) {
        this.iconColor = color;
        return this;
    }

    public UIIcon hoverColor(int color) {
        this.hoverColor = color;
        return this;
    }

    public UIIcon activeColor(int color) {
        this.activeColor = color;
        return this;
    }

    @Override
    protected boolean subMouseClicked(UIContext context) {
        if (context.mouseButton == 0 && this.area.isInside(context)) {
            if (this.callback != null) this.callback.accept(this);
            return true;
        }
        return false;
    }
}
