// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.elements.input.UITrackpad: a number field (kept within its
// limits, optionally whole) that can be typed into or dragged; its callback gets the new value (delayed input: when
// the edit ends).
package mchorse.bbs_mod.ui.framework.elements.input;

import java.util.function.Consumer;

import mchorse.bbs_mod.ui.framework.UIContext;
import mchorse.bbs_mod.ui.framework.elements.input.text.UIBaseTextbox;
import mchorse.bbs_mod.ui.framework.elements.input.text.UITextbox;

public class UITrackpad extends UIBaseTextbox {
    public final UITextbox textbox = new UITextbox(100, null);
    public final Consumer<Double> callback;
    public double min = Double.NEGATIVE_INFINITY;
    public double max = Double.POSITIVE_INFINITY;
    public double increment = 1;
    public boolean integer;
    public boolean onlyNumbers;
    public boolean delayedInput;
    private double value;
    private boolean dragging;

    public UITrackpad(Consumer<Double> callback) {
        this.callback = callback;
        this.h(20);
    }

    public UITrackpad limit(double min, double max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public UITrackpad increment(double increment) {
        this.increment = increment;
        return this;
    }

    public UITrackpad onlyNumbers() {
        this.onlyNumbers = true;
        return this;
    }

    public UITrackpad delayedInput() {
        this.delayedInput = true;
        return this;
    }

    public UITrackpad integer() {
        this.integer = true;
        return this;
    }

    public double getValue() {
        return this.value;
    }

    /** Sets the shown value (clamped, rounded if whole) without calling back. */
    public void setValue(double value) {
        value = Math.max(this.min, Math.min(this.max, value));
        this.value = this.integer ? Math.round(value) : value;
        this.setText(this.integer ? String.valueOf((long) this.value) : String.valueOf(this.value));
        this.textbox.setText(this.getText());
    }

    public boolean isDragging() {
        return this.dragging;
    }

    /** A value entered by the user: stored, and handed to the callback unless input waits for the edit to end. */
    public void setValueAndNotify(double value) {
        this.setValue(value);
        if (!this.delayedInput && this.callback != null) this.callback.accept(this.value);
    }

    @Override
    protected boolean subMouseClicked(UIContext context) {
        if (context.mouseButton == 0 && this.area.isInside(context)) {
            this.dragging = true;
            context.focus(this);
            return true;
        }
        return false;
    }

    /** Ends a drag; the value reached is handed to the callback. */
    @Override
    public boolean subMouseReleased(UIContext context) {
        if (!this.dragging || context.mouseButton != 0) return false;
        this.dragging = false;
        if (this.callback != null) this.callback.accept(this.value);
        return true;
    }

    @Override
    public void blurred() {
        if (this.delayedInput && this.callback != null) this.callback.accept(this.value);
        super.blurred();
    }
}
