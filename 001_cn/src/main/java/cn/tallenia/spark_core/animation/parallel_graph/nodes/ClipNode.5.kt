package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchSource
import cn.tallenia.spark_core.animation.anim.AnimNotifyPlayerSnapshot
import cn.tallenia.spark_core.animation.anim.origin.AnimIndex
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.AnimationFlowTrace
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphUpdateMode
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.abs

/**
 * Graph node that lazily builds one AnimInstance by animation name and drives its server-side
 * notify snapshots.
 */
class ClipNode : NodeInstance() {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(ClipNode::class.java)
    }

    // 持有的动画实例（懒初始化）
    private var animInstance: AnimInstance? = null
    
    // 动画名称
    private var animationName: String = ""
    private var sourceModelIndex: ModelIndex? = null
    private var sourceModelOrigin: OModel? = null

    // 播放速率
    private var playSpeed: Float = 1.0f
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP
    private var clipTag: String? = null
    private var transitionMode: AnimInstance.TransitionMode = AnimInstance.TransitionMode.CROSS_FADE

    // Cross-Fade 过渡时间
    private var inTransitionTime: Float = 0.15f
    private var outTransitionTime: Float = 0.15f
    private var lastHandledAnimationRequestToken: String? = null
    private var activeAnimationRequestName: String? = null
    private var diagnosticAnimationRequestName: String? = null
    private var diagnosticNotifySnapshotLogCount: Int = 0
    private var playbackSerial = 0L
    private var lastClipNotifySnapshotTraceSignature = ""

    /**
     * Turns a per-step move delta into a non-negative rate. Example: 0.05 over 0.05 s gives 1.0,
     * and -0.1 over 0.05 s gives 2.0. A non-finite delta, or one within 0.0001 of zero, gives 0.
     */
    private fun resolveFixedSampleNotifyPlayRate(moveDelta: Float, deltaTimeSeconds: Float): Float {
        val safeMoveDelta = moveDelta.takeIf { it.isFinite() } ?: 0f
        if (abs(safeMoveDelta) <= 0.0001f) return 0f
        // A delta time that is non-finite or at most 1e-6 is not divided by. The delta's magnitude
        // is returned as the rate instead.
        val safeDeltaTime = deltaTimeSeconds.takeIf { it.isFinite() && it > 0.000001f } ?: return abs(safeMoveDelta)
        return abs(safeMoveDelta / safeDeltaTime)
    }

    private fun publishServerNotifySnapshot(
        ctx: UpdateContext,
        graphContext: GraphContext,
        inst: AnimInstance,
        effectivePlayRate: Float,
        active: Boolean
    ) {
        val level = graphContext.animatable.animLevel ?: return
        // Notify snapshots are published from the server side only.
        if (level.isClientSide) return
        val canGenerateNotifies = graphContext.animController.shouldGenerateSyncGroupNotifies(inst)
        val triggerWeight = if (active) {
            // Takes the larger of the context weight and the node weight, clamped to 0..1. NaN or
            // infinity gives 0, and an inactive clip always gets 0.
            maxOf(ctx.weight, weight).takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
        } else {
            0f
        }
        val notifySnapshot = inst.registeredNotifiesSnapshot()
        traceClipNotifySnapshot(
            ctx = ctx,
            graphContext = graphContext,
            inst = inst,
            effectivePlayRate = effectivePlayRate,
            active = active,
            effectiveActive = active && effectivePlayRate > 0f,
            canGenerateNotifies = canGenerateNotifies,
            triggerWeight = triggerWeight,
            notifyCount = notifySnapshot.size
        )
        if (
            SparkRuntimeDiagnostics.animationRequestTraceEnabled() &&
            logger.isDebugEnabled
        ) {
            // Falls back to the diagnostic request name when no active request is set.
            val requestName = activeAnimationRequestName ?: diagnosticAnimationRequestName
            if (
                shouldLogComboTrace(requestName) &&
                diagnosticNotifySnapshotLogCount < 80
            ) {
                val hasComboNotify = notifySnapshot.any { it.notifyName.equals("ComboWindow", ignoreCase = true) }
                diagnosticNotifySnapshotLogCount++
                logger.debug(
                    "[ComboTraceNotifySnapshot] side={} entity={} gameTick={} graph={} clip={} animation={} clipTag={} request={} token={} active={} effectiveActive={} playRate={} triggerWeight={} nodeWeight={} instanceWeight={} sampleTime={} maxLength={} isAttack={} isDamaged={} upperBodyWeight={} comboWeights={} notifyCount={} hasComboWindow={} logIndex={} thread={}",
                    graphSide(graphContext),
                    graphEntityId(graphContext),
                    graphGameTick(graphContext),
                    graphInstance.definition.id,
                    definition.id,
                    animationName,
                    describeDiagnosticValue(clipTag),
                    describeDiagnosticValue(requestName),
                    lastHandledAnimationRequestToken ?: "null",
                    active,
                    active && effectivePlayRate > 0f,
                    formatTraceFloat(effectivePlayRate),
                    formatTraceFloat(triggerWeight),
                    formatTraceFloat(weight),
                    formatTraceFloat(inst.currentWeight),
                    formatTraceFloat(inst.typedTime),
                    formatTraceFloat(inst.maxLength),
                    formatTraceFloat(diagnosticFloat(graphContext, "isAttack")),
                    formatTraceFloat(diagnosticFloat(graphContext, "isDamaged")),
                    formatTraceFloat(diagnosticFloat(graphContext, "spark.attack.upper_body_weight")),
                    comboWeightsSummary(graphContext),
                    notifySnapshot.size,
                    hasComboNotify,
                    diagnosticNotifySnapshotLogCount,
                    Thread.currentThread().name
                )
            }
        }
        // This is published on every call, whether or not logging is on. It reports active only
        // when the play rate is above zero, so a weighted but paused clip reports inactive.
        graphContext.animController.publishServerAnimNotifyPlayer(
            AnimNotifyPlayerSnapshot(
                runtimeId = "${graphInstance.definition.id}:${definition.id}",
                dispatchSource = AnimNotifyDispatchSource.QUEUED_CLIP,
                currentAnimIndex = inst.animIndex,
                currentAnimationLength = inst.maxLength,
                currentLoop = inst.effectiveLoop,
                currentAnimName = lastHandledAnimationRequestToken,
                currentTime = inst.time,
                sampleTime = inst.typedTime,
                playRate = effectivePlayRate,
                triggerWeight = triggerWeight,
                nodeWeight = 0f,
                syncGroupName = definition.id,
                graphNodeId = definition.id,
                active = active && effectivePlayRate > 0f,
                registeredNotifies = notifySnapshot,
                notifyContext = ctx.notifyContext,
                lastGameTime = level.gameTime,
                animInstance = inst,
                canGenerateNotifies = canGenerateNotifies
            )
        )
    }

    private fun traceClipNotifySnapshot(
        ctx: UpdateContext,
        graphContext: GraphContext,
        inst: AnimInstance,
        effectivePlayRate: Float,
        active: Boolean,
        effectiveActive: Boolean,
        canGenerateNotifies: Boolean,
        triggerWeight: Float,
        notifyCount: Int
    ) {
        // Both checks come first, so the signature is not built when tracing is off.
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        // 仅在快照内容变化时输出日志
        val signature = listOf(
            traceRuntimeIdentity(graphContext, ctx),
            definition.id,
            animationName,
            clipTag.orEmpty(),
            active,
            effectiveActive,
            canGenerateNotifies,
            formatTraceFloat(effectivePlayRate),
            formatTraceFloat(triggerWeight),
            formatTraceFloat(weight),
            formatTraceFloat(inst.currentWeight),
            formatTraceFloat(inst.typedTime),
            formatTraceFloat(inst.maxLength),
            inst.state,
            inst.effectiveLoop,
            playbackSerial,
            lastHandledAnimationRequestToken.orEmpty(),
            notifyCount
        ).joinToString("|")
        // Only logs when the joined signature differs from the last one. A change only in a field
        // outside the signature gives no new line.
        if (signature == lastClipNotifySnapshotTraceSignature) return
        lastClipNotifySnapshotTraceSignature = signature
        logger.debug(
            "[AnimFlow:ClipNotifySnapshot] rt={} clip={} animation={} tag={} request={} token={} state={} loop={} serial={} active={} effectiveActive={} generate={} playRate={} triggerWeight={} nodeWeight={} instanceWeight={} sampleTime={} maxLength={} notifyCount={} playbackRelease={} updateMode={} force={} thread={}",
            traceRuntimeIdentity(graphContext, ctx),
            definition.id,
            animationName,
            clipTag.orEmpty().ifBlank { "-" },
            activeAnimationRequestName ?: diagnosticAnimationRequestName ?: "-",
            lastHandledAnimationRequestToken ?: "-",
            inst.state,
            inst.effectiveLoop,
            playbackSerial,
            active,
            effectiveActive,
            canGenerateNotifies,
            formatTraceFloat(effectivePlayRate),
            formatTraceFloat(triggerWeight),
            formatTraceFloat(weight),
            formatTraceFloat(inst.currentWeight),
            formatTraceFloat(inst.typedTime),
            formatTraceFloat(inst.maxLength),
            notifyCount,
            ctx.playbackRelease,
            ctx.updateMode,
            ctx.forceUpdate,
            Thread.currentThread().name
        )
    }

    private fun resolveStateMachinePlayRate(ctx: UpdateContext, graphContext: GraphContext?): Float {
        // REUSE updates always get rate 0, whatever the parameters say.
        if (ctx.updateMode == GraphUpdateMode.REUSE) return 0f
        val machineId = ctx.notifyContext?.stateMachineId
            ?.takeIf { it.isNotBlank() }
        if (machineId != null) {
            val machineSpecificKey = "stateMachine.playRate.$machineId"
            // Lookup order is the machine-specific key, then the shared key, then 1. An unusable
            // value at either key falls through to the next step.
            return readPlayRate(graphContext?.getGraphParameter(machineSpecificKey))
                ?: readPlayRate(graphContext?.getGraphParameter("stateMachine.playRate"))
                ?: 1f
        }
        return 1f
    }

    private fun readPlayRate(value: Any?): Float? {
        val float = when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }
        // Rejects negative, NaN, infinite and unparsable values. Zero is accepted as a valid rate.
        if (float == null || !float.isFinite() || float < 0f) return null
        return float
    }

    private fun ensureAnimInstance(context: GraphContext): AnimInstance? {
        // Once built, the instance is cached and returned as is. Later changes to speed, mode or
        // transition fields are not applied by this method.
        animInstance?.let { return it }
        // With no animation name, nothing is built and every call returns null.
        if (animationName.isEmpty()) return null
        val startedAt = System.nanoTime()

        try {
            val currentModel = context.modelController.model
            val currentModelIndex = currentModel?.index
            // Prefers the stored index, then the current model's. The result is stored, so a later
            // model change does not retarget this clip.
            val modelIndex =
                sourceModelIndex
                    ?: currentModelIndex
                    ?: run {
                        logger.error("ClipNode ${definition.id}: 无法懒创建 AnimInstance，缺少 ModelIndex")
                        return null
                    }
            sourceModelIndex = modelIndex
            if (sourceModelOrigin == null) {
                // The live model's origin is used only when the indices match. Otherwise it is
                // looked up by index. Either way it is set only once.
                sourceModelOrigin = if (modelIndex == currentModelIndex) {
                    context.modelController.model?.origin
                } else {
                    OModel.getOrEmpty(modelIndex)
                }
            }

            // An unloaded set returns null without logging. Since nothing is cached, the next call
            // tries again.
            val animSet = OAnimationSet.getLoaded(modelIndex) ?: return null

            val anim = animSet.getAnimation(animationName)
                ?: run {
                    logger.error("ClipNode ${definition.id}: 动画 '$animationName' 不存在于模型 $modelIndex")
                    return null
                }

            // 创建 AnimInstance
            val instance = AnimInstance(
                context.animatable,
                AnimIndex(modelIndex, animationName)
            )
            // 初始播放速率
            instance.speed = playSpeed
            instance.loopOverride = loopForPlaybackMode(playbackMode)
            instance.selfDriving = true
            instance.transitionMode = transitionMode
            // 设置过渡时间（Cross-Fade 使用）
            instance.inTransitionTime = inTransitionTime
            instance.outTransitionTime = outTransitionTime
            
            // 设置动画参数
            instance.maxLength = anim.animationLength

            // The no-op refresh handler is set before the sync group binding.
            instance.onRefresh = {}
            refreshSyncGroupBinding(context, instance)

            val externalNotifies = createExternalNotifies()
            // External notifies either fully replace the animation's own notifies or are added to
            // them.
            if (replacesOriginNotifies()) {
                instance.replaceRegisteredNotifies(externalNotifies)
            } else {
                externalNotifies.forEach { instance.registerNotify(it) }
            }

            // The instance is cached only after full setup. Every earlier return leaves the field
            // null, so the next call retries.
            animInstance = instance
            return animInstance
        } finally {
            // Runs on success, early return and exception alike. 50_000_000 ns is 50 ms; only
            // slower builds are recorded.
            val durationNanos = System.nanoTime() - startedAt
            if (durationNanos >= 50_000_000L) {
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context,
                    graphInstance.definition.id,
                    "clip.createAnimInstance",
                    durationNanos,
                    "clip=${definition.id} animation=$animationName tag=${clipTag ?: "-"}"
                )
            }
        }
    }

}
