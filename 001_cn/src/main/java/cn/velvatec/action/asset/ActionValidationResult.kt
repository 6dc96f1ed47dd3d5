/*
 * Collects validation errors; valid is true only when the list is empty.
 */
package cn.velvatec.action.asset

data class ActionValidationResult(
    val errors: List<String> = emptyList(),
) {
    val valid: Boolean
        get() = errors.isEmpty()
}
