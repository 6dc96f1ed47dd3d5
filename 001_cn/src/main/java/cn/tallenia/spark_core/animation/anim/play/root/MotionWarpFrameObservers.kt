package cn.tallenia.spark_core.animation.anim.play.root

import cn.tallenia.spark_core.SparkCore
import java.util.concurrent.CopyOnWriteArrayList

/** Notifies listeners of Motion Warp frames; a failing listener is logged and does not stop the others. */
object MotionWarpFrameObservers {
    /**
     * Copy-on-write lets listeners add or remove themselves during publish without
     * concurrent-modification errors; the loop sees a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<MotionWarpFrameListener>()

    fun add(listener: MotionWarpFrameListener) {
        // A listener registered twice is still notified once per frame.
        listeners.addIfAbsent(listener)
    }

    fun remove(listener: MotionWarpFrameListener) {
        listeners.remove(listener)
    }

    internal fun publish(frame: MotionWarpFrame) {
        listeners.forEach { listener ->
            runCatching { listener.onFrame(frame) }
                .onFailure { error -> SparkCore.LOGGER.error("Motion Warp frame observer failed", error) }
        }
    }
}
