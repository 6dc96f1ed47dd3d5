/*
 * Moves a yaw toward a target yaw by at most 24 degrees per call.
 */
package cn.velvatec.npc.control.action

import net.minecraft.util.Mth

internal object ActionFacingYaw {
    private const val MAX_DEGREES_PER_TICK = 24f

    fun step(currentYaw: Float, targetYaw: Float): Float =
        Mth.approachDegrees(currentYaw, targetYaw, MAX_DEGREES_PER_TICK)
}
