package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.FootLockData
import cn.tallenia.spark_core.animation.parallel_graph.data.IkTargetData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.predictik.EffectorId
import cn.tallenia.spark_core.animation.predictik.PredictIkPlannerEffectorFrameResult
import cn.tallenia.spark_core.animation.predictik.PredictIkPlannerFrameResult
import net.minecraft.world.phys.Vec3

/**
 * Collects every effector id the typed-IK path may serve, lowercased and trimmed so that one id in
 * different casings is kept once; insertion order follows the planner ids, then the locomotion
 * list or map, then the ik_target and foot_lock payload keys.
 */
fun readPredictIkTypedEffectorIds(context: GraphContext): Set<String> {
    val ids = linkedSetOf<String>()
    readPredictIkPlannerResult(context)
        ?.resultsByEffector
        ?.keys
        ?.forEach { effectorId ->
            ids += effectorId.value.trim().lowercase()
        }

    val raw = context.getGraphParameter("spark.locomotion.effectors")
    when (raw) {
        is List<*> -> raw.forEach { item ->
            val values = item as? Map<*, *> ?: return@forEach
            // Both the snake_case and the camelCase key are accepted; snake_case wins when both
            // are present.
            val id = values["effector_id"]
                ?: values["effectorId"]
            UpdateNodeSupport.coerceString(id)
                .trim()
                .lowercase()
                .takeIf { it.isNotBlank() }
                ?.let { ids += it }
        }
        is Map<*, *> -> raw.keys.forEach { key ->
            key?.toString()
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.isNotBlank() }
                ?.let { ids += it }
        }
    }

    ids += readTypedCommandPayloadIds(context, "ik_target")
    ids += readTypedCommandPayloadIds(context, "foot_lock")
    return ids
}

/**
 * Priority is an explicit ik_target payload, then a foot_lock payload, then the planner's ground
 * target. Returns null for a blank id or when none of the three yields a target.
 */
fun resolvePredictIkTypedVisualTarget(
    context: GraphContext,
    effectorId: String
): PredictIkVisualTarget? {
    val normalizedEffectorId = effectorId.trim().lowercase().ifBlank { return null }
    resolveTypedIkTarget(context, normalizedEffectorId)?.let { entry ->
        return PredictIkVisualTarget(
            worldTarget = entry.target.position,
            computedGroundTarget = null,
            alpha = entry.alpha.coerceIn(0f, 1f),
            source = entry.source.ifBlank { "RIGPASS_TYPED_IK_TARGET" },
            hasTarget = true
        )
    }

    resolveTypedFootLock(context, normalizedEffectorId)?.let { entry ->
        return PredictIkVisualTarget(
            worldTarget = entry.target.position,
            computedGroundTarget = null,
            alpha = entry.alpha.coerceIn(0f, 1f),
            source = entry.source.ifBlank { "RIGPASS_TYPED_FOOT_LOCK" },
            hasTarget = true
        )
    }

    // A planner result without targetGround gives no target at all, rather than falling through to
    // another source.
    val result = readPredictIkPlannerEffectorResult(context, normalizedEffectorId) ?: return null
    val target = result.targetGround ?: return null
    return PredictIkVisualTarget(
        worldTarget = target,
        computedGroundTarget = result.support?.normalWorld,
        alpha = 1f,
        source = "RIGPASS_PLANNER_RESULT",
        hasTarget = true
    )
}

private fun resolveTypedIkTarget(context: GraphContext, effectorId: String): IkTargetData? {
    return typedPayloadByEffector(context, "ik_target", effectorId) as? IkTargetData
}

private fun resolveTypedFootLock(context: GraphContext, effectorId: String): FootLockData? {
    return typedPayloadByEffector(context, "foot_lock", effectorId) as? FootLockData
}

// Per-effector payload parameter first, then the shared payload map (exact key, then case-insensitive match).
private fun typedPayloadByEffector(context: GraphContext, commandName: String, effectorId: String): Any? {
    val normalizedEffectorId = effectorId.trim().lowercase().ifBlank { return null }
    context.getGraphParameter("spark.command.$commandName.$normalizedEffectorId.payload")?.let { return it }
    val payloads = context.getGraphParameter("spark.command.$commandName.payloads") as? Map<*, *> ?: return null
    return payloads[normalizedEffectorId]
        ?: payloads.entries.firstOrNull { (key, _) ->
            key?.toString()?.trim()?.equals(normalizedEffectorId, ignoreCase = true) == true
        }?.value
}

private fun readTypedCommandPayloadIds(context: GraphContext, commandName: String): Set<String> {
    return (context.getGraphParameter("spark.command.$commandName.payloads") as? Map<*, *>)
        ?.keys
        ?.mapNotNull { key ->
            key?.toString()
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.isNotBlank() }
        }
        ?.toSet()
        ?: emptySet()
}

private fun readPredictIkPlannerResult(
    context: GraphContext
): PredictIkPlannerFrameResult? {
    // The predict_ik key takes precedence over the locomotion key; a value of the wrong type
    // counts as absent.
    return context.getGraphParameter("spark.predict_ik.planner_result") as? PredictIkPlannerFrameResult
        ?: context.getGraphParameter("spark.locomotion.planner_result") as? PredictIkPlannerFrameResult
}

private fun readPredictIkPlannerEffectorResult(
    context: GraphContext,
    effectorId: String
): PredictIkPlannerEffectorFrameResult? {
    val normalizedEffectorId = effectorId.trim().lowercase().ifBlank { return null }
    val frameResult = readPredictIkPlannerResult(context)
    // Exact lookup first, then a case-insensitive scan, because the map's EffectorId keys may not
    // be lowercased.
    frameResult?.resultsByEffector?.get(EffectorId(normalizedEffectorId))?.let { return it }
    frameResult?.resultsByEffector?.entries?.firstOrNull { (id, _) ->
        id.value.equals(normalizedEffectorId, ignoreCase = true)
    }?.value?.let { return it }

    // Per-effector parameters are consulted only when the frame result has no entry for this
    // effector.
    return context.getGraphParameter("spark.predict_ik.planner_result.$normalizedEffectorId")
        as? PredictIkPlannerEffectorFrameResult
        ?: context.getGraphParameter("spark.locomotion.planner_result.$normalizedEffectorId")
            as? PredictIkPlannerEffectorFrameResult
}

/**
 * pathHasPoints does not affect the result.
 */
fun shouldUsePredictIkVisualTarget(
    pathHasPoints: Boolean,
    movementWindowActive: Boolean,
    rootMotionTakeoverActive: Boolean
): Boolean {
    return movementWindowActive || rootMotionTakeoverActive
}

fun resolvePredictIkVisualTargetOverride(
    baseWorldTarget: Vec3,
    baseComponentTarget: Vec3,
    sampledWorldTarget: Vec3,
    sampledComponentTarget: Vec3,
    lockPlanarPosition: Boolean
): PredictIkResolvedVisualTarget {
    // With lockPlanarPosition the sampled target is used as is. Otherwise only its height is
    // taken, and X and Z stay at the base target. For example, base (1,0,2) and sampled (5,3,6)
    // give (1,3,2).
    val resolvedWorldTarget = if (lockPlanarPosition) {
        sampledWorldTarget
    } else {
        Vec3(
            baseWorldTarget.x,
            sampledWorldTarget.y,
            baseWorldTarget.z
        )
    }
    val resolvedComponentTarget = if (lockPlanarPosition) {
        sampledComponentTarget
    } else {
        Vec3(
            baseComponentTarget.x,
            sampledComponentTarget.y,
            baseComponentTarget.z
        )
    }
    return PredictIkResolvedVisualTarget(
        worldTarget = resolvedWorldTarget,
        componentTarget = resolvedComponentTarget
    )
}
