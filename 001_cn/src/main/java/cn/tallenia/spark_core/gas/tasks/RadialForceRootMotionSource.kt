/*
 * Pushes the character straight away from a fixed origin, or pulls it toward the origin when pull
 * is set, as an additive root motion source. Each step recomputes the direction from the current
 * world position and moves strength units per unit of simulation time. The source flags itself
 * finished once elapsed time reaches a positive duration.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.animation.anim.play.root.AccumulateMode
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionContext
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionFrame
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSettings
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSource
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionStatus

import net.minecraft.world.phys.Vec3

internal class RadialForceRootMotionSource(
    override val id: Int,
    private val origin: Vec3,
    private val strength: Double,
    override val duration: Double,
    private val pull: Boolean,
    override val priority: Int
) : RootMotionSource {
    override val mode: AccumulateMode = AccumulateMode.ADDITIVE
    override val status = RootMotionStatus()
    override val settings = RootMotionSettings()
    private var currentTime = 0.0

    override fun step(simulationTime: Double, tickTime: Double, context: RootMotionContext): RootMotionFrame {
        currentTime += simulationTime
        val raw = if (pull) origin.subtract(context.currentPosWorld) else context.currentPosWorld.subtract(origin)
        // For example, strength 4 with a step of 0.05 gives a move of length 0.2. At the origin
        // itself the offset is zero, so normalize yields zero and there is no motion.
        val delta = raw.normalize().scale(strength * simulationTime)
        if (duration > 0.0 && currentTime >= duration) status.finished = true
        return RootMotionFrame(delta, 0.0)
    }

    override fun isFinished(): Boolean = status.finished
    override fun clone(): RootMotionSource = RadialForceRootMotionSource(id, origin, strength, duration, pull, priority)
}
