package cn.velvatec.npc.client.gui.screen.animation_editor

/** 路线选择控件条目，未指定 label 时与 value 相同。 */
data class ActionRouteSelectorOption(
    val value: String,
    val label: String = value,
)
