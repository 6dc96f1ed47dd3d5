package cn.velvatec.state_tree.model

/**
 * Kinds of problem the parser's static checks report.
 */
enum class WarningCode {
    /** A leaf state does work that can complete but has no transition taken on completion. */
    LEAF_NO_COMPLETION_TRANSITION
}
