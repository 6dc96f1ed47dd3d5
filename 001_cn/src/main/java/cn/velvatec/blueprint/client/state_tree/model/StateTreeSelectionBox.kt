/*
 * Holds a drag-selection box between a start corner and an end corner.
 */
package cn.velvatec.blueprint.client.state_tree.model

public data class StateTreeSelectionBox(
    val startX: Double,
    val startY: Double,
    val endX: Double,
    val endY: Double
) {
    /**
     * Orders the corners so width and height are never negative: start (10, 5) to end (2, 9) gives
     * left 2, top 5, width 8, height 4.
     */
    public fun normalized(): StateTreeScreenRect {
        val left = minOf(startX, endX)
        val top = minOf(startY, endY)
        val right = maxOf(startX, endX)
        val bottom = maxOf(startY, endY)
        return StateTreeScreenRect(left, top, right - left, bottom - top)
    }

    // True once the box spans at least 4 units along either axis.
    public fun movedEnough(): Boolean {
        val rect = normalized()
        return rect.w >= 4.0 || rect.h >= 4.0
    }
}
