/*
 * Each source carries a notify_source key, which label passes to aeText on every read.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/**
 * 通知名的来源：只有当前骨架的名称可直接编辑，其他资产的名称只作参考。
 */
enum class AnimationEditorNotifyNameSource(private val labelKey: String) {
    CURRENT_SKELETON("notify_source.current_skeleton"),
    COMPATIBLE_ASSET("notify_source.compatible_asset"),
    OTHER_ASSET("notify_source.other_asset");

    val label: String
        get() = aeText(labelKey)
}
