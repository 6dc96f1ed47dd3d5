package cn.velvatec.action.runtime

import java.util.concurrent.atomic.AtomicBoolean

/** One-shot close gate; a close request is only accepted when closing is allowed. */
class ActionNotifyGraphControl(
    private val closeAllowed: Boolean,
) {
    private val closeRequested = AtomicBoolean(false)

    /**
     * Returns true only for the first accepted request; later calls, or any call when closing is
     * not allowed, return false.
     */
    fun requestClose(): Boolean {
        return closeAllowed && closeRequested.compareAndSet(false, true)
    }

    val shouldClose: Boolean
        get() = closeRequested.get()
}
