// Stand-in for the BBS mod's mchorse.bbs_mod.ui.utils.context.ContextMenuManager: collects actions and builds the
// context menu from them.
package mchorse.bbs_mod.ui.utils.context;

import java.util.ArrayList;
import java.util.List;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.elements.context.UISimpleContextMenu;
import mchorse.bbs_mod.ui.utils.icons.Icon;

public class ContextMenuManager {
    private final List<UISimpleContextMenu.Action> actions = new ArrayList<>();

    public ContextMenuManager action(Icon icon, IKey label, Runnable runnable) {
        this.actions.add(new UISimpleContextMenu.Action(icon, label, runnable));
        return this;
    }

    public ContextMenuManager action(IKey label, Runnable runnable) {
        return this.action(null, label, runnable);
    }

    public UISimpleContextMenu create() {
        UISimpleContextMenu menu = new UISimpleContextMenu();
        menu.actions.addAll(this.actions);
        return menu;
    }
}
