/*
 * Start coordinates are fixed, while currentX and currentY are vars that change without copying
 * the object.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import java.util.UUID

internal data class BoxSelectionDrag(
        val startX: Double,
        val startY: Double,
        var currentX: Double,
        var currentY: Double,
        val mode: BoxSelectionMode,
        val initialSelection: Set<UUID>
)
