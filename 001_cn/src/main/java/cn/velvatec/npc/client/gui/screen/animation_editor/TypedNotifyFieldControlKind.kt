/*
 * The five kinds of control a typed notify field can use.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

enum class TypedNotifyFieldControlKind {
    TEXT,
    NUMBER,
    BOOLEAN,
    ENUM,
    VEC3,
}
