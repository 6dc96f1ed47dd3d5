/*
 * Keeps a global, ordered registry of wrappers and folds a frame's combined movement through them
 * in registration order, each wrapper seeing the previous one's output.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import cn.tallenia.spark_core.SparkCore
import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.world.phys.Vec3

object RootMotionApplicationWrappers {

    /**
     * Iteration runs over a snapshot, so add or remove during apply neither throws nor changes the
     * running pass.
     */
    private val wrappers = CopyOnWriteArrayList<RootMotionApplicationWrapper>()

    fun add(wrapper: RootMotionApplicationWrapper) {
        // Equal wrappers are ignored, so each runs at most once per pass.
        wrappers.addIfAbsent(wrapper)
    }

    fun remove(wrapper: RootMotionApplicationWrapper) {
        wrappers.remove(wrapper)
    }

    // Chains every wrapper over the combined movement; a failing wrapper is logged and leaves the value unchanged
    internal fun apply(frame: RootMotionApplicationFrame): Vec3 {
        var result = frame.combinedDeltaMovement
        for (wrapper in wrappers) {
            result = runCatching {
                // Only the combined movement carries forward; other fields keep their original
                // values.
                wrapper.wrap(frame.copy(combinedDeltaMovement = result))
            }.getOrElse { throwable ->
                SparkCore.LOGGER.error("Root Motion application wrapper failed", throwable)
                result
            }
        }
        return result
    }

}
