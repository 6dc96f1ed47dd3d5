// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.elements.IUIElement: a node of the UI tree.
package mchorse.bbs_mod.ui.framework.elements;

import mchorse.bbs_mod.ui.framework.UIContext;

public interface IUIElement {
    void resize();

    boolean isEnabled();

    boolean isVisible();

    void render(UIContext context);
}
