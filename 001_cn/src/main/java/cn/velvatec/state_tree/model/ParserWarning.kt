package cn.velvatec.state_tree.model

/**
 * One finding of the parser's static checks: where it is (a state id) and what would fix it.
 */
data class ParserWarning(
    val code: WarningCode,
    val level: WarningLevel,
    val message: String,
    val location: String? = null,
    val autoFix: String? = null,
)
