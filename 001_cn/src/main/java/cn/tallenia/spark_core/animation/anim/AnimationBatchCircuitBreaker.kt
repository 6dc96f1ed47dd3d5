/*
 * A one-way switch: after disableAfterFailure flips it, batching stays off whatever the
 * configuration says, and only the first caller gets true.
 */
package cn.tallenia.spark_core.animation.anim

import java.util.concurrent.atomic.AtomicBoolean

internal class AnimationBatchCircuitBreaker {
    private val disabled = AtomicBoolean(false)

    fun isEnabled(configured: Boolean): Boolean = configured && !disabled.get()

    fun disableAfterFailure(): Boolean = disabled.compareAndSet(false, true)

    fun isDisabled(): Boolean = disabled.get()
}
