/*
 * Picks the leading (front) and following (rear) foot effectors for a stair step from the
 * planner's body plan, gait policy and adjacency graph. Requested foot ids are matched against the
 * available feet. With alternation, the front foot differs from the previous one where possible.
 * Both chosen feet's reservations get one fresh generation, and a reason string records which rule
 * set the front.
 */
package cn.tallenia.spark_core.animation.predictik

import java.util.Locale

internal class PredictIkStairEffectorPlanner(
    private val planner: PredictIkPlannerRuntime
) {
    fun assign(request: PredictIkStairEffectorAssignmentRequest): PredictIkStairEffectorAssignment {
        // With no FOOT effectors, the default biped's effectors are used without filtering by
        // role.
        val feet = planner.bodyPlan.effectors.filter { it.role == PredictIkEffectorRole.FOOT }
            .ifEmpty { PredictIkBodyPlan.defaultBiped().effectors }
        val ids = feet.map { it.effectorId }.toSet()
        val previous = canonicalEffectorId(request.previousFrontEffectorId, ids)
        val fallback = canonicalEffectorId(request.fallbackFrontEffectorId, ids)
        // When alternating, prefer the foot paired with the previous front foot as the gait leader
        val preferredLeader = if (!request.requireAlternation || previous == null) {
            fallback
        } else {
            planner.adjacencyGraph().horizontalPair(previous)?.takeIf { it in ids }
                ?: ids.firstOrNull { it != previous }
        }
        val gaitOrder = resolvePredictIkGaitPolicy(planner.activeGaitPolicyId)
            .orderEffectors(feet.map(::PredictIkEffectorRuntime), preferredLeader)
            .map { it.effectorId }
            .ifEmpty { feet.map { it.effectorId } }
        val front = if (!request.requireAlternation || previous == null) {
            fallback ?: gaitOrder.first()
        } else {
            // For example, with feet left and right and previous left, front becomes right. With a
            // single foot, the code keeps the fallback or the previous foot.
            gaitOrder.firstOrNull { it != previous } ?: fallback ?: previous
        }
        // The rear foot is the front's horizontal pair when that pair is an available foot,
        // otherwise the next foot in gait order. It is null when there is only one foot.
        val rear = planner.adjacencyGraph().horizontalPair(front)?.takeIf { it in ids && it != front }
            ?: gaitOrder.firstOrNull { it != front }
        val generation = planner.allocateAssignmentGeneration()
        planner.reservationFor(front).assignmentGeneration = generation
        rear?.let { planner.reservationFor(it).assignmentGeneration = generation }
        return PredictIkStairEffectorAssignment(
            front,
            rear,
            generation,
            resolveReason(previous, fallback, front, request.requireAlternation)
        )
    }

    private fun canonicalEffectorId(raw: EffectorId?, available: Set<EffectorId>): EffectorId? {
        // Trimming and lowercasing make " Left " match the id "left". A blank id, or one not among
        // the feet, yields null.
        val normalized = raw?.value?.trim()?.lowercase(Locale.ROOT)?.takeIf(String::isNotBlank) ?: return null
        return available.firstOrNull { it.value.equals(normalized, ignoreCase = true) }
    }

    private fun resolveReason(
        previousFront: EffectorId?,
        fallbackFront: EffectorId?,
        front: EffectorId,
        requireAlternation: Boolean
    ): String = when {
        // Branch order matters: an alternation is reported even when front also equals the
        // fallback.
        requireAlternation && previousFront != null && front != previousFront -> "alternate_from_${previousFront.value}"
        fallbackFront != null && front == fallbackFront -> "fallback_front"
        previousFront != null && front == previousFront -> "single_effector_or_no_alternate"
        else -> "gait_policy_order"
    }
}
