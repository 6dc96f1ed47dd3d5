/*
 * Each tick, turns a living owner's body, view and head yaw toward a target point by a bounded
 * step, for as long as the task is active.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.animation.rotation.EntityBodyYawWriter
import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTask
import net.minecraft.util.Mth
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

internal class FaceTargetWhileActiveTask(
    spec: AbilitySpec<*>,
    private val targetProvider: () -> Vec3?,
    private val turnRateDegreesPerTick: Float = 20f,
) : AbilityTask(spec) {
    override fun tick() {
        // Non-living owners and a null target skip the tick without any rotation.
        val owner = spec.asc.owner as? LivingEntity ?: return
        val target = targetProvider() ?: return
        val desiredYaw = yawTo(owner.position(), target)
        // Mth.approachDegrees moves the yaw by at most the turn rate along the shorter way round.
        // Starting at 0 with a desired yaw of 90 and the default rate of 20, the result is 20.
        val nextYaw = Mth.approachDegrees(owner.yBodyRot, desiredYaw, turnRateDegreesPerTick)
        EntityBodyYawWriter.writeBodyViewAndHeadYaw(owner, "gas.face_target_while_active", nextYaw)
    }
}
