/*
 * Binds a text field area to a named, typed notify field.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.authoring.AuthoringFieldType

/**
 * componentIndex may be null when no component is chosen.
 */
data class TypedNotifyTextFieldBinding(
    val fieldName: String,
    val fieldType: AuthoringFieldType,
    val componentIndex: Int?,
    val rect: Rect,
)
