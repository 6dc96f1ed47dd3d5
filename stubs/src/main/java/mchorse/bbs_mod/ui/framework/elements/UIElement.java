// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.elements.UIElement: an element of the UI tree with its
// area, its children, a relative layout (x/y/w/h as pixels plus parts of the parent) and mouse dispatch to children.
package mchorse.bbs_mod.ui.framework.elements;

import java.util.ArrayList;
import java.util.List;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.UIContext;
import mchorse.bbs_mod.ui.utils.Area;

public class UIElement implements IUIElement {
    public final Area area = new Area();
    protected UIElement parent;
    protected UIContext context;
    private final List<IUIElement> children = new ArrayList<>();
    private UIElement relativeTo;
    private int x, y, w, h;
    private float rx, ry, rw, rh;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean container;
    public IKey tooltip;

    public UIElement add(IUIElement... elements) {
        for (IUIElement element : elements) {
            if (element == null) continue;
            this.children.add(element);
            if (element instanceof UIElement child) {
                child.parent = this;
                child.setContext(this.context);
            }
        }
        return this;
    }

    public void remove(IUIElement element) {
        if (this.children.remove(element) && element instanceof UIElement child) child.parent = null;
    }

    public void removeAll() {
        for (IUIElement element : this.children) if (element instanceof UIElement child) child.parent = null;
        this.children.clear();
    }

    public List<IUIElement> getChildren() {
        return this.children;
    }

    public UIElement getParent() {
        return this.parent;
    }

    public void setContext(UIContext context) {
        this.context = context;
        for (IUIElement element : this.children) if (element instanceof UIElement child) child.setContext(context);
    }

    public UIContext getContext() {
        return this.context;
    }

    public UIElement relative(UIElement element) {
        this.relativeTo = element;
        return this;
    }

    public UIElement x(int x) { this.x = x; this.rx = 0; return this; }
    public UIElement y(int y) { this.y = y; this.ry = 0; return this; }
    public UIElement w(int w) { this.w = w; this.rw = 0; return this; }
    public UIElement h(int h) { this.h = h; this.rh = 0; return this; }
    public UIElement x(float rx, int x) { this.rx = rx; this.x = x; return this; }
    public UIElement y(float ry, int y) { this.ry = ry; this.y = y; return this; }
    public UIElement w(float rw, int w) { this.rw = rw; this.w = w; return this; }
    public UIElement h(float rh, int h) { this.rh = rh; this.h = h; return this; }
    public UIElement x(float rx) { return this.x(rx, 0); }
    public UIElement y(float ry) { return this.y(ry, 0); }
    public UIElement w(float rw) { return this.w(rw, 0); }
    public UIElement h(float rh) { return this.h(rh, 0); }
    public UIElement xy(int x, int y) { return this.x(x).y(y); }
    public UIElement wh(int w, int h) { return this.w(w).h(h); }
    public UIElement xy(float rx, float ry) { return this.x(rx).y(ry); }
    public UIElement wh(float rw, float rh) { return this.w(rw).h(rh); }
    public UIElement full(UIElement element) { return this.relative(element).xy(0, 0).wh(1F, 1F); }

    public UIElement tooltip(IKey tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public UIElement markContainer() {
        this.container = true;
        return this;
    }

    public boolean isContainer() {
        return this.container;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled && this.visible;
    }

    /** Places this element from its layout (relative to its anchor, else its parent), then its children. */
    @Override
    public void resize() {
        UIElement base = this.relativeTo != null ? this.relativeTo : this.parent;
        if (base != null) {
            Area a = base.area;
            this.area.set(a.x + (int) (a.w * this.rx) + this.x, a.y + (int) (a.h * this.ry) + this.y,
                    (int) (a.w * this.rw) + this.w, (int) (a.h * this.rh) + this.h);
        } else if (this.w != 0 || this.h != 0 || this.x != 0 || this.y != 0) {
            this.area.set(this.x, this.y, this.w, this.h);
        }
        for (IUIElement child : this.children) child.resize();
    }

    /** Gives the click to the visible children, topmost (last added) first, then to this element. */
    public boolean mouseClicked(UIContext context) {
        if (!this.isEnabled()) return false;
        for (int i = this.children.size() - 1; i >= 0; i--) {
            if (this.children.get(i) instanceof UIElement child && child.mouseClicked(context)) return true;
        }
        return this.subMouseClicked(context);
    }

    public boolean mouseReleased(UIContext context) {
        if (!this.isEnabled()) return false;
        for (int i = this.children.size() - 1; i >= 0; i--) {
            if (this.children.get(i) instanceof UIElement child && child.mouseReleased(context)) return true;
        }
        return this.subMouseReleased(context);
    }

    public boolean mouseScrolled(UIContext context) {
        if (!this.isEnabled()) return false;
        for (int i = this.children.size() - 1; i >= 0; i--) {
            if (this.children.get(i) instanceof UIElement child && child.mouseScrolled(context)) return true;
        }
        return this.subMouseScrolled(context);
    }

    protected boolean subMouseClicked(UIContext context) {
        return false;
    }

    protected boolean subMouseReleased(UIContext context) {
        return false;
    }

    protected boolean subMouseScrolled(UIContext context) {
        return false;
    }

    @Override
    public void render(UIContext context) {
        for (IUIElement child : this.children) if (child.isVisible()) child.render(context);
    }
}
