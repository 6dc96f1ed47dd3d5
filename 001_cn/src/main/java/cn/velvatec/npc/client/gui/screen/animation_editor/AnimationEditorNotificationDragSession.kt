/*
 * Tracks one press on a notification source. It becomes active only once the pointer is at least 4
 * units from the press point, and it then stays active.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal class AnimationEditorNotificationDragSession(
    val source: AnimationEditorNotificationDragSource,
    private val startX: Double,
    private val startY: Double,
) {
    var active: Boolean = false
        private set

    fun update(
        mouseX: Double,
        mouseY: Double,
    ): Boolean {
        if (!active) {
            val deltaX = mouseX - startX
            val deltaY = mouseY - startY
            // Comparing squared distance avoids a square root. A move of (3, 3) gives 18 and
            // activates, while (2, 3) gives 13 and does not.
            active = deltaX * deltaX + deltaY * deltaY >= DRAG_THRESHOLD_SQUARED
        }
        return active
    }

    private companion object {
        const val DRAG_THRESHOLD_SQUARED = 16.0
    }
}
