package cn.velvatec.npc.client.gui.screen.animation_editor

/** Notify-State 时长句柄所属的边。 */
enum class NotifyStateHandleEdge { START, END }
