/*
 * Supplies additive root motion for a jump. The horizontal push along the direction's XZ plane
 * stays constant, while the upward push fades linearly to zero over the duration. Each step adds
 * the elapsed time and returns that step's displacement; the finished flag is set once the
 * duration is reached.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.animation.anim.play.root.AccumulateMode
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionContext
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionFrame
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSettings
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSource
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionStatus
import net.minecraft.world.phys.Vec3

internal class JumpForceRootMotionSource(
    override val id: Int,
    private val direction: Vec3,
    private val horizontalStrength: Double,
    private val verticalStrength: Double,
    override val duration: Double,
    override val priority: Int,
) : RootMotionSource {
    override val mode = AccumulateMode.ADDITIVE
    override val status = RootMotionStatus()
    override val settings = RootMotionSettings()

    private var currentTime = 0.0

    override fun step(
        simulationTime: Double,
        tickTime: Double,
        context: RootMotionContext,
    ): RootMotionFrame {
        currentTime += simulationTime
        // The direction is flattened to XZ and normalized, so its length and its Y component do
        // not change the horizontal speed.
        val horizontalTravel = Vec3(direction.x, 0.0, direction.z).normalize().scale(horizontalStrength * simulationTime)
        // Progress is measured after adding this step's time. A duration of zero or less keeps
        // progress at 0, giving full upward push every step with no self-finish.
        val progress = if (duration > 0.0) (currentTime / duration).coerceIn(0.0, 1.0) else 0.0
        // With duration 1.0, verticalStrength 10 and steps of 0.25, the first step rises 10 × 0.75
        // × 0.25 = 1.875 and the last rises 0.
        val upwardTravel = verticalStrength * (1.0 - progress) * simulationTime
        if (duration > 0.0 && currentTime >= duration) {
            status.finished = true
        }
        return RootMotionFrame(horizontalTravel.add(0.0, upwardTravel, 0.0), 0.0)
    }

    override fun isFinished(): Boolean = status.finished

    /**
     * The copy is built through the constructor, so it starts at time zero with a new status and
     * is not finished.
     */
    override fun clone(): RootMotionSource =
        JumpForceRootMotionSource(
            id = id,
            direction = direction,
            horizontalStrength = horizontalStrength,
            verticalStrength = verticalStrength,
            duration = duration,
            priority = priority,
        )
}
