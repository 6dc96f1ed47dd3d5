/*
 * Pairs a close record with the local nanoTime it was stored.
 */
package cn.velvatec.action.runtime.sync

data class ReceivedActionWindowCloseSync(
    val close: ActionWindowCloseSync,
    val receivedNanoTime: Long
)
