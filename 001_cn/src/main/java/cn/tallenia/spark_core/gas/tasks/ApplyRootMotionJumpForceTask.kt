/*
 * Builds a jump-force root motion source for the RootMotionSourceTask base. It combines a
 * horizontal strength along direction with a separate vertical strength over the given duration.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSource
import cn.tallenia.spark_core.gas.AbilitySpec
import net.minecraft.world.phys.Vec3

class ApplyRootMotionJumpForceTask(
    spec: AbilitySpec<*>,
    private val direction: Vec3,
    private val horizontalStrength: Double,
    private val verticalStrength: Double,
    private val duration: Double,
    private val priority: Int = 5,
    onFinished: (AbilityTaskResult) -> Unit = {},
) : RootMotionSourceTask(spec, onFinished) {
    // Unlike the constant-force task, priority goes last, and no accumulate mode or settings
    // object is passed. The id still comes from the entity's own controller.
    override fun createSource(animatable: IEntityAnimatable<*>): RootMotionSource =
        JumpForceRootMotionSource(
            animatable.animController.rootMotionSources.generateId(),
            direction,
            horizontalStrength,
            verticalStrength,
            duration,
            priority
        )
}
