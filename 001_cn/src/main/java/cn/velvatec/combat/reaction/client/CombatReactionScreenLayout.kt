package cn.velvatec.combat.reaction.client

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Fits the virtual canvas of a combat reaction screen onto the real screen. The canvas keeps its
 * full size and is shrunk uniformly while the screen is smaller, but never below one physical pixel
 * per canvas unit (scale 1 / guiScale); past that the canvas itself gets smaller. It is never
 * enlarged, and it is centred, the margins left to the background.
 */
object CombatReactionScreenLayout {
    fun calculate(
        screenWidth: Int,
        screenHeight: Int,
        guiScale: Double,
        maxCanvasWidth: Int,
        maxCanvasHeight: Int,
    ): CombatReactionScreenGeometry {
        // Clamping to 1 keeps the divisions and the canvas size positive for a zero-size window.
        val width = screenWidth.coerceAtLeast(1)
        val height = screenHeight.coerceAtLeast(1)
        val fit = min(1.0, min(width.toDouble() / maxCanvasWidth, height.toDouble() / maxCanvasHeight))
        // Example with an 800x600 screen and a 1280x960 canvas: fit is 0.625. At guiScale 2 the
        // floor is 0.5, so scale is 0.625 and the canvas stays 1280x960. At guiScale 1 the scale
        // is 1 and the canvas becomes 800x600.
        val scale = min(1.0, max(fit, 1.0 / guiScale.coerceAtLeast(1.0)))
        val canvasWidth = min(maxCanvasWidth, floor(width / scale).toInt()).coerceAtLeast(1)
        val canvasHeight = min(maxCanvasHeight, floor(height / scale).toInt()).coerceAtLeast(1)
        return CombatReactionScreenGeometry(
            scale = scale,
            canvasWidth = canvasWidth,
            canvasHeight = canvasHeight,
            offsetX = (width - canvasWidth * scale) / 2.0,
            offsetY = (height - canvasHeight * scale) / 2.0,
        )
    }
}
