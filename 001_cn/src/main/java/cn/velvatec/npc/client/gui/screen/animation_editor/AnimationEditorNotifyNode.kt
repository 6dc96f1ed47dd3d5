/*
 * Holds one notify placed on an editor track, with its timing, type and payload data, plus derived
 * flags that classify it. A notify is typed when typedNotifyType is non-blank. A "LegacyScript"
 * type (in any case) counts as typed but still uses the raw payload editor, so
 * usesRawPayloadEditor and isStandardTypedNotify are always exact opposites.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import java.util.UUID

/**
 * 动画编辑器中的单条通知实例。
 *
 * [notifyGraphRef] 默认取节点 GUID 的字符串形式。
 */
internal data class AnimationEditorNotifyNode(
    val guid: UUID,
    var name: String,
    var nodeType: AnimationEditorNodeType,
    var trackIndex: Int,
    var startTime: Float,
    var duration: Float = 1f / 30f,
    var payloadClass: String = "",
    var triggerWeight: Float = 0f,
    var typedNotifyType: String = "",
    var typedFields: Map<String, Any> = emptyMap(),
    var customPayload: Map<String, Any> = emptyMap(),
    var branching: Boolean = false,
    var notifyGraphRef: String = guid.toString(),
    val sourceKey: String = "",
    val clipboardNotifyGraphJson: String? = null
) {
    /**
     * For example, startTime 2 with the default duration of 1/30 gives an endTime of about 2.033.
     */
    val endTime: Float
        get() = startTime + duration

    val isTypedNotify: Boolean
        get() = typedNotifyType.isNotBlank()

    val isLegacyScriptNotify: Boolean
        get() = typedNotifyType.equals("LegacyScript", ignoreCase = true)

    val usesRawPayloadEditor: Boolean
        get() = !isTypedNotify || isLegacyScriptNotify

    val isStandardTypedNotify: Boolean
        get() = isTypedNotify && !isLegacyScriptNotify

    /**
     * This comparison is case-sensitive, unlike the LegacyScript check, so "DBE:section" is not
     * treated as a section.
     */
    val isActionSection: Boolean
        get() = typedNotifyType == "dbe:section"
}
