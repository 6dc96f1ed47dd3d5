/*
 * Scores one movement candidate against an origin and facing, returning a copy whose score and
 * reason carry the result. The score adds weighted distance, weighted height change and weighted
 * facing alignment to the candidate's existing score, plus bonuses or penalties for walkability
 * and clearance. Without a candidate input it outputs an empty map.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.max

class ScoreCandidateNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext) = run {
        val candidate = inputCandidate("candidate", context) ?: return@run NodeOutput.fromAny(emptyMap<String, Any?>())
        val origin = inputVec3("origin", context)
        // Both the default input and the fallback passed to normalizeSafe are +Z.
        val forward = normalizeSafe(inputVec3("forward", context, Vec3(0.0, 0.0, 1.0)), Vec3(0.0, 0.0, 1.0))
        val toTarget = candidate.target.subtract(origin)
        val distance = toTarget.length().toFloat()
        // A target at the origin gets direction 0 and is never normalized; targets behind the
        // facing clamp to 0 rather than going negative.
        val directionScore = if (toTarget.lengthSqr() > 1.0e-12) {
            max(0.0, normalizeSafe(toTarget).dot(forward)).toFloat()
        } else {
            0f
        }
        val distanceWeight = inputFloat("distance_weight", context, -1f)
        val heightWeight = inputFloat("height_weight", context, -1f)
        val angleWeight = inputFloat("angle_weight", context, 1f)
        val walkableBonus = if (candidate.walkable) inputFloat("walkable_bonus", context, 1f) else inputFloat("unwalkable_penalty", context, -1000f)
        val clearanceBonus = if (candidate.clearance) inputFloat("clearance_bonus", context, 1f) else inputFloat("blocked_penalty", context, -1000f)
        // With defaults, a walkable, clear candidate of score 0 at distance 5, height delta 2,
        // direction 1 scores 0 - 5 - 2 + 1 + 1 + 1 = -4; losing walkability adds -1000 instead of
        // 1.
        val score = candidate.score +
            distanceWeight * distance +
            heightWeight * abs(candidate.heightDelta).toFloat() +
            angleWeight * directionScore +
            walkableBonus +
            clearanceBonus
        // A blank incoming reason is dropped, so no leading separator appears.
        val reason = listOf(candidate.reason, "distance=$distance", "direction=$directionScore").filter { it.isNotBlank() }.joinToString(";")
        NodeOutput.fromAny(candidate.copy(score = score, reason = reason))
    }
}
