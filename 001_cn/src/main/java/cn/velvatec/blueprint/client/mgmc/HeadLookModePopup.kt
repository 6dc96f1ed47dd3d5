/*
 * Decides whether a port on a head-look node should get a choice popup, and opens one offering
 * three fixed mode values with labels. shouldHandle gates open: the port id must be mode, and the
 * node type must equal the full id or end with the same suffix under any namespace.
 */
package cn.velvatec.blueprint.client.mgmc

import kotlin.jvm.JvmStatic
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode

object HeadLookModePopup {
    const val STATE_TREE_NODE_TYPE = "dbe_npc:set_head_look_control"
    const val PORT_ID = "mode"

    private val choices = listOf(
        MgmcInputChoicePopup.Choice("view", "跟随镜头"),
        MgmcInputChoicePopup.Choice("animation", "使用动画"),
        MgmcInputChoicePopup.Choice("additive", "镜头+动画叠加")
    )

    @JvmStatic
    fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean {
        val typeId = node?.typeId?.trim().orEmpty()
        return port?.id == PORT_ID &&
            (typeId == STATE_TREE_NODE_TYPE || typeId.endsWith(":set_head_look_control"))
    }

    @JvmStatic
    fun open(blueprintName: String, state: BlueprintState, node: GuiNode): Boolean {
        return MgmcInputChoicePopup.open(
            blueprintName,
            state,
            node,
            PORT_ID,
            choices,
            "没有可选择的头部模式"
        )
    }
}
