/*
 * Builds a radial-force root motion source centered on origin, with a strength and duration, for
 * the RootMotionSourceTask base.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSource
import cn.tallenia.spark_core.gas.AbilitySpec
import net.minecraft.world.phys.Vec3

class ApplyRootMotionRadialForceTask(
    spec: AbilitySpec<*>,
    private val origin: Vec3,
    private val strength: Double,
    private val duration: Double,
    private val pull: Boolean = false,
    private val priority: Int = 5,
    onFinished: (AbilityTaskResult) -> Unit = {},
) : RootMotionSourceTask(spec, onFinished) {
    override fun createSource(animatable: IEntityAnimatable<*>): RootMotionSource =
        RadialForceRootMotionSource(
            animatable.animController.rootMotionSources.generateId(),
            origin,
            strength,
            duration,
            pull,
            priority
        )
}
