/*
 * Collects validation messages; valid means no errors, regardless of warnings.
 */
package cn.velvatec.tag.asset

data class GameplayTagAssetValidation(
    val errors: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
) {
    val valid: Boolean
        get() = errors.isEmpty()
}
