/*
 * Builds the newline-joined hover text for a notify node. The lines are its name, its start, a
 * duration line for notify states only, track and trigger weight, then for non-sync nodes either
 * the typed type name and up to four fields or the payload class, and last branching, which reads
 * n/a for untyped nodes. Time and frame strings come from the caller's formatters.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.authoring.AuthoringFieldSchema
import cn.tallenia.spark_core.animation.anim.AnimNotifyDescriptor

internal object AnimationEditorNotifyNodeTooltip {
    fun format(
        node: AnimationEditorNotifyNode,
        frameLabelAt: (Float) -> String,
        formatFloat: (Float) -> String
    ): String {
        val lines = mutableListOf(
            node.name,
            aeText("notify.tooltip.start", node.nodeType.label, formatFloat(node.startTime), frameLabelAt(node.startTime))
        )
        if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
            lines.add(aeText("notify.tooltip.duration", formatFloat(node.duration), frameLabelAt(node.duration), formatFloat(node.endTime)))
        }
        lines.add(aeText("notify.tooltip.track_trigger", node.trackIndex, formatFloat(node.triggerWeight)))
        if (node.nodeType != AnimationEditorNodeType.SYNC_MARKER) {
            if (node.isTypedNotify) {
                val descriptor: AnimNotifyDescriptor? = AnimationEditorNotifyCatalog.descriptor(node.typedNotifyType)
                lines.add(aeText("notify.tooltip.type", descriptor?.let(AnimationEditorNotifyI18n::descriptorName) ?: node.typedNotifyType))
                // Only the first four entries, in map iteration order, are listed; each label
                // comes from the descriptor's matching schema field, or is the raw key when either
                // is missing.
                node.typedFields.entries.take(4).forEach { entry ->
                    val schema: AuthoringFieldSchema? = descriptor?.fields?.firstOrNull { it.name == entry.key }
                    val label = descriptor?.let { schema?.let { field -> AnimationEditorNotifyI18n.fieldLabel(it, field) } } ?: entry.key
                    // A null value shows the null text and a blank string shows the empty text, so
                    // the two stay distinguishable.
                    val value = entry.value?.toString()?.ifBlank { null } ?: if (entry.value == null) aeText("value.null") else aeText("value.empty")
                    lines.add("$label $value")
                }
            } else {
                lines.add(aeText("notify.tooltip.class", node.payloadClass.ifBlank { aeText("value.none") }))
            }
        }
        lines.add(aeText("notify.tooltip.branching", if (node.isTypedNotify) AnimationEditorI18n.yesNo(node.branching) else "n/a"))
        return lines.joinToString("\n")
    }
}
