/*
 * Layout entry for one typed notify field: its schema, control kind and positions.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.authoring.AuthoringFieldSchema

/**
 * Unless given, componentRects is a one-item list of rect and bottom is rect.bottom.
 */
data class TypedNotifyFieldControl(
    val schema: AuthoringFieldSchema,
    val kind: TypedNotifyFieldControlKind,
    val labelY: Int,
    val rect: Rect,
    val componentRects: List<Rect> = listOf(rect),
    val bottom: Int = rect.bottom,
)
