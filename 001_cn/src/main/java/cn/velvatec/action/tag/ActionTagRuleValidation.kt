/*
 * Validation result of tag rules; warnings never make it invalid.
 */
package cn.velvatec.action.tag

data class ActionTagRuleValidation(
    val errors: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
) {
    val valid: Boolean get() = errors.isEmpty()
}
