/*
 * Bundles one authority-phase decision with the raw swing decision and landing-contact latch it
 * was based on. toSelectionMap flattens all three into a single ordered map of snake_case keys.
 */
package cn.tallenia.spark_core.animation.predictik

data class PredictIkAuthoritySnapshot(
    val phase: PredictIkAuthorityPhase,
    val reason: String,
    val rawSwingDecision: PredictIkRawSwingDecision,
    val phaseRawInSwing: Boolean,
    val landingContact: PredictIkLatePlantContactLatch,
) {
    /**
     * The linked map keeps the insertion order below, so keys always appear in this order. The
     * phase name is lowercased, and every other value is passed through unchanged, nulls included.
     */
    fun toSelectionMap(): Map<String, Any?> = linkedMapOf<String, Any?>(
        "phase" to phase.name.lowercase(),
        "reason" to reason,
        "raw_swing_source" to rawSwingDecision.source,
        "resolved_swing_side" to rawSwingDecision.swingSide,
        "phase_raw_in_swing" to phaseRawInSwing,
        "left_foot_planted" to rawSwingDecision.leftFootPlanted,
        "right_foot_planted" to rawSwingDecision.rightFootPlanted,
        "left_next_step_time_sec" to rawSwingDecision.leftNextStepTimeSec,
        "right_next_step_time_sec" to rawSwingDecision.rightNextStepTimeSec,
        "foot_planted" to rawSwingDecision.currentFootPlanted,
        "other_foot_planted" to rawSwingDecision.otherFootPlanted,
        "contact_grounded" to landingContact.forceGrounded,
        "contact_fresh" to landingContact.freshContact,
        "contact_hold_sec" to landingContact.holdRemainingSec,
        "contact_gap" to landingContact.verticalGap,
        "contact_planar_gap" to landingContact.planarGap,
        "contact_ground" to landingContact.referenceGround,
    )
}
