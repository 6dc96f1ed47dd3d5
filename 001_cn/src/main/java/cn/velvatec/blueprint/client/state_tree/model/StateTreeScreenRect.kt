package cn.velvatec.blueprint.client.state_tree.model

/**
 * A rectangle in screen space: top-left corner (x, y), width w and height h.
 */
public data class StateTreeScreenRect(
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
) {
    /**
     * Half-open: a point exactly on the right or bottom edge misses.
     */
    public fun contains(px: Double, py: Double): Boolean = px >= x && py >= y && px < x + w && py < y + h
}
