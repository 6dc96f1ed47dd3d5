package cn.velvatec.action.input

/**
 * What a dying entity does this tick: keep its body for a death action, die as usual, or go now.
 */
enum class DeathActionCleanupDecision {
    /**
     * Only entities that began a death action get HOLD or REMOVE_NOW.
     */
    HOLD,
    NORMAL,
    REMOVE_NOW,
}
