/*
 * Tracks unfinished notify graph copies for each document, with one copy per targetRef. register
 * stores a copy, pending and find read copies, and complete or clear remove them.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import java.util.WeakHashMap

/**
 * 按文档记录待完成的通知图复制，以 targetRef 为键。
 * 文档以弱引用保存，文档不再使用后其记录可被回收。
 */
internal object AnimationEditorNotifyGraphCopyTracker {

    private val pending = WeakHashMap<AnimationEditorDocument, LinkedHashMap<String, AnimationEditorNotifyGraphCopy>>()

    /**
     * 同一文档中相同 targetRef 只保留一个待完成复制：后一次复制替换前一次。
     */
    fun register(document: AnimationEditorDocument, copy: AnimationEditorNotifyGraphCopy) {
        // The inner map keeps insertion order, so pending lists copies by first registration, and
        // replacing a targetRef keeps its old position.
        pending.getOrPut(document) { linkedMapOf() }[copy.targetRef] = copy
    }

    /**
     * 返回副本列表而不是内部可变视图。
     */
    fun pending(document: AnimationEditorDocument): List<AnimationEditorNotifyGraphCopy> {
        return pending[document]?.values.orEmpty().toList()
    }

    /**
     * 只有 actionId 与记录一致时才返回该复制。
     */
    fun find(document: AnimationEditorDocument, actionId: String, targetRef: String): AnimationEditorNotifyGraphCopy? {
        return pending[document]?.get(targetRef)?.takeIf { it.actionId == actionId }
    }

    fun complete(document: AnimationEditorDocument, targetRef: String) {
        // A document with nothing pending, or an unknown targetRef, makes this do nothing.
        val copies = pending[document] ?: return
        copies.remove(targetRef)
        // Dropping the emptied map leaves no entry behind for the document, so pending then
        // returns an empty list.
        if (copies.isEmpty()) pending.remove(document)
    }

    /**
     * 移除属于指定 actionId 的全部待完成复制。
     */
    fun clear(document: AnimationEditorDocument, actionId: String) {
        val copies = pending[document] ?: return
        copies.entries.removeIf { it.value.actionId == actionId }
        if (copies.isEmpty()) pending.remove(document)
    }
}
