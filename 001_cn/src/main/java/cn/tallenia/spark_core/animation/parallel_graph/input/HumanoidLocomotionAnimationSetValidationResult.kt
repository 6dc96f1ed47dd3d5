/*
 * Carries the validation findings; valid depends only on required slots being present, not on the
 * other lists.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

data class HumanoidLocomotionAnimationSetValidationResult(
    val missingRequired: List<String>,
    val missingRecommended: List<String>,
    val missingCurves: List<String>,
    val unknownSlots: List<String>,
) {
    val valid: Boolean get() = missingRequired.isEmpty()
}
