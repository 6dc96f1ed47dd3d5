/*
 * Mixes a base pose with up to MAX_ENTRIES indexed entry inputs and keeps the per-entry state that
 * lets their weights fade in and out over several frames. The update pass (onUpdate, then
 * updateEntryWeights) turns each entry's weight mode, condition and last action into a playback
 * intent. It schedules override and additive entries separately through
 * AnimationPlaybackRequestScheduler, stores the resulting sessions both in fields and in
 * update-context memory, and steps each runtime weight toward its target. The evaluate pass
 * (evaluateWithWeights) reads those weights and builds one EntryInput per entry, swapping in held
 * or blended pose snapshots during replacements. It blends override entries onto the base layer by
 * layer, adds additive entries on top, and combines root motion, head look and playback payloads
 * from the same weights. Snapshots and base-return blends start from lastCompositePose, which
 * every evaluate path rewrites, so they always begin from the previous frame's result.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.execution.PlaybackRequestIdentity
import cn.tallenia.spark_core.animation.parallel_graph.scheduling.AnimationPlaybackRequestScheduler
import cn.tallenia.spark_core.animation.parallel_graph.scheduling.PlaybackRequest
import cn.tallenia.spark_core.animation.parallel_graph.scheduling.PlaybackRequestScope
import cn.tallenia.spark_core.animation.parallel_graph.scheduling.PlaybackRequestKind
import java.util.Locale
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import net.minecraft.world.phys.Vec3
import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionMode
import kotlin.UninitializedPropertyAccessException

/**
 * 多层动画混合节点（Layer Mixer）
 *
 * ### 关键特性
 * - 支持以**多个输入端口**形式提供多个动画输入。
 * - 每个输入端口可配置独立权重、层级、遮罩等。
 *
 * Keeps state across updates: per-entry weights, transition durations, playback sessions and pose
 * snapshots, all keyed by an Int entry key.
 *
 * 图层混合节点：按 additive 分组调度各通道的播放请求，维护通道的 playback session，并逐帧过渡通道权重。
 *
 * 按 layer 和播放顺序混合多条输入的姿态。
 *
 * LayerMixerNode 接收多个输入条目，按 layer 分组后根据骨骼遮罩和权重依次混合，
 * 最后叠加 additive 条目。
 *
 * 图过程辅助节点：固定输入, 一个输出。
 */
class LayerMixerNode : NodeInstance() {
    /**
     * 一次混合输入对应的配置。
     *
     * - [layer] 混合层级，未配置时使用端口 index。
     * - [additive] 是否为叠加混合（Additive）。
     * - [boneMask] 骨骼遮罩。
     * - [maskInverted] 是否反选遮罩。
     */
    internal data class EntryConfig(
        val index: Int,
        val layer: Int,
        val weight: Float,
        val rawWeight: Float,
        val weightMode: EntryWeightMode,
        val condition: String,
        val additive: Boolean,
        val boneMask: Set<String>,
        val maskInverted: Boolean
    )

    /**
     * One entry's resolved state for a single evaluate, produced by resolveEntryInput. Its pose
     * may already be a held or blended snapshot rather than the input's own pose. Blending,
     * coverage and root-motion weighting read effectiveWeight, never config.weight directly.
     */
    internal data class EntryInput(
        val config: EntryConfig,
        val output: NodeOutput?,
        val pose: PoseData?,
        val playback: ActiveAnimationData?,
        val action: ActiveAnimationData?,
        val authoredContribution: Boolean,
        /** 合并后的可变候选总权重；连接、禁用、运行时激活和权限失败均已经归零。 */
        val effectiveWeight: Float,
        /** 私有逐骨权重；非Auto保持空Map并走原合并大小, Auto只覆盖manifest骨骼。 */
        val boneContributionWeights: Map<String, Float> = emptyMap(),
        /** Auto/Replace实际可见的视觉评估；默认与姿态输出一致。 */
        val visualOutput: NodeOutput? = output,
        /** 本次视觉会话由Replace/Auto持有时为true, 用于判断能否执行HOLD交接。 */
        val replacementHandoffActive: Boolean = false
    )

    /** 进入条目权重来源：固定值、条件守卫、或一次性触发。 */
    internal enum class EntryWeightMode {
        /**
         * FIXED takes its weight from the raw weight and counts as active while that exceeds
         * 0.0001. CONDITION starts on a rising edge of its condition and targets the max weight.
         * TRIGGER starts only on a rising edge or a trigger-sequence change, and never has a
         * sustained weight of its own.
         */
        FIXED,
        CONDITION,
        TRIGGER
    }

    /**
     * LinkedHashMap keeps insertion order, so every per-entry pass walks entries in the same
     * order.
     */
    // -- 运行时字段
    private val connectedEntryWeightCache = mutableMapOf<Int, Float>()

    /**
     * Target weight chosen by the latest update for each entry. Evaluate reads it to snap an
     * incoming replacement to its target and to set the envelope weight during a snapshot handoff.
     */
    private val runtimeEntryTargetWeights = mutableMapOf<Int, Float>()
    /**
     * In-transition durations cached from each entry's last action, so a fade keeps its length
     * after the action stops being reported. Entries are dropped once weight and target are both
     * near zero and the session is inactive; the out-transition map beside it follows the same
     * rule.
     */
    private val runtimeEntryInTransitionDurations = mutableMapOf<Int, Float>()
    private val runtimeEntryOutTransitionDurations = mutableMapOf<Int, Float>()
    /**
     * Holds an index only while that entry's input carries a finite contribution weight. Its
     * presence marks the entry as an authored contribution: weight transitions become instant,
     * exit-fade targets are not forced to zero, and no replacement snapshot is captured.
     */
    private val lastEntryContributionWeights = mutableMapOf<Int, Float>()
    /**
     * Last ActiveAnimationData seen on each non-authored entry input; an entry is removed as soon
     * as its input stops carrying one.
     */
    private val lastEntryActions = mutableMapOf<Int, ActiveAnimationData>()
    /**
     * In-field copy of each entry's session. writePlaybackSession keeps it in step with the memory
     * keys, while buildEntryPlaybackIntent reads the memory copy instead.
     */
    private val playbackSessions = mutableMapOf<Int, EntryPlaybackSession>()
    /**
     * Pose captured from the previous composite when an entry starts as a replacement or restarts.
     * It is shown either held or blended toward the entry's live pose until the handoff ends.
     */
    private val entryPoseSnapshots = mutableMapOf<Int, EntryPoseSnapshot>()

    /**
     * Entries whose replacement snapshot is held because their own pose is not ready yet.
     * updateEntryWeights freezes their weight, and resolveEntryMixerWeightAfterSnapshotCapture
     * consumes the flag once the pose arrives.
     */
    private val replacementPoseAwaitingIncoming = mutableSetOf<Int>()

    /**
     * Maps an outgoing entry index to the incoming entry replacing it. The outgoing entry fades
     * toward zero while the incoming one is live, and completeOutgoingReplacement removes the pair
     * when the fade is done.
     */
    private val replacementIncomingByOutgoing = mutableMapOf<Int, Int>()

    /**
     * Reads this frame's weight, mode and condition, together with the previous frame's condition,
     * trigger sequence and session from update memory. From these it derives whether the entry
     * requests a start, keeps an existing session alive, or asks for release. The intent is only a
     * request: updateEntryWeights hands it to the scheduler, which decides what becomes visible.
     */
    private fun buildEntryPlaybackIntent(
        index: Int,
        context: GraphContext,
        updateContext: UpdateContext,
    ): EntryPlaybackIntent {
        val rawWeight = resolveRawEntryWeight(index, context)
        val mode = resolveEntryWeightMode(index, context)
        val condition = resolveEntryCondition(index)
        // FIXED entries count as satisfied when their raw weight exceeds 0.0001; the other modes
        // evaluate the condition expression, with false as the default.
        val conditionSatisfied = if (mode == EntryWeightMode.FIXED) {
            rawWeight > 0.0001f
        } else {
            GraphConditionRules.evaluate(condition, context, false)
        }
        // Defaults to false, so the first satisfied frame after activation, or after memory is
        // cleared, counts as a rising edge.
        val previousCondition = readMemory(updateContext, entryConditionMemoryKey(index)) as Boolean? ?: false
        // The sequence is read only while the condition holds, so a false frame can never register
        // a sequence change.
        val currentTriggerSequence =
            if (mode == EntryWeightMode.TRIGGER || mode == EntryWeightMode.CONDITION) {
                if (conditionSatisfied) GraphConditionRules.triggerSequence(condition, context) else null
            } else {
                null
            }
        // A change needs both sequences to be present. For example, previous 7 and current 8
        // counts as a change, while previous null and current 8 does not.
        val previousTriggerSequence = readMemory(updateContext, entryTriggerSequenceMemoryKey(index)) as Long?
        val conditionSequenceChanged = currentTriggerSequence != null && previousTriggerSequence != null &&
            currentTriggerSequence != previousTriggerSequence
        // TRIGGER fires on a rising edge, or when the sequence changes while the condition stays
        // true. A condition that simply stays true with the same sequence fires once.
        val triggerRaisedThisFrame = mode == EntryWeightMode.TRIGGER &&
            conditionSatisfied &&
            (!previousCondition || conditionSequenceChanged)

        // Reads the session the previous update stored in memory, not the in-field map.
        val previousSession = readPlaybackSession(updateContext, index)
        val recoverableAction = lastEntryActions[index]
        var triggeredThisFrame = triggerRaisedThisFrame
        val shouldTriggerThisFrame = triggeredThisFrame
        // A "once" action turns any mode into a ONE_SHOT request; without one, only TRIGGER is
        // ONE_SHOT.
        val requestKind = resolveEntryRequestKind(mode, recoverableAction)
        val requestScope = resolveEntryPlaybackScope(index, context)
        val actionCanKeepSession = actionKeepsSessionAlive(recoverableAction)
        // An action that is finished and allowed to exit. It is used to stop a spent action from
        // keeping or restarting a CONDITION session.
        val actionNaturallyFinished = recoverableAction != null &&
            recoverableAction.finished &&
            recoverableAction.canExit
        val conditionOneShotConsumed =
            readMemory(updateContext, entryConditionOneShotConsumedMemoryKey(index)) as Boolean? ?: false
        // A CONDITION entry whose "once" action has played out. nextConditionOneShotConsumed turns
        // this into the persisted consumed flag.
        val conditionOneShotFinished = mode == EntryWeightMode.CONDITION &&
            recoverableAction?.playbackMode == "once" &&
            actionNaturallyFinished
        // Stops a consumed one-shot from restarting while the condition stays true. Only a new
        // trigger sequence lifts the block.
        val conditionStartBlockedByOneShot = mode == EntryWeightMode.CONDITION &&
            conditionSatisfied &&
            conditionOneShotConsumed &&
            !conditionSequenceChanged
        // Starts on a rising edge, on a new sequence, or when the condition still holds but the
        // previous session has lapsed without its action finishing naturally.
        val conditionStartRaisedThisFrame = mode == EntryWeightMode.CONDITION &&
            conditionSatisfied &&
            !conditionStartBlockedByOneShot &&
            (
                !previousCondition ||
                    conditionSequenceChanged ||
                    (!previousSession.active && !actionNaturallyFinished)
            )
        val shouldStartConditionThisFrame = conditionStartRaisedThisFrame
        // Asks for release when the condition turns false while the session is active and the
        // action still keeps it alive, so the action can play out instead of being cut.
        val conditionReleasesThisFrame = mode == EntryWeightMode.CONDITION &&
            !conditionSatisfied &&
            previousSession.active &&
            actionCanKeepSession

        val sustainedActive = when (mode) {
            EntryWeightMode.FIXED -> rawWeight > 0.0001f
            EntryWeightMode.CONDITION -> conditionSatisfied
            EntryWeightMode.TRIGGER -> false
        }
        // keepAlive lets the scheduler retain an existing session without a fresh request. It can
        // never create one, because every case requires the previous session to be active.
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
        // FIXED requests on every frame it is active. CONDITION and TRIGGER request only on their
        // start frame and rely on keepAlive afterwards.
        val requested = when (mode) {
            EntryWeightMode.FIXED -> sustainedActive
            EntryWeightMode.CONDITION -> shouldStartConditionThisFrame
            EntryWeightMode.TRIGGER -> shouldTriggerThisFrame
        }
        // Fresh starts draw the next value from the shared playback clock, so later starts order
        // after earlier ones; with the clock at 4, a trigger gets 5. Continuing sessions keep
        // their sequence, and entries that never started fall back to their index.
        val order = when {
            mode == EntryWeightMode.TRIGGER && shouldTriggerThisFrame -> nextPlaybackOrder(updateContext)
            shouldStartConditionThisFrame -> nextPlaybackOrder(updateContext)
            mode == EntryWeightMode.FIXED && sustainedActive && !previousSession.active -> nextPlaybackOrder(updateContext)
            previousSession.sequence > 0L -> previousSession.sequence
            else -> staticPlaybackOrder(index)
        }
        // FIXED targets its raw weight, while CONDITION and TRIGGER target the configured max
        // weight (default 1); all are clamped to 0..1.
        val targetWhenActive = when (mode) {
            EntryWeightMode.FIXED -> rawWeight
            EntryWeightMode.CONDITION,
            EntryWeightMode.TRIGGER,
            -> resolveEntryMaxWeight(index, context)
        }.coerceIn(0.0f, 1.0f)

        // restartRequested marks a TRIGGER or CONDITION start on this frame. A FIXED entry
        // restarts only through the scheduler's decision.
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
            triggeredThisFrame = shouldTriggerThisFrame,
            conditionStartsThisFrame = shouldStartConditionThisFrame,
            conditionReleasesThisFrame = conditionReleasesThisFrame,
            order = order,
            kind = requestKind,
            scope = requestScope,
            targetWhenActive = targetWhenActive,
            restartRequested = triggeredThisFrame || shouldStartConditionThisFrame,
            releaseRequested = conditionReleasesThisFrame,
        )
    }

    /**
     * The flag persists only while the condition holds. The first false frame clears it, which is
     * what lets a later rising edge start the entry again.
     */
    private fun nextConditionOneShotConsumed(intent: EntryPlaybackIntent): Boolean {
        return intent.mode == EntryWeightMode.CONDITION &&
            intent.conditionSatisfied &&
            (intent.conditionOneShotConsumed || intent.conditionOneShotFinished)
    }

    /**
     * Builds one EntryConfig per index from 0 up to the entry count, in index order. It also drops
     * cached connected weights for indices outside that range.
     */
    private fun resolveEntryConfigs(
        context: GraphContext,
        entryWeights: Map<Int, Float>?,
    ): List<EntryConfig> {
        val count = resolveEntryCount(context)
        val model = context.modelController.model?.origin
        connectedEntryWeightCache.keys.removeAll { it !in 0 until count.coerceAtLeast(0) }

        return (0 until count).map { index ->
            val rawWeight = resolveRawEntryWeight(index, context)
            EntryConfig(
                index = index,
                layer = resolveEntryLayer(index, context),
                weight = resolveEntryEvaluateWeight(index, context, entryWeights),
                rawWeight = rawWeight,
                weightMode = resolveEntryWeightMode(index, context),
                condition = resolveEntryCondition(index),
                additive = resolveEntryAdditive(index, context),
                boneMask = resolveBoneMask(resolveEntryMask(index, context), model),
                maskInverted = resolveEntryMaskInverted(index, context),
            )
        }
    }

    /**
     * The result is clamped to 0..MAX_ENTRIES, so 20 becomes 16 and -1 becomes 0. It is 1 when
     * neither parameter is set.
     */
    private fun resolveEntryCount(context: GraphContext): Int {
        // 兼容旧参数 layer_count，优先读取 entry_count
        return getIntParameter(
            "entry_count",
            getIntParameter("layer_count", 1, context),
            context,
        ).coerceIn(0, MAX_ENTRIES)
    }

    /**
     * Int.MIN_VALUE marks an unset parameter, so an entry with neither layer parameter uses its
     * own index as its layer. An explicit Int.MIN_VALUE is treated as unset too.
     */
    private fun resolveEntryLayer(index: Int, context: GraphContext): Int {
        return firstFiniteInt(
            getIntParameter(entryLayerParam(index), Int.MIN_VALUE, context),
            getIntParameter("entry${index}Layer", Int.MIN_VALUE, context),
        ) ?: index
    }

    /**
     * Any of the four spellings set to true makes the entry additive; a false value in one
     * spelling cannot override a true value in another.
     */
    private fun resolveEntryAdditive(index: Int, context: GraphContext): Boolean {
        return getBoolParameter(entryAdditiveParam(index), false, context) ||
            getBoolParameter("entry${index}Additive", false, context) ||
            getBoolParameter("layer${index}_additive", false, context) ||
            getBoolParameter("layer${index}Additive", false, context)
    }

    /**
     * Takes the first non-blank mask text among the four spellings, or empty text, which
     * resolveBoneMask turns into an empty mask that affects every bone.
     */
    private fun resolveEntryMask(index: Int, context: GraphContext): String {
        return firstNonBlank(
            getStringParameter(entryMaskParam(index), "", context),
            getStringParameter("entry${index}Mask", "", context),
            getStringParameter("layer${index}_mask", "", context),
            getStringParameter("layer${index}Mask", "", context),
        )
    }

    /**
     * Uses the same any-true rule as additivity across the four spellings.
     */
    private fun resolveEntryMaskInverted(index: Int, context: GraphContext): Boolean {
        return getBoolParameter(entryMaskInvertParam(index), false, context) ||
            getBoolParameter("entry${index}MaskInverted", false, context) ||
            getBoolParameter("layer${index}_mask_inverted", false, context) ||
            getBoolParameter("layer${index}MaskInverted", false, context)
    }

    /**
     * Builds the EntryInput for one config. It reads the entry input, records the action and
     * contribution weight in the per-entry maps, decides whether a replacement snapshot is held,
     * blended or dropped, and derives the effective weight. Because it mutates shared maps,
     * evaluateWithWeights calls it for every entry before any blending.
     */
    private fun resolveEntryInput(
        config: EntryConfig,
        context: GraphContext,
        updateContext: UpdateContext?,
    ): EntryInput {
        // The legacy layerN port is read only when the entryN port has no input.
        val input = getInputOrNull(entryPosePort(config.index))
            ?: getInputOrNull("layer${config.index}")
        // A finite contribution weight, clamped to 0..1, marks the input as precomposed. A
        // non-finite one is treated as absent.
        val contributionWeight = input
            ?.contributionWeight
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
        val precomposedContribution = contributionWeight != null
        val playback = ActiveAnimationData.fromAny(input?.anyValue)
        // Precomposed inputs keep their playback data for replacement checks but yield no action.
        // As a result they never drive transition durations or exit fades.
        val action = playback?.takeUnless { precomposedContribution }
        val previousAction = lastEntryActions[config.index]
        if (contributionWeight != null) {
            lastEntryContributionWeights[config.index] = contributionWeight
        } else {
            lastEntryContributionWeights.remove(config.index)
        }
        // Transition durations are cached only while an action is present. When the action goes
        // away, the cached durations stay, so the fade-out still knows its length.
        action?.let {
            lastEntryActions[config.index] = it
            runtimeEntryInTransitionDurations[config.index] = it.inTransitionTime.sanitizedTransitionDuration()
            runtimeEntryOutTransitionDurations[config.index] = it.outTransitionTime.sanitizedTransitionDuration()
        } ?: run {
            lastEntryActions.remove(config.index)
        }

        val snapshot = entryPoseSnapshots[config.index]
        val session = playbackSessions[config.index]
        // True when the entry's session is active, shown and not releasing; only then may a
        // snapshot it owns be held or blended.
        val sessionHostsReplacement = session != null &&
            session.visible &&
            session.active &&
            !session.releaseRequested
        val incomingPose = input?.pose
        // The live pose can take over from a snapshot only when playback is active and, if a
        // snapshot exists, both poses share the same space.
        val incomingReadyForHandoff =
            playback != null &&
                playback.active &&
                incomingPose != null &&
                (snapshot == null || snapshot.pose.space == incomingPose.space)
        // Keeps showing the frozen snapshot while a registered wait has not yet seen a ready live
        // pose.
        val waitingForRegisteredIncoming =
            snapshot != null &&
                sessionHostsReplacement &&
                !incomingReadyForHandoff &&
                config.index in replacementPoseAwaitingIncoming
        // Set when this entry is an incoming replacement target whose pose is ready. Its snapshot
        // is discarded below, after the weight has been resolved.
        val replacementIncomingEntryIndex = config.index.takeIf {
            incomingReadyForHandoff && config.index in replacementIncomingByOutgoing.values
        }
        // A live replacement target without a ready pose is registered as awaiting, so later
        // frames hold its snapshot. An entry with no live session loses the flag.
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
        if (replacementOutgoingEntryIndex != null) {
            replacementPoseAwaitingIncoming += replacementOutgoingEntryIndex
        } else if (!sessionHostsReplacement) {
            replacementPoseAwaitingIncoming.remove(config.index)
        }
        val awaitingSnapshot = snapshot?.takeIf {
            waitingForRegisteredIncoming
        }
        // Blends from the snapshot only when the entry is not a ready replacement target, such as
        // on a same-entry restart. Ready replacement targets have their snapshot removed below.
        val handoffSnapshot = snapshot?.takeIf {
            sessionHostsReplacement && incomingReadyForHandoff && replacementIncomingEntryIndex == null
        }

        // Resolved before the snapshot is removed, because it may consume the awaiting flag and
        // snap weights as soon as the incoming pose becomes ready.
        val currentWeight = resolveEntryMixerWeightAfterSnapshotCapture(
            config = config,
            action = action,
            updateContext = updateContext,
            incomingPoseReady = incomingReadyForHandoff,
            authoredContribution = contributionWeight != null,
        )
        replacementIncomingEntryIndex?.let { incomingIndex ->
            entryPoseSnapshots.remove(incomingIndex)
        }

        // A held snapshot is used as a deep copy. Otherwise the handoff snapshot is blended toward
        // the live pose by the current weight, or the live pose is used as it is.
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
        // Authored entries use raw weight times contribution; for example, 0.8 times 0.5 gives
        // 0.4. Other entries use the envelope weight, so a handoff with target 1 and current 0.2
        // gives 1.
        val maxSyncWeight = when {
            contributionWeight != null -> config.rawWeight.coerceIn(0.0f, 1.0f) * contributionWeight
            else -> {
                mixerEnvelopeWeight * 1.0f
            }
        }.coerceIn(0.0f, 1.0f)
        // Per-bone weights exist only for authored contributions, each scaled by the raw weight.
        // Raw 0.5 and a bone weight of 0.6 give 0.3, and a non-finite bone weight gives 0.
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

        // The visual output follows the pose choice: a held snapshot's stored output, or that
        // output blended with the live one by the current weight.
        val visualOutput = resolveReplacementVisualOutput(
            heldSnapshot = awaitingSnapshot,
            blendingSnapshot = handoffSnapshot,
            currentOutput = input,
            pose = pose,
            alpha = currentWeight,
        )
        return EntryInput(
            config = config,
            output = input,
            pose = pose,
            playback = playback,
            action = action,
            authoredContribution = precomposedContribution,
            effectiveWeight = maxSyncWeight,
            boneContributionWeights = effectiveBoneContributionWeights,
            visualOutput = visualOutput,
            replacementHandoffActive = playbackHandoffActive,
        )
    }

    /**
     * Built once, so capabilities returns the same set instance on every call.
     */
    override val capabilities: Set<NodeCapability> = setOf(
        NodeCapability.UPDATE_STATEFUL
    )

    /**
     * Root-motion source chosen by the latest full evaluate. onDeactivate does not reset it.
     */
    private var lastRootMotionMode = RootMotionSourceMode.ROOT_BONE

    /**
     * Current faded weight per entry, stepped in updateEntryWeights. onEvaluate uses it only when
     * non-empty, while child-weight, force-update and release checks read it directly.
     */
    private val runtimeEntryWeights = LinkedHashMap<Int, Float>()

    /**
     * Weight each outgoing entry had when its replacement began. The fade-out subtracts a fixed
     * share of it on each step, so the fade stays linear.
     */
    private val replacementOutgoingStartWeights = LinkedHashMap<Int, Float>()

    /**
     * Base pose held while overrides fade in. It is created on first need and cleared once no
     * override is entering.
     */
    private var basePoseSnapshot: EntryPoseSnapshot? = null
    /**
     * previousBasePose and lastBasePose hold the base poses of the two latest evaluates as copies,
     * alongside the base's root motion and action, for base snapshots and inertial blending.
     */
    private var previousBasePose: PoseData? = null
    private var lastBasePose: PoseData? = null
    private var lastBaseRootMotion: RootMotionData = RootMotionData.ZERO
    private var lastBaseAction: ActiveAnimationData? = null
    /**
     * Composite poses of the two latest evaluates. Replacement snapshots and base-return blends
     * start from lastCompositePose.
     */
    private var previousCompositePose: PoseData? = null
    private var lastCompositePose: PoseData? = null

    /** 最近一次合成产出的输出，用于生成替换快照的可视输出。 */
    private var lastCompositeVisualOutput: NodeOutput? = null

    private var lastRootMotion: RootMotionData = RootMotionData.ZERO
    /**
     * Override coverage from the previous evaluate. A drop from above 0.0001 to at most 0.0001
     * marks the end of the override.
     */
    private var lastOverrideCoverage = 0f
    private var lastOverrideFullyAuthoredContribution = false
    /**
     * Action of the heaviest override while coverage was positive. Its out-transition time sets
     * the base-return duration.
     */
    private var lastOverrideAction: ActiveAnimationData? = null
    /**
     * Set while an override fades out through its own exit window, so that its end needs no
     * separate base-return blend.
     */
    private var entryExitFadeActive = false
    /**
     * Active fade from the last composite back to the base pose. applyBaseReturnBlend advances it
     * on each evaluate.
     */
    private var baseReturnBlend: BaseReturnBlend? = null
    /**
     * Parsed bone masks, valid only for the model instance held in cachedMaskModel.
     */
    private var cachedMaskModel: OModel? = null
    private val cachedBoneMasks = LinkedHashMap<String, Set<String>>()

    /**
     * BASE takes root motion only from the base, and NONE yields no authorized config. ROOT_BONE
     * weights entries by their layered cover of the root bone, while BLEND uses normalized
     * effective weights.
     */
    private enum class RootMotionSourceMode {
        BASE,
        ROOT_BONE,
        BLEND,
        NONE
    }

    /**
     * Without an update context nothing is written to memory. Runtime weights are used when any
     * exist; otherwise each entry's weight comes from its parameters and condition.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val inlineWeights = if (runtimeEntryWeights.isNotEmpty()) runtimeEntryWeights else null
        return evaluateWithWeights(
            context = context,
            entryWeights = inlineWeights,
            updateContext = null
        )
    }

    /**
     * During warmup preload the weights snap straight to their targets and nothing is scheduled.
     */
    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)

        if (context.warmupPreload) {
            updateEntryWeightsForWarmup(context)
            return
        }

        updateEntryWeights(context)
    }

    override fun onUpdateEvaluate(
        context: GraphContext,
        updateContext: UpdateContext
    ): NodeOutput {
        return evaluateWithWeights(
            context = context,
            entryWeights = runtimeEntryWeights,
            updateContext = updateContext
        )
    }

    companion object {
        private const val BASE_PORT = "base"
        private const val WEIGHT_EPSILON = 0.0001f
        private const val BASE_RETURN_DEFAULT_DURATION = 0.15f
        private const val ENTRY_ACTIVE_WEIGHT = 1.0f
        private const val PLAYBACK_ORDER_CLOCK_KEY = "playback_order_clock"
        /**
         * Hard cap on the entry count. indexedPortIndex also rejects port numbers at or above it.
         */
        const val MAX_ENTRIES = 16

        /**
         * Only base, entry0 and entry0's weight are declared here. Higher entries are looked up by
         * the names the helper functions below build.
         */
        private val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition(BASE_PORT, DataType.POSE, false),
            PortDefinition(entryPosePort(0), DataType.POSE, false),
            PortDefinition(entryWeightPort(0), DataType.FLOAT, false)
        )

        private val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("pose", DataType.POSE, false)
        )

        private const val EPSILON = 0.0001f

        /**
         * Canonical port and parameter names. Each resolver also tries the camelCase and
         * layer-prefixed spellings written inline.
         */
        fun entryPosePort(index: Int): String = "entry$index"

        fun entryWeightPort(index: Int): String = "entry${index}_weight"

        fun entryLayerParam(index: Int): String = "entry${index}_layer"

        fun entryAdditiveParam(index: Int): String = "entry${index}_additive"

        fun entryWeightModeParam(index: Int): String = "entry${index}_weight_mode"

        fun entryConditionParam(index: Int): String = "entry${index}_condition"

        fun entryMaxWeightParam(index: Int): String = "entry${index}_max_weight"

        fun entryMaskParam(index: Int): String = "entry${index}_mask"

        fun entryMaskInvertParam(index: Int): String = "entry${index}_mask_inverted"

        /**
         * Keys under which per-entry state is kept in update memory, so that the next update can
         * read it back.
         */
        private fun entryWeightMemoryKey(index: Int): String = "entry${index}_weight_value"

        private fun entryWeightTargetMemoryKey(index: Int): String = "entry${index}_weight_target"

        private fun entryConditionMemoryKey(index: Int): String = "entry${index}_condition_satisfied"

        private fun entryConditionOneShotConsumedMemoryKey(index: Int): String =
            "entry${index}_condition_once_consumed"

        private fun entryTriggerRestartMemoryKey(index: Int): String = "entry${index}_trigger_restart"

        private fun entryTriggerSequenceMemoryKey(index: Int): String = "entry${index}_trigger_sequence"

        private fun entrySessionActiveMemoryKey(index: Int): String = "entry${index}_session_active"

        private fun entrySessionVisibleMemoryKey(index: Int): String = "entry${index}_session_visible"

        private fun entrySessionReleaseRequestedMemoryKey(index: Int): String =
            "entry${index}_session_release_requested"

        private fun entrySessionSequenceMemoryKey(index: Int): String = "entry${index}_session_sequence"

        private fun entrySessionKindMemoryKey(index: Int): String = "entry${index}_session_kind"

        private fun entrySessionScopeBonesMemoryKey(index: Int): String =
            "entry${index}_session_scope_bones"

        private fun entrySessionScopeInvertedMemoryKey(index: Int): String =
            "entry${index}_session_scope_inverted"

        private fun entrySessionReleaseReasonMemoryKey(index: Int): String =
            "entry${index}_session_release_reason"

        /**
         * Returns NaN when no value is finite; callers then fall back to a default.
         */
        private fun firstFinite(vararg values: Float): Float =
            values.firstOrNull { it.isFinite() } ?: Float.NaN

        private fun firstFiniteInt(vararg values: Int): Int? =
            values.firstOrNull { it != Int.MIN_VALUE }

        private fun firstNonBlank(vararg values: String): String =
            values.firstOrNull { it.isNotBlank() } ?: ""
    }

    /**
     * Runs one evaluate. It resolves every entry input, then leaves through one of four paths:
     * warmup passthrough, no weighted entry (replacement completion or base return), single-entry
     * fast path, or full layered blend. Every path records the composite pose and the base, and
     * the three non-warmup paths also record the composite visual output for later snapshots.
     */
    private fun evaluateWithWeights(context: GraphContext, entryWeights: Map<Int, Float>?, updateContext: UpdateContext? = null): NodeOutput {
        // Falls back to the legacy basePose port and then to an empty pose, so baseInput is never
        // null from here on.
        val baseInput = getInputOrNull("base") ?: getInputOrNull("basePose") ?: NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        val rawBasePose = baseInput?.pose ?: PoseData.empty()
        val warmupPreload = updateContext?.warmupPreload == true
        // Inputs are resolved in index order before any blending, because resolveEntryInput
        // updates per-entry maps that later steps read.
        val entries = resolveEntryConfigs(context, entryWeights).map { config ->
            resolveEntryInput(config, context, updateContext)
        }.let(::resolveReplacementSnapshotFallback)
        val hasWeightedEntry = entries.any { hasPoseData(it) && maximumEffectiveWeight(it) > 0.0001f }
        // A replacement that finished with no weight left is searched for only when nothing
        // carries weight, and then with coverage 0.
        val zeroWeightReplacementCompletion = if (hasWeightedEntry) null else {
            resolveReplacementHandoff(
                entries = entries,
                targetPose = rawBasePose,
                overrideCoverage = 0f,
            )
        }
        // Warmup with nothing to show passes the base through unchanged.
        if (warmupPreload && !hasWeightedEntry && zeroWeightReplacementCompletion == null) {
            rememberCompositePose(rawBasePose)
            rememberRootMotion(baseInput?.rootMotion ?: RootMotionData.ZERO)
            rememberBase(rawBasePose, baseInput)
            return NodeOutput.fromPoseWithRootMotionSource(
                pose = rawBasePose,
                rootMotion = baseInput?.rootMotion,
                source = baseInput,
            )
        }
        val rootMotionSourceMode = resolveRootMotionSourceMode(context)
        lastRootMotionMode = rootMotionSourceMode
        val currentOverrideCoverage = resolveOverrideCoverage(entries)
        val activeOverrideEntries = entries.filter {
            !it.config.additive && hasPoseData(it) && maximumEffectiveWeight(it) > 0.0001f
        }
        // True only when every active override is an authored contribution; resolveBaseReturnPose
        // then skips the base-return blend when it ends.
        val currentOverrideFullyAuthoredContribution = activeOverrideEntries.isNotEmpty() &&
            activeOverrideEntries.all { it.authoredContribution }
        if (currentOverrideCoverage > 0.0001f) {
            activeOverrideEntries.maxByOrNull { it.effectiveWeight }?.action?.let { action ->
                lastOverrideAction = action
            }
        }
        // These are read before the end of this method overwrites them, so an override that ended
        // this frame can be detected.
        val previousOverrideCoverage = lastOverrideCoverage
        val previousOverrideFullyAuthoredContribution = lastOverrideFullyAuthoredContribution
        val replacementCompletion = zeroWeightReplacementCompletion
            ?: resolveReplacementHandoff(entries, rawBasePose, currentOverrideCoverage)
        // Runs before the base pose is resolved, because it clears baseReturnBlend while an exit
        // window is open.
        val hasExitWindowReturn = updateBaseReturnBlendForExitWindow(entries)
        val basePose = resolveBasePoseForBlend(rawBasePose, baseInput, entries)
        val weightedEntries = entries.filter { hasPoseData(it) && maximumEffectiveWeight(it) > 0.0001f }
        if (weightedEntries.isEmpty()) {
            // A completed replacement shows the handed-off pose and cancels any base return.
            // Otherwise resolveBaseReturnPose decides what the base shows.
            val baseReturn = replacementCompletion?.let { (_, completedPose) ->
                baseReturnBlend = null
                lastOverrideAction = null
                BaseReturnResult(completedPose, "replacement_handoff", false)
            } ?: resolveBaseReturnPose(
                targetBasePose = basePose,
                previousOverrideCoverage = previousOverrideCoverage,
                previousOverrideFullyAuthoredContribution = previousOverrideFullyAuthoredContribution,
                overrideCoverage = currentOverrideCoverage,
                context = context,
            )
            rememberCompositePose(baseReturn.pose)
            rememberRootMotion(baseInput?.rootMotion ?: RootMotionData.ZERO)
            rememberBase(rawBasePose, baseInput)
            // After a replacement completion the previous coverage is kept, so a later frame still
            // sees the override as just ended and can start the base return.
            if (replacementCompletion == null) {
                lastOverrideCoverage = currentOverrideCoverage
                lastOverrideFullyAuthoredContribution = currentOverrideFullyAuthoredContribution
            } else {
                lastOverrideCoverage = previousOverrideCoverage
                lastOverrideFullyAuthoredContribution = previousOverrideFullyAuthoredContribution
            }
            // A replacement handoff keeps the visual output remembered for the handed-off entry
            val handoffVisualOutput = replacementCompletion?.first?.config?.index
                ?.let(entryPoseSnapshots::get)
                ?.visualOutput
            // A handed-off entry with a stored visual output keeps its root motion, root-motion
            // config and head look for this frame.
            val output = if (handoffVisualOutput != null) {
                NodeOutput.fromPose(
                    pose = baseReturn.pose,
                    rootMotion = handoffVisualOutput.rootMotion,
                    rootMotionAuthorized = handoffVisualOutput.rootMotionAuthorized,
                    rootMotionConfig = handoffVisualOutput.rootMotionConfig,
                    headLookControl = handoffVisualOutput.headLookControl,
                )
            } else {
                NodeOutput.fromPoseWithRootMotionSource(
                    pose = baseReturn.pose,
                    rootMotion = baseInput?.rootMotion,
                    source = baseInput,
                )
            }
            // A deep-copied output is kept for replacementSnapshotVisualOutput.
            return output.also { output ->
                lastCompositeVisualOutput = output.copy(
                    pose = output.pose?.deepCopy()
                )
            }
        }
        // Exactly one weighted, non-additive entry skips layer grouping. A lone additive entry
        // takes the full path instead.
        weightedEntries.singleOrNull()?.let { entry ->
            if (canUseSingleEntryFastPath(entry)) {
                if (currentOverrideCoverage > 0.0001f) {
                    if (!hasExitWindowReturn) baseReturnBlend = null
                }
                // The base-return blend still applies on top, so a fade back to base finishes even
                // when a single entry takes over.
                val posedBlendedPose = applyBaseReturnBlend(blendSingleEntry(basePose, entry), context)
                rememberCompositePose(posedBlendedPose)
                val rootMotionSources = singleEntryRootMotionSources(rootMotionSourceMode, context, baseInput, entry)
                val rootMotion = NodeOutput.blendAuthorizedRootMotion(*rootMotionSources)
                val rootMotionConfig = blendRootMotionConfig(rootMotionSourceMode, rootMotionSources)
                // Inertial root-motion smoothing applies only when some source authorized root
                // motion.
                val adjustedRootMotion = applyInertialRootMotion(rootMotion, listOf(entry), rootMotionConfig != null)
                return NodeOutput.fromPose(
                    pose = posedBlendedPose.copy(metadata = posedBlendedPose.metadata + mapOf("layerMixer" to true)),
                    rootMotion = adjustedRootMotion,
                    rootMotionAuthorized = rootMotionConfig != null,
                    rootMotionConfig = rootMotionConfig,
                    headLookControl = NodeOutput.blendHeadLook(*singleEntryHeadLookSources(baseInput, entry, context)),
                ).withPlaybackFrom(*singleEntryPlaybackSources(baseInput, entry)).also { output ->
                    lastCompositeVisualOutput = output.copy(
                        pose = output.pose?.deepCopy()
                    )
                    rememberRootMotion(adjustedRootMotion)
                    rememberBase(rawBasePose, baseInput)
                    lastOverrideCoverage = currentOverrideCoverage
                    lastOverrideFullyAuthoredContribution = currentOverrideFullyAuthoredContribution
                }
            }
        }
        if (currentOverrideCoverage > 0.0001f) {
            // The overlay is active: drop any stale base-return blend unless an exit window is returning to base.
            if (!hasExitWindowReturn) baseReturnBlend = null
        }
        val blendedPose = blendEntries(basePose, entries)
        val posedBlendedPose = applyBaseReturnBlend(blendedPose, context)
        rememberCompositePose(posedBlendedPose)
        val overrideEntries = entries.filterNot { it.config.additive }
        // Root-motion weights come from override entries only, while head look below weighs every
        // entry.
        val rootMotionWeights = resolveRootMotionWeights(rootMotionSourceMode, context, overrideEntries)
        val rootMotionSources = rootMotionSources(baseInput, overrideEntries, rootMotionWeights)
        val rootMotion = NodeOutput.blendAuthorizedRootMotion(*rootMotionSources)
        val rootMotionConfig = blendRootMotionConfig(rootMotionSourceMode, rootMotionSources)
        val adjustedRootMotion = applyInertialRootMotion(rootMotion, entries, rootMotionConfig != null)
        val headLookSources = headLookSources(baseInput, entries, context)
        // The base keeps the share left by the heaviest entry that carries a playback payload. A
        // payload entry at 0.7 leaves the base 0.3, and with no payload entry the base gets 1.
        val playbackSources = buildList {
            val explicitEntryWeight = entries
                .filter { NodeOutput.playbackPayloadOf(it.output) != null }
                .maxOfOrNull { it.effectiveWeight.coerceIn(0f, 1f) }
                ?: 0f
            add(baseInput to (1f - explicitEntryWeight).coerceIn(0f, 1f))
            entries.forEach { add(it.output to it.effectiveWeight.coerceIn(0f, 1f)) }
        }
        return NodeOutput.fromPose(
            pose = posedBlendedPose.copy(metadata = posedBlendedPose.metadata + mapOf("layerMixer" to true)),
            rootMotion = adjustedRootMotion,
            rootMotionAuthorized = rootMotionConfig != null,
            rootMotionConfig = rootMotionConfig,
            headLookControl = NodeOutput.blendHeadLook(*headLookSources),
        ).withPlaybackFrom(
            *playbackSources.toTypedArray(),
        ).also { output ->
            lastCompositeVisualOutput = output.copy(
                pose = output.pose?.deepCopy()
            )
            rememberRootMotion(adjustedRootMotion)
            rememberBase(rawBasePose, baseInput)
            lastOverrideCoverage = currentOverrideCoverage
            lastOverrideFullyAuthoredContribution = currentOverrideFullyAuthoredContribution
        }
    }

    /**
     * Coverage is the largest single override weight, or the summed weight of a live replacement
     * group capped at 1 when that is larger. Outgoing 0.4 and incoming 0.5 in one group give 0.9
     * rather than 0.5.
     */
    private fun resolveOverrideCoverage(entries: List<EntryInput>): Float {
        val overrideEntries = entries
            .asSequence()
            .filterNot { it.config.additive }
            .filter { it.effectiveWeight > 0.0001f && hasPoseData(it) }
            .toList()
        val regularCoverage = overrideEntries
            .maxOfOrNull { maximumEffectiveWeight(it) }
            ?: 0f
        val stableReplacementCoverage = liveReplacementGroups(overrideEntries)
            .values
            .maxOfOrNull { group -> group.sumOf { maximumEffectiveWeight(it).toDouble() }.toFloat().coerceAtMost(1f) }
            ?: 0f
        return maxOf(regularCoverage, stableReplacementCoverage)
    }

    // Picks the incoming entry that replaces another one on the same layer and the pose to hand off from.
    private fun resolveReplacementHandoff(
        entries: List<EntryInput>,
        targetPose: PoseData,
        overrideCoverage: Float
    ): Pair<EntryInput, PoseData>? {
        // Applies only when no override still covers the base.
        if (overrideCoverage > 0.0001f) return null

        // The incoming entry must hold a live, shown session that restarted or is entering.
        // Another entry on the same layer must also have been released as "replaced".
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
        // Prefers the incoming entry's snapshot, then the last composite, then its own pose, each
        // only if it is in the target space. With none of these the handoff is skipped.
        val pose = snapshot?.pose
            ?.takeIf { it.space == targetPose.space }
            ?: lastCompositePose
            ?.takeIf { it.space == targetPose.space }
            ?: incoming.pose
                ?.takeIf { it.space == targetPose.space }
            ?: return null
        return incoming to pose.deepCopy()
    }

    // Returns true while an override is inside its exit window; the base then fades back through the entry itself.
    private fun updateBaseReturnBlendForExitWindow(entries: List<EntryInput>): Boolean {
        // Only overrides with pose data and an action are checked, and the first one found in its
        // exit window is used.
        val exitingOverride = entries.asSequence()
            .filterNot { it.config.additive }
            .filter { hasPoseData(it) }
            .firstOrNull { entry ->
                val action = entry.action ?: return@firstOrNull false
                action.inBaseReturnExitWindow()
            } ?: run {
            // The fade flag is cleared only while some override still carries weight. A fade that
            // has just reached zero therefore keeps the flag for resolveBaseReturnPose.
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
        // Marks the fade and drops any base-return blend, because the exiting override returns to
        // the base by itself.
        entryExitFadeActive = true
        baseReturnBlend = null
        return true
    }

    /**
     * Chooses how the base is shown once overrides are gone. An authored contribution or a
     * finished exit fade ends at once, and a fresh override end starts a blend from the last
     * composite. Otherwise any blend already running continues.
     */
    private fun resolveBaseReturnPose(
        targetBasePose: PoseData,
        previousOverrideCoverage: Float,
        previousOverrideFullyAuthoredContribution: Boolean,
        overrideCoverage: Float,
        context: GraphContext
    ): BaseReturnResult {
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
            // The duration comes from the last override action's out-transition, defaulting to
            // 0.15 seconds.
            val duration = resolveBaseReturnDuration(lastOverrideAction)
            val currentPose = lastCompositePose
                ?.takeIf { it.space == targetBasePose.space }
            // No blend starts when the last composite is in another space or the duration is about
            // zero.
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
            mode = if (baseReturnBlend != null) "base_return" else "raw_base",
            blending = baseReturnBlend != null
        )
    }

    /**
     * Advances the blend by one delta on each call and clears it at the end. With duration 0.15
     * and delta 0.05, alpha goes 1/3, then 2/3, then the plain target is returned. A blend in
     * another space or with near-zero duration is ignored but left in place.
     */
    private fun applyBaseReturnBlend(targetPose: PoseData, context: GraphContext): PoseData {
        val blend = baseReturnBlend
            ?.takeIf { it.fromPose.space == targetPose.space && it.duration > 0.0001f }
            ?: return targetPose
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

    private fun resolveBaseReturnDuration(outgoingAction: ActiveAnimationData?): Float =
        outgoingAction?.outTransitionTime
            ?.takeIf { it.isFinite() && it >= 0f }
            ?: BASE_RETURN_DEFAULT_DURATION

    // While overrides are still blending in, holds a snapshot of the base pose instead of the raw base.
    private fun resolveBasePoseForBlend(
        rawBasePose: PoseData,
        base: NodeOutput,
        entries: List<EntryInput>
    ): PoseData {
        // With no playback on the base, or a base that carries a contribution weight, the raw base
        // is always used.
        val baseAction = base.mixerPlaybackData()
        // Entering overrides are partly weighted (above 0.0001 and below 0.999), not authored, not
        // in an exit window, and shown by a live, non-releasing session.
        val enteringOverrides = entries
            .filterNot { it.config.additive }
            .filterNot { it.authoredContribution }
            .filter { hasPoseData(it) && it.effectiveWeight > 0.0001f && it.effectiveWeight < 0.999f }
            .filter { entry ->
                val action = entry.action
                action == null || !action.inBaseReturnExitWindow()
            }
            .filter { entry ->
                val session = playbackSessions[entry.config.index]
                session?.visible == true && !session.releaseRequested
            }
        val enteringCoverage = enteringOverrides
            .maxOfOrNull { it.effectiveWeight.coerceIn(0f, 1f) }
            ?: 0f

        if (baseAction == null || enteringCoverage <= 0.0001f) {
            basePoseSnapshot = null
            return rawBasePose
        }

        // The snapshot is taken once from the previous evaluate's base and reused until no
        // override is entering or the space changes.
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

        // An inertial base action blends the snapshot toward the live base through
        // InertialBlendCalculator, with the entering coverage as alpha. It uses the first entering
        // override's in-transition time, or else the base's own.
        val heldBasePose = if (snapshot.inertial) {
            val inertialDuration = enteringOverrides.firstNotNullOfOrNull { entry ->
                entry.action?.inTransitionTime
            } ?: baseAction.inTransitionTime
            applyInertialSnapshot(snapshot, rawBasePose, enteringCoverage, inertialDuration)
        } else {
            snapshot.pose
        }
        return applyCoveredBaseSnapshot(rawBasePose, heldBasePose, enteringOverrides)
    }

    // Replaces base bones that are covered by an active entry with the snapshot's transform.
    private fun applyCoveredBaseSnapshot(
        rawBasePose: PoseData,
        snapshotPose: PoseData,
        entries: List<EntryInput>
    ): PoseData {
        // Only bones that some entry covers, with weight and its own transform, take the snapshot
        // transform. Other bones, and covered bones missing from the snapshot, keep the raw base.
        if (rawBasePose.space != snapshotPose.space || entries.isEmpty()) return rawBasePose

        val blended = rawBasePose.boneTransforms.toMutableMap()
        val boneNames = linkedSetOf<String>().apply {
            addAll(rawBasePose.boneTransforms.keys)
            addAll(snapshotPose.boneTransforms.keys)
            entries.forEach { entry -> addAll(entry.pose?.boneTransforms?.keys.orEmpty()) }
        }
        boneNames.forEach { boneName ->
            val covered = entries.any { entry ->
                affectsBone(entry.config, boneName) && weightForBone(entry, boneName) > 0.0001f && entry.pose?.boneTransforms?.containsKey(boneName) == true
            }
            if (covered) {
                blended[boneName] = snapshotPose.boneTransforms[boneName]?.copy() ?: return@forEach
            }
        }
        return PoseData(rawBasePose.space, blended, rawBasePose.metadata)
    }

    private fun ActiveAnimationData.inBaseReturnExitWindow(): Boolean {
        return startsLayerExitFade()
    }

    /**
     * Base and weight ports get the full parent weight, and a disconnected entry pose port gets 0.
     * A pose port with a session gets full weight while its runtime weight is positive or its
     * session is live, and 0 otherwise. One without a session is scaled by its evaluate weight:
     * parent 1 and weight 0.4 give 0.4.
     */
    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val baseWeight = updateContext.weight
        if (baseWeight <= 0f) return 0f

        return when {
            targetPort == "base" || targetPort == "basePose" -> baseWeight
            entryWeightPortIndex(targetPort) != null -> baseWeight
            entryPosePortIndex(targetPort) != null -> {
                val index = entryPosePortIndex(targetPort) ?: return 0f
                if (!entryPosePortConnected(index)) return 0f
                val session = playbackSessions[index]
                val runtimeWeight = runtimeEntryWeights[index] ?: 0f
                if (session != null) {
                    if (runtimeWeight > 0.0001f || (session.active && session.visible && !session.releaseRequested)) baseWeight else 0f
                } else {
                    val graphContext = updateContext.graphContext ?: return 0f
                    baseWeight * resolveEntryEvaluateWeight(index, graphContext, runtimeEntryWeights).coerceIn(0f, 1f)
                }
            }
            else -> baseWeight
        }
    }

    /**
     * Connected entries are force-updated when they have an active session or a positive weight.
     * Otherwise they are forced when force_update_entries (default true) or force_update_layers is
     * set.
     */
    override fun shouldForceUpdateChild(targetPort: String, updateContext: UpdateContext): Boolean {
        val index = entryPosePortIndex(targetPort) ?: return false
        if (!entryPosePortConnected(index)) return false
        if (playbackSessions[index]?.active == true) return true
        if ((runtimeEntryWeights[index] ?: 0f) > 0.0001f) return true

        val graphContext = updateContext.graphContext ?: return false
        return getBoolParameter("force_update_entries", true, graphContext) ||
            getBoolParameter("force_update_layers", false, graphContext)
    }

    override fun shouldResetChildOnActivation(targetPort: String, updateContext: UpdateContext): Boolean {
        return false
    }

    /**
     * The restart flag is the session's restartThisFrame, which writePlaybackSession stores in
     * memory.
     */
    override fun shouldRestartChildThisFrame(targetPort: String, updateContext: UpdateContext): Boolean {
        val index = entryPosePortIndex(targetPort) ?: return false
        return entryPosePortConnected(index) &&
            readMemory<Boolean>(updateContext, entryTriggerRestartMemoryKey(index)) == true
    }

    /**
     * An identity already on the update context wins. Otherwise the entry gets its own identity
     * only on a restart frame, using the first positive sequence from trigger memory, then the
     * session, then session memory.
     */
    override fun playbackRequestIdentityForChild(targetPort: String, updateContext: UpdateContext): PlaybackRequestIdentity? {
        val index = entryPosePortIndex(targetPort) ?: return null
        updateContext.playbackRequestIdentity?.normalizedOrNull()?.let { return it }

        val ownsFreshRequest = readMemory<Boolean>(updateContext, entryTriggerRestartMemoryKey(index)) == true
        if (!ownsFreshRequest) return null

        val sequence = readMemory<Long>(updateContext, entryTriggerSequenceMemoryKey(index))
            ?.takeIf { value -> value > 0L }
            ?: playbackSessions[index]?.sequence?.takeIf { value -> value > 0L }
            ?: readMemory<Long>(updateContext, entrySessionSequenceMemoryKey(index))
                ?.takeIf { value -> value > 0L }
            ?: return null

        val graphContext = updateContext.graphContext
        // The source joins graph path, node id and entry index; without a graph context the path
        // part is "unbound".
        val runtimeGraphPath = graphContext?.runtimeGraphPath ?: "unbound"
        return PlaybackRequestIdentity(
            source = "$runtimeGraphPath:${id}:entry$index",
            sequence = sequence
        )
    }

    /**
     * Disconnected entries are always released. Connected ones are released only when release was
     * requested and their weight has faded to at most 0.0001.
     */
    override fun shouldReleaseChildThisFrame(targetPort: String, updateContext: UpdateContext): Boolean {
        val index = entryPosePortIndex(targetPort) ?: return false
        if (!entryPosePortConnected(index)) return true
        val releaseRequested = readMemory<Boolean>(updateContext, entrySessionReleaseRequestedMemoryKey(index)) == true
        val resolvedWeight = runtimeEntryWeights[index] ?: readMemory<Float>(updateContext, entryWeightMemoryKey(index)) ?: 0f
        return releaseRequested && resolvedWeight <= 0.0001f
    }

    /**
     * Only the node's fields are reset here; values already written to update memory are not
     * touched.
     */
    override fun onDeactivate() {
        connectedEntryWeightCache.clear()
        runtimeEntryWeights.clear()
        runtimeEntryTargetWeights.clear()
        runtimeEntryInTransitionDurations.clear()
        runtimeEntryOutTransitionDurations.clear()
        lastEntryContributionWeights.clear()
        lastEntryActions.clear()
        playbackSessions.clear()
        entryPoseSnapshots.clear()
        replacementPoseAwaitingIncoming.clear()
        replacementIncomingByOutgoing.clear()
        replacementOutgoingStartWeights.clear()
        basePoseSnapshot = null
        baseReturnBlend = null
        lastOverrideCoverage = 0.0f
        lastOverrideFullyAuthoredContribution = false
        lastOverrideAction = null
        entryExitFadeActive = false
        previousBasePose = null
        lastBasePose = null
        lastBaseRootMotion = RootMotionData.ZERO
        lastBaseAction = null
        previousCompositePose = null
        lastCompositePose = null
        lastCompositeVisualOutput = null
        lastRootMotion = RootMotionData.ZERO
        cachedBoneMasks.clear()
        cachedMaskModel = null
        super.onDeactivate()
    }

    /**
     * Runs on each non-warmup update. It prunes state above the entry count, builds intents,
     * schedules them, writes new sessions and memory, then steps each weight toward its target.
     * Sessions for all entries are computed before any weight moves, because replacement pairing
     * reads the new sessions of other entries.
     */
    private fun updateEntryWeights(updateContext: UpdateContext) {
        val context = updateContext.graphContext ?: return
        val count = resolveEntryCount(context)
        // 清除通道替换自身的无效替换映射。
        replacementIncomingByOutgoing
            .filterKeys { it == replacementIncomingByOutgoing[it] }
            .keys
            .toList()
            .forEach { index ->
                replacementIncomingByOutgoing.remove(index)
                replacementOutgoingStartWeights.remove(index)
            }

        // Shrinking the entry count drops all per-index state above it, including any replacement
        // pair that touches a dropped index.
        runtimeEntryWeights.keys.removeAll { it >= count }
        runtimeEntryTargetWeights.keys.removeAll { it >= count }
        runtimeEntryInTransitionDurations.keys.removeAll { it >= count }
        runtimeEntryOutTransitionDurations.keys.removeAll { it >= count }
        lastEntryContributionWeights.keys.removeAll { it >= count }
        connectedEntryWeightCache.keys.removeAll { it >= count }
        lastEntryActions.keys.removeAll { it >= count }
        playbackSessions.keys.removeAll { it >= count }
        entryPoseSnapshots.keys.removeAll { it >= count }
        replacementPoseAwaitingIncoming.removeAll { it >= count }
        replacementIncomingByOutgoing.entries.removeAll { (outgoing, incoming) -> outgoing >= count || incoming >= count }
        replacementOutgoingStartWeights.keys.removeAll { it >= count }

        // Intents read the previous update's memory, so they must be built before any session or
        // condition is written.
        val intents = (0 until count).map { index ->
            buildEntryPlaybackIntent(index, context, updateContext)
        }
        // Kept so that snapshot capture and session release can compare against the sessions from
        // before this update.
        val previousSessions = playbackSessions.toMap()
        
        // 按 additive 分组：不同组之间独立，互不干涉
        val decisions = intents
            .groupBy { it.additive }
            .flatMap { (_, channelIntents) ->
                val requests = channelIntents.map { intent ->
                    PlaybackRequest(
                        id = intent.index,
                        layer = intent.layer,
                        requested = intent.poseConnected && intent.requested,
                        keepAlive = intent.poseConnected && intent.keepAlive,
                        order = intent.order,
                        kind = intent.kind,
                        weight = if (intent.poseConnected) intent.targetWhenActive else 0f,
                        scope = intent.scope
                    )
                }
                // Each group's requests carry no request and weight 0 when the pose port is
                // disconnected. Decisions from both groups are merged by entry index.
                val schedule = AnimationPlaybackRequestScheduler.schedule(requests)
                schedule.decisions.values
            }
            .associateBy { it.id }
        val intentByIndex = intents.associateBy { it.index }

        val nextSessions = LinkedHashMap<Int, EntryPlaybackSession>()
        intents.forEach { intent ->
            val decision = decisions[intent.index]
            // Uses the scheduler's sequence when it is positive, and otherwise the intent's order.
            val sessionSequence = decision?.sequence?.takeIf { it > 0L } ?: intent.order
            // Snapshot capture runs before the new session is stored, because it compares against
            // previousSessions and the last composite pose.
            captureReplacementSnapshot(
                intent = intent,
                decisionVisible = intent.poseConnected && decision?.visible == true,
                decisionRestart = intent.poseConnected && decision?.restartThisFrame == true,
                decisionSequence = sessionSequence,
                previousSessions = previousSessions,
                intentByIndex = intentByIndex
            )
            val previousSession = previousSessions[intent.index]
            // 同层被替换时，旧会话保持活跃但不可见，并请求释放。
            val replacedBySameLayer = intent.poseConnected &&
                decision?.releaseReason == "replaced" &&
                previousSession?.active == true
            // An entry replaced on the same layer stays active but hidden, with release requested,
            // and keeps its old sequence. A pending release persists across frames while the
            // action keeps the session alive and no restart happens.
            nextSessions[intent.index] = EntryPlaybackSession(
                active = intent.poseConnected && (replacedBySameLayer || decision?.active == true),
                visible = intent.poseConnected && !replacedBySameLayer && decision?.visible == true,
                restartThisFrame = !replacedBySameLayer && intent.poseConnected && decision?.visible == true &&
                    (decision.restartThisFrame || intent.restartRequested),
                releaseRequested = intent.poseConnected && (
                    (previousSession?.releaseRequested == true && intent.actionCanKeepSession && decision?.restartThisFrame != true && !intent.restartRequested) ||
                        replacedBySameLayer ||
                        (decision?.visible == true && intent.releaseRequested)
                    ),
                sequence = if (replacedBySameLayer) {
                    previousSession?.sequence?.takeIf { it > 0L } ?: sessionSequence
                } else {
                    sessionSequence
                },
                kind = intent.kind,
                scope = intent.scope,
                releaseReason = if (replacedBySameLayer) "replaced" else decision?.releaseReason ?: ""
            )
        }

        intents.forEach { intent ->
            val session = nextSessions[intent.index] ?: EntryPlaybackSession()
            val nextOneShotConsumed = nextConditionOneShotConsumed(intent)
            writeMemory(updateContext, entryConditionMemoryKey(intent.index), intent.conditionSatisfied)
            // The trigger sequence is stored whenever the condition yields one, even when
            // unsatisfied, so the next change is measured from the latest value.
            GraphConditionRules.triggerSequence(intent.condition, context)?.let {
                writeMemory(updateContext, entryTriggerSequenceMemoryKey(intent.index), it)
            }
            writeMemory(updateContext, entryConditionOneShotConsumedMemoryKey(intent.index), nextOneShotConsumed)
            writePlaybackSession(updateContext, intent.index, session)
            val index = intent.index
            // Disconnected entries target 0.
            val target = if (intent.poseConnected) {
                resolveEntryTargetWeight(index, intent, session, lastEntryActions[index])
            } else {
                0f
            }
            // Prefers the in-field weight, then memory, then 0.
            val previousWeight = runtimeEntryWeights[index]
                ?: readMemory(updateContext, entryWeightMemoryKey(index))
                ?: 0f
            // The incoming partner counts only while its new session is live; otherwise the
            // outgoing entry is completed at once below.
            val replacementIncoming = replacementIncomingByOutgoing[index]
                ?.takeIf { incomingIndex ->
                    val incomingSession = nextSessions[incomingIndex]
                    incomingSession?.active == true &&
                        incomingSession.visible &&
                        !incomingSession.releaseRequested
                }
            if (replacementIncoming == null && replacementIncomingByOutgoing.containsKey(index)) {
                val inactiveIncomingIndex = replacementIncomingByOutgoing.getValue(index)
                completeOutgoingReplacement(index, inactiveIncomingIndex, updateContext)
            }
            val replacementDurationKnown = replacementIncoming?.let { incomingIndex ->
                lastEntryActions.containsKey(incomingIndex) ||
                    runtimeEntryInTransitionDurations.containsKey(incomingIndex)
            } == true
            // The outgoing fade uses the incoming entry's in-transition, from its action or from
            // the cache. An unknown duration means waiting.
            val replacementInDuration = replacementIncoming
                ?.takeIf { replacementDurationKnown }
                ?.let { incomingIndex ->
                    lastEntryActions[incomingIndex]?.let { it.inTransitionTime.sanitizedTransitionDuration() }
                        ?: runtimeEntryInTransitionDurations[incomingIndex]
                }
            // While the incoming duration is unknown or its pose is still awaited, the outgoing
            // weight is frozen at its previous value.
            val replacementWaiting = replacementIncoming?.let {
                !replacementDurationKnown || it in replacementPoseAwaitingIncoming
            } == true
            // An incoming entry that is still awaiting its pose is frozen the same way.
            val incomingReplacementWaiting = index in replacementPoseAwaitingIncoming &&
                replacementIncomingByOutgoing.values.any { it == index }
            // 替换等待期间冻结权重，保持上一帧的值。
            val transitionTarget = if (replacementWaiting || incomingReplacementWaiting) previousWeight else target
            val duration = resolveEntryWeightTransitionDuration(
                target = transitionTarget,
                current = previousWeight,
                action = lastEntryActions[index],
                cachedInDuration = runtimeEntryInTransitionDurations[index],
                cachedOutDuration = runtimeEntryOutTransitionDurations[index],
                replacementInDuration = replacementInDuration,
                authoredContribution = lastEntryContributionWeights.containsKey(index)
            )
            // Once the incoming entry is ready, the outgoing entry falls linearly from its start
            // weight. Start 1, duration 0.5 and delta 0.05 remove 0.1 per update, so 0.6 becomes
            // 0.5.
            val entryWeight = if (replacementIncoming != null && !replacementWaiting && transitionTarget < previousWeight) {
                val start = replacementOutgoingStartWeights[index] ?: previousWeight
                moveReplacementWeightTowardsZero(
                    current = previousWeight,
                    startWeight = start,
                    duration = duration,
                    deltaTime = updateContext.animationDeltaTime
                )
            } else {
                moveEntryWeightTowards(previousWeight, transitionTarget, duration, updateContext.animationDeltaTime)
            }

            // Both the fields and memory get the new target and weight, so the next update and
            // evaluate agree.
            runtimeEntryTargetWeights[index] = target
            runtimeEntryWeights[index] = entryWeight
            writeMemory(updateContext, entryWeightTargetMemoryKey(index), target)
            writeMemory(updateContext, entryWeightMemoryKey(index), entryWeight)
            // Cached durations are forgotten only when the entry is fully off and its session is
            // inactive.
            if (entryWeight <= 0.0001f && target <= 0.0001f && !session.active) {
                runtimeEntryInTransitionDurations.remove(index)
                runtimeEntryOutTransitionDurations.remove(index)
            }
            // An outgoing entry whose weight and target have both reached zero finishes its
            // replacement.
            if (entryWeight <= 0.0001f && target <= 0.0001f) {
                replacementIncomingByOutgoing[index]?.let { incomingIndex ->
                    completeOutgoingReplacement(index, incomingIndex, updateContext)
                }
            }
            if (!session.visible) {
                // 不可见的通道丢弃姿态快照与替换等待标记。
                entryPoseSnapshots.remove(index)
                replacementPoseAwaitingIncoming.remove(index)
            }
        }
    }

    /**
     * Scheduler outcome for one entry, mirrored into memory by writePlaybackSession. releaseReason
     * "replaced" marks an entry hidden by a start on the same layer.
     */
    private data class EntryPlaybackSession(
        val active: Boolean = false,
        val visible: Boolean = false,
        val restartThisFrame: Boolean = false,
        val releaseRequested: Boolean = false,
        val sequence: Long = 0L,
        val kind: PlaybackRequestKind = PlaybackRequestKind.SUSTAINED,
        val scope: PlaybackRequestScope = PlaybackRequestScope(),
        val releaseReason: String = ""
    )

    /**
     * Per-update request data for one entry, built by buildEntryPlaybackIntent and consumed by the
     * scheduler and the session logic in updateEntryWeights.
     */
    private data class EntryPlaybackIntent(
        val index: Int,
        val layer: Int,
        val additive: Boolean,
        val poseConnected: Boolean,
        val mode: EntryWeightMode,
        val condition: String,
        val conditionSatisfied: Boolean,
        val requested: Boolean,
        val keepAlive: Boolean,
        val rawWeight: Float,
        val previousCondition: Boolean,
        val previousSession: EntryPlaybackSession,
        val actionCanKeepSession: Boolean,
        val actionNaturallyFinished: Boolean,
        val conditionOneShotConsumed: Boolean,
        val conditionStartBlockedByOneShot: Boolean,
        val conditionOneShotFinished: Boolean,
        val triggeredThisFrame: Boolean,
        val conditionStartsThisFrame: Boolean,
        val conditionReleasesThisFrame: Boolean,
        val order: Long,
        val kind: PlaybackRequestKind,
        val scope: PlaybackRequestScope,
        val targetWhenActive: Float,
        val restartRequested: Boolean,
        val releaseRequested: Boolean
    )

    /**
     * Elapsed and duration are in seconds; applyBaseReturnBlend advances elapsed.
     */
    private data class BaseReturnBlend(
        val fromPose: PoseData,
        val elapsed: Float,
        val duration: Float
    )

    /**
     * source labels where the snapshot came from, and sequence is the sequence of the session it
     * was captured against.
     */
    private data class EntryPoseSnapshot(
        val pose: PoseData,
        val previousPose: PoseData?,
        val rootMotion: RootMotionData,
        val sequence: Long,
        val inertial: Boolean,
        val source: String = "unspecified",
        val visualOutput: NodeOutput? = null
    )

    /**
     * Warmup version of the weight update. It prunes the same state and sets each weight and its
     * target to the same value, with no fade and no scheduling. TRIGGER entries and unsatisfied
     * CONDITION entries start at 0.
     */
    private fun updateEntryWeightsForWarmup(updateContext: UpdateContext) {
        val context = updateContext.graphContext ?: return
        val count = resolveEntryCount(context)
        runtimeEntryWeights.keys.removeAll { it >= count }
        runtimeEntryTargetWeights.keys.removeAll { it >= count }
        runtimeEntryInTransitionDurations.keys.removeAll { it >= count }
        runtimeEntryOutTransitionDurations.keys.removeAll { it >= count }
        lastEntryContributionWeights.keys.removeAll { it >= count }
        connectedEntryWeightCache.keys.removeAll { it >= count }
        lastEntryActions.keys.removeAll { it >= count }
        playbackSessions.keys.removeAll { it >= count }
        entryPoseSnapshots.keys.removeAll { it >= count }
        replacementPoseAwaitingIncoming.removeAll { it >= count }
        replacementIncomingByOutgoing.entries.removeAll { it.key >= count || it.value >= count }
        replacementOutgoingStartWeights.keys.removeAll { it >= count }
        for (index in 0 until count) {
            val connected = entryPosePortConnected(index)
            val mode = resolveEntryWeightMode(index, context)
            val rawWeight = resolveRawEntryWeight(index, context)
            val condition = resolveEntryCondition(index)
            val conditionSatisfied = if (mode == EntryWeightMode.FIXED) rawWeight > EPSILON else {
                GraphConditionRules.evaluate(
                    condition,
                    context,
                    false
                )
            }
            val effectiveWeight = if (!connected) 0f else {
                when (mode) {
                    EntryWeightMode.FIXED -> rawWeight
                    EntryWeightMode.CONDITION -> if (conditionSatisfied) resolveEntryMaxWeight(index, context) else 0f
                    EntryWeightMode.TRIGGER -> 0f
                }
            }.coerceIn(0f, 1f)
            runtimeEntryTargetWeights[index] = effectiveWeight
            runtimeEntryWeights[index] = effectiveWeight
            // Active warmup sessions take their index as sequence rather than drawing from the
            // playback clock.
            val initialActive = connected && effectiveWeight > EPSILON
            val initialSession = EntryPlaybackSession(
                initialActive,
                initialActive,
                sequence = if (initialActive) staticPlaybackOrder(index) else 0L,
                scope = resolveEntryPlaybackScope(index, context)
            )
            if (mode == EntryWeightMode.FIXED) {
                // 只有固定权重的条目在预热时写入会话与记忆。
                playbackSessions[index] = initialSession
                writePlaybackSession(updateContext, index, initialSession)
                writeMemory(updateContext, entryWeightTargetMemoryKey(index), effectiveWeight)
                writeMemory(updateContext, entryWeightMemoryKey(index), effectiveWeight)
                writeMemory(updateContext, entryConditionMemoryKey(index), conditionSatisfied)
                writeMemory(updateContext, entryConditionOneShotConsumedMemoryKey(index), false)
            }
        }
    }

    /**
     * Records the snapshot an entry's start should blend from. A shown entry that follows another
     * active session gets the previous composite, tagged with the outgoing index, plus a
     * replacement pair. A restart of a shown entry gets the composite tagged "same_entry".
     * Otherwise, when an override or base return was showing, the entry gets a fallback snapshot.
     */
    private fun captureReplacementSnapshot(
        intent: EntryPlaybackIntent,
        decisionVisible: Boolean,
        decisionRestart: Boolean,
        decisionSequence: Long,
        previousSessions: Map<Int, EntryPlaybackSession>,
        intentByIndex: Map<Int, EntryPlaybackIntent>
    ) {
        // Authored contributions take no snapshot and drop every replacement pair they take part
        // in.
        if (intent.index in lastEntryContributionWeights) {
            entryPoseSnapshots.remove(intent.index)
            replacementPoseAwaitingIncoming.remove(intent.index)
            replacementIncomingByOutgoing.remove(intent.index)
            val repeatedTransitivePairs = replacementIncomingByOutgoing
                .filterValues { it == intent.index }
                .keys
                .toList()
            repeatedTransitivePairs.forEach { outgoing ->
                replacementIncomingByOutgoing.remove(outgoing)
                replacementOutgoingStartWeights.remove(outgoing)
            }
            replacementOutgoingStartWeights.remove(intent.index)
            return
        }
        // Only entries the scheduler shows this frame can take a snapshot.
        if (!decisionVisible) return
        // The outgoing entry is the most recent other active session that is not requested this
        // frame, picked by highest sequence.
        val outgoing = previousSessions.asSequence()
            .filter { (index, session) ->
                index != intent.index &&
                    session.active &&
                    intentByIndex[index]?.requested != true
            }
            .maxByOrNull { (_, session) -> session.sequence }
        if (outgoing != null) {
            val (outgoingIndex, outgoingSession) = outgoing
            // This entry stops being an outgoing entry, and its start weight is removed along with
            // the pair.
            if (replacementIncomingByOutgoing.remove(intent.index) != null) {
                replacementOutgoingStartWeights.remove(intent.index)
            }
            replacementIncomingByOutgoing
                .filterValues { it == outgoingIndex }
                .keys
                .filter { it != intent.index }
                .toList()
                .forEach { earlierIncoming ->
                    // Entries that were being replaced by the outgoing entry now fade towards the new incoming entry.
                    replacementIncomingByOutgoing[earlierIncoming] = intent.index
                    replacementOutgoingStartWeights[earlierIncoming] =
                        (runtimeEntryWeights[earlierIncoming] ?: 1f).coerceIn(0f, 1f)
                }
            replacementIncomingByOutgoing[outgoingIndex] = intent.index
            // Capture the outgoing entry's current weight as the start of its fade-out.
            replacementOutgoingStartWeights[outgoingIndex] =
                (runtimeEntryWeights[outgoingIndex] ?: 1f).coerceIn(0f, 1f)
            // The incoming entry waits for its own pose, and the snapshot is stored only when an
            // earlier composite exists.
            replacementPoseAwaitingIncoming.add(intent.index)
            val snapshotPose = lastCompositePose
            if (snapshotPose != null) {
                entryPoseSnapshots[intent.index] = EntryPoseSnapshot(
                    pose = snapshotPose.deepCopy(),
                    previousPose = previousCompositePose?.deepCopy(),
                    rootMotion = lastRootMotion,
                    sequence = outgoingSession.sequence,
                    inertial = lastEntryActions[outgoingIndex]?.inertialInterrupt == true,
                    source = "previous_entry:$outgoingIndex",
                    visualOutput = replacementSnapshotVisualOutput(snapshotPose, lastRootMotion)
                )
            }
            return
        }

        if (intent.requested || decisionRestart || intent.restartRequested) {
            val previousSameEntry = previousSessions[intent.index]
            // Counts as a restart when one was requested directly, or when a requested or
            // restarted start carries a new sequence.
            val sameEntryRestart = previousSameEntry != null &&
                (
                    intent.restartRequested ||
                        (
                            previousSameEntry.sequence != decisionSequence &&
                                (intent.requested || decisionRestart)
                            )
                    )
            if (sameEntryRestart && previousSameEntry?.visible == true && previousSameEntry.active) {
                val snapshotPose = lastCompositePose
                if (snapshotPose != null) {
                    entryPoseSnapshots[intent.index] = EntryPoseSnapshot(
                        pose = snapshotPose.deepCopy(),
                        previousPose = previousCompositePose?.deepCopy(),
                        rootMotion = lastRootMotion,
                        sequence = previousSameEntry.sequence,
                        inertial = lastEntryActions[intent.index]?.inertialInterrupt == true,
                        source = "same_entry",
                        visualOutput = replacementSnapshotVisualOutput(snapshotPose, lastRootMotion)
                    )
                    replacementPoseAwaitingIncoming.add(intent.index)
                }
                return
            }
            // An entry with an action takes no fallback snapshot.
            if (lastEntryActions[intent.index] != null) return
            // The fallback is taken only when an override was showing or a base return is running;
            // otherwise the entry starts from the current base.
            if (lastOverrideCoverage <= EPSILON && baseReturnBlend == null) return
            val snapshotPose = lastCompositePose ?: return
            entryPoseSnapshots[intent.index] = EntryPoseSnapshot(
                pose = snapshotPose.deepCopy(),
                previousPose = previousCompositePose?.deepCopy(),
                rootMotion = lastRootMotion,
                sequence = previousSessions.values.maxOfOrNull { it.sequence } ?: 0L,
                inertial = false,
                source = "last_composite_fallback",
                visualOutput = replacementSnapshotVisualOutput(snapshotPose, lastRootMotion)
            )
            replacementPoseAwaitingIncoming.add(intent.index)
        }
    }

    /**
     * 复用最近一次合成输出，并替换为快照姿态与给定的 RootMotion。
     */
    private fun replacementSnapshotVisualOutput(
        snapshotPose: PoseData,
        rootMotion: RootMotionData
    ): NodeOutput? {
        // Without a previous composite output there is no visual snapshot.
        val current = lastCompositeVisualOutput ?: return null
        return current.copy(
            pose = snapshotPose.deepCopy(),
            rootMotion = rootMotion
        )
    }

    /**
     * A held snapshot shows its stored output, and a blending snapshot mixes its output with the
     * live one by alpha. Otherwise the live output passes through.
     */
    private fun resolveReplacementVisualOutput(
        heldSnapshot: EntryPoseSnapshot?,
        blendingSnapshot: EntryPoseSnapshot?,
        currentOutput: NodeOutput?,
        pose: PoseData?,
        alpha: Float
    ): NodeOutput? {
        if (heldSnapshot != null) return heldSnapshot.visualOutput ?: currentOutput
        val incomingOutput = blendingSnapshot?.visualOutput ?: return currentOutput
        if (currentOutput == null) return incomingOutput
        val t = alpha.coerceIn(0f, 1f)
        // At alpha 0.999 or above the live output is used. Below that, alpha 0.25 weights the
        // snapshot 0.75 and the live output 0.25 for root motion and head look.
        if (t >= 0.999f) return currentOutput
        val blendSources = arrayOf(incomingOutput to (1f - t), currentOutput to t)
        val rootConfig = NodeOutput.blendAuthorizedRootMotionConfig(*blendSources)
        return NodeOutput.fromPose(
            pose = pose ?: currentOutput.pose ?: incomingOutput.pose ?: return currentOutput,
            rootMotion = NodeOutput.blendAuthorizedRootMotion(*blendSources),
            rootMotionAuthorized = rootConfig != null,
            rootMotionConfig = rootConfig,
            headLookControl = NodeOutput.blendHeadLook(*blendSources),
        )
    }

    /**
     * Settles conflicts between incoming handoffs and other entries on the same layer by zeroing
     * effective weights; pose data is left as it is.
     */
    private fun resolveReplacementSnapshotFallback(entries: List<EntryInput>): List<EntryInput> {
        val incoming = entries.filter { it.replacementHandoffActive }
        if (incoming.isEmpty()) return entries
        val byIndex = entries.associateBy { it.config.index }
        // True when there is at least one outgoing partner with live runtime weight and all of
        // them still have pose data and effective weight. The incoming handoff is then silenced
        // while they play.
        val outgoingLive = incoming.associate { entry ->
            entry.config.index to replacementIncomingByOutgoing
                .filterValues { it == entry.config.index }
                .keys
                .filter { (runtimeEntryWeights[it] ?: 0f) > 0.0001f }
                .let { indices ->
                    indices.isNotEmpty() && indices.all { index ->
                        byIndex[index]?.let { hasPoseData(it) && it.effectiveWeight > 0.0001f } ?: false
                    }
                }
        }
        return entries.map { entry ->
            if (entry.replacementHandoffActive && outgoingLive[entry.config.index] == true) {
                return@map entry.copy(effectiveWeight = 0f, replacementHandoffActive = false)
            }
            val ownSession = playbackSessions[entry.config.index]
            // Entries without a live shown session are silenced when an active handoff in the same
            // additive group and layer has a conflicting scope.
            val coveredByMixerIncoming = !entry.replacementHandoffActive &&
                (ownSession == null || !ownSession.visible || ownSession.releaseRequested) &&
                incoming.any { incomingEntry ->
                    outgoingLive[incomingEntry.config.index] != true &&
                        incomingEntry.config.additive == entry.config.additive &&
                        incomingEntry.config.layer == entry.config.layer &&
                        ((playbackSessions[incomingEntry.config.index]?.scope ?: return@any false)
                            .conflictsWith(ownSession?.scope ?: PlaybackRequestScope()))
                }
            if (coveredByMixerIncoming) entry.copy(effectiveWeight = 0f) else entry
        }
    }

    /**
     * Returns the live pose, or the snapshot blended toward it by alpha. The snapshot is dropped
     * when the spaces differ, when the live pose is missing, or when alpha reaches 0.999.
     */
    private fun applyEntryPoseSnapshot(
        snapshot: EntryPoseSnapshot?,
        currentPose: PoseData?,
        alpha: Float,
        duration: Float,
        index: Int
    ): PoseData? {
        if (snapshot == null) return currentPose
        if (currentPose == null || snapshot.pose.space != currentPose.space) {
            entryPoseSnapshots.remove(index)
            return currentPose
        }
        val t = alpha.coerceIn(0f, 1f)
        if (t >= 0.999f) {
            entryPoseSnapshots.remove(index)
            return currentPose
        }
        return if (snapshot.inertial) {
            applyInertialSnapshot(snapshot, currentPose, t, duration)
        } else {
            snapshot.pose.blend(currentPose, t)
        }
    }

    private fun applyInertialSnapshot(
        snapshot: EntryPoseSnapshot,
        currentPose: PoseData,
        alpha: Float,
        duration: Float
    ): PoseData =
        InertialBlendCalculator.applyPose(
            animationPose = snapshot.pose,
            previousPose = snapshot.previousPose,
            currentPose = currentPose,
            alpha = alpha,
            duration = duration
        )

    /**
     * Applies inertial root-motion smoothing from the inertial snapshot of the lowest-weighted
     * active entry, using that weight as alpha. Unauthorized root motion passes through unchanged.
     */
    private fun applyInertialRootMotion(
        rootMotion: RootMotionData,
        entries: List<EntryInput>,
        authorized: Boolean
    ): RootMotionData {
        if (!authorized) return rootMotion
        val active = entries.mapNotNull { entry ->
            val snapshot = entryPoseSnapshots[entry.config.index] ?: return@mapNotNull null
            if (!snapshot.inertial) return@mapNotNull null
            val action = entry.action ?: return@mapNotNull null
            if (!action.active) return@mapNotNull null
            val weight = entry.effectiveWeight
            if (!weight.isFinite()) return@mapNotNull null
            snapshot to weight.coerceIn(0f, 1f)
        }.minByOrNull { (_, weight) -> weight } ?: return rootMotion
        val (snapshot, weight) = active
        return InertialBlendCalculator.applyRootMotion(
            currentRootMotion = rootMotion,
            animationRootMotion = snapshot.rootMotion,
            alpha = weight
        )
    }

    private fun rememberRootMotion(rootMotion: RootMotionData) {
        lastRootMotion = rootMotion
    }

    /**
     * previousBasePose takes the old lastBasePose before it is replaced, which keeps a two-frame
     * history for inertial blending.
     */
    private fun rememberBase(basePose: PoseData, base: NodeOutput?) {
        previousBasePose = lastBasePose?.deepCopy()
        lastBasePose = basePose.deepCopy()
        lastBaseRootMotion = base?.rootMotion ?: RootMotionData.ZERO
        lastBaseAction = base.mixerPlaybackData()
    }

    /**
     * A runtime weight wins when present. Otherwise FIXED uses its raw weight, and CONDITION uses
     * its max weight while the condition holds.
     */
    private fun resolveEntryEvaluateWeight(
        index: Int,
        context: GraphContext,
        entryWeights: Map<Int, Float>?
    ): Float {
        entryWeights?.get(index)?.let { return it.coerceIn(0f, 1f) }
        return when (resolveEntryWeightMode(index, context)) {
            EntryWeightMode.FIXED -> resolveRawEntryWeight(index, context)
            EntryWeightMode.CONDITION -> if (entryConditionSatisfied(index, context)) resolveEntryMaxWeight(index, context) else 0f
            // Trigger entries get no evaluate weight of their own.
            EntryWeightMode.TRIGGER -> 0f
        }.coerceIn(0f, 1f)
    }

    /**
     * Returns 0 while the action is in its exit window, unless the entry is an authored
     * contribution. CONDITION and TRIGGER additionally need the session to be shown.
     */
    private fun resolveEntryTargetWeight(
        index: Int,
        intent: EntryPlaybackIntent,
        session: EntryPlaybackSession,
        action: ActiveAnimationData?
    ): Float {
        if (index !in lastEntryContributionWeights && action?.startsLayerExitFade() == true) return 0f
        val active = when (intent.mode) {
            EntryWeightMode.FIXED -> intent.targetWhenActive
            EntryWeightMode.CONDITION -> if (intent.conditionSatisfied && session.visible) intent.targetWhenActive else 0f
            EntryWeightMode.TRIGGER -> if (session.visible) intent.targetWhenActive else 0f
        }
        return active.coerceIn(0f, 1f)
    }

    /**
     * Authored contributions change instantly. A falling weight uses the replacement's in-duration
     * when known, and otherwise the action's or cached out-duration. A rising weight uses the
     * in-duration, and an unchanged one gives 0.
     */
    private fun resolveEntryWeightTransitionDuration(
        target: Float,
        current: Float,
        action: ActiveAnimationData?,
        cachedInDuration: Float?,
        cachedOutDuration: Float?,
        replacementInDuration: Float?,
        authoredContribution: Boolean
    ): Float {
        if (authoredContribution) return 0f
        val duration = when {
            target < current && replacementInDuration != null -> replacementInDuration
            target > current -> action?.inTransitionTime ?: cachedInDuration ?: 0f
            target < current -> action?.outTransitionTime ?: cachedOutDuration ?: 0f
            else -> 0f
        }
        return duration.sanitizedTransitionDuration()
    }

    /**
     * Moves linearly by delta over duration on each call: current 0.2, target 1, duration 0.25 and
     * delta 0.05 give 0.4. A zero duration or delta jumps to the target, and a non-finite current
     * starts from the target.
     */
    private fun moveEntryWeightTowards(current: Float, target: Float, duration: Float, deltaTime: Float): Float {
        val safeTarget = target.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f
        val safeCurrent = current.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: safeTarget
        val safeDuration = duration.takeIf { it.isFinite() && it > 0f } ?: 0f
        val safeDelta = deltaTime.takeIf { it.isFinite() && it > 0f } ?: 0f
        if (safeDuration <= 0f || safeDelta <= 0f) return safeTarget
        val step = safeDelta / safeDuration
        return when {
            safeCurrent < safeTarget -> (safeCurrent + step).coerceAtMost(safeTarget)
            safeCurrent > safeTarget -> (safeCurrent - step).coerceAtLeast(safeTarget)
            else -> safeTarget
        }.coerceIn(0f, 1f)
    }

    /**
     * A zero duration ends the fade at once, and a zero delta leaves the weight unchanged.
     * Otherwise it subtracts startWeight times delta over duration, never going below 0.
     */
    private fun moveReplacementWeightTowardsZero(current: Float, startWeight: Float, duration: Float, deltaTime: Float): Float {
        val safeCurrent = current.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f
        val safeStart = startWeight.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: safeCurrent
        val safeDuration = duration.takeIf { it.isFinite() && it > 0f } ?: return 0f
        val safeDelta = deltaTime.takeIf { it.isFinite() && it > 0f } ?: return safeCurrent
        return (safeCurrent - safeStart * safeDelta / safeDuration).coerceAtLeast(0f)
    }

    private fun Float.sanitizedTransitionDuration(): Float {
        return takeIf { it.isFinite() && it > 0f } ?: 0f
    }

    /**
     * Gives the final mixer weight for one evaluate after any snapshot has been captured. Authored
     * entries use their runtime weight. An incoming pose that just became ready with no
     * in-transition snaps to its target and zeroes its outgoing partners. A start with a timed
     * in-transition resets the weight to 0 so the fade begins from nothing, and anything else goes
     * through the exit-fade check.
     */
    private fun resolveEntryMixerWeightAfterSnapshotCapture(
        config: EntryConfig,
        action: ActiveAnimationData?,
        updateContext: UpdateContext?,
        incomingPoseReady: Boolean,
        authoredContribution: Boolean
    ): Float {
        val weight = config.weight.coerceIn(0f, 1f)
        if (authoredContribution) {
            return (runtimeEntryWeights[config.index] ?: weight).coerceIn(0f, 1f)
        }
        val session = playbackSessions[config.index]
        // remove returns true only if the entry was awaiting, so this fires once per wait.
        val startsAfterPoseReady = incomingPoseReady &&
            replacementPoseAwaitingIncoming.remove(config.index)
        if (startsAfterPoseReady && (action?.inTransitionTime ?: 0f).sanitizedTransitionDuration() == 0f) {
            val target = (runtimeEntryTargetWeights[config.index] ?: weight).coerceIn(0f, 1f)
            runtimeEntryWeights[config.index] = target
            if (updateContext != null) {
                writeMemory(
                    updateContext,
                    entryWeightMemoryKey(config.index),
                    target
                )
            }
            val completedOutgoing = replacementIncomingByOutgoing
                .filterValues { it == config.index }
                .keys
                .toList()
            completedOutgoing.forEach { outgoingIndex ->
                runtimeEntryTargetWeights[outgoingIndex] = 0f
                runtimeEntryWeights[outgoingIndex] = 0f
                replacementIncomingByOutgoing.remove(outgoingIndex)
                replacementOutgoingStartWeights.remove(outgoingIndex)
                if (updateContext != null) {
                    writeMemory(updateContext, entryWeightTargetMemoryKey(outgoingIndex), 0f)
                    writeMemory(updateContext, entryWeightMemoryKey(outgoingIndex), 0f)
                }
            }
            return target
        }
        val startsWithTimedAction = (session?.restartThisFrame == true || startsAfterPoseReady) &&
            action != null &&
            action.inTransitionTime.sanitizedTransitionDuration() > 0f &&
            weight > 0.0001f
        if (!startsWithTimedAction) {
            return resolveEntryMixerExitWeightAfterSnapshotCapture(config, action, updateContext, weight)
        }
        val previous = runtimeEntryWeights[config.index] ?: 0f
        val target = runtimeEntryTargetWeights[config.index] ?: weight
        // A start whose weight is already rising toward its target is left to fade rather than
        // being reset.
        if (!startsAfterPoseReady && previous < target - 0.0001f) {
            return resolveEntryMixerExitWeightAfterSnapshotCapture(config, action, updateContext, weight)
        }
        runtimeEntryWeights[config.index] = 0f
        if (updateContext != null) {
            writeMemory(updateContext, entryWeightMemoryKey(config.index), 0f)
        }
        return 0f
    }

    /**
     * When the action is in its exit window and the stored target is still above 0.0001, steps the
     * weight toward 0 by the out-transition and zeroes the target in fields and memory. Weight 1,
     * out-transition 0.5 seconds and delta 0.05 give 0.9.
     */
    private fun resolveEntryMixerExitWeightAfterSnapshotCapture(
        config: EntryConfig,
        action: ActiveAnimationData?,
        updateContext: UpdateContext?,
        weight: Float
    ): Float {
        if (action == null || !action.startsLayerExitFade()) return weight
        if ((runtimeEntryTargetWeights[config.index] ?: weight) <= 0.0001f) return weight
        val nextWeight = moveEntryWeightTowards(
            current = weight,
            target = 0f,
            duration = action.outTransitionTime.sanitizedTransitionDuration(),
            deltaTime = updateContext?.animationDeltaTime ?: 0f
        )
        runtimeEntryTargetWeights[config.index] = 0f
        runtimeEntryWeights[config.index] = nextWeight
        if (updateContext != null) {
            writeMemory(updateContext, entryWeightTargetMemoryKey(config.index), 0f)
            writeMemory(updateContext, entryWeightMemoryKey(config.index), nextWeight)
        }
        return nextWeight
    }

    /**
     * Ends a replacement. The outgoing entry's weight and target become 0, and its session, if
     * any, is stored inactive and hidden with release requested and reason "replacement_complete".
     */
    private fun completeOutgoingReplacement(
        outgoingIndex: Int,
        incomingIndex: Int,
        updateContext: UpdateContext
    ) {
        runtimeEntryTargetWeights[outgoingIndex] = 0f
        runtimeEntryWeights[outgoingIndex] = 0f
        playbackSessions[outgoingIndex]?.let { session ->
            writePlaybackSession(
                updateContext,
                outgoingIndex,
                session.copy(
                    active = false,
                    visible = false,
                    restartThisFrame = false,
                    releaseRequested = true,
                    releaseReason = "replacement_complete"
                )
            )
        }
        replacementIncomingByOutgoing.remove(outgoingIndex)
        replacementOutgoingStartWeights.remove(outgoingIndex)
        writeMemory(updateContext, entryWeightTargetMemoryKey(outgoingIndex), 0f)
        writeMemory(updateContext, entryWeightMemoryKey(outgoingIndex), 0f)
    }

    // True when the action is leaving the layer, or a "once" action is within its out-transition of the end.
    private fun ActiveAnimationData.startsLayerExitFade(): Boolean {
        // An action still in the exiting phase, exitable, and neither active nor finished counts
        // as leaving the layer.
        if (phase == "exiting" && canExit && !active && !finished) return true
        if (finished && canExit && weight <= 0.0001f) return true
        if (phase == "exiting" && outTransitionTime > 0.0001f) return true
        if (outTransitionTime <= 0.0001f) return false
        val remainingUntilTerminal = remaining
        // With a positive out-transition, a "once" action counts once its remaining time is within
        // that transition; out-transition 0.2 and remaining 0.15 count.
        return playbackMode == "once" && remainingUntilTerminal <= outTransitionTime + 0.0001f
    }

    /**
     * Each field falls back to its default when memory holds nothing, and restartThisFrame is
     * always read back as false.
     */
    private fun readPlaybackSession(updateContext: UpdateContext, index: Int): EntryPlaybackSession {
        // Unknown or missing kind names fall back to SUSTAINED
        val kind = readMemory<String>(updateContext, entrySessionKindMemoryKey(index))
            ?.let { runCatching { PlaybackRequestKind.valueOf(it) }.getOrNull() }
            ?: PlaybackRequestKind.SUSTAINED
        val scope = PlaybackRequestScope(
            readMemory<Collection<String>>(updateContext, entrySessionScopeBonesMemoryKey(index))?.toSet() ?: emptySet(),
            readMemory<Boolean>(updateContext, entrySessionScopeInvertedMemoryKey(index)) ?: false
        )
        return EntryPlaybackSession(
            active = readMemory<Boolean>(updateContext, entrySessionActiveMemoryKey(index)) ?: false,
            visible = readMemory<Boolean>(updateContext, entrySessionVisibleMemoryKey(index)) ?: false,
            restartThisFrame = false,
            releaseRequested = readMemory<Boolean>(updateContext, entrySessionReleaseRequestedMemoryKey(index)) ?: false,
            sequence = readMemory<Long>(updateContext, entrySessionSequenceMemoryKey(index)) ?: 0L,
            kind = kind,
            scope = scope,
            releaseReason = readMemory<String>(updateContext, entrySessionReleaseReasonMemoryKey(index)) ?: ""
        )
    }

    private fun resolveEntryPlaybackScope(index: Int, context: GraphContext): PlaybackRequestScope {
        return PlaybackRequestScope(
            resolveBoneMask(resolveEntryMask(index, context), context.modelController.model?.origin),
            resolveEntryMaskInverted(index, context)
        )
    }

    private fun resolveEntryRequestKind(mode: EntryWeightMode, action: ActiveAnimationData?): PlaybackRequestKind {
        if (action?.playbackMode == "once") return PlaybackRequestKind.ONE_SHOT
        return if (mode == EntryWeightMode.TRIGGER) PlaybackRequestKind.ONE_SHOT else PlaybackRequestKind.SUSTAINED
    }

    /**
     * No action never keeps a session, and neither does a finished exitable one. An active action
     * does; otherwise the session is kept only when the action cannot exit.
     */
    private fun actionKeepsSessionAlive(action: ActiveAnimationData?): Boolean {
        return when {
            action == null -> false
            action.finished && action.canExit -> false
            action.active -> true
            else -> !action.canExit
        }
    }

    /**
     * Writes the field and every memory key together, so readPlaybackSession sees the same session
     * on the next update.
     */
    private fun writePlaybackSession(updateContext: UpdateContext, index: Int, session: EntryPlaybackSession) {
        playbackSessions[index] = session
        writeMemory(updateContext, entrySessionActiveMemoryKey(index), session.active)
        writeMemory(updateContext, entrySessionVisibleMemoryKey(index), session.visible)
        writeMemory(updateContext, entryTriggerRestartMemoryKey(index), session.restartThisFrame)
        writeMemory(updateContext, entrySessionReleaseRequestedMemoryKey(index), session.releaseRequested)
        writeMemory(updateContext, entrySessionSequenceMemoryKey(index), session.sequence)
        writeMemory(updateContext, entrySessionKindMemoryKey(index), session.kind.name)
        writeMemory(updateContext, entrySessionScopeBonesMemoryKey(index), session.scope.boneMask.toList())
        writeMemory(updateContext, entrySessionScopeInvertedMemoryKey(index), session.scope.maskInverted)
        writeMemory(updateContext, entrySessionReleaseReasonMemoryKey(index), session.releaseReason)
    }

    /**
     * The clock lives in update memory, so each start gets a strictly larger number, starting at
     * 1.
     */
    private fun nextPlaybackOrder(updateContext: UpdateContext): Long {
        val next = (readMemory<Long>(updateContext, "playback_order_clock") ?: 0L) + 1L
        writeMemory(updateContext, "playback_order_clock", next)
        return next
    }

    private fun staticPlaybackOrder(index: Int): Long {
        return index.toLong()
    }

    /**
     * The mode text is trimmed, lowercased, and has dashes turned into underscores, so "One-Shot"
     * maps to TRIGGER. Unrecognized text gives FIXED.
     */
    private fun resolveEntryWeightMode(index: Int, context: GraphContext): EntryWeightMode {
        val raw = firstNonBlank(
            getStringParameter(entryWeightModeParam(index), "", context),
            getStringParameter("entry${index}WeightMode", "", context)
        ).trim().lowercase(Locale.ROOT).replace('-', '_')
        return when (raw) {
            "trigger", "once", "one_shot", "\u89e6\u53d1", "\u77ac\u95f4\u542f\u7528\u4e00\u6b21" -> EntryWeightMode.TRIGGER
            "condition", "conditional", "\u6761\u4ef6", "\u6ee1\u8db3\u6761\u4ef6\u65f6\u542f\u7528" -> EntryWeightMode.CONDITION
            else -> EntryWeightMode.FIXED
        }
    }

    /**
     * A blank or missing condition means "always".
     */
    private fun resolveEntryCondition(index: Int): String {
        return firstNonBlank(
            getExpressionParameter(entryConditionParam(index), ""),
            getExpressionParameter("entry${index}Condition", "")
        ).ifBlank { "always" }
    }

    private fun entryConditionSatisfied(index: Int, context: GraphContext): Boolean {
        return entryConditionSatisfied(resolveEntryCondition(index), context)
    }

    private fun entryConditionSatisfied(condition: String, context: GraphContext): Boolean {
        return GraphConditionRules.evaluate(condition.ifBlank { "always" }, context, false)
    }

    private fun canUseSingleEntryFastPath(entry: EntryInput): Boolean {
        return !entry.config.additive && hasPoseData(entry) && maximumEffectiveWeight(entry) > 0.0001f
    }

    /**
     * ROOT_BONE gives the entry its weight only if its mask covers the root bone, while BLEND does
     * so whenever the entry has a visual output. Either way, weight 0.3 gives the base 0.7 and the
     * entry 0.3.
     */
    private fun singleEntryRootMotionSources(
        mode: RootMotionSourceMode,
        context: GraphContext,
        base: NodeOutput,
        entry: EntryInput,
    ): Array<Pair<NodeOutput?, Float>> {
        val entryWeight = entry.effectiveWeight.coerceIn(0f, 1f)
        val weights = when (mode) {
            RootMotionSourceMode.BASE -> BranchWeight(1f, emptyMap())
            RootMotionSourceMode.NONE -> BranchWeight(0f, emptyMap())
            RootMotionSourceMode.ROOT_BONE -> {
                val rootBone = rootMotionBoneName(context)
                if (entry.visualOutput != null && affectsBone(entry.config, rootBone)) {
                    BranchWeight(
                        baseWeight = (1f - entryWeight).coerceAtLeast(0f),
                        entryWeights = mapOf(entry.config.index to entryWeight)
                    )
                } else {
                    BranchWeight(1f, emptyMap())
                }
            }
            RootMotionSourceMode.BLEND -> {
                if (entry.visualOutput == null) {
                    BranchWeight(1f, emptyMap())
                } else {
                    BranchWeight(
                        baseWeight = (1f - entryWeight).coerceAtLeast(0f),
                        entryWeights = mapOf(entry.config.index to entryWeight)
                    )
                }
            }
        }
        return arrayOf(
            base to weights.baseWeight,
            entry.visualOutput to (weights.entryWeights[entry.config.index] ?: 0f)
        )
    }

    /**
     * Head look uses the entry's per-bone weight on the head bone, whose name comes from the model
     * or defaults to "head".
     */
    private fun singleEntryHeadLookSources(
        base: NodeOutput,
        entry: EntryInput,
        context: GraphContext,
    ): Array<Pair<NodeOutput?, Float>> {
        val headBone = context.modelController.model?.origin?.findBoneName("head") ?: "head"
        val entryWeight = if (entry.visualOutput != null && affectsBone(entry.config, headBone)) {
            weightForBone(entry, headBone)
        } else {
            0f
        }
        return arrayOf(
            base to (1f - entryWeight).coerceAtLeast(0f),
            entry.visualOutput to entryWeight
        )
    }

    /**
     * The base keeps full weight unless the entry carries a playback payload.
     */
    private fun singleEntryPlaybackSources(
        base: NodeOutput,
        entry: EntryInput,
    ): Array<Pair<NodeOutput?, Float>> {
        val entryWeight = entry.effectiveWeight.coerceIn(0f, 1f)
        val baseWeight = if (NodeOutput.playbackPayloadOf(entry.output) != null) {
            (1f - entryWeight).coerceAtLeast(0f)
        } else {
            1f
        }
        return arrayOf(base to baseWeight, entry.output to entryWeight)
    }

    /**
     * Override layers are blended in ascending order, each onto the result of the lower ones, and
     * additive entries go on top. Incoming replacement targets stay in even at zero weight.
     * Mismatched spaces throw IllegalArgumentException.
     */
    private fun blendEntries(basePose: PoseData, entries: List<EntryInput>): PoseData {
        val overrideEntries = entries.filterNot { it.config.additive }
        val additiveEntries = entries.filter { it.config.additive }

        val blendedOverride = overrideEntries
            .filter { hasPoseData(it) && (maximumEffectiveWeight(it) > 0f || replacementIncomingByOutgoing.containsValue(it.config.index)) }
            .groupBy { it.config.layer }
            .toSortedMap()
            .values
            .fold(basePose) { currentBase, layerEntries ->
                layerEntries.forEach { entry ->
                    val entryPose = entry.pose ?: return@forEach
                    require(currentBase.space == entryPose.space) {
                        "Cannot blend poses in different spaces: ${currentBase.space} vs ${entryPose.space}"
                    }
                }
                blendEntryGroup(currentBase, layerEntries)
            }

        return applyAdditiveEntries(blendedOverride, additiveEntries, overrideEntries)
    }

    private fun hasPoseData(entry: EntryInput): Boolean {
        return entry.pose?.boneTransforms?.isNotEmpty() == true
    }

    /**
     * Uses the per-bone contribution when present, and otherwise the whole effective weight.
     */
    private fun weightForBone(entry: EntryInput, boneName: String): Float {
        return entry.boneContributionWeights[boneName]?.coerceIn(0f, 1f)
            ?: entry.effectiveWeight.coerceIn(0f, 1f)
    }

    /**
     * The higher of the effective weight and any per-bone weight, so an entry with only per-bone
     * weights still counts as weighted.
     */
    private fun maximumEffectiveWeight(entry: EntryInput): Float {
        return maxOf(
            entry.effectiveWeight,
            entry.boneContributionWeights.values.maxOrNull() ?: 0f
        ).coerceIn(0f, 1f)
    }

    /**
     * Several entries on one layer apply per bone in playback order, each lerping over the result
     * so far, and a later full-weight entry replaces the bone outright. A live replacement group
     * is blended once, when its incoming entry is reached.
     */
    private fun blendEntryGroup(basePose: PoseData, group: List<EntryInput>): PoseData {
        if (group.size == 1) return blendSingleEntry(basePose, group.first())
        val blended = basePose.boneTransforms.toMutableMap()
        val boneNames = linkedSetOf<String>().apply {
            addAll(basePose.boneTransforms.keys)
            group.forEach { addAll(it.pose?.boneTransforms?.keys ?: emptySet()) }
        }
        // 有有效播放会话序号时按序号排序，否则退回静态播放顺序
        val orderedEntries = group.sortedWith(compareBy<EntryInput> { entry ->
            playbackSessions[entry.config.index]?.sequence?.takeIf { it > 0L } ?: staticPlaybackOrder(entry.config.index)
        }.thenBy { it.config.index })
        val replacementGroups = liveReplacementGroups(orderedEntries)
        val replacementOwnerByEntry = replacementGroups.flatMap { (incomingIndex, entries) ->
            entries.map { it.config.index to incomingIndex }
        }.toMap()
        boneNames.forEach { boneName ->
            var current = blended[boneName] ?: KeyAnimData()
            var touched = false
            orderedEntries.forEach { entry ->
                val replacementOwner = replacementOwnerByEntry[entry.config.index]
                if (replacementOwner != null) {
                    if (entry.config.index != replacementOwner) return@forEach
                    val involved = replacementGroups[replacementOwner].orEmpty()
                    val replaced = blendLiveReplacementBone(current, boneName, involved) ?: return@forEach
                    current = replaced
                    touched = true
                    return@forEach
                }

                val next = entry.pose?.boneTransforms?.get(boneName) ?: return@forEach
                if (!affectsBone(entry.config, boneName)) return@forEach
                val boneWeight = weightForBone(entry, boneName)
                if (boneWeight <= 0.0001f) return@forEach
                // For example, current A and next B at 0.25 give lerp(A, B, 0.25).
                current = if (boneWeight >= 0.9999f) next else blendWeightedTransforms(listOf(
                    WeightedTransform(current, 1f - boneWeight),
                    WeightedTransform(next, boneWeight)
                ))
                touched = true
            }
            if (touched) {
                blended[boneName] = current
            }
        }
        // Metadata is dropped from the group result.
        return PoseData(space = basePose.space, boneTransforms = blended, metadata = emptyMap())
    }

    /**
     * Blends one entry over the base pose. Without masks or per-bone weights the whole pose is
     * replaced or blended at once; otherwise each affected bone is blended on its own.
     */
    private fun blendSingleEntry(basePose: PoseData, entry: EntryInput): PoseData {
        val pose = entry.pose ?: return basePose
        require(basePose.space == pose.space) {
            "Cannot blend poses in different spaces: ${basePose.space} vs ${pose.space}"
        }
        val weight = entry.effectiveWeight.coerceIn(0f, 1f)
        // Uses the maximum weight so that an entry with only per-bone weights is not skipped.
        if (maximumEffectiveWeight(entry) <= 0.0001f) return basePose
        val fullWeight = weight >= 0.9999f
        // Without a mask or per-bone weights, full weight replaces the whole pose and a lower
        // weight blends whole poses.
        if (entry.boneContributionWeights.isEmpty() && entry.config.boneMask.isEmpty() && !entry.config.maskInverted) {
            return if (fullWeight) PoseData(basePose.space, pose.boneTransforms, emptyMap())
            else basePose.blend(pose, weight)
        }
        val blended = basePose.boneTransforms.toMutableMap()
        // An inverted mask can affect bones that only the base pose has
        val sourceBones = if (entry.config.maskInverted) {
            LinkedHashSet<String>().apply {
                addAll(basePose.boneTransforms.keys)
                addAll(pose.boneTransforms.keys)
            }
        } else {
            pose.boneTransforms.keys
        }
        sourceBones.forEach { boneName ->
            if (!affectsBone(entry.config, boneName)) return@forEach
            val transform = pose.boneTransforms[boneName] ?: return@forEach
            val boneWeight = weightForBone(entry, boneName)
            if (boneWeight <= 0.0001f) return@forEach
            blended[boneName] = if (boneWeight >= 0.9999f) {
                transform
            } else {
                (blended[boneName] ?: KeyAnimData()).lerp(transform, boneWeight.toDouble())
            }
        }
        return PoseData(basePose.space, blended, emptyMap())
    }

    /**
     * For each bone, adds the highest eligible additive entry at or above the bone's top override
     * layer onto the base pose, as an offset from the identity transform.
     */
    private fun applyAdditiveEntries(
        basePose: PoseData,
        additiveEntries: List<EntryInput>,
        overrideEntries: List<EntryInput>
    ): PoseData {
        val activeAdditives = additiveEntries.filter {
            hasPoseData(it) &&
                    (maximumEffectiveWeight(it) > 0f || replacementIncomingByOutgoing.containsValue(it.config.index))
        }.sortedWith(compareBy<EntryInput> { it.config.layer }.thenBy { it.config.index })
        if (activeAdditives.isEmpty()) return basePose

        val result = basePose.boneTransforms.toMutableMap()
        val boneNames = LinkedHashSet<String>().apply {
            addAll(basePose.boneTransforms.keys)
            activeAdditives.forEach { addAll(it.pose?.boneTransforms?.keys ?: emptySet()) }
        }
        for (boneName in boneNames) {
            // Int.MIN_VALUE when no override touches the bone, which lets every additive entry
            // apply.
            val baseLayer = highestOverrideLayerForBone(boneName, overrideEntries)
            val candidates = activeAdditives.filter {
                it.config.layer >= baseLayer &&
                        affectsBone(it.config, boneName) &&
                        it.pose?.boneTransforms?.containsKey(boneName) == true
            }
            // Only one additive entry applies per bone: the highest layer, then the highest index.
            val selected = candidates.maxWithOrNull(compareBy<EntryInput> { it.config.layer }.thenBy { it.config.index }) ?: continue
            val zeroReference = KeyAnimData()
            val role = result[boneName] ?: KeyAnimData()
            val replacementGroups = liveReplacementGroups(candidates)
            val replacementGroup = replacementGroups.entries.firstOrNull { (_, group) ->
                group.any { it.config.index == selected.config.index }
            }?.value
            // A live replacement group is blended from the default KeyAnimData reference and
            // applied at weight 1, since its member weights are already part of the blend.
            val selectedKey = if (replacementGroup != null) {
                blendLiveReplacementBone(zeroReference, boneName, replacementGroup)
            } else {
                selected.pose?.boneTransforms?.get(boneName)
            } ?: continue
            val selectedWeight = if (replacementGroup != null) 1f else weightForBone(selected, boneName)
            result[boneName] = addWeightedTransform(role, selectedKey, zeroReference, selectedWeight)
        }

        return PoseData(basePose.space, result, emptyMap())
    }

    private fun highestOverrideLayerForBone(boneName: String, entries: List<EntryInput>): Int {
        return entries.asSequence()
            .filter { affectsBone(it.config, boneName) }
            .filter { weightForBone(it, boneName) > 0.0001f }
            .map { it.config.layer }
            .maxOrNull() ?: Int.MIN_VALUE
    }

    /**
     * Adds the additive transform's offset from the reference onto the base, scaled by the weight.
     * Scale is applied as a ratio to the reference scale.
     */
    private fun addWeightedTransform(
        base: KeyAnimData,
        additive: KeyAnimData,
        reference: KeyAnimData,
        weight: Float
    ): KeyAnimData {
        // Position and rotation add the weighted offset, while scale multiplies. With reference
        // scale 1, additive 1.2 and weight 0.5, a base scale of 2 becomes 2 times 1.1, which is
        // 2.2. A zero reference component uses the additive scale directly.
        val safeWeight = weight.coerceIn(0f, 1f).toDouble()
        val scaleRelative = Vec3(
            if (reference.scale.x == 0.0) additive.scale.x else additive.scale.x / reference.scale.x,
            if (reference.scale.y == 0.0) additive.scale.y else additive.scale.y / reference.scale.y,
            if (reference.scale.z == 0.0) additive.scale.z else additive.scale.z / reference.scale.z
        )
        return KeyAnimData(
            position = base.position.add(additive.position.subtract(reference.position).scale(safeWeight)),
            rotation = base.rotation.add(additive.rotation.subtract(reference.rotation).scale(safeWeight)),
            scale = Vec3(
                base.scale.x * (1.0 + (scaleRelative.x - 1.0) * safeWeight),
                base.scale.y * (1.0 + (scaleRelative.y - 1.0) * safeWeight),
                base.scale.z * (1.0 + (scaleRelative.z - 1.0) * safeWeight)
            )
        )
    }

    /**
     * Builds a running weighted average by successive lerps. Weights 0.5, 0.25 and 0.25 lerp by
     * 0.25/0.75 and then 0.25/1, giving shares of 0.5, 0.25 and 0.25. With no positive weight the
     * result is a default KeyAnimData.
     */
    private fun blendWeightedTransforms(contributions: List<WeightedTransform>): KeyAnimData {
        val positive = contributions.filter { it.weight > 0.0001f }
        if (positive.isEmpty()) return KeyAnimData()
        var result = positive.first().transform
        var totalWeight = positive.first().weight.coerceAtLeast(0f)
        for (i in 1 until positive.size) {
            val contribution = positive[i]
            totalWeight += contribution.weight
            val alpha = if (totalWeight > 0.0001f) contribution.weight / totalWeight else 0f
            result = result.lerp(contribution.transform, alpha.toDouble())
        }
        return result
    }

    /**
     * Groups the candidates by replacement target: each incoming index present among them, together
     * with the entries replaced by it. A group is kept only while one of its outgoing entries still
     * has a live weight.
     */
    private fun liveReplacementGroups(candidates: List<EntryInput>): Map<Int, List<EntryInput>> {
        if (candidates.isEmpty() || replacementIncomingByOutgoing.isEmpty()) return emptyMap()
        val byIndex = candidates.associateBy { it.config.index }
        // Only incoming indices present among the candidates form groups.
        return replacementIncomingByOutgoing.values.toSet().mapNotNull { incomingIndex ->
            byIndex[incomingIndex] ?: return@mapNotNull null
            val group = candidates.filter { entry ->
                entry.config.index == incomingIndex ||
                        replacementIncomingByOutgoing[entry.config.index] == incomingIndex
            }
            // A group is kept only while some outgoing member still has positive effective weight.
            val hasActiveNonReplacementSource = group.any {
                it.config.index != incomingIndex && it.effectiveWeight > 0.0001f
            }
            if (!hasActiveNonReplacementSource) return@mapNotNull null
            incomingIndex to group
        }.toMap()
    }

    /**
     * Blends the group's transforms for one bone by their weights. When the total weight stays
     * below one, the lower transform fills the remainder.
     */
    private fun blendLiveReplacementBone(
        lowerTransform: KeyAnimData,
        boneName: String,
        entries: List<EntryInput>
    ): KeyAnimData? {
        // When the total is below 1, the lower transform fills the rest: outgoing 0.3 and incoming
        // 0.4 leave 0.3 to the lower transform.
        val replacements = entries.mapNotNull { entry ->
            if (!affectsBone(entry.config, boneName)) return@mapNotNull null
            val transform = entry.pose?.boneTransforms?.get(boneName) ?: return@mapNotNull null
            val weight = weightForBone(entry, boneName)
            if (weight <= 0.0001f) null else WeightedTransform(transform, weight)
        }
        if (replacements.isEmpty()) return null
        val totalWeight = replacements.sumOf { it.weight.toDouble() }.toFloat()
        val contributions = buildList {
            if (totalWeight < 0.9999f) {
                add(WeightedTransform(lowerTransform, 1f - totalWeight))
            }
            addAll(replacements)
        }
        return blendWeightedTransforms(contributions)
    }

    /**
     * ROOT_BONE uses whole effective weights layered over the root bone, ignoring per-bone
     * contributions. BLEND normalizes the effective weights of entries that have a visual output.
     */
    private fun resolveRootMotionWeights(
        mode: RootMotionSourceMode,
        context: GraphContext,
        entries: List<EntryInput>,
    ): BranchWeight {
        return when (mode) {
            RootMotionSourceMode.BASE -> BranchWeight(
                baseWeight = 1f,
                entryWeights = emptyMap()
            )

            RootMotionSourceMode.NONE -> BranchWeight(
                baseWeight = 0f,
                entryWeights = emptyMap()
            )

            RootMotionSourceMode.ROOT_BONE -> {
                val rootBoneName = rootMotionBoneName(context)
                layeredBoneWeights(
                    boneName = rootBoneName,
                    entries = entries,
                    useBoneContribution = false
                )
            }

            RootMotionSourceMode.BLEND -> {
                val entryWeights = entries
                    .filter { it.visualOutput != null }
                    .associate { it.config.index to it.effectiveWeight }
                    .filterValues { it > 0f }
                normalizeEntryWeights(entryWeights)
            }
        }
    }

    private fun rootMotionSources(
        base: NodeOutput,
        entries: List<EntryInput>,
        weights: BranchWeight
    ): Array<Pair<NodeOutput?, Float>> {
        return buildList {
            add(base to weights.baseWeight)
            entries.forEach { entry ->
                add(entry.visualOutput to (weights.entryWeights[entry.config.index] ?: 0f))
            }
        }.toTypedArray()
    }

    /**
     * The config comes from the authorized blend, and a NONE mode on it becomes EVERYTHING. The
     * axes are the union of the authorized sources that have weight, and blendWeight is fixed at
     * 1.
     */
    private fun blendRootMotionConfig(
        mode: RootMotionSourceMode,
        sources: Array<Pair<NodeOutput?, Float>>
    ): RootMotionConfig? {
        if (mode == RootMotionSourceMode.NONE) return null
        val selectedConfig = NodeOutput.blendAuthorizedRootMotionConfig(*sources) ?: return null
        val mode = selectedConfig.rootMotionMode.takeIf { it != RootMotionMode.NONE } ?: RootMotionMode.EVERYTHING
        val axes = sources
            .asSequence()
            .filter { it.first?.rootMotionAuthorized == true && it.second > 0f }
            .mapNotNull { it.first?.rootMotionConfig?.axisMask }
            .fold(AxisMask.NONE) { left, right -> mergeAxisMasks(left, right) }
        return selectedConfig.copy(
            enabled = true,
            axisMask = axes,
            blendWeight = 1.0,
            rootMotionMode = mode,
        )
    }

    private fun headLookSources(
        base: NodeOutput,
        entries: List<EntryInput>,
        context: GraphContext
    ): Array<Pair<NodeOutput?, Float>> {
        val model = context.modelController.model
        val headBone = model?.origin?.findBoneName("head") ?: "head"
        val weights = layeredBoneWeights(headBone, entries)
        return buildList {
            add(base to weights.baseWeight)
            entries.forEach { entry ->
                add(entry.visualOutput to (weights.entryWeights[entry.config.index] ?: 0f))
            }
        }.toTypedArray()
    }

    // One entry's weight on a bone for layered blending: its per-bone contribution when bone
    // contributions are used, otherwise its whole effective weight.
    private fun layeredBoneWeightsResolvedWeight(
        entry: EntryInput,
        useBoneContribution: Boolean,
        node: LayerMixerNode,
        boneName: String,
    ): Float = if (useBoneContribution) node.weightForBone(entry, boneName) else entry.effectiveWeight.coerceIn(0f, 1f)

    /**
     * Layer 0 at 0.5 followed by layer 1 at 0.6 gives base 0.2, the layer 0 entry 0.2 and the
     * layer 1 entry 0.6. A layer totalling 1.2 (0.8 plus 0.4) covers fully, and its entries get
     * about 0.667 and 0.333. Shares at or below 0.0001 are dropped.
     */
    private fun layeredBoneWeights(
        boneName: String,
        entries: List<EntryInput>,
        useBoneContribution: Boolean = true,
    ): BranchWeight {
        val entryWeights = LinkedHashMap<Int, Float>()
        var baseWeight = 1f
        // Layers are applied in ascending order; each layer covers the base and all lower layers.
        entries
            .filter { it.visualOutput != null && layeredBoneWeightsResolvedWeight(it, useBoneContribution, this, boneName) > 0f }
            .filter { affectsBone(it.config, boneName) }
            .groupBy { it.config.layer }
            .toSortedMap()
            .forEach { (_, layerEntries) ->
                val totalWeight = layerEntries
                    .sumOf { layeredBoneWeightsResolvedWeight(it, useBoneContribution, this, boneName).toDouble() }
                    .toFloat()
                    .coerceAtLeast(0f)
                if (totalWeight <= 0f) return@forEach

                val cover = totalWeight.coerceAtMost(1f)
                baseWeight *= 1f - cover
                entryWeights.keys.toList().forEach { index ->
                    entryWeights[index] = (entryWeights[index] ?: 0f) * (1f - cover)
                }

                layerEntries.forEach { entry ->
                    val boneWeight = layeredBoneWeightsResolvedWeight(entry, useBoneContribution, this, boneName)
                    val normalized = if (totalWeight > 1f) {
                        boneWeight / totalWeight
                    } else {
                        boneWeight
                    }
                    entryWeights[entry.config.index] = (entryWeights[entry.config.index] ?: 0f) + normalized
                }
            }

        return BranchWeight(
            baseWeight = baseWeight.coerceIn(0f, 1f),
            entryWeights = entryWeights.filterValues { it > 0.0001f }
        )
    }

    /**
     * Sums above 1 are normalized to 1 and the base gets nothing: 0.6 and 0.8 become about 0.43
     * and 0.57. Smaller sums leave the rest to the base, so a sum of 0.3 leaves 0.7.
     */
    private fun normalizeEntryWeights(rawEntryWeights: Map<Int, Float>): BranchWeight {
        val sum = rawEntryWeights.values.sum()
        return if (sum > 1f) {
            BranchWeight(
                baseWeight = 0f,
                entryWeights = rawEntryWeights.mapValues { (_, weight) -> weight / sum }
            )
        } else {
            BranchWeight(
                baseWeight = (1f - sum).coerceAtLeast(0f),
                entryWeights = rawEntryWeights
            )
        }
    }

    /**
     * A connected weight input wins and its value is cached. If the input later yields no number,
     * the cached value is reused; otherwise the four parameter spellings are tried, with 1 as the
     * default.
     */
    private fun resolveRawEntryWeight(index: Int, context: GraphContext): Float {
        getInputOrNull(entryWeightPort(index))?.let { input ->
            readFloat(input)?.coerceIn(0f, 1f)?.also {
                connectedEntryWeightCache[index] = it
                return it
            }
        }
        connectedEntryWeightCache[index]?.let { return it }

        return firstFinite(
            getFloatParameter(entryWeightPort(index), Float.NaN, context),
            getFloatParameter("entry${index}Weight", Float.NaN, context),
            getFloatParameter("layer${index}_weight", Float.NaN, context),
            getFloatParameter("layer${index}Weight", Float.NaN, context)
        )?.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 1f
    }

    private fun resolveEntryMaxWeight(index: Int, context: GraphContext): Float {
        return firstFinite(
            getFloatParameter(entryMaxWeightParam(index), Float.NaN, context),
            getFloatParameter("entry${index}MaxWeight", Float.NaN, context),
            getFloatParameter("layer${index}_max_weight", Float.NaN, context),
            getFloatParameter("layer${index}MaxWeight", Float.NaN, context)
        )?.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 1f
    }

    /**
     * Accepts a finite float value, any number, or numeric text; anything else gives null.
     */
    private fun readFloat(output: NodeOutput): Float? {
        output.floatValue?.takeIf { it.isFinite() }?.let { return it }
        val value = output.anyValue
        return when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }?.takeIf { it.isFinite() }
    }

    /**
     * Unrecognized or missing text gives ROOT_BONE.
     */
    private fun resolveRootMotionSourceMode(context: GraphContext): RootMotionSourceMode {
        val raw = firstNonBlank(
            getStringParameter("root_motion_source", "", context),
            getStringParameter("rootMotionSource", "", context)
        )
            .trim()
            .lowercase()
            .replace('-', '_')
        return when (raw) {
            "base", "main", "base_pose" -> RootMotionSourceMode.BASE
            "none", "zero", "ignore" -> RootMotionSourceMode.NONE
            "blend", "weighted", "layers", "entry_weights", "mixed", "layer_weights",
            "entry_weight", "layer_weight" -> RootMotionSourceMode.BLEND
            else -> RootMotionSourceMode.ROOT_BONE
        }
    }

    /**
     * Takes the root bone name from the controller, uses "root" when it is blank, and maps the
     * name through the model when one is present.
     */
    private fun rootMotionBoneName(context: GraphContext): String {
        val model = context.modelController.model?.origin
        val rootName = context.animController
            .resolveRootMotionBoneName(model, null)
            .takeIf { it.isNotBlank() }
            ?: "root"
        return model?.findBoneName(rootName) ?: rootName
    }

    private data class BaseReturnResult(
        val pose: PoseData,
        val mode: String,
        val blending: Boolean
    )

    /**
     * The cache is cleared whenever a different model instance is passed. Names are split on
     * comma, semicolon or newline and mapped through the model, so "Head; arm_l" gives two names.
     */
    private fun resolveBoneMask(mask: String, model: OModel?): Set<String> {
        val currentModel = model
        if (cachedMaskModel !== currentModel) {
            cachedMaskModel = currentModel
            cachedBoneMasks.clear()
        }
        return cachedBoneMasks.getOrPut(mask) {
            mask
                .split(',', ';', '\n')
                .mapNotNull { name -> name.trim().takeIf { it.isNotEmpty() } }
                .map { name -> model?.findBoneName(name) ?: name }
                .toSet()
        }
    }

    /**
     * An empty mask affects every bone whether or not it is inverted, and name matching ignores
     * case.
     */
    private fun affectsBone(config: EntryConfig, boneName: String): Boolean {
        if (config.boneMask.isEmpty()) return true
        val selected = config.boneMask.any { it.equals(boneName, ignoreCase = true) }
        return if (config.maskInverted) !selected else selected
    }

    private fun rememberCompositePose(pose: PoseData) {
        previousCompositePose = lastCompositePose
        lastCompositePose = pose.deepCopy()
    }

    /**
     * An axis is enabled when either side enables it.
     */
    private fun mergeAxisMasks(left: AxisMask, right: AxisMask): AxisMask {
        return AxisMask(
            x = left.x || right.x,
            y = left.y || right.y,
            z = left.z || right.z,
            yaw = left.yaw || right.yaw
        )
    }

    /**
     * "entry3" and "layer3" both give 3, while "entry3_weight" gives null because "_" is not a
     * digit.
     */
    private fun entryPosePortIndex(portName: String): Int? =
        indexedPortIndex(portName, "entry") ?: indexedPortIndex(portName, "layer")

    // Treats the port as connected while the graph is not yet available or nothing targets this node.
    private fun entryPosePortConnected(index: Int): Boolean {
        val entryPort = entryPosePort(index)
        val legacyPort = "layer$index"
        val connections = try {
            graphInstance.definition.connections.filter { it.targetNode == id }
        } catch (_: UninitializedPropertyAccessException) {
            return true
        }
        if (connections.isEmpty()) return true
        return connections.any { it.targetPort == entryPort || it.targetPort == legacyPort }
    }

    private fun entryWeightPortIndex(portName: String): Int? =
        indexedPortIndex(portName, "entry", "_weight") ?: indexedPortIndex(portName, "layer", "_weight")

    // Parses the decimal digits between prefix and suffix; indices of 16 or more are rejected.
    private fun indexedPortIndex(portName: String, prefix: String, suffix: String = ""): Int? {
        if (!portName.startsWith(prefix) || !portName.endsWith(suffix)) return null
        val start = prefix.length
        val end = portName.length - suffix.length
        // An empty digit run, as in "entry", gives null.
        if (start >= end) return null
        var value = 0
        for (index in start until end) {
            val digit = portName[index] - '0'
            if (digit !in 0..9) return null
            value = value * 10 + digit
            // Checked after each digit, so "entry100" is rejected as soon as it reaches 10.
            if (value >= MAX_ENTRIES) return null
        }
        return value
    }

    /**
     * Shares given to the base and to each entry index in a root-motion or head-look blend.
     */
    private data class BranchWeight(
        /** 入口层基础权重之和；候选普通权重、Auto作用域总量与断开补偿都基于它。 */
        val baseWeight: Float,
        /** Auto入口的私有逐骨作用域权重；无Auto时为空，不影响其他骨骼。 */
        val entryWeights: Map<Int, Float>
    )


    private data class WeightedTransform(
        val transform: KeyAnimData,
        val weight: Float
    )
}

/**
 * Playback data for the mixer's own bookkeeping. An output that carries a contribution weight
 * yields none.
 */
private fun NodeOutput?.mixerPlaybackData(): ActiveAnimationData? {
    val output = this ?: return null
    if (output.contributionWeight != null) {
        return null
    }
    return ActiveAnimationData.fromAny(output.anyValue)
}
