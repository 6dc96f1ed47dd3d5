// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.elements.buttons.UIButton: a labelled button that runs
// its callback on a left click inside its area; colours are kept, nothing is drawn.
package mchorse.bbs_mod.ui.framework.elements.buttons;

import java.util.function.Consumer;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.UIContext;
import mchorse.bbs_mod.ui.framework.elements.UIElement;

public class UIButton extends UIElement {
    public IKey label;
    public Consumer<UIButton> callback;
    public int color;
    public int textColor;
    public boolean textShadow;
    public boolean background = true;

    public UIButton(IKey label, Consumer<UIButton> callback) {
        this.label = label;
        this.callback = callback;
        this.h(20);
    }

    public UIButton color(int color) {
        this.color = color;
        return this;
    }

    public UIButton background(boolean background) {
        this.background = background;
        return this;
    }

    public UIButton textColor(int color, boolean shadow) {
        this.textColor = color;
        this.textShadow = shadow;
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
