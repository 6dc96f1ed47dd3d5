package cn.velvatec.action.runtime

/**
 * A window opens (ENTER), stays open across updates (UPDATE) and closes (EXIT).
 */
enum class ActionWindowPhase {
    /**
     * Declared in the order a window lives through, so ordinal order follows its life.
     */
    ENTER,
    UPDATE,
    EXIT,
}
