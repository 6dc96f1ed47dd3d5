// Stand-in for the BBS mod's UI area (position and size of an element on screen) and its hit test.
package mchorse.bbs_mod.ui.utils;

import mchorse.bbs_mod.ui.framework.UIContext;

public class Area {
    public int x;
    public int y;
    public int w;
    public int h;

    public void set(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public int ex() {
        return this.x + this.w;
    }

    public int ey() {
        return this.y + this.h;
    }

    public int mx() {
        return this.x + this.w / 2;
    }

    public int my() {
        return this.y + this.h / 2;
    }

    public boolean isInside(int x, int y) {
        return x >= this.x && x < this.ex() && y >= this.y && y < this.ey();
    }

    public boolean isInside(UIContext context) {
        return this.isInside(context.mouseX, context.mouseY);
    }
}
