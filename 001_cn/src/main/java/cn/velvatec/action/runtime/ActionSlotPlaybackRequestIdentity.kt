/*
 * Holds a request id and its sequence number as one value compared by data-class equality.
 */
package cn.velvatec.action.runtime

data class ActionSlotPlaybackRequestIdentity(
    val requestId: String,
    val sequence: Long
)
