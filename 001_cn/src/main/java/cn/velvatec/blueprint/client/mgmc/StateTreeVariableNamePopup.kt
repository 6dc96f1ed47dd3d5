/*
 * Picks variable names for the "name" port of the four state-variable get/set nodes. shouldHandle
 * decides whether a click on a port belongs here, and open lists the names from
 * StateTreeVariableDirectory in MgmcInputChoicePopup. The stable get and set nodes ask for stable
 * names, and the local ones ask for temporary names. The tree and state ids are read from the
 * editor session metadata of the named blueprint.
 */
package cn.velvatec.blueprint.client.mgmc

import cn.velvatec.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.blueprint.client.state_tree.bridge.StateTreeVariableDirectory
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import kotlin.jvm.JvmStatic

object StateTreeVariableNamePopup {
    private const val STABLE_GET_NODE = "dbe_npc:get_state_tree_variable"
    private const val STABLE_SET_NODE = "dbe_npc:set_state_tree_variable"
    private const val LOCAL_GET_NODE = "dbe_npc:get_state_variable"
    private const val LOCAL_SET_NODE = "dbe_npc:set_state_variable"

    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean {
        // A null node, a null port or any port other than "name" returns false, so those clicks
        // fall through to other handlers.
        if (port?.id != "name" || node?.typeId == null) return false
        return node.typeId == STABLE_GET_NODE ||
            node.typeId == STABLE_SET_NODE ||
            node.typeId == LOCAL_GET_NODE ||
            node.typeId == LOCAL_SET_NODE
    }

    @JvmStatic
    fun open(blueprintName: String, state: BlueprintState, node: GuiNode): Boolean {
        // Only the two stable node ids set this flag; the local get and set nodes list temporary
        // names.
        val stable = node.typeId == STABLE_GET_NODE || node.typeId == STABLE_SET_NODE
        val names = variableNames(blueprintName, stable)
        // The result of MgmcInputChoicePopup.open is passed straight back to the caller.
        return MgmcInputChoicePopup.open(
            blueprintName = blueprintName,
            state = state,
            node = node,
            portId = "name",
            choices = names.map { MgmcInputChoicePopup.Choice(it) },
            emptyMessage = if (stable) {
                mgmcChoiceText("state_variable.stable_empty")
            } else {
                mgmcChoiceText("state_variable.temporary_empty")
            },
        )
    }

    private fun variableNames(blueprintName: String, stable: Boolean): List<String> {
        // If there is no session entry or no metadata, this returns no names, and open shows the
        // empty message for that kind of variable.
        val entry = MgmcBlueprintEditorSession.get(blueprintName) ?: return emptyList()
        val metadata = entry.metadata ?: return emptyList()
        // A missing tree_id or current_state_id is passed on as an empty string rather than
        // stopping the lookup.
        return StateTreeVariableDirectory.names(
            metadata["tree_id"] ?: "",
            metadata["current_state_id"] ?: "",
            stable,
        )
    }
}
