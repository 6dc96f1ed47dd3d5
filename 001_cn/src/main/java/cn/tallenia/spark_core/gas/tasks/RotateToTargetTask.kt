/*
 * Turns a living owner's body, view and head yaw toward a fixed point, a bounded step per tick,
 * and completes once close enough. The optional timeout ends it earlier with a timeout result.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.animation.rotation.EntityBodyYawWriter
import cn.tallenia.spark_core.gas.AbilitySpec
import net.minecraft.util.Mth
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import kotlin.math.abs

class RotateToTargetTask(
    spec: AbilitySpec<*>,
    private val target: Vec3,
    private val toleranceDegrees: Float = 2.0f,
    private val turnRateDegreesPerTick: Float = 20.0f,
    timeoutTicks: Int = -1,
    onFinished: (AbilityTaskResult) -> Unit
) : OneShotAbilityTask(spec, onFinished) {

    private val timeout = TimeoutCounter(timeoutTicks)

    override fun tick() {
        val entity = spec.asc.owner as? LivingEntity ?: run {
            finish(AbilityTaskResult.cancelled("owner_not_living"))
            return
        }
        val desired = yawTo(entity.position(), target)
        // The step is capped by turnRateDegreesPerTick along the shortest way round: from yaw 0
        // toward 90 at 20 per tick, next is 20.
        val next = Mth.approachDegrees(entity.yBodyRot, desired, turnRateDegreesPerTick)
        EntityBodyYawWriter.writeBodyViewAndHeadYaw(entity, "gas.rotate_to_target", next)
        // The distance is measured after the step, so with 90 desired, next 20 leaves 70, above
        // the default 2, and the turn goes on.
        if (abs(Mth.degreesDifference(next, desired)) <= toleranceDegrees) {
            finish(AbilityTaskResult.completed(payload = mapOf("yaw" to next)))
        } else if (timeout.enabled && timeout.tick()) {
            finish(AbilityTaskResult.timeout())
        }
    }
}
