/*
 * Puts the create-parent-state action at the front of the context menu. Each menu entry is a pair
 * of action id and label.
 */
package cn.velvatec.blueprint.client.state_tree.parent

import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorLabels

internal object StateTreeParentMenuItems {
    const val CREATE_PARENT_STATE = "menu_create_parent_state"

    fun withParentCreation(
        selectedNodeCount: Int,
        coreItems: List<Pair<String, String>>
    ): List<Pair<String, String>> {
        // With zero or one selected node, the core items are returned unchanged.
        if (selectedNodeCount < 2) return coreItems
        return listOf(
            CREATE_PARENT_STATE to StateTreeEditorLabels.text("menu.create_parent")
        ) + coreItems
    }
}
