// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.elements.input.text.UIBaseTextbox: a text field with its
// text, focus (taken by a left click inside it) and blur callback.
package mchorse.bbs_mod.ui.framework.elements.input.text;

import java.util.function.Consumer;

import mchorse.bbs_mod.ui.framework.UIContext;
import mchorse.bbs_mod.ui.framework.elements.UIElement;

public abstract class UIBaseTextbox extends UIElement {
    protected String text = "";
    protected Consumer<UIBaseTextbox> blurCallback;

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public UIBaseTextbox onBlur(Consumer<UIBaseTextbox> callback) {
        this.blurCallback = callback;
        return this;
    }

    public boolean isFocused() {
        return this.context != null && this.context.focused == this;
    }

    /** Called by the context when this box loses the focus. */
    public void blurred() {
        if (this.blurCallback != null) this.blurCallback.accept(this);
    }

    @Override
    protected boolean subMouseClicked(UIContext context) {
        if (context.mouseButton == 0 && this.area.isInside(context)) {
            context.focus(this);
            return true;
        }
        return false;
    }
}
