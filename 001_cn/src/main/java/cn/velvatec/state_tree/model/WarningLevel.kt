package cn.velvatec.state_tree.model

/**
 * Severity of a parser warning.
 */
enum class WarningLevel {
    /**
     * The only level, so every warning is WARN.
     */
    WARN
}
