/*
 * Holds the size and hit-test rules for parent-state frames. A point inside the frame's rectangle
 * counts as a frame hit only in the header band or one of the three edge strips, so points in the
 * interior return false.
 */
package cn.velvatec.blueprint.client.state_tree.parent

import cn.velvatec.blueprint.client.state_tree.model.StateTreeScreenRect
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.parent.StateTreeParentStateRules

internal object StateTreeParentFrameGeometry {
    fun isParentFrame(node: StateTreeEditorNode): Boolean = StateTreeParentStateRules.isParentState(node)

    fun hitFrame(rect: StateTreeScreenRect, zoom: Double, screenX: Double, screenY: Double): Boolean {
        if (!rect.contains(screenX, screenY)) return false
        // Both thicknesses follow the zoom but are clamped. Zoom 2.0 gives a header of 44 clamped
        // to 28 and a border of 10 clamped to 7. Zoom 0.5 gives 11 raised to 14 and 2.5 raised to
        // 3.
        val header = (22.0 * zoom).coerceIn(14.0, 28.0)
        val border = (5.0 * zoom).coerceIn(3.0, 7.0)
        return screenY <= rect.y + header ||
                screenX <= rect.x + border ||
                screenX >= rect.x + rect.w - border ||
                screenY >= rect.y + rect.h - border
    }

    /**
     * The node's stored size is used unless it is smaller than the fallback.
     */
    fun visualWidth(node: StateTreeEditorNode, fallback: Double): Double =
        node.width.coerceAtLeast(fallback)

    fun visualHeight(node: StateTreeEditorNode, fallback: Double): Double =
        node.height.coerceAtLeast(fallback)
}
