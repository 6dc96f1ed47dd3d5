/*
 * Collected validation messages; valid holds exactly when none were recorded.
 */
package cn.velvatec.item.weapon

data class WeaponTypeMappingValidation(val errors: List<String> = emptyList()) {
    val valid: Boolean get() = errors.isEmpty()
}
