package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class LayerMixerNode : NodeInstance() {

    private val playbackSessions = mutableMapOf<Int, EntryPlaybackSession>()

    private val entryPoseSnapshots = mutableMapOf<Int, EntryPoseSnapshot>()

    private var basePoseSnapshot: EntryPoseSnapshot? = null

    private var previousBasePose: PoseData? = null

    private var lastBasePose: PoseData? = null

    private var lastBaseRootMotion: RootMotionData = RootMotionData.ZERO

    private var lastBaseAction: ActiveAnimationData? = null

    private var lastCompositePose: PoseData? = null
    private var lastOverrideAction: ActiveAnimationData? = null
    private var entryExitFadeActive: Boolean = false
    private var baseReturnBlend: BaseReturnBlend? = null

    // Picks the incoming entry that replaces another one on the same layer and the pose to hand off from.
    private fun resolveReplacementHandoff(
        entries: List<EntryInput>,
        targetPose: PoseData,
        overrideCoverage: Float
    ): Pair<EntryInput, PoseData>? {
        // Any override coverage above the 0.0001 epsilon means no handoff. One only happens while
        // no override is covering the base.
        if (overrideCoverage > 0.0001f) return null

        val incoming = entries.firstOrNull { entry ->
            val session = playbackSessions[entry.config.index]
            entry.config.additive.not() &&
                session?.active == true &&
                session.visible &&
                (
                    session.restartThisFrame ||
                        entry.playback?.active == true && entry.playback?.phase == "entering"
                    ) &&
                entries.any { outgoing ->
                    outgoing.config.index != entry.config.index &&
                        outgoing.config.layer == entry.config.layer &&
                        playbackSessions[outgoing.config.index]?.releaseReason == "replaced"
                }
        } ?: return null

        val snapshot = entryPoseSnapshots[incoming.config.index]
        // Fallback order is the entry's stored snapshot, then the last composite pose, then the
        // incoming entry's own pose. Each is used only if its space matches the target, and the
        // handoff is dropped if none does.
        val pose = snapshot?.pose
            ?.takeIf { it.space == targetPose.space }
            ?: lastCompositePose
            ?.takeIf { it.space == targetPose.space }
            ?: incoming.pose
                ?.takeIf { it.space == targetPose.space }
            ?: return null
        // The handoff pose goes through deepCopy rather than sharing the stored snapshot or
        // composite.
        return incoming to pose.deepCopy()
    }

    // Returns true while an override is inside its exit window; the base then fades back through the entry itself.
    private fun updateBaseReturnBlendForExitWindow(entries: List<EntryInput>): Boolean {
        val exitingOverride = entries.asSequence()
            .filterNot { it.config.additive }
            .filter { it.hasPoseData() }
            .firstOrNull { entry ->
                val action = entry.action ?: return@firstOrNull false
                action.inBaseReturnExitWindow()
            } ?: run {
            // The flag is cleared only while some non-additive entry still carries weight.
            // Otherwise it survives so resolveBaseReturnPose can finish the entry exit fade.
            if (entries.any { !it.config.additive && it.effectiveWeight > 0.0001f }) {
                entryExitFadeActive = false
            }
            return false
        }

        val action = exitingOverride.action ?: return false
        val outgoingWeight = exitingOverride.effectiveWeight.coerceIn(0f, 1f)
        val duration = action.outTransitionTime
            ?.takeIf { it.isFinite() && it >= 0f }
            ?: 0.15f
        entryExitFadeActive = true
        // This drops any pending base-return blend so it cannot run on top of the entry's own exit
        // fade.
        baseReturnBlend = null
        return true
    }

    private fun resolveBaseReturnPose(
        targetBasePose: PoseData,
        previousOverrideCoverage: Float,
        previousOverrideFullyAuthoredContribution: Boolean,
        overrideCoverage: Float,
        context: GraphContext
    ): BaseReturnResult {
        // Order matters. An authored contribution ending, then an entry exit fade ending, each
        // snap straight to the base and reset state before a new return blend is considered.
        if (
            previousOverrideFullyAuthoredContribution &&
            previousOverrideCoverage > 0.0001f &&
            overrideCoverage <= 0.0001f
        ) {
            entryExitFadeActive = false
            baseReturnBlend = null
            lastOverrideAction = null
            return BaseReturnResult(targetBasePose, "authored_contribution_complete", false)
        }

        if (entryExitFadeActive && previousOverrideCoverage > 0.0001f && overrideCoverage <= 0.0001f) {
            entryExitFadeActive = false
            baseReturnBlend = null
            return BaseReturnResult(targetBasePose, "entry_exit_fade_complete", false)
        }

        // The override just ended: start blending from the last composite pose back to the base.
        if (
            baseReturnBlend == null &&
            previousOverrideCoverage > 0.0001f &&
            overrideCoverage <= 0.0001f
        ) {
            val duration = resolveBaseReturnDuration(lastOverrideAction)
            val currentPose = lastCompositePose
                ?.takeIf { it.space == targetBasePose.space }
            // The blend is skipped (the base snaps in) when the last composite is in another space
            // or the duration is at most 0.0001, e.g. an outTransitionTime of 0.
            baseReturnBlend = if (currentPose != null && duration > 0.0001f) {
                BaseReturnBlend(
                    fromPose = currentPose.deepCopy(),
                    elapsed = 0f,
                    duration = duration
                )
            } else {
                null
            }
        }

        val blendedPose = applyBaseReturnBlend(targetBasePose, context)
        return BaseReturnResult(
            pose = blendedPose,
            selectedSource = if (baseReturnBlend != null) "base_return" else "raw_base",
            isActive = baseReturnBlend != null
        )
    }

    private fun applyBaseReturnBlend(targetPose: PoseData, context: GraphContext): PoseData {
        val blend = baseReturnBlend
            ?.takeIf { it.fromPose.space == targetPose.space && it.duration > 0.0001f }
            ?: return targetPose
        // Example with duration 0.15: elapsed 0.05 plus a delta of 0.05 gives alpha ≈ 0.667. The
        // next 0.05 reaches alpha 1, which clears the blend and returns the target.
        val elapsed = (blend.elapsed + context.deltaTime).coerceAtLeast(0f)
        val alpha = (elapsed / blend.duration).coerceIn(0f, 1f)
        return if (alpha >= 1f) {
            baseReturnBlend = null
            targetPose
        } else {
            val updated = blend.copy(elapsed = elapsed)
            baseReturnBlend = updated
            updated.fromPose.blend(targetPose, alpha)
        }
    }

    /**
     * Missing, NaN, infinite or negative transition times fall back to 0.15 seconds. Zero is kept.
     */
    private fun resolveBaseReturnDuration(outgoingAction: ActiveAnimationData?): Float =
        outgoingAction?.outTransitionTime
            ?.takeIf { it.isFinite() && it >= 0f }
            ?: 0.15f

    // While overrides are still blending in, holds a snapshot of the base pose instead of the raw base.
    private fun resolveBasePoseForBlend(
        rawBasePose: PoseData,
        base: NodeOutput,
        entries: List<EntryInput>
    ): PoseData {
        val baseAction = base.mixerPlaybackData()
        // Entries still entering are non-additive and not authored, with weight strictly between
        // 0.0001 and 0.999. They must also be outside the exit window, visible, and not releasing.
        val enteringOverrides = entries
            .filterNot { it.config.additive }
            .filterNot { it.authoredContribution }
            .filter { it.hasPoseData() && it.effectiveWeight > 0.0001f && it.effectiveWeight < 0.999f }
            .filter { entry ->
                val action = entry.action
                action == null || !action.inBaseReturnExitWindow()
            }
            .filter { entry ->
                val session = playbackSessions[entry.config.index]
                session?.visible == true && !session.releaseRequested
            }
        // Coverage is the largest weight, not a sum. Weights 0.3 and 0.6 give 0.6.
        val enteringCoverage = enteringOverrides
            .maxOfOrNull { it.effectiveWeight.coerceIn(0f, 1f) }
            ?: 0f

        if (baseAction == null || enteringCoverage <= 0.0001f) {
            // Dropping the snapshot makes the next blend-in capture a fresh one.
            basePoseSnapshot = null
            return rawBasePose
        }

        // The snapshot is reused while its space matches. It is first built from the previous
        // frame's base pose when one exists.
        val snapshot = basePoseSnapshot
            ?.takeIf { it.pose.space == rawBasePose.space }
            ?: run {
                val created = EntryPoseSnapshot(
                    pose = (lastBasePose ?: rawBasePose).deepCopy(),
                    previousPose = previousBasePose?.deepCopy(),
                    rootMotion = lastBaseRootMotion,
                    sequence = lastBaseAction?.sequence ?: 0L,
                    inertial = lastBaseAction?.inertialInterrupt ?: false
                )
                basePoseSnapshot = created
                created
            }

        val heldBasePose = if (snapshot.inertial) {
            // This uses the first entering override that declares an inTransitionTime, otherwise
            // the base action's.
            val inertialDuration = enteringOverrides.firstNotNullOfOrNull { entry ->
                entry.action?.inTransitionTime
            } ?: baseAction.inTransitionTime
            applyInertialSnapshot(snapshot, rawBasePose, enteringCoverage, inertialDuration)
        } else {
            snapshot.pose
        }
        return applyCoveredBaseSnapshot(rawBasePose, heldBasePose, enteringOverrides)
    }
}
