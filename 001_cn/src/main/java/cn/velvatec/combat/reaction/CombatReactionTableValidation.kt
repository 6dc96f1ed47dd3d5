/*
 * Holds validation error messages; valid means the list is empty.
 */
package cn.velvatec.combat.reaction

data class CombatReactionTableValidation(val errors: List<String>) {
    val valid: Boolean
        get() = errors.isEmpty()
}
