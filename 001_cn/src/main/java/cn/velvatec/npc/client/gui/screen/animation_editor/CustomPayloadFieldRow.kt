/*
 * Holds an optional field name, optional key and value rects, and a required actions rect whose
 * bottom serves as the row's bottom.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class CustomPayloadFieldRow(
    val fieldName: String?,
    val keyRect: Rect?,
    val valueRect: Rect?,
    val actionsRect: Rect
) {
    val bottom: Int
        get() = actionsRect.bottom
}
