// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.elements.input.text.UITextbox: a text field with a length
// limit whose callback gets the text when it is typed (delayed input: when focus is lost).
package mchorse.bbs_mod.ui.framework.elements.input.text;

import java.util.function.Consumer;

public class UITextbox extends UIBaseTextbox {
    public final int maxLength;
    public final Consumer<String> callback;
    public int color = 0xFFFFFFFF;
    public boolean textShadow = true;
    public boolean background = true;
    public boolean delayedInput;

    public UITextbox(int maxLength, Consumer<String> callback) {
        this.maxLength = maxLength;
        this.callback = callback;
        this.h(20);
    }

    public UITextbox delayedInput() {
        this.delayedInput = true;
        return this;
    }

    public UITextbox background(boolean background) {
        this.background = background;
        return this;
    }

    public UITextbox setColor(int color) {
        this.color = color;
        return this;
    }

    public UITextbox setColor(int color, boolean shadow) {
        this.textShadow = shadow;
        return this.setColor(color);
    }

    /** Text typed by the user: cut to the limit and handed to the callback (at once unless input is delayed). */
    public void typed(String text) {
        this.setText(text.length() > this.maxLength ? text.substring(0, this.maxLength) : text);
        if (!this.delayedInput && this.callback != null) this.callback.accept(this.text);
    }

    @Override
    public void blurred() {
        if (this.delayedInput && this.callback != null) this.callback.accept(this.text);
        super.blurred();
    }
}
