/*
 * Pairs an effect key and action name with the yaw to face.
 */
package cn.velvatec.npc.control.action

data class ActionWindowAlignment(
    val key: ActionWindowEffectKey,
    val actionName: String,
    val yaw: Float,
)
