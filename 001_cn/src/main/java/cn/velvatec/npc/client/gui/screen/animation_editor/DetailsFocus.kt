/*
 * Enumerates three focus choices: selection, asset or notification library.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal enum class DetailsFocus {
        SELECTION,
        ASSET,
        NOTIFICATION_LIBRARY
}
