/*
 * Moves the character toward a fixed world target within a set time, as an overriding root motion
 * source. Each step re-reads the current position and covers a share of what is left, and the
 * source flags itself finished once its elapsed time reaches a positive duration.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.animation.anim.play.root.AccumulateMode
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionContext
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionFrame
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSettings
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSource
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionStatus

import net.minecraft.world.phys.Vec3

internal class MoveToRootMotionSource(
    override val id: Int,
    private val target: Vec3,
    override val duration: Double,
    override val priority: Int,
    private val ignoreZ: Boolean
) : RootMotionSource {
    override val mode: AccumulateMode = AccumulateMode.OVERRIDE
    override val status = RootMotionStatus()
    override val settings = RootMotionSettings(ignoreZ)
    private var currentTime = 0.0

    override fun step(simulationTime: Double, tickTime: Double, context: RootMotionContext): RootMotionFrame {
        currentTime += simulationTime
        // Cover the remaining distance proportionally to the time left in this source
        val remaining = (duration - currentTime + simulationTime).coerceAtLeast(simulationTime)
        var delta = target.subtract(context.currentPosWorld).scale((simulationTime / remaining).coerceIn(0.0, 1.0))
        // ignoreZ drops the Y component and keeps X and Z.
        if (ignoreZ) delta = Vec3(delta.x, 0.0, delta.z)
        if (duration > 0.0 && currentTime >= duration) status.finished = true
        return RootMotionFrame(delta, 0.0)
    }

    override fun isFinished(): Boolean = status.finished
    override fun clone(): RootMotionSource = MoveToRootMotionSource(id, target, duration, priority, ignoreZ)
}
