package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import kotlin.math.abs

internal fun shouldCarryGenericStairMeshRecoveryAcrossContinuousAscent(
    justExitedGenericStairTakeover: Boolean,
    forwardHeld: Boolean,
    moveOverrideIntent: Boolean,
    meshRecoveryVisible: Boolean,
    nextAscentCandidate: Boolean,
    descentRecoveryActive: Boolean = false,
    recoveryProgress: Float? = null,
    commitProgress: Float = 1.0f
): Boolean {
    if (!justExitedGenericStairTakeover) return false
    if (!forwardHeld || moveOverrideIntent) return false
    if (!meshRecoveryVisible || !nextAscentCandidate) return false
    if (descentRecoveryActive) return false
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f)
    val commit = commitProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 1.0f
    // Carry-over applies only before the commit point; a null progress is treated as not yet
    // committed.
    return progress == null || progress < commit
}

internal fun shouldStartGenericStairContinuousAscentProbeGrace(
    justExitedGenericStairTakeover: Boolean,
    forwardHeld: Boolean,
    moveOverrideIntent: Boolean,
    meshRecoveryVisible: Boolean,
    nextAscentCandidate: Boolean,
    descentRecoveryActive: Boolean = false,
    recoveryProgress: Float? = null,
    commitProgress: Float = 1.0f
): Boolean {
    if (!justExitedGenericStairTakeover) return false
    if (!forwardHeld || moveOverrideIntent) return false
    // This is the complement of the carry-over rule: a grace probe starts only when no next ascent
    // candidate is known yet.
    if (!meshRecoveryVisible || nextAscentCandidate || descentRecoveryActive) return false
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f)
    val commit = commitProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 1.0f
    return progress == null || progress < commit
}

internal fun shouldPrepublishGenericStairMeshRecoveryRestoreLock(
    meshCompensationActive: Boolean,
    exitPlanActive: Boolean,
    pausedForInput: Boolean,
    currentOffsetY: Double,
    meshRecoveryVisible: Boolean
): Boolean {
    // Offsets within 1e-4 count as already recovered, and a non-finite offset is treated as zero,
    // so no lock is published for it.
    val offsetVisible = abs(currentOffsetY.takeIf { it.isFinite() } ?: 0.0) > 1.0e-4
    return meshCompensationActive &&
        !exitPlanActive &&
        !pausedForInput &&
        meshRecoveryVisible &&
        offsetVisible
}

internal fun resolveGenericStairMeshRecoveryProgress(
    holdOffsetY: Double?,
    currentOffsetY: Double
): Float? {
    // Progress is the fraction of the hold offset already removed: hold -0.5 and current -0.2 give
    // 1 - 0.2/0.5 = 0.6. A zero or near-zero hold yields null to avoid dividing by it.
    val hold = holdOffsetY?.takeIf { it.isFinite() && abs(it) > 1.0e-6 } ?: return null
    val current = currentOffsetY.takeIf { it.isFinite() } ?: return null
    return (1.0 - abs(current) / abs(hold)).coerceIn(0.0, 1.0).toFloat()
}

internal fun shouldCompleteGenericStairMeshRecoveryOnRelease(
    forwardHeld: Boolean,
    recoveryProgress: Float?,
    commitProgress: Float = 0.5f
): Boolean {
    if (forwardHeld) return false
    // A release completes the recovery only with known progress at or past commit (default
    // halfway); null never completes it.
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: return false
    val commit = commitProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.5f
    return progress >= commit
}

internal fun shouldStartGenericStairHoldGravityFallback(
    forwardHeld: Boolean,
    meshRecoveryVisible: Boolean,
    recoveryProgress: Float?,
    commitProgress: Float = 0.5f,
    minRollbackProgress: Float = 0.0001f
): Boolean {
    if (forwardHeld || !meshRecoveryVisible) return false
    // A missing or non-finite progress counts as "not yet started", so the fallback fires whenever
    // the recovery is visible.
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: return true
    val commit = commitProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.5f
    val minProgress = minRollbackProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.0001f
    // Rollback starts only inside [minProgress, commit): near-zero progress (default 0.0001) means
    // nothing to roll back, and at or past commit the release completes the recovery instead.
    return progress >= minProgress && progress < commit
}

internal fun shouldForceGenericStairHoldGravityFallbackOnRelease(
    sourcePathVersion: Long,
    holdResumePathVersion: Long,
    forwardHeld: Boolean,
    recoveryProgress: Float?,
    commitProgress: Float = 0.5f
): Boolean {
    // Long.MIN_VALUE marks an unset path version; the fallback is forced only while the
    // hold-resume belongs to the same path.
    if (sourcePathVersion == Long.MIN_VALUE || sourcePathVersion != holdResumePathVersion) return false
    if (forwardHeld) return false
    // Unknown progress forces the fallback rather than letting the release commit an unmeasured
    // recovery.
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: return true
    val commit = commitProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.5f
    return progress < commit
}

internal fun shouldFreezeGenericStairHoldResumeTakeoverBeforeMeshRecoveryCommit(
    recoveryProgress: Float?,
    commitProgress: Float = 0.5f
): Boolean {
    // Unknown progress keeps the takeover frozen until a measurable recovery reaches the commit
    // point.
    val progress = recoveryProgress?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: return true
    val commit = commitProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.5f
    return progress < commit
}

internal fun shouldMarkGenericStairHoldResumePendingCommit(
    resumeGranted: Boolean,
    resumeTrigger: String?,
    resumeFromHoldWait: Boolean,
    meshRecoveryVisible: Boolean,
    recoveryProgress: Float?,
    commitProgress: Float = 0.5f
): Boolean {
    if (resumeGranted &&
        resumeTrigger != null &&
        resumeFromHoldWait &&
        meshRecoveryVisible
    ) {
        return shouldFreezeGenericStairHoldResumeTakeoverBeforeMeshRecoveryCommit(
            recoveryProgress = recoveryProgress,
            commitProgress = commitProgress
        )
    }
    return false
}

internal fun shouldRetainGenericStairHoldResumePendingCommit(
    holdResumePendingCommit: Boolean,
    meshRecoveryVisible: Boolean,
    recoveryProgress: Float?,
    commitProgress: Float = 0.5f
): Boolean {
    if (holdResumePendingCommit && meshRecoveryVisible) {
        return shouldFreezeGenericStairHoldResumeTakeoverBeforeMeshRecoveryCommit(
            recoveryProgress = recoveryProgress,
            commitProgress = commitProgress
        )
    }
    return false
}

internal fun shouldTreatGenericStairReleaseAsCompletedAscent(
    releaseReason: String,
    releaseTarget: String,
    progress: Float,
    planarProgress: Float,
    heightDelta: Double,
    targetY: Double?,
    completionProgress: Float = 0.999f,
    minAscentHeight: Double = 0.04
): Boolean {
    if (releaseReason != "finished_or_marked") return false
    if (!releaseTarget.equals("STAND", ignoreCase = true)) return false
    val ascentHeight = minAscentHeight.takeIf { it.isFinite() && it >= 0.0 } ?: 0.04
    // Only a rise greater than minAscentHeight (default 0.04) counts, so flat or descending
    // releases are never treated as a completed ascent.
    if (!heightDelta.isFinite() || heightDelta <= ascentHeight) return false
    if (targetY?.isFinite() != true) return false
    val completion = completionProgress.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.999f
    // Either overall or planar progress reaching completion (default 0.999) is enough; a
    // non-finite value counts as not reached.
    val progressReached = progress.takeIf { it.isFinite() }?.let { it >= completion } ?: false
    val planarReached = planarProgress.takeIf { it.isFinite() }?.let { it >= completion } ?: false
    return progressReached || planarReached
}

internal fun resolveGenericStairMeshRecoveryHoldSupportY(
    completedAscentTargetY: Double? = null,
    endGround: Vec3?,
    startGround: Vec3?,
    holdOffsetY: Double?
): Double? {
    // Priority order: the completed ascent target, then the end ground, then the start ground
    // adjusted by the hold offset.
    completedAscentTargetY?.takeIf { it.isFinite() }?.let { return it }
    endGround?.y?.takeIf { it.isFinite() }?.let { return it }
    // Without a target or end ground, derive the support from the start ground and a non-positive hold offset.
    return startGround
        ?.y
        ?.takeIf { it.isFinite() }
        ?.let { start ->
            start - (holdOffsetY?.takeIf { it.isFinite() && it <= 0.0 } ?: return null)
        }
}

internal fun isGenericStairTakeoverProtocolNodeImpl(implId: String): Boolean {
    // Ids are matched trimmed and lowercased, so stray whitespace or letter case in a graph
    // definition still matches.
    return implId.trim().lowercase() in GENERIC_STAIR_TAKEOVER_PROTOCOL_NODE_IMPL_IDS
}

internal fun graphDefinitionHasGenericStairTakeoverProtocol(
    definition: ParallelGraphDefinition,
    resolveDefinition: (ResourceLocation) -> ParallelGraphDefinition?
): Boolean {
    // The visited set is shared across the recursion so that definitions referencing each other do
    // not loop forever.
    return graphDefinitionHasGenericStairTakeoverProtocol(
        definition = definition,
        resolveDefinition = resolveDefinition,
        visited = linkedSetOf()
    )
}

private val GENERIC_STAIR_TAKEOVER_PROTOCOL_NODE_IMPL_IDS = setOf(
    TerrainStairsMachineGraphNodeImpl.IMPL_ID
)
