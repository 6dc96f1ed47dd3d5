/*
 * Builds the structure context menu and turns its action ids back into node kinds. items passes
 * the three add entries, each labelled through StateTreeEditorLabels, to
 * StateTreeParentMenuItems.withParentCreation along with the selection count. nodeKind and
 * isCreateParentAction then decode whichever id is picked.
 */
package cn.velvatec.blueprint.client.state_tree.menu

import cn.velvatec.blueprint.client.state_tree.parent.StateTreeParentMenuItems
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.state_tree.authoring.StateTreeNodeKind

public object StateTreeStructureMenuProvider {
    public const val ADD_STATE: String = "menu_add_state"
    public const val ADD_CONDUIT: String = "menu_add_conduit"
    public const val ADD_FINAL: String = "menu_add_final"

    public fun items(selectedNodeCount: Int): List<Pair<String, String>> = StateTreeParentMenuItems.withParentCreation(selectedNodeCount, listOf(
        ADD_STATE to StateTreeEditorLabels.text("menu.state"),
        ADD_CONDUIT to StateTreeEditorLabels.text("menu.conduit"),
        ADD_FINAL to StateTreeEditorLabels.text("menu.final")
    ))

    /**
     * Any id other than the three add constants yields null, including the create-parent id, so
     * that id has to be checked with isCreateParentAction.
     */
    public fun nodeKind(actionId: String): StateTreeNodeKind? = when (actionId) {
        ADD_STATE -> StateTreeNodeKind.STATE
        ADD_CONDUIT -> StateTreeNodeKind.CONDUIT
        ADD_FINAL -> StateTreeNodeKind.FINAL
        else -> null
    }

    public fun isCreateParentAction(actionId: String): Boolean = actionId == "menu_create_parent_state"
}
