package cn.velvatec.npc.control.action

import java.util.UUID

/**
 * Names one pass of one window of one action runtime; the cycle keeps looping windows apart.
 */
data class ActionWindowEffectKey(
    val runtimeId: UUID,
    val windowId: UUID,
    val cycle: Long,
)
