/*
 * Reports a click as a double click when it repeats the previous target within 350 milliseconds.
 * Row clicks, keyed by kind and value, and node clicks, keyed by GUID, share one timestamp and
 * clear each other's target. Because of this, switching between the two kinds of click never
 * counts as a double click.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import java.util.UUID

internal class AnimationEditorDoubleClickTracker {
    private var lastRowKind: String? = null
    private var lastRowValue: String? = null
    private var lastNodeGuid: UUID? = null
    private var lastClickAtMs = 0L

    fun accept(kind: String, value: String): Boolean {
        val now = System.currentTimeMillis()
        val isDoubleClick = lastRowKind == kind &&
            lastRowValue == value &&
            now - lastClickAtMs <= 350L
        lastRowKind = kind
        lastRowValue = value
        lastNodeGuid = null
        lastClickAtMs = now
        return isDoubleClick
    }

    fun acceptNode(guid: UUID): Boolean {
        val now = System.currentTimeMillis()
        val isDoubleClick = lastNodeGuid == guid && now - lastClickAtMs <= 350L
        lastRowKind = null
        lastRowValue = null
        lastNodeGuid = guid
        lastClickAtMs = now
        return isDoubleClick
    }

    /**
     * Only the node is forgotten, so the next acceptNode with the same GUID counts as a single
     * click.
     */
    fun clearNode() {
        lastNodeGuid = null
    }
}
