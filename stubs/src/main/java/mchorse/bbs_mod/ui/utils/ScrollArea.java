// Stand-in for the BBS mod's scroll state of a scroll view: the offset, clamped to the content, and its step.
package mchorse.bbs_mod.ui.utils;

public class ScrollArea extends Area {
    public int scrollSize;
    public int scrollSpeed = 20;
    private double scroll;

    public double getScroll() {
        return this.scroll;
    }

    public void setScroll(double scroll) {
        this.scroll = Math.max(0, Math.min(Math.max(0, this.scrollSize - this.h), scroll));
    }

    /** Scrolls the least so that the span [y, y + height) is in view. */
    public void scrollIntoView(int y, int height) {
        if (y < this.scroll) this.setScroll(y);
        else if (y + height > this.scroll + this.h) this.setScroll(y + height - this.h);
    }
}
