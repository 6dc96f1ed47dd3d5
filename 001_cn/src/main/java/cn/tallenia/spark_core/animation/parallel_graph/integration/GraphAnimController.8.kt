package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.parallel_graph.definition.NodeDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.StateMachineDefinitionParser
import cn.tallenia.spark_core.animation.predictik.FootPathPoint
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.mojang.serialization.Dynamic
import net.minecraft.resources.ResourceLocation

// The visited set guards against cyclic graph references.
private fun graphDefinitionHasGenericStairTakeoverProtocol(
    definition: ParallelGraphDefinition,
    resolveDefinition: (ResourceLocation) -> ParallelGraphDefinition?,
    visited: MutableSet<ResourceLocation>
): Boolean {
    // add returns false for an id already seen, so cycles end here and a graph shared by several
    // parents is searched only once.
    if (!visited.add(definition.id)) return false
    // A protocol node anywhere in this graph is enough; referenced graphs are searched only if
    // none is found here.
    if (definition.nodes.any { isGenericStairTakeoverProtocolNodeImpl(it.implId) }) return true
    if (definition.rigPassEnabled) {
        // The rig pass graph is followed only while the rig pass is enabled, and an id that does
        // not resolve is skipped.
        val rigPassDefinition = definition.rigPassGraphId?.let(resolveDefinition)
        if (rigPassDefinition != null &&
            graphDefinitionHasGenericStairTakeoverProtocol(rigPassDefinition, resolveDefinition, visited)
        ) {
            return true
        }
    }
    for (node in definition.nodes) {
        for (referencedId in referencedGraphIdsForGenericStairProtocol(node)) {
            // Ids that do not resolve are skipped rather than failing the whole search.
            val referencedDefinition = resolveDefinition(referencedId) ?: continue
            if (graphDefinitionHasGenericStairTakeoverProtocol(referencedDefinition, resolveDefinition, visited)) {
                return true
            }
        }
    }
    return false
}

private fun referencedGraphIdsForGenericStairProtocol(node: NodeDefinition): List<ResourceLocation> {
    val refs = mutableListOf<ResourceLocation>()
    // Matches both the namespaced and the bare node id, ignoring case.
    if (node.implId.equals("sparkcore:sub_graph", ignoreCase = true) ||
        node.implId.equals("sub_graph", ignoreCase = true)
    ) {
        // The camelCase key is tried before the snake_case one.
        defaultParamResourceLocation(node, "subGraphId", "sub_graph_id")?.let(refs::add)
    }
    if (node.implId.equals("sparkcore:state_machine", ignoreCase = true) ||
        node.implId.equals("state_machine", ignoreCase = true)
    ) {
        refs += stateMachineReferencedGraphIdsForGenericStairProtocol(node)
    }
    // A node can name the same graph more than once, so duplicates are dropped before recursing.
    return refs.distinct()
}

private fun stateMachineReferencedGraphIdsForGenericStairProtocol(
    node: NodeDefinition
): List<ResourceLocation> {
    val dynamic = node.defaultParams["machine"] ?: return emptyList()
    // A machine that fails to parse counts as referencing no graphs, so the search treats it as
    // having no protocol.
    val machine = try {
        StateMachineDefinitionParser.fromDynamic(dynamic)
    } catch (e: Exception) {
        return emptyList()
    }
    return buildList {
        machine.states.forEach { state ->
            state.poseGraphId?.let(::add)
        }
        machine.transitions.forEach { transition ->
            transition.customTransitionGraphId?.let(::add)
            transition.customPoseGraphId?.let(::add)
        }
    }.distinct()
}

private fun defaultParamResourceLocation(node: NodeDefinition, vararg keys: String): ResourceLocation? {
    // The first key that yields a non-blank, parseable id wins, and later keys are not read.
    for (key in keys) {
        val dynamic = node.defaultParams[key] ?: continue
        asStringForGraphReference(dynamic)
            ?.takeIf { it.isNotBlank() }
            ?.let(ResourceLocation::tryParse)
            ?.let { return it }
    }
    return null
}

private fun asStringForGraphReference(dynamic: Dynamic<*>): String? {
    // The JsonPrimitive case must come before JsonElement because every JsonPrimitive is a
    // JsonElement. Numeric or boolean JSON values give null.
    return when (val value = dynamic.value) {
        is JsonPrimitive -> value.takeIf { it.isString }?.asString
        is JsonElement -> value.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        is String -> value
        is ResourceLocation -> value.toString()
        else -> dynamic.asString().result().orElse(null)
    }
}

fun isGenericStairHoldGravityFallbackSettled(
    recoveryProgress: Float?,
    settleProgress: Float = 0.0001f
): Boolean {
    // Null, NaN or infinite progress never counts as settled.
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: return false
    val settle = settleProgress
        .takeIf { it.isFinite() }
        ?.coerceIn(0.0f, 1.0f)
        ?: 0.0001f
    // With the default threshold, progress 0 is settled and 0.01 is not.
    return progress <= settle
}

fun resolveGenericStairBodyPathActive(
    stairPathActive: Boolean,
    holdLatched: Boolean,
    recoveryStateActive: Boolean = false
): Boolean = stairPathActive || holdLatched || recoveryStateActive

fun resolveGenericStairBodyPathProgress(
    takeoverProgress: Float?,
    holdLatched: Boolean,
    holdProgress: Float = 0.5f
): Float? {
    // A finite takeover progress always wins, clamped to 0..1, whatever the latch state.
    takeoverProgress
        ?.takeIf(Float::isFinite)
        ?.let { return it.coerceIn(0.0f, 1.0f) }
    val safeHoldProgress = holdProgress
        .takeIf(Float::isFinite)
        ?.coerceIn(0.0f, 1.0f)
        ?: 0.5f
    // Without a usable takeover progress, a value comes back only while the hold is latched;
    // otherwise the result is null.
    return safeHoldProgress.takeIf { holdLatched }
}

fun hasGenericStairAuthoredDescentGeometry(path: List<FootPathPoint>): Boolean {
    if (path.size < 2) return false
    val startY = path.first().pointWorld.y
    val terminalY = path.last().pointWorld.y
    if (!startY.isFinite() || !terminalY.isFinite()) return false
    // The path must end at least 0.05 below its start and contain at least one single step that
    // drops by more than 0.05.
    if (terminalY >= startY - GRAPH_ANIM_GENERIC_STAIR_DESCENT_PROFILE_MIN_DROP) return false
    return path.zipWithNext().any { (prev, next) ->
        next.pointWorld.y < prev.pointWorld.y - GRAPH_ANIM_GENERIC_STAIR_DESCENT_PROFILE_MIN_DROP
    }
}

private const val GRAPH_ANIM_GENERIC_STAIR_DESCENT_PROFILE_MIN_DROP = 0.05

fun shouldTreatGenericStairMeshRecoveryVisible(
    meshRecoveryVisible: Boolean,
    genericStairHoldLatched: Boolean,
    forwardPushSmoothingActive: Boolean = false,
    activationPrelockActive: Boolean = false,
    completedAscentHandoffActive: Boolean = false
): Boolean = meshRecoveryVisible ||
    genericStairHoldLatched ||
    forwardPushSmoothingActive ||
    activationPrelockActive ||
    completedAscentHandoffActive

/**
 * Same as the visibility check except that an active completed-ascent handoff alone does not
 * publish.
 */
fun shouldPublishGenericStairBodyPathRecoveryState(
    meshRecoveryVisible: Boolean,
    genericStairHoldLatched: Boolean,
    forwardPushSmoothingActive: Boolean = false,
    activationPrelockActive: Boolean = false,
    completedAscentHandoffActive: Boolean = false
): Boolean = meshRecoveryVisible ||
    genericStairHoldLatched ||
    forwardPushSmoothingActive ||
    activationPrelockActive

fun shouldRouteGenericStairPoseForGroundLocomotion(
    genericStairHoldLatched: Boolean,
    meshRecoveryPoseActive: Boolean,
    meshRecoveryVisible: Boolean
): Boolean = genericStairHoldLatched || (meshRecoveryPoseActive && meshRecoveryVisible)

fun resolveGenericStairMeshRecoveryWalkSampleTime(
    holdWalkTime: Float,
    recoveryProgress: Float?,
    recoverySegmentDurationSec: Float,
    cycleDurationSec: Float
): Float {
    // A zero or tiny cycle returns 0 so the modulo below never divides by zero.
    val cycleDuration = cycleDurationSec.takeIf { it.isFinite() && it > 1.0e-6f } ?: return 0.0f
    val segmentDuration = recoverySegmentDurationSec
        .takeIf { it.isFinite() && it > 0.0f }
        ?.coerceAtMost(cycleDuration)
        ?: 0.0f
    // Keep the sampled walk time wrapped inside the authored loop.
    val progress = recoveryProgress
        ?.takeIf(Float::isFinite)
        ?.coerceIn(0.0f, 1.0f)
        ?: 0.0f
    val sampleProgress = progress
    val reservedDuration = segmentDuration * sampleProgress
    val baseSampleTime = holdWalkTime + reservedDuration
    // Worked example: hold 1.8, segment 0.5, progress 0.6 and cycle 2 give 1.8 + 0.3 = 2.1, which
    // wraps to 0.1. A negative value such as -0.5 maps to 1.5.
    return (baseSampleTime % cycleDuration).let { if (it < 0.0f) it + cycleDuration else it }
        .coerceIn(0.0f, cycleDuration)
}

fun shouldPauseLocomotionForMeshRecoveryWait(
    meshRecoveryWaitRepress: Boolean,
    meshCompRecoveryPausedForInput: Boolean,
    genericStairTakeoverWasActiveLastTick: Boolean,
    liveGenericStairTakeoverSource: Boolean,
    meshRecoveryVisible: Boolean,
    holdResumePendingCommit: Boolean = false,
    forwardPushSmoothingActive: Boolean = false
): Boolean {
    return meshRecoveryWaitRepress ||
        meshCompRecoveryPausedForInput ||
        holdResumePendingCommit ||
        forwardPushSmoothingActive
}

fun shouldPauseMeshCompensationRestoreForInputWait(
    explicitInputPause: Boolean,
    holdGravityFallbackActive: Boolean,
    liveGenericStairTakeoverSource: Boolean = false
): Boolean = liveGenericStairTakeoverSource || (explicitInputPause && !holdGravityFallbackActive)

fun shouldCancelGenericStairTakeoverForJumpPresentation(
    inputJumping: Boolean,
    isJumping: Float? = null
): Boolean {
    // A jump input cancels the takeover on its own, without consulting the jump presentation
    // value.
    return inputJumping || shouldCancelGenericStairTakeoverForJumpPresentationActive(isJumping)
}

fun shouldHoldGenericStairMeshCompRecovery(
    pauseForFreshPress: Boolean,
    previouslyPaused: Boolean,
    meshRecoveryVisible: Boolean,
    resumeGranted: Boolean,
    inputHoldAllowed: Boolean = true
): Boolean = inputHoldAllowed &&
    (pauseForFreshPress ||
        (previouslyPaused && meshRecoveryVisible && !resumeGranted))
