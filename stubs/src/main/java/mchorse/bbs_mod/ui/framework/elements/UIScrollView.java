// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.elements.UIScrollView: an element whose children are
// stacked in a column with a gap and scrolled by its scroll area.
package mchorse.bbs_mod.ui.framework.elements;

import mchorse.bbs_mod.ui.utils.ScrollArea;

public class UIScrollView extends UIElement {
    public final ScrollArea scroll = new ScrollArea();
    private int gap;
    private boolean column;

    public UIScrollView column(int gap) {
        this.gap = gap;
        this.column = true;
        return this;
    }

    public UIScrollView vertical() {
        return this;
    }

    public UIScrollView stretch() {
        return this;
    }

    public UIScrollView scroll() {
        return this;
    }

    /** Lays the children out, then stacks them top to bottom (full width) below the scroll offset. */
    @Override
    public void resize() {
        super.resize();
        this.scroll.set(this.area.x, this.area.y, this.area.w, this.area.h);
        if (!this.column) return;
        int y = 0;
        for (IUIElement element : this.getChildren()) {
            if (!(element instanceof UIElement child) || !child.isVisible()) continue;
            child.area.set(this.area.x, this.area.y + y - (int) this.scroll.getScroll(), this.area.w, child.area.h);
            y += child.area.h + this.gap;
        }
        this.scroll.scrollSize = Math.max(0, y - this.gap);
    }
}
