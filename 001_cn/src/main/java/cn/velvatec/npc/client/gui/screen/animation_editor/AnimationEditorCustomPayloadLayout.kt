/*
 * Computes the screen rectangles for the custom payload editor. The header sits 2 pixels below the
 * typed notify fields, and the rows start HEADER_HEIGHT further down. Each row is 16 pixels tall
 * with a 4-pixel gap between rows. contentBottom reuses rows so that later sections can stack
 * underneath.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.tallenia.spark_core.animation.anim.AnimNotifyDescriptor

/**
 * Lays out the attack-hitbox custom payload rows below the typed notify fields.
 */
internal object AnimationEditorCustomPayloadLayout {
    private const val GAP = 4
    private const val ACTION_WIDTH = 46
    private const val HEADER_HEIGHT = 12

    fun headerY(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimNotifyDescriptor,
    ): Int = AnimationEditorTypedNotifyFieldLayout.contentBottom(
        rect,
        node,
        descriptor,
    ) + 2

    fun rows(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimNotifyDescriptor,
    ): List<CustomPayloadFieldRow> {
        // The content is inset 8 pixels on each side. The action column is right-aligned and is at
        // most 46 pixels wide.
        val left = rect.x + 8
        val width = (rect.width - 16).coerceAtLeast(1)
        val actionWidth = ACTION_WIDTH.coerceAtMost(width)
        val actionX = left + width - actionWidth
        var y = headerY(
            rect,
            node,
            descriptor,
        ) + HEADER_HEIGHT

        // With no fields, a single row holding only actionsRect is still produced. Because rows is
        // never empty, last() in contentBottom cannot fail.
        if (node.customPayload.isEmpty()) {
            return listOf(
                CustomPayloadFieldRow(
                    fieldName = null,
                    keyRect = null,
                    valueRect = null,
                    actionsRect = Rect(actionX, y, actionWidth, 16),
                ),
            )
        }

        // Example: a rect width of 216 gives width 200 and action 46, so pairWidth is 150,
        // nameWidth is 60 and valueWidth is 86.
        val pairWidth = (width - actionWidth - GAP).coerceAtLeast(2)
        val nameWidth = (pairWidth * 2 / 5).coerceAtLeast(1)
        val valueWidth = (pairWidth - nameWidth - GAP).coerceAtLeast(1)
        return node.customPayload.keys.map { fieldName ->
            val row = CustomPayloadFieldRow(
                fieldName = fieldName,
                keyRect = Rect(left, y, nameWidth, 16),
                valueRect = Rect(left + nameWidth + GAP, y, valueWidth, 16),
                actionsRect = Rect(actionX, y, actionWidth, 16),
            )
            // Each row moves y down by 20 pixels, so rows come out in the map's key order.
            y += 16 + GAP
            row
        }
    }

    fun contentBottom(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimNotifyDescriptor,
    ): Int = rows(
        rect,
        node,
        descriptor,
    ).last().bottom + GAP
}
