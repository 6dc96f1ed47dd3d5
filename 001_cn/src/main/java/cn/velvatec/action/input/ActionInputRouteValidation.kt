/*
 * Holds the route validation errors; an empty list means valid.
 */
package cn.velvatec.action.input

data class ActionInputRouteValidation(
    val errors: List<String> = emptyList(),
) {
    val valid: Boolean get() = errors.isEmpty()
}
