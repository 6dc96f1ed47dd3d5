/*
 * Builds a move-to root motion source aimed at a fixed target position over the given duration,
 * and hands it to the RootMotionSourceTask base.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSource
import cn.tallenia.spark_core.gas.AbilitySpec
import net.minecraft.world.phys.Vec3

class ApplyRootMotionMoveToTask(
    spec: AbilitySpec<*>,
    private val target: Vec3,
    private val duration: Double,
    private val priority: Int = 5,
    private val ignoreZ: Boolean = false,
    onFinished: (AbilityTaskResult) -> Unit = {}
) : RootMotionSourceTask(
    spec,
    onFinished
) {
    // The id comes from the entity's own controller. ignoreZ is passed as a bare last argument
    // rather than wrapped in RootMotionSettings as in the constant-force task.
    override fun createSource(animatable: IEntityAnimatable<*>): RootMotionSource =
        MoveToRootMotionSource(
            animatable.animController.rootMotionSources.generateId(),
            target,
            duration,
            priority,
            ignoreZ
        )
}
