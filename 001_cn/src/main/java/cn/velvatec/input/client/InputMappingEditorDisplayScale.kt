package cn.velvatec.input.client

import kotlin.math.ceil
import kotlin.math.floor

/**
 * The input editors lay out at a fixed GUI scale whatever the player's GUI scale: they draw scaled by
 * forGuiScale(guiScale) and work in virtual coordinates (actual / scale).
 */
object InputMappingEditorDisplayScale {
    const val EDITOR_GUI_SCALE = 2.0

    /**
     * guiScale 4 gives 0.5 and guiScale 1 gives 2. A non-finite or non-positive scale draws
     * unscaled.
     */
    fun forGuiScale(guiScale: Double): Double =
        if (guiScale.isFinite() && guiScale > 0.0) EDITOR_GUI_SCALE / guiScale else 1.0

    fun toVirtual(value: Double, scale: Double): Double = value / scale

    /**
     * Rounded down so the virtual area never goes past the screen.
     */
    fun virtualSize(actual: Int, scale: Double): Int = floor(actual / scale).toInt()

    /**
     * Virtual edges back to screen coordinates for scissoring; the box is rounded outwards.
     */
    fun scissorStart(virtual: Int, scale: Double): Int = floor(virtual * scale).toInt()

    /**
     * Scale 1.5, edges 1..3: start floor(1.5) = 1, end ceil(4.5) = 5.
     */
    fun scissorEnd(virtual: Int, scale: Double): Int = ceil(virtual * scale).toInt()
}
