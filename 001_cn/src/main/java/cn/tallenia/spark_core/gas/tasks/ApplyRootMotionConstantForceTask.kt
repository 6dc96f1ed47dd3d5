/*
 * Supplies a constant-force root motion source to the RootMotionSourceTask base, which calls
 * createSource with the entity's animatable. The source pushes along forceDir at the given
 * strength for the given duration.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.anim.play.root.AccumulateMode
import cn.tallenia.spark_core.animation.anim.play.root.ConstantForceSource
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSettings
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSource
import cn.tallenia.spark_core.gas.AbilitySpec
import net.minecraft.world.phys.Vec3

class ApplyRootMotionConstantForceTask(
    spec: AbilitySpec<*>,
    private val forceDir: Vec3,
    private val strength: Double,
    private val duration: Double,
    private val priority: Int = 5,
    private val mode: AccumulateMode = AccumulateMode.OVERRIDE,
    private val ignoreZ: Boolean = false,
    onFinished: (AbilityTaskResult) -> Unit = {}
) : RootMotionSourceTask(
    spec,
    onFinished
) {
    // Each call takes a new id from the controller's generateId. Only ignoreZ is wrapped into
    // RootMotionSettings; the other values are passed directly.
    override fun createSource(animatable: IEntityAnimatable<*>): RootMotionSource =
        ConstantForceSource(
            animatable.animController.rootMotionSources.generateId(),
            priority,
            mode,
            forceDir,
            strength,
            duration,
            settings = RootMotionSettings(ignoreZ)
        )
}
