package cn.velvatec.npc.control.combat_spacing

/**
 * CombatSpacingResolver.evaluate returns only BLOCKED or CLEAR.
 */
enum class CombatSpacingState {
    /** No target, so no spacing applies. */
    DISABLED,
    /** Closer than the required distance. */
    BLOCKED,
    /** At or beyond the required distance. */
    CLEAR,
}
