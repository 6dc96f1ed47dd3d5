/*
 * Immutable value for one section change; endsAction defaults to false when omitted.
 */
package cn.velvatec.action.runtime

data class ActionSectionTransition(
    val boundaryTime: Double,
    val targetTime: Double,
    val sourceName: String,
    val targetName: String,
    val redirected: Boolean,
    val endsAction: Boolean = false
)
