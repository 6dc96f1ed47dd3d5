/*
 * Pairs field text with a cursor offset that may be null.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

data class CompactFieldText(val text: String, val cursorOffset: Int?)
