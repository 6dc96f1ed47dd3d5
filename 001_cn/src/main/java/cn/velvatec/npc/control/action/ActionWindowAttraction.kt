package cn.velvatec.npc.control.action

/**
 * An attack attraction window: pulls the owner toward its target while the target is within
 * [activationDistance], spread over the [remainingSeconds] of the window.
 */
data class ActionWindowAttraction(
    val key: ActionWindowEffectKey,
    val actionName: String,
    val activationDistance: Double,
    val remainingSeconds: Double,
)
