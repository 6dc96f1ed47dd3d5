package cn.velvatec.state_tree.model

/**
 * How a state chooses which child to enter (declared per state in the SCXML document).
 */
enum class SelectionStrategy {
    FOLLOW_TRANSITIONS,
    HIGHEST_UTILITY,
    ORDERED,
    RANDOM,
    WEIGHTED_RANDOM,
    NONE,
    TRY_ENTER
}
