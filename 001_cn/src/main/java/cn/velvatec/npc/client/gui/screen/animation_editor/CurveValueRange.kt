/*
 * Stores min and max bounds, and span is floored at 0.0001, so equal or inverted bounds still give
 * a positive span.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class CurveValueRange(
    val min: Float,
    val max: Float
) {
        val span: Float
            get() = (max - min).coerceAtLeast(0.0001f)
    }
