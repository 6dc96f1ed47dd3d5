package cn.velvatec.npc.control.action

/**
 * The spacing an action runtime captured: the target it was taken against and the distance kept from it.
 */
data class ActionCombatSpacingSnapshot(
    val targetEntityId: Int,
    val requiredDistance: Double,
)
