// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.elements.context.UISimpleContextMenu: a list of labelled
// actions; running one runs its callback.
package mchorse.bbs_mod.ui.framework.elements.context;

import java.util.ArrayList;
import java.util.List;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.utils.icons.Icon;

public class UISimpleContextMenu extends UIElement {
    public final List<Action> actions = new ArrayList<>();

    public record Action(Icon icon, IKey label, Runnable runnable) {
    }
}
