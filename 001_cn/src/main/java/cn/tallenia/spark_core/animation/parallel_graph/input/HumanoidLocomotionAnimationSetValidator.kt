/*
 * Checks a humanoid locomotion animation set against fixed lists of slot and curve names and
 * reports what is missing or unrecognized. validate normalizes the set's populated slot keys and
 * its curve names, then compares them with the three constant sets.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

object HumanoidLocomotionAnimationSetValidator {

    val REQUIRED_SLOTS: Set<String> = linkedSetOf(
        "idle",
        "move_forward",
        "move_backward",
        "move_left",
        "move_right",
        "move_forward_left",
        "move_forward_right",
        "move_backward_left",
        "move_backward_right",
        "jump_start",
        "jump_loop",
        "jump_land",
    )

    val RECOMMENDED_SLOTS: Set<String> = linkedSetOf(
        "start_forward",
        "start_backward",
        "start_left",
        "start_right",
        "stop_forward",
        "stop_backward",
        "stop_left",
        "stop_right",
        "pivot_left",
        "pivot_right",
        "quick_stop",
        "turn_90_left",
        "turn_90_right",
        "turn_180_left",
        "turn_180_right",
        "overlay_linked_layer",
    )

    val RECOMMENDED_CURVES: Set<String> = linkedSetOf(
        "footstep_left",
        "footstep_right",
        "foot_lock_left",
        "foot_lock_right",
    )

    /**
     * This union marks every populated key that appears in neither the required nor the
     * recommended list.
     */
    private val KNOWN_SLOTS = REQUIRED_SLOTS + RECOMMENDED_SLOTS

    fun validate(animationSet: HumanoidLocomotionAnimationSet): HumanoidLocomotionAnimationSetValidationResult {
        // A slot counts only if its value isn't blank, and keys are trimmed, so a key " idle "
        // satisfies "idle".
        val populatedSlots = animationSet.slots
            .filterValues { it.isNotBlank() }
            .keys
            .map { it.trim() }
            .toSet()
        // Curve names are trimmed too, but blank names are kept.
        val curves = animationSet.curves
            .map { it.trim() }
            .toSet()

        // The missing lists keep the declaration order of the linked sets, while the unknown slots
        // are sorted alphabetically.
        return HumanoidLocomotionAnimationSetValidationResult(
            missingRequired = REQUIRED_SLOTS.filterNot(populatedSlots::contains),
            missingRecommended = RECOMMENDED_SLOTS.filterNot(populatedSlots::contains),
            missingCurves = RECOMMENDED_CURVES.filterNot(curves::contains),
            unknownSlots = populatedSlots.filterNot(KNOWN_SLOTS::contains).sorted(),
        )
    }
}
