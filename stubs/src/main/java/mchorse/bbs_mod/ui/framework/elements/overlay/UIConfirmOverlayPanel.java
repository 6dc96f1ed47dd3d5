// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.elements.overlay.UIConfirmOverlayPanel: a yes/no panel
// with a title and message; answering calls back with the answer and closes its overlay.
package mchorse.bbs_mod.ui.framework.elements.overlay;

import java.util.function.Consumer;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.elements.UIElement;

public class UIConfirmOverlayPanel extends UIElement {
    public final IKey title;
    public final IKey message;
    public final Consumer<Boolean> callback;

    public UIConfirmOverlayPanel(IKey title, IKey message, Consumer<Boolean> callback) {
        this.title = title;
        this.message = message;
        this.callback = callback;
    }

    public void confirm(boolean confirmed) {
        if (this.parent instanceof UIOverlay overlay) overlay.close();
        if (this.callback != null) this.callback.accept(confirmed);
    }
}
