/*
 * Holds small decision helpers for the action editor: whether discarding a draft counts as
 * success, whether a reload after discarding counts as saved, and which stored ActionType id a
 * notify node maps to.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.registry.ActionTypeRegistry
import cn.velvatec.action.window.ActionWindowTypeRegistry
import java.util.Locale

/** 没有草稿时直接视为成功；有草稿时执行丢弃并返回其结果。 */
internal fun discardActionDraftIfPresent(
    hasDraft: Boolean,
    discard: () -> Boolean,
): Boolean = !hasDraft || discard()

/** 官方 Blend 与 Screen 打开时的 Blend 相同时才标记为已保存。 */
internal fun shouldMarkDiscardReloadSaved(
    officialBlend: ActionBlendConfig,
    openedBlend: ActionBlendConfig,
): Boolean = officialBlend == openedBlend

/** 把 Notify 节点解析为存储用的 ActionType id：先查窗类型，再查 ActionType 注册表，最后按节点类型和名称关键字推断。 */
internal fun resolveActionTypeIdForStorage(node: AnimationEditorNotifyNode): String {
    val registry = ActionTypeRegistry.standard()
    val definition = ActionWindowTypeRegistry.standard().definitions().firstOrNull {
        it.id == node.typedNotifyType
    }
    if (definition != null) return definition.id
    // A NOTIFY_STATE node whose type is not a known window type still gets the default window id,
    // so it never reaches the keyword checks below.
    if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
        return "dbe:default_window"
    }
    // Type, payload class and name are lowercased with Locale.ROOT so keyword matching is
    // locale-independent; e.g. a plain node named "Left Foot" that the registry doesn't know maps
    // to dbe:footstep.
    val source = "${node.typedNotifyType} ${node.payloadClass} ${node.name}".lowercase(
        Locale.ROOT,
    )
    // Branches are tried in order, so a source containing both "sound" and "finished" resolves to
    // dbe:sound.
    return registry.find(node.typedNotifyType)?.id ?: when {
        node.nodeType == AnimationEditorNodeType.SYNC_MARKER -> "dbe:sync"
        source.contains("foot") || source.contains("脚步") -> "dbe:footstep"
        source.contains("sound") || source.contains("声音") -> "dbe:sound"
        source.contains("command") || source.contains("指令") -> "dbe:command"
        source.contains("finished") || source.contains("结束") -> "dbe:action_finished"
        else -> "dbe:custom_marker"
    }
}
