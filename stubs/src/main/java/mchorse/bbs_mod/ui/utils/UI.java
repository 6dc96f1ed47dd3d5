// Stand-in for the BBS mod's mchorse.bbs_mod.ui.utils.UI: factory helpers for common elements.
package mchorse.bbs_mod.ui.utils;

import mchorse.bbs_mod.ui.framework.elements.UIScrollView;

public final class UI {
    private UI() {
    }

    /** A column scroll view with the given gap between rows (the padding is not kept). */
    public static UIScrollView scrollView(int gap, int padding) {
        UIScrollView view = new UIScrollView();
        view.column(gap).vertical().stretch().scroll();
        return view;
    }
}
