package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * 多层动画混合节点（Layer Mixer）
 *
 * ### 关键特性
 * - 支持以**多个输入端口**形式提供多个动画输入。
 * - 每个输入端口可配置独立权重、层级、遮罩等。
 */
class LayerMixerNode : NodeInstance() {

    /**
     * 一次混合输入对应的配置。
     *
     * - [layer] 混合层级，未配置时使用端口 index。
     * - [additive] 是否为叠加混合（Additive）。
     * - [mask] 骨骼遮罩。
     * - [maskInverted] 是否反选遮罩。
     */
    private data class EntryConfig(
        val index: Int,
        val layer: Int,
        val weight: Float,
        val rawWeight: Float,
        val mode: EntryWeightMode,
        val condition: String,
        val additive: Boolean,
        val mask: Set<String>,
        val maskInverted: Boolean,
    )

    private data class EntryInput(
        val config: EntryConfig,
        val input: NodeOutput?,
        val pose: PoseData?,
        val playback: ActiveAnimationData?,
        val action: ActiveAnimationData?,
        val precomposedContribution: Boolean,
        val maxSyncContributionWeight: Float,
        val effectiveBoneContributionWeights: Map<String, Float>,
        val visualOutput: NodeOutput?,
        val replacementHandoffActive: Boolean,
    )

    /** 进入条目权重来源：固定值、条件守卫、或一次性触发。 */
    private enum class EntryWeightMode {
        FIXED,
        CONDITION,
        TRIGGER
    }

    /**
     * All runtime maps below are keyed by entry index.
     */
    private val connectedEntryWeightCache = mutableMapOf<Int, Float>()
    private val runtimeEntryTargetWeights = mutableMapOf<Int, Float>()
    private val runtimeEntryInTransitionDurations = mutableMapOf<Int, Float>()
    private val runtimeEntryOutTransitionDurations = mutableMapOf<Int, Float>()
    private val lastEntryContributionWeights = mutableMapOf<Int, Float>()
    private val lastEntryActions = mutableMapOf<Int, ActiveAnimationData>()
    private val playbackSessions = mutableMapOf<Int, EntryPlaybackSession>()
    private val entryPoseSnapshots = mutableMapOf<Int, EntryPoseSnapshot>()
    private val replacementPoseAwaitingIncoming = mutableSetOf<Int>()
    private val replacementIncomingByOutgoing = mutableMapOf<Int, Int>()

    private fun buildEntryPlaybackIntent(
        index: Int,
        context: GraphContext,
        updateContext: UpdateContext,
    ): EntryPlaybackIntent {
        val rawWeight = resolveRawEntryWeight(index, context)
        val mode = resolveEntryWeightMode(index, context)
        val condition = resolveEntryCondition(index)
        // A fixed entry counts as active only above 0.0001, so near-zero weights behave as off.
        val conditionSatisfied = if (mode == EntryWeightMode.FIXED) {
            rawWeight > 0.0001f
        } else {
            GraphConditionRules.evaluate(condition, context, false)
        }
        // With no stored value the previous condition reads as false, so a condition already true
        // on the first frame counts as a rising edge.
        val previousCondition = readMemory(updateContext, entryConditionMemoryKey(index)) as Boolean? ?: false
        val currentTriggerSequence =
            if (mode == EntryWeightMode.TRIGGER || mode == EntryWeightMode.CONDITION) {
                if (conditionSatisfied) GraphConditionRules.triggerSequence(condition, context) else null
            } else {
                null
            }
        // A sequence counts as changed only when both the current and stored values exist, so the
        // first recorded sequence is never a change.
        val previousTriggerSequence = readMemory(updateContext, entryTriggerSequenceMemoryKey(index)) as Long?
        val conditionSequenceChanged = currentTriggerSequence != null && previousTriggerSequence != null &&
            currentTriggerSequence != previousTriggerSequence
        // A trigger fires on a rising edge of its condition, or when the trigger sequence changes
        // while the condition stays true. A held condition with an unchanged sequence does not
        // fire again.
        val triggerRaisedThisFrame = mode == EntryWeightMode.TRIGGER &&
            conditionSatisfied &&
            (!previousCondition || conditionSequenceChanged)

        val previousSession = readPlaybackSession(updateContext, index)
        val recoverableAction = lastEntryActions[index]
        var triggeredThisFrame = triggerRaisedThisFrame
        val shouldTriggerThisFrame = triggeredThisFrame
        val requestKind = resolveEntryRequestKind(mode, recoverableAction)
        val requestScope = resolveEntryPlaybackScope(index, context)
        val actionCanKeepSession = actionKeepsSessionAlive(recoverableAction)
        val actionNaturallyFinished = recoverableAction != null &&
            recoverableAction.finished &&
            recoverableAction.canExit
        val conditionOneShotConsumed =
            readMemory(updateContext, entryConditionOneShotConsumedMemoryKey(index)) as Boolean? ?: false
        val conditionOneShotFinished = mode == EntryWeightMode.CONDITION &&
            recoverableAction?.playbackMode == "once" &&
            actionNaturallyFinished
        // Once a one-shot entry has been consumed, a still-satisfied condition cannot restart it
        // unless its trigger sequence changes.
        val conditionStartBlockedByOneShot = mode == EntryWeightMode.CONDITION &&
            conditionSatisfied &&
            conditionOneShotConsumed &&
            !conditionSequenceChanged
        // A condition entry also restarts when its session has gone inactive but the action has
        // not naturally finished, so a dropped session resumes without a new edge.
        val conditionStartRaisedThisFrame = mode == EntryWeightMode.CONDITION &&
            conditionSatisfied &&
            !conditionStartBlockedByOneShot &&
            (
                !previousCondition ||
                    conditionSequenceChanged ||
                    (!previousSession.active && !actionNaturallyFinished)
            )
        val shouldStartConditionThisFrame = conditionStartRaisedThisFrame
        // When the condition drops but the action can still hold the session, the session is asked
        // to release instead of being cut off.
        val conditionReleasesThisFrame = mode == EntryWeightMode.CONDITION &&
            !conditionSatisfied &&
            previousSession.active &&
            actionCanKeepSession

        val sustainedActive = when (mode) {
            EntryWeightMode.FIXED -> rawWeight > 0.0001f
            EntryWeightMode.CONDITION -> conditionSatisfied
            EntryWeightMode.TRIGGER -> false
        }
        // A fixed entry keeps its session only while it stays weighted. A trigger entry keeps it
        // only while the action allows it.
        val keepAlive = when (mode) {
            EntryWeightMode.FIXED -> {
                previousSession.active && sustainedActive
            }

            EntryWeightMode.CONDITION -> {
                // 自然播完的动作不再保持条件层的 session。
                previousSession.active &&
                    !actionNaturallyFinished &&
                    (conditionSatisfied || actionCanKeepSession)
            }

            EntryWeightMode.TRIGGER -> {
                previousSession.active && actionCanKeepSession
            }
        }
        val requested = when (mode) {
            EntryWeightMode.FIXED -> sustainedActive
            EntryWeightMode.CONDITION -> shouldStartConditionThisFrame
            EntryWeightMode.TRIGGER -> shouldTriggerThisFrame
        }
        // New starts draw a fresh order from the update context. Running sessions keep their
        // stored sequence, and entries that never started fall back to an order derived from their
        // index.
        val order = when {
            mode == EntryWeightMode.TRIGGER && shouldTriggerThisFrame -> nextPlaybackOrder(updateContext)
            shouldStartConditionThisFrame -> nextPlaybackOrder(updateContext)
            mode == EntryWeightMode.FIXED && sustainedActive && !previousSession.active -> nextPlaybackOrder(updateContext)
            previousSession.sequence > 0L -> previousSession.sequence
            else -> staticPlaybackOrder(index)
        }
        // Fixed entries target their raw weight, the others their configured max weight, clamped
        // to 0..1. For example, a raw weight of 1.5 targets 1.0.
        val targetWhenActive = when (mode) {
            EntryWeightMode.FIXED -> rawWeight
            EntryWeightMode.CONDITION,
            EntryWeightMode.TRIGGER,
            -> resolveEntryMaxWeight(index, context)
        }.coerceIn(0.0f, 1.0f)

        return EntryPlaybackIntent(
            index = index,
            layer = resolveEntryLayer(index, context),
            additive = resolveEntryAdditive(index, context),
            poseConnected = entryPosePortConnected(index),
            mode = mode,
            condition = condition,
            conditionSatisfied = conditionSatisfied,
            requested = requested,
            keepAlive = keepAlive,
            rawWeight = rawWeight,
            previousCondition = previousCondition,
            previousSession = previousSession,
            actionCanKeepSession = actionCanKeepSession,
            actionNaturallyFinished = actionNaturallyFinished,
            conditionOneShotConsumed = conditionOneShotConsumed,
            conditionStartBlockedByOneShot = conditionStartBlockedByOneShot,
            conditionOneShotFinished = conditionOneShotFinished,
            shouldTriggerThisFrame = shouldTriggerThisFrame,
            shouldStartConditionThisFrame = shouldStartConditionThisFrame,
            conditionReleasesThisFrame = conditionReleasesThisFrame,
            order = order,
            requestKind = requestKind,
            requestScope = requestScope,
            targetWhenActive = targetWhenActive,
            shouldStartThisFrame = triggeredThisFrame || shouldStartConditionThisFrame,
            shouldReleaseThisFrame = conditionReleasesThisFrame,
        )
    }

    /**
     * The consumed flag survives only while the condition stays satisfied. When the condition
     * turns false the flag clears, so the next rising edge can start the entry again.
     */
    private fun nextConditionOneShotConsumed(intent: EntryPlaybackIntent): Boolean {
        return intent.mode == EntryWeightMode.CONDITION &&
            intent.conditionSatisfied &&
            (intent.conditionOneShotConsumed || intent.conditionOneShotFinished)
    }

    private fun resolveEntryConfigs(
        context: GraphContext,
        entryWeights: Map<Int, Float>,
    ): List<EntryConfig> {
        val count = resolveEntryCount(context)
        val model = context.modelController.model?.origin
        // Drops cached weights for indices beyond the current count, so shrinking the entry count
        // leaves no stale entries.
        connectedEntryWeightCache.keys.removeAll { it !in 0 until count.coerceAtLeast(0) }

        return (0 until count).map { index ->
            val rawWeight = resolveRawEntryWeight(index, context)
            EntryConfig(
                index = index,
                layer = resolveEntryLayer(index, context),
                weight = resolveEntryEvaluateWeight(index, context, entryWeights),
                rawWeight = rawWeight,
                mode = resolveEntryWeightMode(index, context),
                condition = resolveEntryCondition(index),
                additive = resolveEntryAdditive(index, context),
                mask = resolveBoneMask(resolveEntryMask(index, context), model),
                maskInverted = resolveEntryMaskInverted(index, context),
            )
        }
    }

    /**
     * entry_count overrides layer_count, and the default is 1. The result is clamped to 0..16.
     */
    private fun resolveEntryCount(context: GraphContext): Int {
        // 兼容旧参数 layer_count，优先读取 entry_count
        return getIntParameter(
            "entry_count",
            getIntParameter("layer_count", 1, context),
            context,
        ).coerceIn(0, 16)
    }

    /**
     * Int.MIN_VALUE stands for an unset parameter. When neither name supplies a layer, the port
     * index is used.
     */
    private fun resolveEntryLayer(index: Int, context: GraphContext): Int {
        return firstFiniteInt(
            getIntParameter(entryLayerParam(index), Int.MIN_VALUE, context),
            getIntParameter("entry${index}Layer", Int.MIN_VALUE, context),
        ) ?: index
    }

    /**
     * Any one of the naming variants set to true makes the entry additive, and a false variant
     * cannot cancel it.
     */
    private fun resolveEntryAdditive(index: Int, context: GraphContext): Boolean {
        return getBoolParameter(entryAdditiveParam(index), false, context) ||
            getBoolParameter("entry${index}Additive", false, context) ||
            getBoolParameter("layer${index}_additive", false, context) ||
            getBoolParameter("layer${index}Additive", false, context)
    }

    /**
     * The first non-blank mask wins, checked in the order listed.
     */
    private fun resolveEntryMask(index: Int, context: GraphContext): String {
        return firstNonBlank(
            getStringParameter(entryMaskParam(index), "", context),
            getStringParameter("entry${index}Mask", "", context),
            getStringParameter("layer${index}_mask", "", context),
            getStringParameter("layer${index}Mask", "", context),
        )
    }

    private fun resolveEntryMaskInverted(index: Int, context: GraphContext): Boolean {
        return getBoolParameter(entryMaskInvertParam(index), false, context) ||
            getBoolParameter("entry${index}MaskInverted", false, context) ||
            getBoolParameter("layer${index}_mask_inverted", false, context) ||
            getBoolParameter("layer${index}MaskInverted", false, context)
    }

    private fun resolveEntryInput(
        config: EntryConfig,
        context: GraphContext,
        updateContext: UpdateContext,
    ): EntryInput {
        // Falls back to the "layer{index}" port when the entry pose port is not connected.
        val input = getInputOrNull(entryPosePort(config.index))
            ?: getInputOrNull("layer${config.index}")
        // A non-finite contribution weight is treated as absent, and a finite one is clamped to
        // 0..1. Its presence marks the input as precomposed.
        val contributionWeight = input
            ?.contributionWeight
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
        val precomposedContribution = contributionWeight != null
        val playback = ActiveAnimationData.fromAny(input?.anyValue)
        // Precomposed inputs expose no action, so their action record and transition durations are
        // dropped below.
        val action = playback?.takeUnless { precomposedContribution }
        val previousAction = lastEntryActions[config.index]
        // Per-index records are overwritten or removed every frame, so an index never keeps a
        // value from a frame where its input lacked one.
        if (contributionWeight != null) {
            lastEntryContributionWeights[config.index] = contributionWeight
        } else {
            lastEntryContributionWeights.remove(config.index)
        }
        action?.let {
            lastEntryActions[config.index] = it
            runtimeEntryInTransitionDurations[config.index] = sanitizedTransitionDuration(it.inTransitionTime)
            runtimeEntryOutTransitionDurations[config.index] = sanitizedTransitionDuration(it.outTransitionTime)
        } ?: run {
            lastEntryActions.remove(config.index)
        }

        val snapshot = entryPoseSnapshots[config.index]
        val session = playbackSessions[config.index]
        // Only a visible, active session that is not releasing can host a replacement handoff.
        val sessionHostsReplacement = session != null &&
            session.visible &&
            session.active &&
            !session.releaseRequested
        val incomingPose = input?.pose
        // The incoming pose is ready only when playback is active and the pose shares the
        // snapshot's space. Poses in different spaces are not blended.
        val incomingReadyForHandoff =
            playback != null &&
                playback.active &&
                incomingPose != null &&
                (snapshot == null || snapshot.pose.space == incomingPose.space)
        // While a registered incoming entry is not yet ready, the held snapshot stands in for the
        // live pose.
        val waitingForRegisteredIncoming =
            snapshot != null &&
                sessionHostsReplacement &&
                !incomingReadyForHandoff &&
                config.index in replacementPoseAwaitingIncoming
        // Marks this index as the incoming side of a replacement pair once its pose is ready.
        val replacementIncomingEntryIndex = config.index.takeIf {
            incomingReadyForHandoff && config.index in replacementIncomingByOutgoing.values
        }
        val replacementOutgoingEntryIndex =
            if (
                sessionHostsReplacement &&
                !incomingReadyForHandoff &&
                config.index in replacementIncomingByOutgoing.values
            ) {
                config.index
            } else {
                null
            }
        // The awaiting mark is kept while the outgoing side still hosts the replacement, and
        // cleared once it no longer does.
        if (replacementOutgoingEntryIndex != null) {
            replacementPoseAwaitingIncoming += replacementOutgoingEntryIndex
        } else if (!sessionHostsReplacement) {
            replacementPoseAwaitingIncoming.remove(config.index)
        }
        val awaitingSnapshot = snapshot?.takeIf {
            waitingForRegisteredIncoming
        }
        val handoffSnapshot = snapshot?.takeIf {
            sessionHostsReplacement && incomingReadyForHandoff && replacementIncomingEntryIndex == null
        }

        val currentWeight = resolveEntryMixerWeightAfterSnapshotCapture(
            config = config,
            action = action,
            updateContext = updateContext,
            incomingPoseReady = incomingReadyForHandoff,
            authoredContribution = contributionWeight != null,
        )
        // The incoming entry discards its own snapshot after its weight is resolved, so it blends
        // from its live pose.
        replacementIncomingEntryIndex?.let { incomingIndex ->
            entryPoseSnapshots.remove(incomingIndex)
        }

        // A held snapshot takes priority. Otherwise the handoff snapshot blends toward the live
        // pose by the current weight over the action's in-transition time.
        val pose = awaitingSnapshot?.pose?.deepCopy()
            ?: applyEntryPoseSnapshot(
                snapshot = handoffSnapshot,
                currentPose = input?.pose,
                alpha = currentWeight,
                duration = action?.inTransitionTime ?: 0.0f,
                index = config.index,
            )
        val playbackHandoffActive = (awaitingSnapshot != null || handoffSnapshot != null) && pose != null
        // handoff 期间跟随已解析的目标权重，且不低于当前混合权重。
        val mixerEnvelopeWeight = if (playbackHandoffActive) {
            (runtimeEntryTargetWeights[config.index] ?: currentWeight)
                .coerceIn(0.0f, 1.0f)
                .coerceAtLeast(currentWeight)
        } else {
            currentWeight
        }
        // For a precomposed input this is raw weight times contribution, e.g. 0.5 × 0.8 = 0.4.
        // Otherwise it is the envelope weight. Both are clamped to 0..1.
        val maxSyncWeight = when {
            contributionWeight != null -> config.rawWeight.coerceIn(0.0f, 1.0f) * contributionWeight
            else -> {
                mixerEnvelopeWeight * 1.0f
            }
        }.coerceIn(0.0f, 1.0f)
        // Bone weights exist only for precomposed inputs. Each is its clamped weight times the
        // clamped raw weight, and non-finite values become 0. For example, a raw weight of 0.5 and
        // a bone weight of 2.0 give 0.5.
        val effectiveBoneContributionWeights = if (contributionWeight == null) {
            emptyMap()
        } else {
            input?.boneContributionWeights.orEmpty().mapValues { (_, authoredWeight) ->
                config.rawWeight.coerceIn(0.0f, 1.0f) *
                    (
                        authoredWeight
                            .takeIf { it.isFinite() }
                            ?.coerceIn(0.0f, 1.0f)
                            ?: 0.0f
                        )
            }
        }

        val visualOutput = resolveReplacementVisualOutput(
            heldSnapshot = awaitingSnapshot,
            blendingSnapshot = handoffSnapshot,
            currentOutput = input,
            pose = pose,
            alpha = currentWeight,
        )
        return EntryInput(
            config = config,
            input = input,
            pose = pose,
            playback = playback,
            action = action,
            precomposedContribution = precomposedContribution,
            maxSyncContributionWeight = maxSyncWeight,
            effectiveBoneContributionWeights = effectiveBoneContributionWeights,
            visualOutput = visualOutput,
            replacementHandoffActive = playbackHandoffActive,
        )
    }

}
