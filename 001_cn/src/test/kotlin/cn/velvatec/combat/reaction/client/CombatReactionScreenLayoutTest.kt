/*
 * Tests CombatReactionScreenLayout.calculate(screen width, screen height, GUI scale, canvas width,
 * canvas height). It picks one uniform scale that fits the canvas and centres it. When the fit
 * would fall below 1 / GUI scale, it keeps that scale and shrinks the canvas instead.
 */
package cn.velvatec.combat.reaction.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CombatReactionScreenLayoutTest {
    @Test
    fun `a screen larger than the canvas shows it unscaled in the middle`() {
        // 1140 x 800 holds 940 x 640 at scale 1, leaving offsets (1140 - 940) / 2 = 100 and (800 -
        // 640) / 2 = 80.
        val geometry = CombatReactionScreenLayout.calculate(1140, 800, 2.0, 940, 640)
        assertEquals(CombatReactionScreenGeometry(1.0, 940, 640, 100.0, 80.0), geometry)
    }

    @Test
    fun `a smaller screen shrinks the whole canvas evenly to fit`() {
        // min(470 / 940, 400 / 640) = min(0.5, 0.625) = 0.5 gives 470 x 320, so the y offset is
        // (400 - 320) / 2 = 40. The floor 1/3 at GUI scale 3 is below 0.5, so the canvas keeps its
        // size.
        val geometry = CombatReactionScreenLayout.calculate(470, 400, 3.0, 940, 640)
        assertEquals(0.5, geometry.scale)
        assertEquals(940, geometry.canvasWidth)
        assertEquals(640, geometry.canvasHeight)
        assertEquals(0.0, geometry.offsetX)
        assertEquals(40.0, geometry.offsetY)
    }

    @Test
    fun `below one physical pixel per canvas unit the canvas gets smaller instead`() {
        // At GUI scale 2 the canvas is drawn at least at scale 0.5, so a 300 x 200 screen holds a 600 x 400 canvas.
        val geometry = CombatReactionScreenLayout.calculate(300, 200, 2.0, 940, 640)
        assertEquals(CombatReactionScreenGeometry(0.5, 600, 400, 0.0, 0.0), geometry)
    }
}
