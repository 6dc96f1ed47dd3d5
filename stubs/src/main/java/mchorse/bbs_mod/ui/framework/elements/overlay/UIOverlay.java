// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.elements.overlay.UIOverlay: a layer over the whole UI that
// holds one panel (e.g. a confirmation) until it is closed.
package mchorse.bbs_mod.ui.framework.elements.overlay;

import mchorse.bbs_mod.ui.framework.UIContext;
import mchorse.bbs_mod.ui.framework.elements.IUIElement;
import mchorse.bbs_mod.ui.framework.elements.UIElement;

public class UIOverlay extends UIElement {
    public static boolean has(UIContext context) {
        for (IUIElement child : context.root.getChildren()) if (child instanceof UIOverlay) return true;
        return false;
    }

    /** Puts the panel in a new overlay over the root element. */
    public static UIOverlay addOverlay(UIContext context, UIElement panel) {
        UIOverlay overlay = new UIOverlay();
        overlay.full(context.root);
        overlay.add(panel);
        context.root.add(overlay);
        overlay.resize();
        return overlay;
    }

    /** Puts the panel, w by h and centred, in a new overlay over the root element. */
    public static UIOverlay addOverlay(UIContext context, UIElement panel, int w, int h) {
        panel.relative(context.root).x(0.5F, -w / 2).y(0.5F, -h / 2).wh(w, h);
        return addOverlay(context, panel);
    }

    public void close() {
        if (this.parent != null) this.parent.remove(this);
    }
}
