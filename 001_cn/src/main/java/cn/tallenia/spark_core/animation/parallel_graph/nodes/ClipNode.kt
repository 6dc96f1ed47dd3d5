/*
 * Plays one named animation clip as a node of a parallel animation graph. The node builds its
 * AnimInstance lazily, and each tick onUpdate reads parameters, handles requests and triggers,
 * applies fixed sampling, sets the playback weight, advances time and publishes status parameters
 * and server notify snapshots. onEvaluate then samples the pose. It computes a root-motion delta
 * for the root bone between the previous and the current time, strips root motion from the pose
 * and attaches lifecycle data. prevAnimTime, hasInitializedTime, the request tokens and the
 * one-shot flags persist across calls, so each tick's result depends on what the previous update
 * and evaluation left behind. The top-level functions resolve the source model, the
 * explicit-sample move and the previous root-motion time.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimNotify
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationTriggerData
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.parallel_graph.AnimationFlowTrace
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchContext
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchSource
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationWarmupDiagnostics
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import cn.tallenia.spark_core.animation.anim.AnimNotifyPlayerSnapshot
import cn.tallenia.spark_core.animation.anim.origin.AnimIndex
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphUpdateMode
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import kotlin.math.abs
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.util.RootMotionPoseStripper
import org.joml.Quaternionf
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchEvent
import cn.tallenia.spark_core.animation.anim.AnimNotifyEventBus
import cn.tallenia.spark_core.animation.anim.AnimNotifyEventNames
import cn.tallenia.spark_core.animation.anim.AnimNotifyPhase
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.minecraft.world.entity.Entity
import java.util.Locale
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSampling
import net.minecraft.resources.ResourceLocation

/**
 * Clip 节点。
 *
 * Graph node that drives an animation clip inside a parallel graph.
 *
 * Graph node that plays one named animation clip; it resolves its parameters and source model on
 * initialization, and onInitialize never assigns animInstance.
 *
 * A graph node that plays one named animation instance. Playback can be normal or pinned to a
 * fixed sample time.
 *
 * Graph node that lazily builds one AnimInstance by animation name and drives its server-side
 * notify snapshots.
 *
 * 片段节点。
 *
 * Graph node that evaluates one animation clip. The trace methods only log and never change
 * playback state.
 *
 * Graph node that samples one animation instance per evaluation and outputs its pose plus the
 * root-motion delta since the previous evaluation. The fields below persist across evaluations, so
 * each delta depends on the state left by the last call.
 */
open class ClipNode : NodeInstance() {
    /**
     * Declares UPDATE_STATEFUL as the node's only capability. The fields below keep playback,
     * request and root-motion state from one tick to the next, and the update and evaluate paths
     * both depend on that state.
     */
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    // 动画相关
    // 动画实例缓存
    // 持有的动画实例（懒初始化）
    // ========== 执行状态 ==========
    // ---- 运行时状态 ----
    // ====== 内部状态 ======
    private var animInstance: AnimInstance? = null

    /**
     * Set by onInitialize when the name is empty and the subclass does not sample externally. The
     * warning is then logged once, and resolving a non-empty name clears the flag again.
     */
    private var missingAnimationNameWarned = false

    // 上一帧的姿态
    private var lastPose: PoseData? = null

    /** 上一 tick 的动画时间。 */
    private var prevAnimTime: Float = 0f

    /** 是否已经记录过首次有效采样时间。 */
    private var hasInitializedTime: Boolean = false

    /** warn-once：缺失 root 骨骼的警告只输出一次。 */
    private var hasWarnedMissingRootBone: Boolean = false

    // 参数
    // 源模型信息
    // 动画名称
    /**
     * 动画名称。
     */
    // ---- 配置参数 ----
    // ====== 从 Definition 读取的参数缓存 ======
    private var animationName: String = ""

    /**
     * Set by onInitialize or rebindExternalAnimation, and null until a model is resolved.
     * ensureAnimInstance falls back to the current model's index and writes that index back here.
     */
    private var sourceModelIndex: ModelIndex? = null
    /**
     * Origin of the source model. onEvaluate uses it for root-motion sampling and uses the live
     * model's origin when this is null. When the source index equals the current model's index,
     * the live origin is stored rather than a lookup by index.
     */
    private var sourceModelOrigin: OModel? = null

    // 播放速率
    private var playSpeed: Float = 1f

    /**
     * Mirrors playbackMode == LOOP. onInitialize and the playback-mode refresh in onUpdate keep
     * the two in step, and the shown code reads it only for logging.
     */
    private var loopEnabled: Boolean = true

    /**
     * 播放模式。
     */
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP

    /**
     * 同步组名称。
     */
    private var syncGroupName: String? = null

    /**
     * 同步方式。
     */
    private var syncMethod: AnimInstance.SyncMethod = AnimInstance.SyncMethod.DO_NOT_SYNC

    /**
     * 同步角色。
     */
    private var syncRole: AnimInstance.SyncRole = AnimInstance.SyncRole.CAN_BE_LEADER

    /**
     * True when either the camelCase or the snake_case parameter is true. It is passed into
     * resolveEffectiveSyncGroupBinding together with the group, method and role.
     */
    private var overridePositionAsLeader: Boolean = false
    /**
     * Rebuilt from four parameter names on initialization and on every active update.
     * refreshSyncGroupBinding copies it onto the instance before the binding is resolved.
     */
    private var syncMarkerNameRemap: Map<String, String> = emptyMap()

    /**
     * 片段标签。
     */
    private var clipTag: String? = null

    /**
     * When true, onEvaluate strips yaw from the pose even if global root-motion stripping is off.
     * It does this through an AxisMask that sets only the yaw axis.
     */
    private var stripRootMotionPoseYaw: Boolean = false
    /**
     * Optional bone used for yaw stripping. It is null when both parameter spellings are blank,
     * and the stripper then decides the bone.
     */
    private var stripRootMotionPoseYawBone: String? = null

    /**
     * 是否固定采样。
     */
    private var fixedSampleActive: Boolean = false

    /**
     * The last resolved fixed sample time and phase, kept only for debug data. Both are reset to
     * null when no fixed sampling parameter is present.
     */
    private var lastFixedSampleTime: Float? = null
    private var lastFixedSamplePhase: Float? = null
    /**
     * When set, the fixed sample time is explicitFrame / explicitFrameRate, wrapped into the clip
     * length. For example, frame 45 at 30 fps samples 1.5 s.
     */
    private var useExplicitFrame: Boolean = false
    private var explicitFrame: Int = 0

    /**
     * resolveExplicitFrameRate only accepts rates above 1e-6, so the frame-to-time division never
     * divides by zero or by a negative rate.
     */
    private var explicitFrameRate: Float = 30f

    /**
     * Both spellings must be true for this to stay true, so either one set to false disables it.
     * When it is false, fixed sampling advances time, and notifies and root motion follow the jump
     * between samples.
     */
    private var teleportToExplicitTime: Boolean = true

    /**
     * Chooses the previous time used on the first fixed-sample tick, before hasInitializedTime is
     * set. EXPLICIT_TIME uses the sample itself, so no delta is produced. START_POSITION uses
     * fixedSampleStartPosition.
     */
    private var fixedSampleReinitializationBehavior: FixedSampleReinitializationBehavior =
        FixedSampleReinitializationBehavior.EXPLICIT_TIME

    /**
     * Start time for START_POSITION reinitialization, in seconds. It is wrapped into the clip
     * length when it is used.
     */
    private var fixedSampleStartPosition: Float = 0f

    /**
     * 固定采样时是否推进时间。
     */
    private var fixedSampleAdvancesTime: Boolean = false

    /**
     * transitionMode is applied on ordinary idle starts and on graph-driven releases.
     * requestTransitionMode is applied when a graph request, an action trigger or a pending
     * external token starts playback.
     */
    private var transitionMode: AnimInstance.TransitionMode = AnimInstance.TransitionMode.CROSS_FADE
    private var requestTransitionMode: AnimInstance.TransitionMode = AnimInstance.TransitionMode.CROSS_FADE
    // Cross-Fade 过渡时间
    /**
     * 进入过渡时间。
     */
    private var inTransitionTime: Float = DEFAULT_TRANSITION_TIME
    /**
     * 退出过渡时间。
     */
    private var outTransitionTime: Float = DEFAULT_TRANSITION_TIME
    /**
     * Read from the first present alias and passed on only through the lifecycle data and the
     * logs. Playback itself is not changed by it here.
     */
    private var inertialInterruptEnabled: Boolean = false

    /**
     * This token is attached to every notify dispatch from this clip.
     */
    // ---- 请求与播放状态 ----
    private var lastHandledAnimationRequestToken: String? = null

    /**
     * Set when a completion notify is emitted for a token. A one-shot whose handled token equals
     * this value is not restarted by startIfIdle, and its completion is not emitted twice.
     */
    private var lastCompletedAnimationRequestToken: String? = null
    /**
     * Name and payload of the request or trigger that started the current playback. The payload is
     * later read to find the completion notify name.
     */
    private var activeAnimationRequestName: String? = null
    private var activeAnimationRequestPayload: Any? = null
    /**
     * Holds a "token:name" key, so each request observation is logged once until the token or the
     * name changes.
     */
    private var lastObservedAnimationRequestKey: String? = null
    /**
     * Deduplication key for traceCurrentClipParameters, built from quantized time, remaining time
     * and progress.
     */
    private var lastCurrentClipTraceKey: String? = null
    /**
     * The diagnostic name and token survive some resets of the active ones, and the logs and
     * lifecycle token fall back to them. The snapshot count is reset on each handled request and
     * is capped by COMBO_NOTIFY_SNAPSHOT_LOG_MAX.
     */
    private var diagnosticAnimationRequestName: String? = null
    private var diagnosticAnimationRequestToken: String? = null
    private var diagnosticNotifySnapshotLogCount: Int = 0

    private var lastRootMotionDiagnosticTick: Long = Long.MIN_VALUE

    /**
     * Cleared at the start of each onUpdateEvaluate and set by handleActionTrigger. It is then
     * merged into that evaluation's output under the key "trigger".
     */
    private var pendingActionTriggerOutput: ActiveAnimationTriggerData? = null
    /**
     * Token for the next idle start. startIfIdle consumes it and makes it the playback token, and
     * a non-null value selects requestTransitionMode for that start.
     */
    private var pendingExternalPlaybackRequestToken: String? = null
    /**
     * Root-motion values from the last evaluation, kept for trace output and getDebugCustomData.
     * They never feed back into the delta computation.
     */
    private var lastRootMotionBoneName: String? = null
    private var lastRootMotionPoseContainsRoot: Boolean? = null
    private var lastRootMotionPreviousTime: Float? = null
    private var lastRootMotionStartPosition: Vec3? = null
    private var lastRootMotionEndPosition: Vec3? = null
    private var lastRootMotionDelta: Vec3? = null
    /**
     * Set when a Loop.ONCE instance goes from WORK to EXIT during an update. While set, the idle
     * one-shot is held rather than restarted and its graph weight is forced to 0. Requests,
     * triggers, rebinds and deactivation clear it.
     */
    private var completedOneShotPlayback: Boolean = false
    /**
     * Incremented by every beginPlaybackRequest, whether or not a token resolves. It is published
     * as clip.<tag>.serial and as the lifecycle sequence.
     */
    private var playbackSerial: Long = 0L
    /**
     * Authored time accumulated while the instance is not idle, reset on each start. Lifecycle
     * data reports max(playbackElapsed, current sample time).
     */
    private var playbackElapsed: Float = 0f
    /**
     * Set by a graph release and cleared on each start. It makes lifecycle data report canExit and
     * exitReason "interrupted".
     */
    private var playbackInterrupted: Boolean = false

    /**
     * Each trace method logs only when its joined signature differs from the value stored in its
     * field, which limits trace output to changes.
     */
    private var lastClipLifecycleTraceSignature: String = ""

    private var lastClipBlendTraceSignature: String = ""
    private var lastClipOutputTraceSignature: String = ""
    private var lastClipNotifySnapshotTraceSignature: String = ""

    private var lastClipWeightDecisionTraceSignature: String = ""

    private var lastClipZeroLifecycleTraceSignature: String = ""
    private var lastClipTimeSyncTraceSignature: String = ""
    private var lastClipPoseSampleTraceSignature: String = ""

    /**
     * Hook that returns null here. A non-null binding's animation name and source model path and
     * type take precedence over the node parameters in onInitialize.
     */
    internal open fun resolveExternalBinding(context: GraphContext): ClipExternalBinding? {
        return null
    }

    /**
     * When a subclass returns false, onInitialize sets animationName to "". onUpdate then
     * publishes inactive status and no instance is created.
     */
    internal open fun playbackEnabled(): Boolean {
        return true
    }

    /**
     * Notifies added to each new instance by ensureAnimInstance. They are appended unless
     * replacesOriginNotifies returns true, in which case they replace the registered set.
     */
    internal open fun createExternalNotifies(): List<AnimNotify> {
        return emptyList()
    }

    internal open fun replacesOriginNotifies(): Boolean {
        return false
    }

    /**
     * Supplies the fallback playback mode when neither playback_mode nor loop is set. True gives
     * LOOP and false gives ONCE.
     */
    internal open fun loopsByDefault(): Boolean {
        return true
    }

    /**
     * Returns 0 while a fixed sample is active. Otherwise it multiplies the animation delta by
     * playSpeed, the controller's overall speed and the state-machine rate; for example 0.05 × 2 ×
     * 1 × 0.5 = 0.05. REUSE update mode gives a rate of 0, so the result is 0.
     */
    internal fun authoredPlaybackDelta(context: UpdateContext): Double {
        if (fixedSampleActive) return 0.0
        val graphContext = context.graphContext
        val overallSpeed = graphContext?.animController?.overallSpeed ?: 1f
        val stateMachinePlayRate = resolveStateMachinePlayRate(context, graphContext)
        val delta = context.animationDeltaTime * playSpeed * overallSpeed * stateMachinePlayRate
        // Non-finite or non-positive deltas do not advance playback
        return delta.toDouble().takeIf { it.isFinite() && it > 0.0 } ?: 0.0
    }

    protected fun currentPlaybackSequence(): Long {
        return playbackSerial
    }

    /**
     * Prefers the handled token, falls back to the diagnostic token and returns "" when neither is
     * set.
     */
    protected fun currentPlaybackRequestToken(): String {
        return lastHandledAnimationRequestToken ?: diagnosticAnimationRequestToken.orEmpty()
    }

    /**
     * Called by beginPlaybackRequest only when no explicit token is given. A blank or null result
     * leaves the playback token null.
     */
    protected open fun fallbackPlaybackRequestToken(playbackSequence: Long): String? {
        return null
    }

    /**
     * When true, startIfIdle refuses to start playback unless the caller authorizes it externally.
     * Requests and triggers then record a token without resetting or starting the instance, and
     * the missing-name warning is skipped.
     */
    protected open fun controlsPlaybackSamplingExternally(): Boolean {
        return false
    }

    /**
     * Last step applied to every lifecycle record built by clipLifecycleData, before tracing and
     * before it goes into the node output.
     */
    protected open fun decoratePlaybackData(data: ActiveAnimationData): ActiveAnimationData {
        return data
    }

    /**
     * Takes the first finite value among the four aliases, clamped to at least 0, so -0.2 becomes
     * 0. It returns defaultValue clamped the same way when no alias is set.
     */
    protected open fun resolveClipInTransitionTime(
        context: GraphContext,
        defaultValue: Float
    ): Float {
        return resolveTransitionTimeParameter(
            context,
            defaultValue,
            "inTransitionTime",
            "in_transition_time",
            "enterTransitionTime",
            "enter_transition_time"
        )
    }

    /**
     * Same resolution as the in-transition time, using the out and exit aliases.
     */
    protected open fun resolveClipOutTransitionTime(
        context: GraphContext,
        defaultValue: Float
    ): Float {
        return resolveTransitionTimeParameter(
            context,
            defaultValue,
            "outTransitionTime",
            "out_transition_time",
            "exitTransitionTime",
            "exit_transition_time"
        )
    }

    /**
     * Trims the token first. A blank token returns false and leaves the current token unchanged.
     */
    protected fun adoptPlaybackRequestToken(token: String): Boolean {
        val normalized = token.trim()
        if (normalized.isEmpty()) return false
        replacePlaybackRequestToken(normalized)
        return true
    }

    /**
     * Writes the handled and the diagnostic token together. A null or blank input clears both.
     */
    protected fun replacePlaybackRequestToken(token: String?) {
        val normalized = token?.trim()?.takeIf { it.isNotEmpty() }
        lastHandledAnimationRequestToken = normalized
        diagnosticAnimationRequestToken = normalized
    }

    /**
     * NaN, infinite or negative speeds become 1. Zero is accepted and freezes the instance.
     */
    protected fun synchronizeExternalPlaybackSpeed(value: Float) {
        val safeSpeed = if (value.isFinite() && value >= 0f) value else 1f
        playSpeed = safeSpeed
        animInstance?.speed = safeSpeed
    }

    companion object {
        const val NODE_TYPE = "sparkcore:clip"
        private const val EXTERNAL_SAMPLE_TIME_EPSILON = 1.0e-6
        private val logger: Logger = LoggerFactory.getLogger(ClipNode::class.java)


        /**
         * Read once when the class loads, from either JVM system property. It gates
         * traceClipExitIdentity.
         */
        private val TRACE_EXIT_TIME: Boolean = java.lang.Boolean.getBoolean("spark.anim_exit_time.trace") ||
            java.lang.Boolean.getBoolean("dbe.anim_exit_time.trace")

        private const val ANIMATION_REQUEST_ID = "spark.ability.animation.request_id"
        private const val ANIMATION_REQUEST_NAME = "spark.ability.animation.request_name"
        private const val ANIMATION_REQUEST_NONCE = "spark.ability.animation.request_nonce"
        private const val ANIMATION_REQUEST_PAYLOAD = "spark.ability.animation.payload"
        private const val ATTACK_UPPER_BODY_WEIGHT = "spark.attack.upper_body_weight"
        private const val CURRENT_CLIP_ACTIVE = "clip.current.active"
        private const val CURRENT_CLIP_TAG = "clip.current.tag"
        private const val CURRENT_CLIP_NAME = "clip.current.name"
        private const val CURRENT_CLIP_TIME = "clip.current.time"
        private const val CURRENT_CLIP_TIME_REMAINING = "clip.current.timeRemaining"
        private const val CURRENT_CLIP_PROGRESS = "clip.current.progress"
        private const val CURRENT_CLIP_PLAY_RATE = "clip.current.playRate"
        private const val CLIP_PARAMETER_PREFIX = "clip."
        private const val CLIP_ACTIVE_SUFFIX = ".active"
        private const val CLIP_NAME_SUFFIX = ".name"
        private const val CLIP_TIME_SUFFIX = ".time"
        private const val CLIP_TIME_REMAINING_SUFFIX = ".timeRemaining"
        private const val CLIP_PLAY_RATE_SUFFIX = ".playRate"
        private const val CLIP_PROGRESS_SUFFIX = ".progress"
        private const val CLIP_SERIAL_SUFFIX = ".serial"
        /**
         * Limits the combo notify-snapshot debug lines per handled request, because
         * handleAnimationRequest resets the counter to 0.
         */
        private const val COMBO_NOTIFY_SNAPSHOT_LOG_MAX = 80
        private const val NOTIFY_ACTIVE_WEIGHT_EPSILON = 0.0001f

        /**
         * Checked in this order, and the first parameter with a non-null value decides the result.
         */
        private val INERTIAL_INTERRUPT_PARAM_NAMES = listOf(
            "inertialInterrupt",
            "inertial_interrupt",
            "enableInertialInterrupt",
            "enable_inertial_interrupt"
        )

        /**
         * Default cross-fade time in seconds for both the in and out transitions when no alias
         * parameter is set.
         */
        private const val DEFAULT_TRANSITION_TIME = 0.15f

        private const val WUKONG_GRAPH_ID = "dbe_npc:animation_graphs/wukong"

        /**
         * The trigger input is read by handleActionTrigger through UpdateNodeSupport.readAny.
         */
        val INPUT_PORTS = listOf(
            PortDefinition("trigger", DataType.ANY, false)
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("pose", DataType.POSE, false)
        )

        /**
         * Descriptive parameter help. The resolver methods also accept snake_case and other
         * aliases not listed here.
         */
        val METADATA = mapOf(
            "type" to NodeType.SOURCE,
            "description" to "播放单个动画片段",
            "parameters" to mapOf(
                "animationName" to "动画名称(必填)",
                "sourceModelPath" to "动画来源模型路径(可选，如 minecraft:steve)",
                "sourceModelIndex" to "动画来源模型索引(可选，如 [entity]minecraft:steve)",
                "sourceModelType" to "配合 sourceModelPath 使用的模型类型(默认当前模型类型或 entity)",
                "playSpeed" to "播放速度(默认1.0)",
                "loop" to "是否循环(默认true)",
                "inTransitionTime" to "进入过渡时间(秒)",
                "outTransitionTime" to "退出过渡时间(秒)",
                "inertialInterrupt" to "启用惯性打断(默认false)",
                "transitionMode" to "普通播放过渡模式(STATIC/CROSS_FADE)",
                "requestTransitionMode" to "触发播放过渡模式(STATIC/CROSS_FADE)",
                "fixedSampleTime" to "固定采样时间(可选)",
                "fixedSamplePhase" to "固定采样相位(可选)",
                "useExplicitFrame" to "是否按帧号固定采样(默认false)",
                "explicitFrame" to "固定采样帧号",
                "explicitFrameRate" to "帧号换算采样帧率(默认30)",
                "teleportToExplicitTime" to "固定采样是否跳转到显式时间(默认true)",
                "reinitializationBehavior" to "固定采样重初始化行为(ExplicitTime/StartPosition)",
                "startPosition" to "StartPosition 重初始化起始时间",
                "loop" to "是否循环(默认true)"
            )
        )

    }

    /**
     * Retargets the node to the binding's animation. An unchanged target without forceRestart
     * returns true and leaves all state alone. A new target detaches and drops the old instance,
     * so ensureAnimInstance builds a fresh one later. The same target with forceRestart resets the
     * instance in place. Playback bookkeeping and root-motion state are then cleared.
     */
    internal fun rebindExternalAnimation(
        context: GraphContext,
        binding: ClipExternalBinding?,
        requestToken: String?,
        forceRestart: Boolean
    ): Boolean {
        // A null binding or a blank name gives an empty target. The target model index is then
        // null and the node becomes unbound.
        val targetAnimationName = binding?.animationName?.trim().orEmpty()
        val currentModelIndex = context.modelController.model?.index
        val targetModelIndex = if (targetAnimationName.isBlank()) {
            null
        } else {
            val resolvedSource = resolveClipSourceModelIndex(
                sourceModelIndex = null,
                sourceModelPath = binding?.sourceModelPath,
                sourceModelType = binding?.sourceModelType,
                currentModelIndex = currentModelIndex
            )
            // When the source cannot be resolved, the error is logged and false is returned before
            // any field is changed.
            resolvedSource.modelIndex ?: run {
                logger.error("ClipNode ${definition.id}: ${resolvedSource.error ?: "无法获取ModelIndex"}")
                return false
            }
        }

        // The target counts as the same only when both the name and the resolved model index match
        // the current ones.
        val sameTarget = animationName == targetAnimationName && sourceModelIndex == targetModelIndex
        if (sameTarget && !forceRestart) {
            return true
        }

        val currentInstance = animInstance
        if (!sameTarget) {
            // Zeroes the old instance's graph weight, removes it from its controller's external
            // sync group, clears its refresh callback and resets it before dropping it.
            currentInstance?.let { instance ->
                instance.graphPlaybackWeight = 0f
                instance.holder.animController.unregisterExternalSyncGroupInstance(instance)
                instance.onRefresh = null
                instance.forceReset()
            }
            animInstance = null
        } else {
            currentInstance?.forceReset()
        }

        animationName = targetAnimationName
        sourceModelIndex = targetModelIndex
        // When the target is the current model, the live model's origin is used. Otherwise
        // OModel.getOrEmpty is used.
        sourceModelOrigin = targetModelIndex?.let { index ->
            if (index == currentModelIndex) context.modelController.model?.origin else OModel.getOrEmpty(index)
        }
        lastPose = null
        lastCompletedAnimationRequestToken = null
        completedOneShotPlayback = false
        playbackElapsed = 0f
        playbackInterrupted = false
        activeAnimationRequestName = targetAnimationName.takeIf { it.isNotBlank() }
        activeAnimationRequestPayload = null
        pendingActionTriggerOutput = null
        // Clears the handled and diagnostic tokens. The diagnostic token is then overwritten with
        // the pending external token, which is set only for a non-blank target and a non-blank
        // request token.
        replacePlaybackRequestToken(null)
        diagnosticAnimationRequestName = targetAnimationName.takeIf { it.isNotBlank() }
        val externalRequestToken = requestToken?.trim()?.takeIf { it.isNotEmpty() && targetAnimationName.isNotBlank() }
        pendingExternalPlaybackRequestToken = externalRequestToken
        diagnosticAnimationRequestToken = pendingExternalPlaybackRequestToken
        resetRootMotionState()
        return true
    }

    /**
     * Binds the animation and moves the instance to an externally supplied sample time. It returns
     * false when rebinding fails or the instance cannot be built. holdingTail freezes the clip by
     * setting speed 0 and stops an instance that is still working.
     */
    internal fun bindExternalAnimationSample(
        context: GraphContext,
        binding: ClipExternalBinding,
        requestToken: String?,
        sampleTime: Double,
        holdingTail: Boolean,
        sampleDiscontinuity: Boolean = false
    ): Boolean {
        val retainedPlaybackRequestToken = currentPlaybackRequestToken()
        val previousAnimInstance = animInstance
        if (!rebindExternalAnimation(context, binding, requestToken, forceRestart = false)) {
            return false
        }
        replacePlaybackRequestToken(retainedPlaybackRequestToken.takeIf { it.isNotBlank() })
        val instance = ensureAnimInstance(context) ?: return false
        // True when rebinding produced a different instance object, including the first creation
        // from null.
        val rebound = previousAnimInstance !== instance
        // A discontinuity on the same instance clears completion and interruption. It re-arms the
        // pending token only while the instance is IDLE and a token was given.
        if (sampleDiscontinuity && !rebound) {
            completedOneShotPlayback = false
            lastCompletedAnimationRequestToken = null
            playbackInterrupted = false
            pendingExternalPlaybackRequestToken =
                if (instance.state == AnimState.IDLE && requestToken != null) {
                    requestToken.trim().takeIf { token -> token.isNotEmpty() }
                } else null
        }
        instance.speed = if (holdingTail) 0f else playSpeed
        // True only when the time lies before the end. With maxLength 2.0 and sampleTime 2.0 it is
        // false, so a non-holding call does not restart playback unless the instance was rebound
        // or the sample is discontinuous.
        val playableTimeline = sampleTime.isFinite() && sampleTime < instance.maxLength - 1.0e-6
        rebasePlaybackSampleTime(
            targetSeconds = sampleTime,
            ensurePlaying = rebound || sampleDiscontinuity || (!holdingTail && playableTimeline),
            recordPlaybackRequest = false,
            externallyAuthorizedStart = true
        )
        if (holdingTail && instance.state == AnimState.WORK) {
            instance.stop()
        }
        return true
    }

    /**
     * Always advances the serial. The explicit token wins over the subclass fallback, and a blank
     * result leaves both tokens null.
     */
    private fun beginPlaybackRequest(explicitToken: String? = null) {
        playbackSerial += 1L
        val resolvedToken = explicitToken?.trim()?.takeIf { it.isNotEmpty() }
            ?: fallbackPlaybackRequestToken(playbackSerial)?.trim()?.takeIf { it.isNotEmpty() }
        lastHandledAnimationRequestToken = resolvedToken
        diagnosticAnimationRequestToken = resolvedToken
    }

    protected fun currentPlaybackSampleTime(): Double? =
        animInstance?.typedTime?.toDouble()?.takeIf { it.isFinite() }

    /**
     * Does nothing without an instance, with a non-finite target or with a clip length that is not
     * positive. It optionally starts the instance first, then sets the instance time, prevAnimTime
     * and playbackElapsed to the target. It records an asset tick range with no movement, so the
     * next root-motion delta starts from the target.
     */
    protected fun rebasePlaybackSampleTime(
        targetSeconds: Double,
        ensurePlaying: Boolean,
        recordPlaybackRequest: Boolean = true,
        externallyAuthorizedStart: Boolean = false
    ) {
        val instance = animInstance ?: return
        if (!targetSeconds.isFinite()) return
        val length = instance.maxLength.takeIf { it.isFinite() && it > 0f } ?: return
        if (ensurePlaying) {
            startIfIdle(instance, recordPlaybackRequest, externallyAuthorizedStart)
        }
        // For example, with length 2, a looping target of -0.5 becomes (-0.5 % 2 + 2) % 2 = 1.5. A
        // non-looping target of -0.5 becomes 0, and 2.5 becomes 2.
        val rawTarget = targetSeconds.toFloat()
        // 循环动画将目标时间回绕到 [0, length)，否则夹到动画长度内
        val target = if (instance.effectiveLoop == Loop.TRUE) {
            (rawTarget % length + length) % length
        } else {
            rawTarget.coerceIn(0f, length)
        }
        instance.time = target
        prevAnimTime = target
        playbackElapsed = target
        instance.recordAssetTickRange(target, target, 0f, 0f)
    }

    /**
     * Reads the node parameters and resolves the source model, but does not create the
     * AnimInstance; that is done lazily by ensureAnimInstance. An empty name, an unresolved model
     * or a missing animation returns early, leaving the later fields at their previous values.
     */
    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        val externalBinding = resolveExternalBinding(context)

        // The name comes first from a non-blank external binding, then from animationName, then
        // from animation_name. It is forced to "" when playbackEnabled is false.
        val rawAnimationNameCanonical = getStringParameter("animationName", "", context)
        val rawAnimationNameLegacy = getStringParameter("animation_name", "", context)
        animationName = if (!playbackEnabled()) {
            ""
        } else {
            externalBinding?.animationName?.takeIf { it.isNotBlank() } ?: rawAnimationNameCanonical.ifBlank { rawAnimationNameLegacy }
        }

        // NaN marks an unset canonical parameter, so the legacy name is used instead
        playSpeed = getFloatParameter("playSpeed", Float.NaN, context)
            .takeIf { it.isFinite() }
            ?: getFloatParameter("play_speed", 1.0f, context)

        // The default mode follows loopsByDefault, and an explicit playback_mode, playbackMode or
        // loop parameter overrides it.
        playbackMode = resolvePlaybackMode(context, if (loopsByDefault()) ClipPlaybackMode.LOOP else ClipPlaybackMode.ONCE)
        loopEnabled = playbackMode == ClipPlaybackMode.LOOP
        transitionMode = resolveTransitionModeParameter(
            context,
            AnimInstance.TransitionMode.CROSS_FADE,
            "transitionMode",
            "transition_mode"
        )
        inTransitionTime = resolveClipInTransitionTime(context, DEFAULT_TRANSITION_TIME)
        outTransitionTime = resolveClipOutTransitionTime(context, DEFAULT_TRANSITION_TIME)
        inertialInterruptEnabled = resolveInertialInterruptEnabled(context, false)
        requestTransitionMode = resolveTransitionModeParameter(
            context,
            AnimInstance.TransitionMode.CROSS_FADE,
            "requestTransitionMode",
            "request_transition_mode"
        )

        // A blank group in both spellings becomes null. syncMethod.fromString also receives
        // whether a group is set.
        syncGroupName = getStringParameter("syncGroup", "", context).ifBlank {
            getStringParameter("sync_group", "", context)
        }.ifBlank { null }
        syncMethod = AnimInstance.SyncMethod.fromString(
            getStringParameter("syncMethod", "", context).ifBlank {
                getStringParameter("sync_method", "", context)
            },
            syncGroupName != null
        )
        // The snake_case lookup defaults to CAN_BE_LEADER, so the role falls back to that when
        // neither spelling is set.
        syncRole = AnimInstance.SyncRole.fromString(
            getStringParameter("syncRole", "", context).ifBlank {
                getStringParameter("sync_role", "CAN_BE_LEADER", context)
            }
        )
        // Either spelling set to true enables the override.
        overridePositionAsLeader =
            getBoolParameter("overridePositionAsLeader", false, context) ||
                getBoolParameter("override_position_as_leader", false, context)
        refreshSyncMarkerNameRemap(context)
        clipTag = getStringParameter("clipTag", "", context).ifBlank {
            getStringParameter("clip_tag", "", context)
        }.ifBlank { null }
        // Debug trace of all resolved settings. It is logged only when flow tracing and debug
        // logging are both on.
        if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
            logger.debug(
                "[AnimFlow:ClipInit] side={} entity={} gameTick={} graph={} clip={} animation={} tag={} playbackMode={} loop={} playSpeed={} inTime={} outTime={} transition={} requestTransition={} inertialInterrupt={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                describeDiagnosticValue(animationName),
                describeDiagnosticValue(clipTag),
                playbackMode,
                loopEnabled,
                formatTraceFloat(playSpeed),
                formatTraceFloat(inTransitionTime),
                formatTraceFloat(outTransitionTime),
                transitionMode,
                requestTransitionMode,
                inertialInterruptEnabled
            )
        }
        // Extra init log, emitted only when the node id, either raw name, the resolved name or the
        // tag contains "attack".
        if (logger.isDebugEnabled &&
            shouldLogAttackClipDiagnostics(rawAnimationNameCanonical, rawAnimationNameLegacy)
        ) {
            logger.debug(
                "[ClipNodeInit] side={} entity={} gameTick={} graph={} clip={} animationName={} legacy_animation_name={} resolvedAnimationName={} clipTag={} playSpeed={} loop={} defaultParamKeys={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                describeDiagnosticValue(rawAnimationNameCanonical),
                describeDiagnosticValue(rawAnimationNameLegacy),
                describeDiagnosticValue(animationName),
                describeDiagnosticValue(clipTag),
                playSpeed,
                loopEnabled,
                definition.defaultParams.keys.sorted()
            )
        }
        stripRootMotionPoseYaw =
            getBoolParameter("stripRootMotionPoseYaw", false, context) ||
                getBoolParameter("strip_root_motion_pose_yaw", false, context)
        stripRootMotionPoseYawBone = getStringParameter("stripRootMotionPoseYawBone", "", context)
            .ifBlank { getStringParameter("strip_root_motion_pose_yaw_bone", "", context) }
            .ifBlank { null }
        refreshExplicitFrameParameters(context)
        // The AND means an explicit false in either spelling disables teleporting.
        teleportToExplicitTime = getBoolParameter("teleportToExplicitTime", true, context) &&
            getBoolParameter("teleport_to_explicit_time", true, context)
        fixedSampleReinitializationBehavior = resolveFixedSampleReinitializationBehavior(
            context,
            FixedSampleReinitializationBehavior.EXPLICIT_TIME
        )
        fixedSampleStartPosition = resolveFixedSampleStartPosition(context, 0f)

        // Nothing is resolved without a name. The warning is suppressed for subclasses that sample
        // externally and is logged once per run of empty names.
        if (animationName.isEmpty()) {
            if (!controlsPlaybackSamplingExternally() && !missingAnimationNameWarned) {
                logger.warn("ClipNode ${this.definition.id} 没有指定 animationName 参数")
                missingAnimationNameWarned = true
            }
            return
        }
        missingAnimationNameWarned = false

        try {
            val currentModelIndex = context.modelController.model?.index
            // An explicit index string takes precedence over a path. An external binding's path
            // and type take precedence over the corresponding parameters.
            val sourceModelIndexRaw = firstNonBlankStringParameter(
                context,
                "sourceModelIndex",
                "source_model_index"
            )
            val sourceModelPath = externalBinding?.sourceModelPath ?: firstNonBlankStringParameter(
                context,
                "sourceModelPath",
                "source_model_path",
                "modelPath",
                "model_path"
            )
            val sourceModelType = externalBinding?.sourceModelType ?: firstNonBlankStringParameter(
                context,
                "sourceModelType",
                "source_model_type",
                "modelType",
                "model_type"
            )
            val resolvedSourceModelIndex = resolveClipSourceModelIndex(
                sourceModelIndexRaw,
                sourceModelPath,
                sourceModelType,
                currentModelIndex
            )
            val modelIndex = resolvedSourceModelIndex.modelIndex
            if (modelIndex == null) {
                logger.error("ClipNode ${this.definition.id}: ${resolvedSourceModelIndex.error ?: "无法获取ModelIndex"}")
                return
            }
            sourceModelIndex = modelIndex
            sourceModelOrigin = if (modelIndex == currentModelIndex) {
                context.modelController.model?.origin
            } else {
                OModel.getOrEmpty(modelIndex)
            }

            // If the set is not loaded yet, this returns silently with sourceModelIndex already
            // stored. ensureAnimInstance retries the lookup on later ticks.
            val animSet = OAnimationSet.getLoaded(modelIndex) ?: return
            val animation = animSet.getAnimation(animationName)

            if (animation == null) {
                logger.error("ClipNode ${this.definition.id}: 动画 '$animationName' 不存在于模型 $modelIndex")
                return
            }

            // Publishes inactive status with the full animation length as the remaining time and a
            // play rate of 0.
            publishClipStatus(null, false, animation.animationLength, 0f)

            logger.debug("ClipNode ${this.definition.id} 初始化成功: $animationName sourceModel=${modelIndex} lazyInstance=true")
        } catch (e: Exception) {
            logger.error("ClipNode ${this.definition.id} 初始化失败", e)
        }
    }

    /**
     * ONCE clips are not restarted on activation. Looping clips restart only if an instance
     * already exists and is idle.
     */
    override fun onActivate() {
        if (playbackMode == ClipPlaybackMode.ONCE) {
            return
        }
        animInstance?.let { startIfIdle(it) }
    }

    // Per-tick clip update: resolves the instance, sync binding, playback parameters, fixed sampling,
    // weight, time advance and notify dispatch, timing each stage for stall diagnostics.
    override fun onUpdate(context: UpdateContext) {
        // Timestamp for the stall diagnostic of the base-class update that follows.
        val updateStartNs = System.nanoTime()
        super.onUpdate(context)
        PlayerAnimationStallDiagnostics.recordSlowGraphContext(
            context.graphContext,
            graphInstance.definition.id,
            "clip.superUpdate",
            updateStartNs
        ) { clipUpdateTraceDetail(context, phase = "super") }

        val graphContext = context.graphContext
        // A forced update with context weight of at most 0.0001 and no restart or release only
        // listens. It may build the instance but never starts or advances it.
        val listenOnlyUpdate = context.forceUpdate && context.weight <= 0.0001f && !context.playbackRestart && !context.playbackRelease
        // With no animation name, the node publishes an inactive status with unbounded remaining
        // time, zeroes any instance weight and clears the clip.current parameters if they belong
        // to this clip.
        if (animationName.isBlank()) {
            val instance = animInstance
            publishClipStatus(instance, active = false, remaining = Float.MAX_VALUE, playRate = 0.0f)
            if (instance != null) {
                instance.graphPlaybackWeight = 0.0f
            }
            if (graphContext != null) {
                clearCurrentClipParametersIfMatches(graphContext)
            }
            return
        }
        // During warmup preload no instance is created; only inactive status is published.
        if (context.warmupPreload && animInstance == null) {
            publishClipStatus(null, active = false, remaining = Float.MAX_VALUE, playRate = 0.0f)
            return
        }
        // A listen-only update whose node weight is also near zero publishes inactive status,
        // using the clip length as remaining time, and skips instance creation.
        if (listenOnlyUpdate && weight <= 0.0001f) {
            val instance = animInstance
            publishClipStatus(
                instance,
                active = false,
                remaining = instance?.maxLength?.takeIf { it > 0.0f },
                playRate = 0.0f
            )
            if (instance != null) {
                instance.graphPlaybackWeight = 0.0f
            }
            return
        }
        // A zero-weight node with no restart or release also publishes an inactive notify
        // snapshot, so the server's notify player sees this clip stop.
        if (weight <= 0.0001f && !context.playbackRestart && !context.playbackRelease) {
            val instance = animInstance
            publishClipStatus(
                instance,
                active = false,
                remaining = instance?.maxLength?.takeIf { it > 0.0f },
                playRate = 0.0f
            )
            if (instance != null) {
                instance.graphPlaybackWeight = 0.0f
            }
            if (graphContext != null && instance != null) {
                publishServerNotifySnapshot(context, graphContext, instance, effectivePlayRate = 0.0f, active = false)
            }
            return
        }
        val ensureStartNs = System.nanoTime()
        val instance = try {
            // An active node builds the instance, refreshes transition times and starts it if
            // idle, except on listen-only or release updates. An inactive node only reuses an
            // existing instance.
            if (isActive) {
                graphContext?.let { graph ->
                    ensureAnimInstance(graph)?.also { currentInstance ->
                        refreshTransitionParameters(graph, currentInstance)
                        if (!listenOnlyUpdate && !context.playbackRelease) {
                            val startIfIdleStartNs = System.nanoTime()
                            try {
                                startIfIdle(currentInstance)
                            } finally {
                                PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                                    graph,
                                    graphInstance.definition.id,
                                    "clip.startIfIdle",
                                    startIfIdleStartNs
                                ) { clipUpdateTraceDetail(context, currentInstance, "startIfIdle") }
                            }
                        }
                    }
                }
            } else {
                animInstance
            }
        } finally {
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                graphContext,
                graphInstance.definition.id,
                "clip.ensureInstance",
                ensureStartNs
            ) { clipUpdateTraceDetail(context, phase = "ensureInstance") }
        }

        // Still null here when the name cannot be resolved to a loaded animation.
        val target = instance
        if (target == null) {
            publishClipStatus(null, active = false, remaining = Float.MAX_VALUE, playRate = 0.0f)
            return
        }
        // The remap and the sync-group binding are refreshed every update, so parameter changes
        // take effect on the next tick.
        if (graphContext != null) {
            val syncBindingStartNs = System.nanoTime()
            try {
                refreshSyncMarkerNameRemap(graphContext)
                refreshSyncGroupBinding(graphContext, target)
            } finally {
                PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                    graphContext,
                    graphInstance.definition.id,
                    "clip.refreshSyncBinding",
                    syncBindingStartNs
                ) { clipUpdateTraceDetail(context, target, "syncBinding") }
            }
        }

        // A listen-only update stops here after binding. The instance exists but keeps graph
        // weight 0 and does not advance.
        if (listenOnlyUpdate) {
            publishClipStatus(
                target,
                active = false,
                remaining = target.maxLength.takeIf { it > 0.0f },
                playRate = 0.0f
            )
            target.graphPlaybackWeight = 0.0f
            return
        }

        // An inactive node with an existing instance publishes inactive status and an inactive
        // notify snapshot and does not advance.
        if (!isActive) {
            publishClipStatus(
                target,
                active = false,
                remaining = target.maxLength.takeIf { it > 0.0f },
                playRate = 0.0f
            )
            target.graphPlaybackWeight = 0.0f
            if (graphContext != null) {
                publishServerNotifySnapshot(context, graphContext, target, effectivePlayRate = 0.0f, active = false)
            }
            return
        }

        val controllerSpeed = graphContext?.animController?.overallSpeed ?: 1.0f
        if (graphContext != null) {
            val refreshParamsStartNs = System.nanoTime()
            try {
                refreshTransitionParameters(graphContext, target)
                // The request is handled before the speed and mode refresh, so a restarted
                // instance receives the current speed and loop setting in the same tick.
                handleAnimationRequest(graphContext, target)
                // Camel case wins, then snake case with the previous speed as default. A NaN or
                // negative result becomes 1; for example, a value of -1 gives speed 1.
                val nextPlaySpeed = (getFloatParameter("playSpeed", Float.NaN, graphContext).takeIf { it.isFinite() }
                    ?: getFloatParameter("play_speed", playSpeed, graphContext))
                    .takeIf { it.isFinite() && it >= 0.0f }
                    ?: 1.0f
                if (nextPlaySpeed != playSpeed) {
                    playSpeed = nextPlaySpeed
                    target.speed = nextPlaySpeed
                }
                // A mode change rewrites the loop override on the live instance and clears the
                // one-shot completion, elapsed time and interruption.
                val controlledPlaybackMode = resolvePlaybackMode(graphContext, playbackMode)
                if (controlledPlaybackMode != playbackMode) {
                    playbackMode = controlledPlaybackMode
                    loopEnabled = playbackMode == ClipPlaybackMode.LOOP
                    target.loopOverride = loopForPlaybackMode(playbackMode)
                    completedOneShotPlayback = false
                    playbackElapsed = 0.0f
                    playbackInterrupted = false
                }
                refreshExplicitFrameParameters(graphContext)
                // The current values serve as defaults, so an absent parameter keeps the last
                // setting.
                teleportToExplicitTime = getBoolParameter("teleportToExplicitTime", teleportToExplicitTime, graphContext)
                    && getBoolParameter("teleport_to_explicit_time", teleportToExplicitTime, graphContext)
                fixedSampleReinitializationBehavior = resolveFixedSampleReinitializationBehavior(graphContext, fixedSampleReinitializationBehavior)
                fixedSampleStartPosition = resolveFixedSampleStartPosition(graphContext, fixedSampleStartPosition)
                refreshSyncMarkerNameRemap(graphContext)
            } finally {
                PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                    graphContext,
                    graphInstance.definition.id,
                    "clip.refreshParams",
                    refreshParamsStartNs
                ) { clipUpdateTraceDetail(context, target, "refreshParams") }
            }
        }

        val fixedSampleStartNs = System.nanoTime()
        // Null when no explicit frame, time or phase is configured, which turns fixed sampling off
        // for this tick.
        val fixedSampleTime = graphContext?.let { resolveFixedSampleTime(target, it) }
        fixedSampleActive = fixedSampleTime != null
        PlayerAnimationStallDiagnostics.recordSlowGraphContext(
            graphContext,
            graphInstance.definition.id,
            "clip.resolveFixedSample",
            fixedSampleStartNs
        ) { clipUpdateTraceDetail(context, target, "fixedSample") }
        // A fixed sample takes part in syncing only when the instance uses SYNC_GROUP with a
        // non-blank group name.
        val fixedSampleParticipatesInSync = fixedSampleActive && shouldFixedSampleParticipateInSync(target)
        this.fixedSampleAdvancesTime = fixedSampleActive && (fixedSampleParticipatesInSync || !teleportToExplicitTime)
        // A release stops the running instance with the node's normal transition settings and
        // marks the playback as interrupted.
        if (context.playbackRelease) {
            requestGraphPlaybackRelease(target, context)
        }
        // The cases are checked in order, so an unsynced fixed sample gets weight 0 even during a
        // release.
        val graphPlaybackWeightReason = when {
            fixedSampleActive && !fixedSampleParticipatesInSync -> "fixed_sample_no_sync"
            isCompletedIdleOneShot(target) -> "completed_idle_once"
            context.playbackRelease && target.state != AnimState.IDLE ->
                "playback_release"
            else -> "node_weight"
        }
        // Release uses the larger of the node and instance weights, clamped to 0..1, or 1 when
        // that is not positive; node weight 0 with instance weight 0.4 gives 0.4. The node-weight
        // case falls back to 0 instead.
        val graphPlaybackWeight = when (graphPlaybackWeightReason) {
            "fixed_sample_no_sync" -> 0.0f
            "completed_idle_once" -> 0.0f
            "playback_release" -> max(weight, target.weight).takeIf { it.isFinite() && it > 0.0f }?.coerceIn(0.0f, 1.0f) ?: 1.0f
            else -> weight.takeIf { it.isFinite() && it > 0.0f }?.coerceIn(0.0f, 1.0f) ?: 0.0f
        }
        // The weights before the change are kept only for the weight-decision trace.
        val previousGraphWeight = target.weight
        val previousCurrentWeight = target.currentWeight
        target.graphPlaybackWeight = graphPlaybackWeight
        if (graphContext != null) traceClipWeightDecision(
            context = graphContext,
            updateContext = context,
            instance = target,
            reason = graphPlaybackWeightReason,
            graphPlaybackWeight = graphPlaybackWeight,
            previousWeight = previousGraphWeight,
            previousCurrentWeight = previousCurrentWeight,
            fixedSampleSyncActive = fixedSampleParticipatesInSync
        )
        var currentClipTimeForParameters: Float? = null

        // For example, length 2.0 and time 0.5 give 1.5 remaining. A fixed sample time takes the
        // place of the instance time.
        clipTag?.let { tag ->
            val timingParamStartNs = System.nanoTime()
            val currentClipTime = fixedSampleTime ?: target.typedTime
            val currentTimeRemaining = (target.maxLength - currentClipTime).coerceAtLeast(0.0f)
            currentClipTimeForParameters = currentTimeRemaining
            val timingParamKey = "clip.$tag.timeRemaining"
            try {
                graphInstance.setParameter(timingParamKey, currentTimeRemaining)
            } catch (e: Exception) {
                logger.warn("ClipNode ${definition.id}: 写入图参数 $timingParamKey 失败", e)
            } finally {
                PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                    graphContext,
                    graphInstance.definition.id,
                    "clip.writeTimingParam",
                    timingParamStartNs
                ) { clipUpdateTraceDetail(context, target, "timeRemaining") }
            }
        }

        val stateMachinePlayRate = resolveStateMachinePlayRate(context, graphContext)
        // Zero while a fixed sample is active, so physTick does not advance the clip. The
        // instance's own speed is not part of this value; it is multiplied in only when the
        // published play rate is computed.
        val effectiveSpeed = if (fixedSampleActive) 0.0f else controllerSpeed * stateMachinePlayRate
        var currentClipPlayRateForParameters: Float? = null
        clipTag?.let { tag ->
            val playRateKey = "clip.$tag.playRate"
            // Falls back to 1 for the published rate, while the authored tick rate below falls
            // back to 0.
            val currentClipPlayRate = (target.speed * effectiveSpeed).takeIf { it.isFinite() && it >= 0.0f } ?: 1.0f
            currentClipPlayRateForParameters = currentClipPlayRate
            try {
                graphInstance.setParameter(playRateKey, currentClipPlayRate)
            } catch (e: Exception) {
                logger.debug("ClipNode ${definition.id}: 写入图参数 $playRateKey 失败", e)
            }
        }
        val authoredTickPlayRate = (target.speed * effectiveSpeed)
            .takeIf { it.isFinite() && it >= 0.0f }
            ?: 0.0f
        // Elapsed time grows only while the clip is running and not fixed-sampled. For example, a
        // delta of 0.05 at rate 2 adds 0.1.
        if (!fixedSampleActive && authoredTickPlayRate > 0.0f && target.state != AnimState.IDLE) {
            playbackElapsed += (context.animationDeltaTime * authoredTickPlayRate).coerceAtLeast(0.0f)
        }
        // Active means the instance is not IDLE. remaining and playRate may be null here, and
        // publishClipStatus then derives or skips them.
        publishClipStatus(
            target,
            active = isClipLifecycleActive(target),
            remaining = currentClipTimeForParameters,
            playRate = currentClipPlayRateForParameters
        )
        // Writes the clip.current.* parameters only when the graph's current request names this
        // clip.
        if (graphContext != null) {
            val publishCurrentClipStartNs = System.nanoTime()
            try {
                publishCurrentClipParameters(
                    context = graphContext,
                    instance = target,
                    remaining = currentClipTimeForParameters,
                    playRate = currentClipPlayRateForParameters
                )
            } finally {
                PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                    graphContext,
                    graphInstance.definition.id,
                    "clip.publishCurrentClip",
                    publishCurrentClipStartNs
                ) { clipUpdateTraceDetail(context, target, "publishCurrentClip") }
            }
        }

        // The instance's selfDriving flag is cleared while the node ticks it and restored
        // afterwards to its previous value.
        val originalSelfDriving = target.selfDriving
        target.selfDriving = false

        fixedSampleTime?.let { target.setTime(it) }

        // The state and time before the tick let the completion check detect a WORK→EXIT
        // transition in this tick.
        val timeBeforeUpdate = target.typedTime
        val stateBeforeUpdate = target.state
        var timeAfterUpdate = timeBeforeUpdate
        var fixedSampleNotifyPlayRate = 0.0f
        var fixedSampleTimelineMoved = false
        val physTickStartNs = System.nanoTime()
        try {
            target.physTick(effectiveSpeed, context.animationDeltaTime)
            timeAfterUpdate = target.typedTime
        } finally {
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                graphContext,
                graphInstance.definition.id,
                "clip.physTick",
                physTickStartNs
            ) {
                clipUpdateTraceDetail(
                    context,
                    target,
                    "physTick",
                    timeBeforeUpdate,
                    timeAfterUpdate,
                    stateMachinePlayRate,
                    effectiveSpeed
                )
            }
        }
        traceClipTimeSync(
            context = graphContext,
            updateContext = context,
            instance = target,
            stateBeforeAdvance = stateBeforeUpdate,
            timeBeforeAdvance = timeBeforeUpdate,
            timeAfterAdvance = timeAfterUpdate,
            effectiveSpeed = effectiveSpeed
        )
        fixedSampleTime?.let { sampleTime ->
            val applyFixedSampleStartNs = System.nanoTime()
            try {
                target.setTime(sampleTime)
                // On later ticks the previous time is prevAnimTime. On the first tick it follows
                // the reinitialization behavior.
                val previousSampleTime = if (fixedSampleAdvancesTime) {
                    resolveFixedSamplePreviousTimeForTick(target, sampleTime)
                } else {
                    sampleTime
                }
                // Uses the loop-aware shortest move. A non-advancing fixed sample reports zero
                // movement.
                val explicitMoveDelta = if (fixedSampleAdvancesTime) {
                    computeExplicitSampleMoveDelta(
                        previousTime = previousSampleTime,
                        currentTime = sampleTime,
                        maxLength = target.maxLength,
                        loop = target.effectiveLoop
                    )
                } else {
                    0.0f
                }
                if (fixedSampleAdvancesTime) {
                    // Movement above 0.0001 s counts as timeline motion and enables notify ticking
                    // for the fixed sample.
                    fixedSampleTimelineMoved = kotlin.math.abs(explicitMoveDelta) > 0.0001f
                    fixedSampleNotifyPlayRate = resolveFixedSampleNotifyPlayRate(explicitMoveDelta, context.animationDeltaTime)
                    // Records the asset range so resolveRootMotionPreviousTime picks up
                    // previousSampleTime in the next evaluation.
                    target.recordAssetTickRange(previousSampleTime, sampleTime, context.animationDeltaTime, explicitMoveDelta)
                }
                // A non-advancing sample pins prevAnimTime to the sample every tick, which keeps
                // the root-motion delta at zero. An advancing sample only seeds it once and then
                // leaves updating to onEvaluate.
                if (!fixedSampleAdvancesTime || !hasInitializedTime) {
                    prevAnimTime = sampleTime
                    hasInitializedTime = true
                }
            } finally {
                PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                    graphContext,
                    graphInstance.definition.id,
                    "clip.applyFixedSample",
                    applyFixedSampleStartNs
                ) { clipUpdateTraceDetail(context, target, "applyFixedSample") }
            }
        }
        target.selfDriving = originalSelfDriving
        // Runs after selfDriving is restored and compares the state from before the tick with the
        // state after it.
        emitAnimationRequestCompletionIfNeeded(graphContext, target, stateBeforeUpdate, timeBeforeUpdate, timeAfterUpdate)
        if (PlayerAnimationWarmupDiagnostics.enabled()) {
            PlayerAnimationWarmupDiagnostics.recordClipUpdate(
                graphContext = graphContext,
                graphId = graphInstance.definition.id.toString(),
                nodeId = definition.id,
                animationName = animationName,
                physicsTick = context.physicsTick,
                updateMode = context.updateMode.toString(),
                forceUpdate = context.forceUpdate,
                contextWeight = context.weight,
                nodeWeight = weight,
                animWeight = target.currentWeight,
                animState = target.state.toString(),
                animTime = timeBeforeUpdate,
                animEndTime = timeAfterUpdate,
                maxLength = target.maxLength,
                deltaTime = context.deltaTime,
                animationDeltaTime = context.animationDeltaTime,
                playSpeed = playSpeed,
                instanceSpeed = target.speed,
                controllerSpeed = controllerSpeed,
                stateMachinePlayRate = stateMachinePlayRate,
                effectiveSpeed = effectiveSpeed,
                fixedSampleActive = fixedSampleActive,
                stateMachineId = context.notifyContext?.stateMachineId,
                stateId = context.notifyContext?.stateId
            )
        }
        if (graphContext != null) {
            // The snapshot counts as contributing if either the incoming context weight or the
            // node weight is above 0.0001.
            val graphContributionActive = context.weight > 0.0001f || weight > 0.0001f
            val timelineEventsActive = !fixedSampleActive || fixedSampleTimelineMoved
            // A fixed sample reports its jump-derived rate. Normal playback reports instance speed
            // times effective speed, and a negative or non-finite product becomes 0.
            val notifyDisplacementPlayRate = if (fixedSampleActive) {
                fixedSampleNotifyPlayRate
            } else {
                (target.speed * effectiveSpeed).takeIf { it.isFinite() && it >= 0.0f } ?: 0.0f
            }
            val publishNotifySnapshotStartNs = System.nanoTime()
            try {
                publishServerNotifySnapshot(
                    ctx = context,
                    graphContext = graphContext,
                    inst = target,
                    effectivePlayRate = notifyDisplacementPlayRate,
                    active = graphContributionActive && timelineEventsActive &&
                        target.state in listOf(AnimState.ENTER, AnimState.WORK)
                )
            } finally {
                PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                    graphContext,
                    graphInstance.definition.id,
                    "clip.publishNotifySnapshot",
                    publishNotifySnapshotStartNs
                ) { clipUpdateTraceDetail(context, target, "publishNotifySnapshot") }
            }
        }
        val notifyTickStartNs = System.nanoTime()
        try {
            // Notify ticking is skipped for a fixed sample that did not move. It is deferred to
            // the controller when one exists; otherwise it runs immediately.
            if (!fixedSampleActive || fixedSampleTimelineMoved) {
                val notifyTick: () -> Unit = {
                    target.tick(
                        notifyContext = context.notifyContext,
                        dispatchContext = AnimNotifyDispatchContext(
                            source = AnimNotifyDispatchSource.QUEUED_CLIP,
                            requestToken = lastHandledAnimationRequestToken,
                            triggerWeight = target.currentWeight,
                            sampleSource = definition.id,
                            branching = false
                        )
                    )
                }
                val animController = graphContext?.animController
                if (animController != null) {
                    animController.deferGraphNotifyTick(notifyTick)
                } else {
                    notifyTick()
                }
            }
        } finally {
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                graphContext,
                graphInstance.definition.id,
                "clip.notifyTick",
                notifyTickStartNs
            ) { clipUpdateTraceDetail(context, target, "notifyTick") }
        }
    }

    /**
     * For example, a move of 0.1 s over 0.05 s gives 2.0, and a move of -0.1 s also gives 2.0. A
     * delta time of at most 1e-6 returns the absolute move, 0.1. Moves of at most 0.0001 return 0.
     */
    private fun resolveFixedSampleNotifyPlayRate(moveDelta: Float, deltaTimeSeconds: Float): Float {
        val safeMoveDelta = moveDelta.takeIf { it.isFinite() } ?: 0f
        if (abs(safeMoveDelta) <= 0.0001f) return 0f
        val safeDeltaTime = deltaTimeSeconds.takeIf { it.isFinite() && it > 0.000001f } ?: return abs(safeMoveDelta)
        return abs(safeMoveDelta / safeDeltaTime)
    }

    /**
     * Runs on the server only and returns without a level. The trigger weight is max(context
     * weight, node weight) clamped to 0..1 when active, else 0. The published snapshot is active
     * only with a positive play rate, and it is keyed "graphId:nodeId" so each clip node owns one
     * notify player.
     */
    private fun publishServerNotifySnapshot(
        ctx: UpdateContext,
        graphContext: GraphContext,
        inst: AnimInstance,
        effectivePlayRate: Float,
        active: Boolean
    ) {
        val level = graphContext.animatable.animLevel ?: return
        if (level.isClientSide) return
        val canGenerateNotifies = graphContext.animController.shouldGenerateSyncGroupNotifies(inst)
        val triggerWeight = if (active) {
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
            val requestName = activeAnimationRequestName ?: diagnosticAnimationRequestName
            // The combo trace is logged only for attack or combo related names in one fixed graph
            // id, and at most COMBO_NOTIFY_SNAPSHOT_LOG_MAX times per request.
            if (
                shouldLogComboTrace(requestName) &&
                diagnosticNotifySnapshotLogCount < COMBO_NOTIFY_SNAPSHOT_LOG_MAX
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
        graphContext.animController.publishServerAnimNotifyPlayer(
            AnimNotifyPlayerSnapshot(
                playerKey = "${graphInstance.definition.id}:${definition.id}",
                source = AnimNotifyDispatchSource.QUEUED_CLIP,
                animIndex = inst.animIndex,
                animationLength = inst.maxLength,
                loop = inst.effectiveLoop,
                requestToken = lastHandledAnimationRequestToken,
                rawTime = inst.time,
                sampleTime = inst.typedTime,
                playRate = effectivePlayRate,
                triggerWeight = triggerWeight,
                triggerWeightThreshold = 0f,
                sampleSource = definition.id,
                nodeId = definition.id,
                active = active && effectivePlayRate > 0f,
                notifies = notifySnapshot,
                notifyContext = ctx.notifyContext,
                publishedGameTime = level.gameTime,
                ownerInstance = inst,
                generateNotifies = canGenerateNotifies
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

    /**
     * REUSE updates return 0, which zeroes both the effective speed and the authored delta. With a
     * state-machine id, the key "stateMachine.playRate.<id>" is read, then
     * "stateMachine.playRate", then 1 is used. Without an id the result is 1, even if the generic
     * key is set.
     */
    private fun resolveStateMachinePlayRate(ctx: UpdateContext, graphContext: GraphContext?): Float {
        if (ctx.updateMode == GraphUpdateMode.REUSE) return 0f
        val machineId = ctx.notifyContext?.stateMachineId
            ?.takeIf { it.isNotBlank() }
        if (machineId != null) {
            val machineSpecificKey = "stateMachine.playRate.$machineId"
            return readPlayRate(graphContext?.getGraphParameter(machineSpecificKey))
                ?: readPlayRate(graphContext?.getGraphParameter("stateMachine.playRate"))
                ?: 1f
        }
        return 1f
    }

    /**
     * Accepts numbers and numeric strings such as "0.5". Negative, non-finite or unparsable values
     * return null, so the caller falls through to the next key.
     */
    private fun readPlayRate(value: Any?): Float? {
        val float = when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }
        if (float == null || !float.isFinite() || float < 0f) return null
        return float
    }

    /**
     * Returns the cached instance. Otherwise it builds one from the source model index, or from
     * the current model's index if none is set, and writes that index back. It returns null
     * without caching when the set is not loaded or the animation is missing, so the next call
     * retries. Creations taking at least 50 ms are recorded as stalls.
     */
    private fun ensureAnimInstance(context: GraphContext): AnimInstance? {
        animInstance?.let { return it }
        if (animationName.isEmpty()) return null
        val startedAt = System.nanoTime()

        try {
            val currentModel = context.modelController.model
            val currentModelIndex = currentModel?.index
            val modelIndex =
                sourceModelIndex
                    ?: currentModelIndex
                    ?: run {
                        logger.error("ClipNode ${definition.id}: 无法懒创建 AnimInstance，缺少 ModelIndex")
                        return null
                    }
            sourceModelIndex = modelIndex
            // The origin is filled only if still unset, so an origin chosen by onInitialize or
            // rebindExternalAnimation is kept.
            if (sourceModelOrigin == null) {
                sourceModelOrigin = if (modelIndex == currentModelIndex) {
                    context.modelController.model?.origin
                } else {
                    OModel.getOrEmpty(modelIndex)
                }
            }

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
            // The loop setting comes from playbackMode: LOOP maps to Loop.TRUE and ONCE maps to
            // Loop.ONCE.
            instance.loopOverride = loopForPlaybackMode(playbackMode)
            instance.selfDriving = true
            instance.transitionMode = transitionMode
            // 设置过渡时间（Cross-Fade 使用）
            instance.inTransitionTime = inTransitionTime
            instance.outTransitionTime = outTransitionTime
            
            // 设置动画参数
            instance.maxLength = anim.animationLength

            // Installs an empty refresh callback. rebindExternalAnimation and onDestroy set it
            // back to null when the instance is detached.
            instance.onRefresh = {}
            refreshSyncGroupBinding(context, instance)

            val externalNotifies = createExternalNotifies()
            // External notifies either replace the instance's registered set or are appended to
            // it.
            if (replacesOriginNotifies()) {
                instance.replaceRegisteredNotifies(externalNotifies)
            } else {
                externalNotifies.forEach { instance.registerNotify(it) }
            }

            animInstance = instance
            return animInstance
        } finally {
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

    /**
     * The current values serve as defaults, so absent parameters keep their last setting. Only the
     * two transition times are pushed onto the instance here; the modes are applied when playback
     * starts, is requested or is released.
     */
    private fun refreshTransitionParameters(context: GraphContext, instance: AnimInstance) {
        transitionMode = resolveTransitionModeParameter(context, transitionMode, "transitionMode", "transition_mode")
        requestTransitionMode = resolveTransitionModeParameter(
            context,
            requestTransitionMode,
            "requestTransitionMode",
            "request_transition_mode"
        )
        inTransitionTime = resolveClipInTransitionTime(context, inTransitionTime)
        outTransitionTime = resolveClipOutTransitionTime(context, outTransitionTime)
        inertialInterruptEnabled = resolveInertialInterruptEnabled(context, inertialInterruptEnabled)
        instance.inTransitionTime = inTransitionTime
        instance.outTransitionTime = outTransitionTime
    }

    /**
     * The remap is copied before the effective binding is resolved, so the binding sees the
     * current marker names.
     */
    private fun refreshSyncGroupBinding(context: GraphContext, instance: AnimInstance) {
        instance.syncMarkerNameRemap = syncMarkerNameRemap
        val effectiveBinding = resolveEffectiveSyncGroupBinding(
            configuredGroupName = syncGroupName,
            configuredMethod = syncMethod,
            configuredRole = syncRole,
            configuredOverridePositionAsLeader = overridePositionAsLeader,
            context = context,
        )
        refreshEffectiveSyncGroupBinding(context, instance, effectiveBinding)
    }

    /**
     * All four names are passed, the mirror aliases included; parseSyncMarkerNameRemap decides how
     * they combine.
     */
    private fun refreshSyncMarkerNameRemap(context: GraphContext) {
        syncMarkerNameRemap = parseSyncMarkerNameRemap(
            getParameter("syncMarkerRemap", context),
            getParameter("sync_marker_remap", context),
            getParameter("mirrorMarkerRemap", context),
            getParameter("mirror_marker_remap", context),
        )
    }

    private fun shouldFixedSampleParticipateInSync(instance: AnimInstance): Boolean {
        return instance.syncMethod == AnimInstance.SyncMethod.SYNC_GROUP &&
            !instance.syncGroupName.isNullOrBlank()
    }

    /**
     * The checks run in order: external sampling without authorization, an instance that is not
     * idle, and a held completed one-shot each return before any state changes. A start resets
     * elapsed time and interruption, optionally opens a new playback request with the pending
     * token, and consumes that token.
     */
    private fun startIfIdle(
        instance: AnimInstance,
        recordPlaybackRequest: Boolean = true,
        externallyAuthorizedStart: Boolean = false,
    ) {
        if (controlsPlaybackSamplingExternally() && !externallyAuthorizedStart) return
        if (instance.state != AnimState.IDLE) return
        if (shouldHoldCompletedOneShotRequest(instance)) return
        val externalToken = pendingExternalPlaybackRequestToken
        instance.transitionMode = resolveClipStartTransitionMode(
            externalRequestToken = externalToken,
            transitionMode = transitionMode,
            requestTransitionMode = requestTransitionMode,
        )
        instance.inTransitionTime = inTransitionTime
        instance.outTransitionTime = outTransitionTime
        playbackElapsed = 0.0f
        playbackInterrupted = false
        if (recordPlaybackRequest) {
            beginPlaybackRequest(externalToken)
        }
        pendingExternalPlaybackRequestToken = null
        if (AnimationFlowTrace.enabled() &&  logger.isDebugEnabled) {
            logger.debug(
                "[AnimFlow:ClipStart] graph={} clip={} animation={} tag={} serial={} stateBefore={} playbackMode={} loop={} transition={} inTime={} outTime={}",
                graphInstance.definition.id,
                definition.id,
                animationName,
                clipTag.orEmpty(),
                playbackSerial,
                instance.state,
                playbackMode,
                instance.effectiveLoop,
                instance.transitionMode,
                formatTraceFloat(inTransitionTime),
                formatTraceFloat(outTransitionTime),
            )
        }
        instance.start()
    }

    /**
     * Does nothing when the instance is already IDLE or EXIT. Otherwise it marks the playback
     * interrupted and stops the instance with the node's normal transition mode and times.
     */
    private fun requestGraphPlaybackRelease(instance: AnimInstance, updateContext: UpdateContext) {
        if (instance.state == AnimState.IDLE || instance.state == AnimState.EXIT) return
        playbackInterrupted = true
        instance.transitionMode = transitionMode
        instance.inTransitionTime = inTransitionTime
        instance.outTransitionTime = outTransitionTime
        instance.stop()
    }

    /**
     * Applies to Loop.ONCE only. It holds when the one-shot completed, or when the handled token
     * equals the last completed token. For example, with request "t1" both handled and completed,
     * re-entering IDLE does not restart the clip until a new token arrives.
     */
    private fun shouldHoldCompletedOneShotRequest(instance: AnimInstance): Boolean {
        if (instance.effectiveLoop != Loop.ONCE) {
            return false
        }
        if (completedOneShotPlayback) {
            return true
        }
        val token = lastHandledAnimationRequestToken ?: return false
        return token == lastCompletedAnimationRequestToken
    }

    /**
     * All four conditions must hold, so only a finished, idle, non-looping one-shot is forced to
     * graph weight 0.
     */
    private fun isCompletedIdleOneShot(instance: AnimInstance): Boolean {
        return playbackMode == ClipPlaybackMode.ONCE &&
            completedOneShotPlayback &&
            instance.effectiveLoop == Loop.ONCE &&
            instance.state == AnimState.IDLE
    }

    private fun isClipLifecycleActive(instance: AnimInstance): Boolean {
        return instance.state != AnimState.IDLE
    }

    /**
     * Returns the instance's typed time clamped to at least 0. A null instance or a non-finite
     * time gives 0.
     */
    private fun oneShotSampleTime(instance: AnimInstance?): Float {
        return instance
            ?.typedTime
            ?.takeIf { it.isFinite() }
            ?.coerceAtLeast(0.0f)
            ?: 0.0f
    }

    /**
     * A map output gains a "trigger" entry. Any other output is replaced by a new map that holds
     * only the trigger.
     */
    private fun attachTrigger(output: NodeOutput, trigger: ActiveAnimationTriggerData?): NodeOutput {
        if (trigger == null) return output
        val base = (output.anyValue as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }?.toMutableMap() ?: mutableMapOf()
        base["trigger"] = trigger.toMap()
        return output.copy(anyValue = base)
    }

    /**
     * Builds the lifecycle record for the output. For example, a completed ONCE clip with length 2
     * and time 2 gives remaining 0, progress 1 and finished true, because completion makes it
     * interruptible. A null instance yields an inactive record with weight 0.
     */
    private fun clipLifecycleData(context: GraphContext, instance: AnimInstance?): ActiveAnimationData {
        val clipMode = if (playbackMode == ClipPlaybackMode.LOOP) "loop" else "once"
        val currentTime = oneShotSampleTime(instance)
        val lengthSeconds = instance?.maxLength?.takeIf { it.isFinite() && it > 0.0f } ?: 0.0f
        val remainingTime = if (lengthSeconds > 0.0f) (lengthSeconds - currentTime).coerceAtLeast(0.0f) else 0.0f
        val completed = playbackMode == ClipPlaybackMode.ONCE && completedOneShotPlayback
        val interruptible = playbackInterrupted || playbackMode == ClipPlaybackMode.LOOP || completed
        val active = instance?.state != null && instance.state != AnimState.IDLE
        val finished = completed && interruptible
        // An inactive record is "inactive". An EXIT state or a finished clip is "exiting".
        // Anything else is "playing".
        val phase = when {
            !active -> "inactive"
            instance?.state == AnimState.EXIT || finished -> "exiting"
            else -> "playing"
        }
        val data = decoratePlaybackData(ActiveAnimationData(
            started = active,
            active = active,
            finished = finished,
            canExit = interruptible,
            sequence = playbackSerial,
            name = clipTag?.takeIf { it.isNotBlank() } ?: animationName,
            source = "clip",
            token = lastHandledAnimationRequestToken ?: diagnosticAnimationRequestToken.orEmpty(),
            weight = if (active) instance?.currentWeight?.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 1.0f else 0.0f,
            elapsed = max(playbackElapsed, currentTime),
            remaining = remainingTime,
            progress = if (lengthSeconds > 0.0f) (currentTime / lengthSeconds).coerceIn(0.0f, 1.0f) else 0.0f,
            playbackMode = clipMode,
            phase = phase,
            exitReason = if (playbackInterrupted) "interrupted" else if (finished) "clip_finished" else "",
            inertialInterrupt = inertialInterruptEnabled,
            inTransitionTime = inTransitionTime,
            outTransitionTime = outTransitionTime,
        ))
        traceClipExitIdentity(context, instance, data)
        traceClipLifecycle(context, instance, data)
        traceClipZeroLifecycle(context, instance, data)
        return data
    }

    /**
     * Info trace enabled by the player-input diagnostics switch. It logs only for sprint clips, or
     * when the graph weight or the current weight is near zero, and only when the signature
     * changes.
     */
    private fun traceClipWeightDecision(
        context: GraphContext,
        updateContext: UpdateContext,
        instance: AnimInstance,
        reason: String,
        graphPlaybackWeight: Float,
        previousWeight: Float,
        previousCurrentWeight: Float,
        fixedSampleSyncActive: Boolean
    ) {
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val relevant = animationName.contains("sprint", ignoreCase = true)
            || clipTag?.contains("sprint", ignoreCase = true) == true
            || graphPlaybackWeight <= 0.0001f
            || instance.currentWeight <= 0.0001f
        if (!relevant) return
        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            reason,
            instance.state.toString(),
            "%.3f".format(weight),
            "%.3f".format(graphPlaybackWeight),
            "%.3f".format(instance.weight),
            "%.3f".format(instance.currentWeight),
            fixedSampleActive.toString(),
            fixedSampleSyncActive.toString(),
            updateContext.playbackRelease.toString()
        ).joinToString("|")
        if (signature == lastClipWeightDecisionTraceSignature) return
        lastClipWeightDecisionTraceSignature = signature
        logger.info(
            "[ClipWeightDecisionTrace] node={} graph={} animation={} tag={} state={} reason={} nodeWeight={} graphWeight={} instanceWeightBefore={} currentWeightBefore={} instanceWeightAfter={} currentWeightAfter={} fixedSample={} fixedSampleSync={} completedOnce={} playbackRelease={} delta={} animDelta={} inTime={} outTime={}",
            definition.id,
            graphInstance.definition.id,
            animationName,
            clipTag ?: "-",
            instance.state,
            reason,
            "%.3f".format(weight),
            "%.3f".format(graphPlaybackWeight),
            "%.3f".format(previousWeight),
            "%.3f".format(previousCurrentWeight),
            "%.3f".format(instance.weight),
            "%.3f".format(instance.currentWeight),
            fixedSampleActive,
            fixedSampleSyncActive,
            isCompletedIdleOneShot(instance),
            updateContext.playbackRelease,
            "%.4f".format(updateContext.deltaTime),
            "%.4f".format(updateContext.animationDeltaTime),
            "%.3f".format(inTransitionTime),
            "%.3f".format(outTransitionTime)
        )
    }

    /**
     * Logs only for sprint or run clips, and only when time went back, stalled despite positive
     * speed, reset near 0, or the clip is fixed-sampled or in a sync group. The first matching
     * condition in the listed order names the reason.
     */
    private fun traceClipTimeSync(
        context: GraphContext?,
        updateContext: UpdateContext,
        instance: AnimInstance,
        stateBeforeAdvance: AnimState,
        timeBeforeAdvance: Float,
        timeAfterAdvance: Float,
        effectiveSpeed: Float
    ) {
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val relevant = animationName.contains("sprint", ignoreCase = true)
            || animationName.contains("run", ignoreCase = true)
            || clipTag?.contains("sprint", ignoreCase = true) == true
        if (!relevant) return
        val moved = kotlin.math.abs(timeAfterAdvance - timeBeforeAdvance)
        val resetOrBack = timeAfterAdvance + 0.0001f < timeBeforeAdvance
        val stoppedWhileSpeed = effectiveSpeed > 0.0001f && moved <= 0.0001f && instance.state != AnimState.IDLE
        val nearStart = timeAfterAdvance <= 0.001f && timeBeforeAdvance > 0.001f
        val shouldLog = resetOrBack || stoppedWhileSpeed || nearStart || fixedSampleActive || syncGroupName != null
        if (!shouldLog) return
        val reason = when {
            stoppedWhileSpeed -> "time_stopped_while_speed"
            resetOrBack -> "time_back_or_loop"
            nearStart -> "time_reset_to_start"
            fixedSampleActive -> "fixed_sample_active"
            else -> "sync_group_member"
        }
        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            reason,
            stateBeforeAdvance.toString(),
            instance.state.toString(),
            formatTraceFloat(timeBeforeAdvance),
            formatTraceFloat(timeAfterAdvance),
            formatTraceFloat(effectiveSpeed),
            syncGroupName ?: "-",
            fixedSampleActive.toString(),
            context?.graphDefinition?.id?.toString().orEmpty()
        ).joinToString("|")
        if (signature == lastClipTimeSyncTraceSignature) return
        lastClipTimeSyncTraceSignature = signature
        logger.info(
            "[ClipTimeSyncTrace] node={} graph={} animation={} tag={} reason={} stateBefore={} stateAfter={} before={} after={} delta={} max={} effectiveSpeed={} animDelta={} fixedSample={} fixedAdvances={} syncGroup={} syncMethod={} syncRole={} instanceGroup={} instanceRole={} weight={} currentWeight={} thread={}",
            definition.id,
            context?.graphDefinition?.id ?: graphInstance.definition.id,
            animationName,
            clipTag ?: "-",
            reason,
            stateBeforeAdvance,
            instance.state,
            formatTraceFloat(timeBeforeAdvance),
            formatTraceFloat(timeAfterAdvance),
            formatTraceFloat(timeAfterAdvance - timeBeforeAdvance),
            formatTraceFloat(instance.maxLength),
            formatTraceFloat(effectiveSpeed),
            formatTraceFloat(updateContext.animationDeltaTime),
            fixedSampleActive,
            fixedSampleAdvancesTime,
            syncGroupName ?: "-",
            syncMethod,
            syncRole,
            instance.syncGroupName ?: "-",
            instance.syncRole,
            formatTraceFloat(instance.weight),
            formatTraceFloat(instance.currentWeight),
            Thread.currentThread().name
        )
    }

    /**
     * Reports sprint clips whose lifecycle is active but whose reported weight is at most 0.0001.
     */
    private fun traceClipZeroLifecycle(
        context: GraphContext,
        instance: AnimInstance?,
        data: ActiveAnimationData
    ) {
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val relevant = data.active && data.weight <= 0.0001f &&
            (animationName.contains("sprint", ignoreCase = true) ||
                data.name.contains("sprint", ignoreCase = true) ||
                clipTag?.contains("sprint", ignoreCase = true) == true)
        if (!relevant) return
        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            instance?.state.toString(),
            data.phase,
            "%.3f".format(data.elapsed),
            "%.3f".format(data.progress),
            "%.3f".format(instance?.weight ?: 0f),
            "%.3f".format(instance?.currentWeight ?: 0f)
        ).joinToString("|")
        if (signature == lastClipZeroLifecycleTraceSignature) return
        lastClipZeroLifecycleTraceSignature = signature
        logger.info(
            "[ClipZeroLifecycleTrace] node={} graph={} animation={} tag={} dataName={} state={} active={} phase={} lifecycleWeight={} instanceWeight={} currentWeight={} time={} length={} progress={} inTime={} outTime={} mode={} loop={} sourceThread={}",
            definition.id,
            graphInstance.definition.id,
            animationName,
            clipTag ?: "-",
            data.name,
            instance?.state ?: "-",
            data.active,
            data.phase,
            "%.3f".format(data.weight),
            "%.3f".format(instance?.weight ?: 0f),
            "%.3f".format(instance?.currentWeight ?: 0f),
            "%.3f".format(instance?.typedTime ?: 0f),
            "%.3f".format(instance?.maxLength ?: 0f),
            "%.3f".format(data.progress),
            "%.3f".format(inTransitionTime),
            "%.3f".format(outTransitionTime),
            playbackMode,
            instance?.effectiveLoop ?: "-",
            Thread.currentThread().name
        )
    }

    /**
     * Enabled by TRACE_EXIT_TIME. It logs every call for block or attack names, or for the exiting
     * phase, without signature deduplication.
     */
    private fun traceClipExitIdentity(
        context: GraphContext,
        instance: AnimInstance?,
        data: ActiveAnimationData,
    ) {
        if (!TRACE_EXIT_TIME || !logger.isInfoEnabled) return
        val staticAnimation = instance?.animIndex?.name.orEmpty()
        val advertisedAction = data.name
        val exitRelevant = staticAnimation.contains("block", ignoreCase = true) ||
            advertisedAction.contains("block", ignoreCase = true) ||
            advertisedAction.contains("attack", ignoreCase = true) ||
            data.phase == "exiting"
        if (!exitRelevant) return
        logger.info(
            "[AnimExitIdentityTrace] graph={} clip={} staticAnimation={} actualAnimation={} advertisedAction={} clipTag={} request={} token={} state={} phase={} active={} canExit={} finished={} weight={} inTime={} outTime={} sampleTime={} remaining={} thread={}",
            graphInstance.definition.id,
            definition.id,
            animationName,
            staticAnimation.ifBlank { "-" },
            advertisedAction.ifBlank { "-" },
            clipTag ?: "-",
            activeAnimationRequestName ?: diagnosticAnimationRequestName ?: "-",
            data.token.ifBlank { "-" },
            instance?.state ?: "-",
            data.phase,
            data.active,
            data.canExit,
            data.finished,
            formatTraceFloat(data.weight),
            formatTraceFloat(data.inTransitionTime),
            formatTraceFloat(data.outTransitionTime),
            formatTraceFloat(instance?.getTypedTime() ?: 0f),
            formatTraceFloat(data.remaining),
            Thread.currentThread().name,
        )
    }

    /**
     * Deduplicated by the graph, clip, lifecycle flags, sequence, state, loop and weight. Each
     * logged change also triggers the blend trace.
     */
    private fun traceClipLifecycle(
        context: GraphContext,
        instance: AnimInstance?,
        data: ActiveAnimationData,
    ) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        val signature = listOf(
            graphInstance.definition.id.toString(),
            definition.id,
            animationName,
            data.active,
            data.finished,
            data.canExit,
            data.phase,
            data.sequence,
            instance?.state,
            instance?.effectiveLoop,
            formatTraceFloat(data.weight),
        ).joinToString("|")
        // Only log when the traced state changed since the last call
        if (signature == lastClipLifecycleTraceSignature) return
        lastClipLifecycleTraceSignature = signature
        logger.debug(
            "[AnimFlow:ClipLifecycle] rt={} clip={} animation={} tag={} state={} active={} finished={} canExit={} phase={} serial={} playbackMode={} loop={} weight={} elapsed={} remaining={} progress={} completedOneShot={}",
            traceRuntimeIdentity(context),
            definition.id,
            animationName,
            clipTag.orEmpty(),
            instance?.state ?: "NONE",
            data.active,
            data.finished,
            data.canExit,
            data.phase,
            data.sequence,
            data.playbackMode,
            instance?.effectiveLoop ?: "NONE",
            formatTraceFloat(data.weight),
            formatTraceFloat(data.elapsed),
            formatTraceFloat(data.remaining),
            formatTraceFloat(data.progress),
            completedOneShotPlayback,
        )
        traceClipBlend(context, instance, data)
    }

    /**
     * Logs transition-related state. exitStart is the clip length minus the out time, clamped at
     * 0; for example 2.0 - 0.15 = 1.85.
     */
    private fun traceClipBlend(
        context: GraphContext,
        instance: AnimInstance?,
        data: ActiveAnimationData,
    ) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        instance ?: return
        val sampleTime = oneShotSampleTime(instance)
        val clipLength = instance.getMaxLength().takeIf { it.isFinite() && it > 0f } ?: 0f
        val exitStart = if (clipLength > 0f) (clipLength - outTransitionTime).coerceAtLeast(0f) else 0f
        val loopExitWindow = playbackMode == ClipPlaybackMode.LOOP && outTransitionTime > 0f
        if (!(loopExitWindow || inTransitionTime > 0f || outTransitionTime > 0f || instance.state == AnimState.ENTER || instance.state == AnimState.EXIT)) return
        val signature = listOf(
            graphInstance.definition.id.toString(),
            definition.id,
            animationName,
            data.sequence,
            instance.state,
            instance.effectiveLoop,
            formatTraceFloat(data.weight),
            formatTraceFloat(sampleTime),
            formatTraceFloat(clipLength),
            formatTraceFloat(inTransitionTime),
            formatTraceFloat(outTransitionTime),
        ).joinToString("|")
        if (signature == lastClipBlendTraceSignature) return
        lastClipBlendTraceSignature = signature
        logger.debug(
            "[AnimFlow:ClipBlend] rt={} clip={} animation={} state={} playbackMode={} loop={} weight={} currentWeight={} sampleTime={} length={} inTime={} outTime={} exitStart={} loopExitWindow={} phase={}",
            traceRuntimeIdentity(context),
            definition.id,
            animationName,
            instance.state,
            data.playbackMode,
            instance.effectiveLoop,
            formatTraceFloat(data.weight),
            formatTraceFloat(instance.getCurrentWeight()),
            formatTraceFloat(sampleTime),
            formatTraceFloat(clipLength),
            formatTraceFloat(inTransitionTime),
            formatTraceFloat(outTransitionTime),
            formatTraceFloat(exitStart),
            loopExitWindow,
            data.phase,
        )
    }

    /**
     * Logs the output's pose bone count and root-motion translation, and only when the signature
     * changes.
     */
    private fun traceClipOutput(
        context: GraphContext,
        instance: AnimInstance?,
        output: NodeOutput,
        reason: String,
    ) {
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        val root = output.rootMotion?.translation
        val signature = listOf(
            reason,
            animationName,
            instance?.state,
            instance?.getTypedTime(),
            instance?.getMaxLength(),
            output.pose != null,
            output.pose?.boneTransforms?.size ?: -1,
            output.anyValue?.javaClass?.simpleName.orEmpty(),
            root?.x,
            root?.y,
            root?.z,
            lastRootMotionBoneName.orEmpty(),
            lastRootMotionPoseContainsRoot,
            hasInitializedTime,
            playbackSerial,
            completedOneShotPlayback,
        ).joinToString("|")
        if (signature == lastClipOutputTraceSignature) return
        lastClipOutputTraceSignature = signature
        logger.debug(
            "[AnimFlow:ClipOutput] rt={} clip={} animation={} reason={} state={} time={} max={} pose={} bones={} any={} serial={} completedOneShot={} rootBone={} poseHasRoot={} rootInitialized={} rm=({},{},{})",
            traceRuntimeIdentity(context),
            definition.id,
            animationName,
            reason,
            instance?.state ?: "NONE",
            formatTraceFloat(instance?.getTypedTime() ?: 0f),
            formatTraceFloat(instance?.getMaxLength() ?: 0f),
            output.pose != null,
            output.pose?.boneTransforms?.size ?: -1,
            output.anyValue?.javaClass?.simpleName ?: "none",
            playbackSerial,
            completedOneShotPlayback,
            lastRootMotionBoneName.orEmpty(),
            lastRootMotionPoseContainsRoot ?: false,
            hasInitializedTime,
            root?.x ?: 0.0,
            root?.y ?: 0.0,
            root?.z ?: 0.0,
        )
    }

    /**
     * Drops any trigger left over from the previous evaluation, then returns the last pose for a
     * zero-weight node that is not restarting or releasing. Otherwise it handles the trigger input
     * first, so a triggered restart is visible to onEvaluate, and merges the captured trigger into
     * the output.
     */
    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        pendingActionTriggerOutput = null
        if (weight <= 0.0001f && !updateContext.playbackRestart && !updateContext.playbackRelease) {
            return inactiveClipOutput(context, animInstance, "zero_weight_update_evaluate")
        }
        val updateEvaluateStartNanos = System.nanoTime()
        try {
            PlayerAnimationStallDiagnostics.measureGraphContext(updateContext, graphInstance.definition.id, "clip.updateEvaluate.handleActionTrigger", { clipEvaluateTraceDetail(context, null, "handleActionTrigger") }) {
                handleActionTrigger(context)
            }
            // Capture the trigger set by handleActionTrigger before evaluation runs
            val trigger = pendingActionTriggerOutput
            val output = onEvaluate(context)
            return PlayerAnimationStallDiagnostics.measureGraphContext(updateContext, graphInstance.definition.id, "clip.updateEvaluate.attachTrigger", { clipEvaluateTraceDetail(context, animInstance, "attachTrigger") }) {
                attachTrigger(output, trigger)
            }
        } finally {
            PlayerAnimationStallDiagnostics.recordSlowGraphContext(
                context,
                graphInstance.definition.id,
                "clip.updateEvaluate.total",
                updateEvaluateStartNanos,
            ) {
                clipEvaluateTraceDetail(context, animInstance, "total")
            }
        }
    }

    // ========== 生命周期 ==========

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // A zero-weight node returns the last pose with zero root motion and does not advance
        // root-motion state.
        if (weight <= 0.0001f) {
            return inactiveClipOutput(context, animInstance, "zero_weight_evaluate")
        }
        // When no instance exists yet and the node is active, it is built and started here.
        // Creation and start taking at least 50 ms are recorded while performance tracing is on.
        val instance = animInstance ?: run {
            if (!isActive) return@run null
            val ensureTraced = SparkRuntimeDiagnostics.performanceTraceEnabled()
            val ensureStartNanos = System.nanoTime()
            try {
                ensureAnimInstance(context)?.also { ensuredInstance ->
                    refreshTransitionParameters(context, ensuredInstance)
                    val idleTraced = SparkRuntimeDiagnostics.performanceTraceEnabled()
                    val idleStartNanos = System.nanoTime()
                    try {
                        startIfIdle(ensuredInstance)
                    } finally {
                        val durationNanos = System.nanoTime() - idleStartNanos
                        if (idleTraced && durationNanos >= 50_000_000L) {
                            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                                context = context,
                                graph = graphInstance.definition.id,
                                stage = "clip.evaluate.startIfIdle",
                                durationNanos = durationNanos,
                                detail = clipEvaluateTraceDetail(context, ensuredInstance, "startIfIdle")
                            )
                        }
                    }
                }
            } finally {
                val durationNanos = System.nanoTime() - ensureStartNanos
                if (ensureTraced && durationNanos >= 50_000_000L) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = context,
                        graph = graphInstance.definition.id,
                        stage = "clip.evaluate.ensureInstance",
                        durationNanos = durationNanos,
                        detail = clipEvaluateTraceDetail(context, animInstance, "ensureInstance")
                    )
                }
            }
        }

        // Idle or missing instances return the last stripped pose, or an empty pose, with zero
        // root motion. prevAnimTime is left unchanged.
        if (instance == null || instance.state == AnimState.IDLE) {
            val pose = lastPose ?: PoseData.empty()
            val output = NodeOutput.fromPose(pose, RootMotionData.ZERO)
                .copy(anyValue = clipLifecycleData(context, instance).toMap())
            traceClipOutput(context, instance, output, "idle_or_missing")
            return output
        }

        try {
            val sampleTraced = SparkRuntimeDiagnostics.performanceTraceEnabled()
            val sampleStartNanos = System.nanoTime()
            val pose = try {
                measureEvaluateStage("samplePose") {
                    samplePoseFromAnimInstance(instance, context)
                }
            } finally {
                val durationNanos = System.nanoTime() - sampleStartNanos
                if (sampleTraced && durationNanos >= 50_000_000L) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = context,
                        graph = graphInstance.definition.id,
                        stage = "clip.evaluate.samplePose",
                        durationNanos = durationNanos,
                        detail = clipEvaluateTraceDetail(context, instance, "samplePose")
                    )
                }
            }

            // 优先使用源模型原点，缺省时回退到当前模型的原点
            val rootMotionModelOrigin = sourceModelOrigin
                ?: context.modelController.model?.origin
            context.animController.rootMotionConfig
            // The controller decides which bone carries root motion, from the chosen origin and
            // the instance.
            val rootBoneName = context.animController.resolveRootMotionBoneName(rootMotionModelOrigin, instance)

            // 提取 root motion
            val currentTime = instance.typedTime
            // Uses the start of the asset tick range when it ends at the current time, and
            // prevAnimTime otherwise.
            val previousRootMotionTime = resolveRootMotionPreviousTime(instance, currentTime)
            lastRootMotionBoneName = rootBoneName
            lastRootMotionPoseContainsRoot = pose.boneTransforms.containsKey(rootBoneName)
            lastRootMotionPreviousTime = previousRootMotionTime
            val rootMotionStageStartNanos = beginEvaluateStageTiming()
            val rootMotionStartNanos = System.nanoTime()
            val rootMotion = try {
                when {
                    // A fixed sample that does not advance time never moves the root.
                    fixedSampleActive && !fixedSampleAdvancesTime -> RootMotionData.ZERO
                    // Root motion is extracted only when the sampled pose contains the root bone.
                    // Otherwise the result is zero and prevAnimTime is not updated.
                    pose.boneTransforms.containsKey(rootBoneName) -> {
                        // The first frame after a reset uses the previous time, which may equal
                        // the current time, and marks time as initialized.
                        if (!hasInitializedTime) {
                            // 首帧：以 previousTime -> currentTime 的差值初始化
                            val startRootPose = sampleRootBoneAt(instance, rootBoneName, previousRootMotionTime, rootMotionModelOrigin)
                            val endRootPose = sampleRootBoneAt(instance, rootBoneName, currentTime, rootMotionModelOrigin)
                            lastRootMotionStartPosition = startRootPose?.position
                            lastRootMotionEndPosition = endRootPose?.position

                            val delta = if (startRootPose != null && endRootPose != null) {
                                val deltaPos = Vec3(
                                    endRootPose.position.x() - startRootPose.position.x(),
                                    endRootPose.position.y() - startRootPose.position.y(),
                                    endRootPose.position.z() - startRootPose.position.z()
                                )
                                RootMotionData(
                                    deltaPos,
                                    computeDeltaRotation(startRootPose.rotation, endRootPose.rotation),
                                    1f,
                                    1f
                                )
                            } else {
                                RootMotionData.ZERO
                            }

                            prevAnimTime = currentTime
                            hasInitializedTime = true
                            delta
                        } else if (isLoopSeam(previousRootMotionTime, currentTime)) {
                            // 动画循环：两段ΔP之和
                            val startRootPose = sampleRootBoneAt(instance, rootBoneName, 0f, rootMotionModelOrigin)
                            val endRootPose = sampleRootBoneAt(instance, rootBoneName, instance.maxLength, rootMotionModelOrigin)
                            val prevRootPose = sampleRootBoneAt(instance, rootBoneName, previousRootMotionTime, rootMotionModelOrigin)
                            val currRootPose = sampleRootBoneAt(instance, rootBoneName, currentTime, rootMotionModelOrigin)
                            lastRootMotionStartPosition = prevRootPose?.position
                            lastRootMotionEndPosition = currRootPose?.position

                            val delta = if (startRootPose != null && endRootPose != null && prevRootPose != null && currRootPose != null) {
                                // ΔP₁ = endRootPose - prevRootPose（动画尾段位移）
                                val dp1 = Vec3(
                                    endRootPose.position.x() - prevRootPose.position.x(),
                                    endRootPose.position.y() - prevRootPose.position.y(),
                                    endRootPose.position.z() - prevRootPose.position.z()
                                )
                                // ΔP₂ = currRootPose - startRootPose（动画头段位移）
                                val dp2 = Vec3(
                                    currRootPose.position.x() - startRootPose.position.x(),
                                    currRootPose.position.y() - startRootPose.position.y(),
                                    currRootPose.position.z() - startRootPose.position.z()
                                )
                                val totalDeltaPos = dp1.add(dp2)

                                // 旋转：组合整段循环的旋转与 prev 到 current 的旋转
                                // 总旋转 = ΔRot(startRootPose, endRootPose) * ΔRot(prevRootPose, currRootPose)
                                val deltaRotA = computeDeltaRotation(startRootPose.rotation, endRootPose.rotation)
                                val deltaRotB = computeDeltaRotation(prevRootPose.rotation, currRootPose.rotation)
                                val totalDeltaRot = Quaternionf(deltaRotA).mul(deltaRotB)

                                RootMotionData(totalDeltaPos, totalDeltaRot, 1f, 1f)
                            } else {
                                RootMotionData.ZERO
                            }

                            prevAnimTime = currentTime
                            delta
                        } else {
                            // 普通情况：prevTime -> curTime 的差值
                            val startRootPose = sampleRootBoneAt(instance, rootBoneName, previousRootMotionTime, rootMotionModelOrigin)
                            val endRootPose = sampleRootBoneAt(instance, rootBoneName, currentTime, rootMotionModelOrigin)
                            lastRootMotionStartPosition = startRootPose?.position
                            lastRootMotionEndPosition = endRootPose?.position

                            val delta = if (startRootPose != null && endRootPose != null) {
                                val deltaPos = Vec3(
                                    endRootPose.position.x() - startRootPose.position.x(),
                                    endRootPose.position.y() - startRootPose.position.y(),
                                    endRootPose.position.z() - startRootPose.position.z()
                                )
                                RootMotionData(
                                    deltaPos,
                                    computeDeltaRotation(startRootPose.rotation, endRootPose.rotation),
                                    1f,
                                    1f
                                )
                            } else {
                                RootMotionData.ZERO
                            }

                            prevAnimTime = currentTime
                            delta
                        }
                    }
                    else -> RootMotionData.ZERO
                }
            } finally {
                endEvaluateStageTiming("rootMotion", rootMotionStageStartNanos)
                val durationNanos = System.nanoTime() - rootMotionStartNanos
                if (durationNanos >= 50_000_000L) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = context,
                        graph = graphInstance.definition.id,
                        stage = "clip.evaluate.rootMotion",
                        durationNanos = durationNanos,
                        detail = clipEvaluateTraceDetail(context, instance, "rootMotion")
                    )
                }
            }

            // 根据配置决定从姿态中剥离哪些根运动轴
            val stripRootMotion = RootMotionPoseStripper.shouldStrip(context, false)
            // With global stripping off, the mask strips only yaw, and only when
            // stripRootMotionPoseYaw is set. With it on, the controller's configured axis mask is
            // used.
            val rootMotionAxisMask = if (stripRootMotion) context.animController.rootMotionConfig.axisMask else AxisMask(false, false, false, stripRootMotionPoseYaw)
            // The mask is removed from the emitted root motion. The stripping below uses
            // rootMotionAxisMask instead.
            val finalRootMotion = rootMotion.copy(axisMask = null)
            lastRootMotionDelta = finalRootMotion.translation

            // 从采样姿态中剥离根运动，得到图使用的姿态
            val stripTraced = SparkRuntimeDiagnostics.performanceTraceEnabled()
            val stripStartNanos = System.nanoTime()
            // Stripping runs when global stripping or the yaw option is on. Yaw is removed when
            // the node flag is set, or when global stripping is on and its mask includes yaw.
            val wholePose = try {
                measureEvaluateStage("stripRootMotion") {
                    RootMotionPoseStripper.stripPoseForGraph(
                        pose = pose,
                        context = context,
                        rootBoneName = rootBoneName,
                        axisMask = rootMotionAxisMask,
                        stripEnabled = stripRootMotion || stripRootMotionPoseYaw,
                        stripYaw = stripRootMotionPoseYaw || stripRootMotion && rootMotionAxisMask.yaw,
                        yawRootBoneName = stripRootMotionPoseYawBone
                    )
                }
            } finally {
                val durationNanos = System.nanoTime() - stripStartNanos
                if (stripTraced && durationNanos >= 50_000_000L) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = context,
                        graph = graphInstance.definition.id,
                        stage = "clip.evaluate.stripRootMotion",
                        durationNanos = durationNanos,
                        detail = clipEvaluateTraceDetail(context, instance, "stripRootMotion")
                    )
                }
            }

            // The stripped pose is kept, so idle, zero-weight and failure outputs repeat the last
            // stripped pose.
            lastPose = wholePose

            if (PlayerAnimationWarmupDiagnostics.enabled()) {
                PlayerAnimationWarmupDiagnostics.recordClipEvaluate(
                    context = context,
                    graphId = graphInstance.definition.id.toString(),
                    nodeId = definition.id,
                    animationName = animationName,
                    state = instance.state.toString(),
                    time = instance.typedTime,
                    maxLength = instance.maxLength,
                    pose = wholePose,
                    rootMotionDelta = finalRootMotion.translation,
                    rootBoneName = rootBoneName,
                    fixedSampleActive = fixedSampleActive
                )
            }
            val buildOutputTraced = SparkRuntimeDiagnostics.performanceTraceEnabled()
            val buildOutputStartNanos = System.nanoTime()
            val output = try {
                NodeOutput.fromPose(wholePose, finalRootMotion)
                    .copy(anyValue = clipLifecycleData(context, instance).toMap())
            } finally {
                val durationNanos = System.nanoTime() - buildOutputStartNanos
                if (buildOutputTraced && durationNanos >= 50_000_000L) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = context,
                        graph = graphInstance.definition.id,
                        stage = "clip.evaluate.buildOutput",
                        durationNanos = durationNanos,
                        detail = clipEvaluateTraceDetail(context, instance, "buildOutput")
                    )
                }
            }
            traceClipOutput(context, instance, output, "sampled")
            return output
        } catch (e: Exception) {
            logger.error("ClipNode ${definition.id} 评估失败", e)
            val pose = lastPose ?: PoseData.empty()
            val output = NodeOutput.fromPose(pose, RootMotionData.ZERO)
                .copy(anyValue = clipLifecycleData(context, instance).toMap())
            traceClipOutput(context, instance, output, "fallback")
            return output
        }
    }

    /**
     * Shared by the zero-weight paths. It returns the last or an empty pose with zero root motion
     * and a current lifecycle record.
     */
    private fun inactiveClipOutput(
        context: GraphContext,
        instance: AnimInstance?,
        reason: String
    ): NodeOutput {
        val basePose = lastPose ?: PoseData.empty()
        val output = NodeOutput.fromPose(basePose, RootMotionData.ZERO)
            .copy(anyValue = clipLifecycleData(context, instance).toMap())
        traceClipOutput(context, instance, output, reason)
        return output
    }

    /**
     * Keeps the instance but publishes inactive status, zeroes its weight, removes it from any
     * sync group, restores default sync settings and resets it. A later activation therefore
     * starts cleanly.
     */
    override fun onDeactivate() {
        val deactivatedTime = animInstance?.maxLength?.takeIf { it > 0f }
        publishClipStatus(
            instance = animInstance,
            active = false,
            remaining = deactivatedTime,
            playRate = 0f
        )
        animInstance?.let { inst ->
            inst.graphPlaybackWeight = 0f
            inst.holder.animController.unregisterExternalSyncGroupInstance(inst)
            inst.syncGroupName = null
            inst.syncMethod = AnimInstance.SyncMethod.DO_NOT_SYNC
            inst.syncRole = AnimInstance.SyncRole.CAN_BE_LEADER
            inst.overridePositionWhenJoiningSyncGroupAsLeader = false
            inst.forceReset()
        }
        resetRootMotionState()
        completedOneShotPlayback = false
        playbackElapsed = 0f
        playbackInterrupted = false
    }

    /**
     * Runs after updates in which the node is inactive and no graph context is missing. It
     * publishes inactive status, clears clip.current if it belongs to this clip, and unbinds sync.
     * With an instance, it also publishes an inactive notify snapshot.
     */
    override fun onPostUpdateInactive(context: UpdateContext) {
        val gc = context.graphContext ?: return
        val instance = animInstance
        val inactiveRemaining = instance?.maxLength?.takeIf { it > 0f } ?: Float.MAX_VALUE
        publishClipStatus(
            instance = instance,
            active = false,
            remaining = inactiveRemaining,
            playRate = 0f
        )
        clearCurrentClipParametersIfMatches(gc)
        if (instance == null) return
        instance.graphPlaybackWeight = 0f
        refreshEffectiveSyncGroupBinding(gc, instance, null)
        publishServerNotifySnapshot(context, gc, instance, effectivePlayRate = 0f, active = false)
    }

    /**
     * Acts only on a triggered input. A configured trigger_name must match the trigger's name
     * unless either is blank; for example, "dash" against "jump" is ignored.
     */
    private fun handleActionTrigger(context: GraphContext) {
        val trigger = ActiveAnimationTriggerData.fromAny(UpdateNodeSupport.readAny(getInputOrNull("trigger"))) ?: return
        if (!trigger.triggered) return

        val requestedName = getStringParameter("trigger_name", "", context).ifBlank {
            getStringParameter("triggerName", "", context)
        }.trim()
        if (requestedName.isNotBlank() && trigger.name.isNotBlank() && requestedName != trigger.name) return

        val instance = ensureAnimInstance(context) ?: return
        refreshTransitionParameters(context, instance)
        // Clears the completion flags, so a one-shot finished earlier can play again for this
        // trigger.
        lastCompletedAnimationRequestToken = null
        completedOneShotPlayback = false
        playbackElapsed = 0f
        playbackInterrupted = false
        activeAnimationRequestName = trigger.name.ifBlank { "action_trigger" }
        activeAnimationRequestPayload = trigger.value
        pendingActionTriggerOutput = trigger
        // Unless a subclass samples externally, the instance is reset with root-motion state and
        // gets requestTransitionMode before starting.
        if (!controlsPlaybackSamplingExternally()) {
            instance.forceReset()
            resetRootMotionState()
            instance.transitionMode = requestTransitionMode
            instance.inTransitionTime = inTransitionTime
            instance.outTransitionTime = outTransitionTime
        }
        // Opens a new playback serial before the external-sampling return, so externally driven
        // subclasses still see the trigger's token.
        beginPlaybackRequest(trigger.token)
        if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
            logger.debug(
                "[AnimFlow:ClipTriggerStart] side={} entity={} gameTick={} graph={} clip={} animation={} triggerName={} triggerSource={} triggerSequence={} token={} playbackMode={} requestTransition={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                animationName,
                trigger.name,
                trigger.source,
                trigger.sequence,
                trigger.token,
                playbackMode,
                requestTransitionMode
            )
        }
        if (controlsPlaybackSamplingExternally()) return
        instance.start()
        publishClipStatus(
            instance = instance,
            active = true,
            remaining = instance.maxLength,
            playRate = instance.speed
        )
        publishCurrentClipParameters(
            context = context,
            instance = instance,
            remaining = instance.maxLength,
            playRate = instance.speed
        )
    }

    /**
     * Reacts to the graph's request name when it equals the animation name or the tag. The nonce
     * is preferred over the id as token. A matching request without a token, or with the token
     * already handled, is ignored, so each token starts playback at most once.
     */
    private fun handleAnimationRequest(context: GraphContext, instance: AnimInstance) {
        val requestName = context.getGraphParameter("spark.ability.animation.request_name")
            ?.toString()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return
        val requestToken = context.getGraphParameter("spark.ability.animation.request_nonce")?.requestToken()
            ?: context.getGraphParameter("spark.ability.animation.request_id")?.requestToken()
        val matched = requestName == animationName || requestName == clipTag
        logAnimationRequestObservation(context, instance, requestName, requestToken, matched)
        if (!matched) return
        if (requestToken == null) return
        if (requestToken == lastHandledAnimationRequestToken) {
            logger.debug(
                "[GraphAnimationRequestTrace] duplicate graph={} clip={} animation={} request={} token={} active={} state={}",
                graphInstance.definition.id,
                definition.id,
                animationName,
                requestName,
                requestToken,
                isActive,
                instance.state
            )
            return
        }

        // Clears completion state before starting, so the same one-shot can play again for a new
        // token.
        lastCompletedAnimationRequestToken = null
        completedOneShotPlayback = false
        playbackElapsed = 0f
        playbackInterrupted = false
        activeAnimationRequestName = requestName
        // The payload is stored so that completion can later read its notify name.
        activeAnimationRequestPayload = context.getGraphParameter("spark.ability.animation.payload")

        if (!controlsPlaybackSamplingExternally()) {
            refreshTransitionParameters(context, instance)
            instance.forceReset()
            resetRootMotionState()
            instance.transitionMode = requestTransitionMode
            instance.inTransitionTime = inTransitionTime
            instance.outTransitionTime = outTransitionTime
        }
        beginPlaybackRequest(requestToken)
        if (controlsPlaybackSamplingExternally()) return
        instance.start()
        diagnosticAnimationRequestName = requestName
        // Resets the combo snapshot log budget for this request.
        diagnosticNotifySnapshotLogCount = 0
        publishClipStatus(
            instance = instance,
            active = true,
            remaining = instance.maxLength,
            playRate = instance.speed
        )
        publishCurrentClipParameters(
            context = context,
            instance = instance,
            remaining = instance.maxLength,
            playRate = instance.speed
        )
        if (SparkRuntimeDiagnostics.animationRequestTraceEnabled() && logger.isDebugEnabled) {
            logger.debug(
                "[GraphAnimationRequest] side={} entity={} gameTick={} clip={} animation={} request={} token={} graph={} thread={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                definition.id,
                animationName,
                requestName,
                requestToken,
                graphInstance.definition.id,
                Thread.currentThread().name
            )
        }
        logger.debug(
            "[GraphAnimationRequestTrace] start graph={} clip={} animation={} clipTag={} request={} token={} transition={} length={} playRate={}",
            graphInstance.definition.id,
            definition.id,
            animationName,
            clipTag.orEmpty(),
            requestName,
            requestToken,
            requestTransitionMode,
            instance.maxLength,
            instance.speed
        )
    }

    /**
     * Writes the clip.<tag>.* parameters. The tag falls back to the animation name, and nothing is
     * written when both are blank. A null remaining becomes length minus time, so length 2 and
     * time 0.5 give 1.5. playRate is written only when it is finite, and write failures are only
     * logged at debug level.
     */
    private fun publishClipStatus(instance: AnimInstance?, active: Boolean, remaining: Float?, playRate: Float?) {
        val tag = clipTag?.takeIf { it.isNotBlank() } ?: animationName.takeIf { it.isNotBlank() } ?: return
        val time = instance?.typedTime ?: 0f
        val length = instance?.maxLength?.takeIf { it > 0f } ?: 0f
        val resolvedRemaining = remaining ?: if (length > 0f) (length - time).coerceAtLeast(0f) else 0f
        val progress = if (length > 0f) (time / length).coerceIn(0f, 1f) else 0f
        val prefix = "clip.$tag"
        try {
            graphInstance.setParameter("$prefix.active", active)
            graphInstance.setParameter("$prefix.name", animationName)
            graphInstance.setParameter("$prefix.time", time)
            graphInstance.setParameter("$prefix.timeRemaining", resolvedRemaining)
            graphInstance.setParameter("$prefix.progress", progress)
            graphInstance.setParameter("$prefix.serial", playbackSerial)
            if (playRate != null && playRate.isFinite()) {
                graphInstance.setParameter("$prefix.playRate", playRate)
            }
        } catch (e: Exception) {
            logger.debug("ClipNode ${definition.id}: 写入指定片段状态失败", e)
        }
    }

    /**
     * Runs only while the graph's current request matches this clip. It publishes the
     * clip.current.* parameters with the time clamped at 0 and a progress of time over length.
     */
    private fun publishCurrentClipParameters(
        context: GraphContext,
        instance: AnimInstance,
        remaining: Float?,
        playRate: Float?
    ) {
        if (!isCurrentAnimationRequest(context)) return
        val tag = clipTag?.takeIf { it.isNotBlank() } ?: animationName.takeIf { it.isNotBlank() } ?: return
        val time = instance.typedTime
        val resolvedRemaining = remaining ?: (instance.maxLength - time).coerceAtLeast(0f)
        val length = instance.maxLength.takeIf { it > 0f } ?: 0f
        val progress = if (length > 0f) (time / length).coerceIn(0f, 1f) else 0f
        try {
            graphInstance.setParameter("clip.current.active", true)
            graphInstance.setParameter("clip.current.tag", tag)
            graphInstance.setParameter("clip.current.name", animationName)
            graphInstance.setParameter("clip.current.time", time.coerceAtLeast(0f))
            graphInstance.setParameter("clip.current.timeRemaining", resolvedRemaining)
            graphInstance.setParameter("clip.current.progress", progress)
            if (playRate != null && playRate.isFinite()) {
                graphInstance.setParameter("clip.current.playRate", playRate)
            }
            traceCurrentClipParameters(context, tag, time, resolvedRemaining, progress, playRate)
        } catch (e: Exception) {
            logger.debug("ClipNode ${definition.id}: 写入当前片段参数失败", e)
        }
    }

    /**
     * Quantizes time and remaining into 50 ms steps and progress into whole percent, so small
     * changes do not log repeatedly.
     */
    private fun traceCurrentClipParameters(
        context: GraphContext,
        tag: String,
        time: Float,
        remaining: Float,
        progress: Float,
        playRate: Float?
    ) {
        val key = listOf(
            tag,
            (time * 20f).toInt(),
            (remaining * 20f).toInt(),
            (progress * 100f).toInt(),
            playRate,
            activeAnimationRequestName
        ).joinToString("|")
        if (key == lastCurrentClipTraceKey) return
        lastCurrentClipTraceKey = key
        logger.debug(
            "[ClipCurrentTrace] graph={} clip={} animation={} currentTag={} request={} time={} remaining={} progress={} playRate={} active={} state={}",
            graphInstance.definition.id,
            definition.id,
            animationName,
            tag,
            activeAnimationRequestName.orEmpty(),
            time,
            remaining,
            progress,
            playRate ?: "",
            isActive,
            animInstance?.state ?: "null"
        )
    }

    /**
     * Resets clip.current.* only when its tag matches this clip's tag or name, ignoring case, so
     * another clip's current status is left intact.
     */
    private fun clearCurrentClipParametersIfMatches(context: GraphContext) {
        val tag = clipTag?.takeIf { it.isNotBlank() }
            ?: animationName.takeIf { it.isNotBlank() }
                ?: return
        val currentTag = context.getGraphParameter("clip.current.tag")?.toString()?.trim()
            ?: return
        if (!currentTag.equals(tag, ignoreCase = true)) return
        try {
            graphInstance.setParameter("clip.current.active", false)
            graphInstance.setParameter("clip.current.tag", "")
            graphInstance.setParameter("clip.current.name", "")
            graphInstance.setParameter("clip.current.time", 0f)
            graphInstance.setParameter("clip.current.timeRemaining", Float.MAX_VALUE)
            graphInstance.setParameter("clip.current.progress", 0f)
            graphInstance.setParameter("clip.current.playRate", 0f)
        } catch (error: Exception) {
            logger.debug("ClipNode ${definition.id}: 清理当前片段参数失败", error)
        }
    }

    /**
     * Matches by name or tag. It counts as current when either token is missing or the two tokens
     * are equal.
     */
    private fun isCurrentAnimationRequest(context: GraphContext): Boolean {
        val requestName = context.getGraphParameter("spark.ability.animation.request_name")
            ?.toString()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return false
        if (requestName != animationName && requestName != clipTag) return false
        val requestToken = context.getGraphParameter("spark.ability.animation.request_nonce")?.requestToken()
            ?: context.getGraphParameter("spark.ability.animation.request_id")?.requestToken()
        val handledToken = lastHandledAnimationRequestToken
        return requestToken == null || handledToken == null || requestToken == handledToken
    }

    /**
     * Attack and jump requests, and attack clips, log at info level on each new token and name
     * pair. Other requests log only when animation request tracing and debug logging are on.
     */
    private fun logAnimationRequestObservation(
        context: GraphContext,
        instance: AnimInstance,
        requestName: String,
        requestToken: String?,
        matched: Boolean,
    ) {
        val important = shouldLogAnimationRequestObservation(requestName)
            || requestName.startsWith("attack", ignoreCase = true)
            || requestName.startsWith("jump", ignoreCase = true)
        if (!important && (!SparkRuntimeDiagnostics.animationRequestTraceEnabled() || !logger.isDebugEnabled)) return
        val observationKey = "${requestToken ?: "no-token"}:$requestName"
        if (observationKey == lastObservedAnimationRequestKey) return
        lastObservedAnimationRequestKey = observationKey
        val message = "[GraphAnimationRequestObserve] side={} entity={} gameTick={} graph={} clip={} animation={} clipTag={} request={} token={} matched={} reason={} upperBodyWeight={} nodeWeight={} instanceWeight={} active={} state={} payload={} thread={}"
        val args = arrayOf(
            graphSide(context),
            graphEntityId(context),
            graphGameTick(context),
            graphInstance.definition.id,
            definition.id,
            describeDiagnosticValue(animationName),
            describeDiagnosticValue(clipTag),
            requestName,
            requestToken ?: "null",
            matched,
            when {
                matched && requestToken != null -> "matched"
                matched -> "missing_token"
                requestName != animationName && requestName != clipTag -> "request_does_not_match_clip"
                else -> "unknown"
            },
            describeDiagnosticValue(context.getGraphParameter("spark.attack.upper_body_weight")),
            weight,
            instance.currentWeight,
            isActive,
            instance.state,
            describeDiagnosticValue(context.getGraphParameter("spark.ability.animation.payload")),
            Thread.currentThread().name,
        )
        if (important) {
            logger.info(message, *args)
        } else {
            logger.debug(message, *args)
        }
    }

    /**
     * Reads numbers or numeric strings, returning 0 for anything missing, unparsable or
     * non-finite.
     */
    private fun diagnosticFloat(context: GraphContext, key: String): Float {
        return when (val value = context.getGraphParameter(key)) {
            is Number -> value.toFloat().takeIf { it.isFinite() }
            is String -> value.toFloatOrNull()?.takeIf { it.isFinite() }
            else -> null
        } ?: 0f
    }

    /**
     * Fires once per token when a Loop.ONCE instance goes from WORK to EXIT in this tick. It marks
     * the one-shot completed, then dispatches a synthetic point notify named by the request
     * payload, on the server and for entity owners only. Without a token, request name or notify
     * name, it only sets the completed flag.
     */
    private fun emitAnimationRequestCompletionIfNeeded(
        graphContext: GraphContext?,
        instance: AnimInstance,
        stateBeforeAdvance: AnimState,
        timeBeforeAdvance: Float,
        timeAfterAdvance: Float,
    ) {
        val context = graphContext ?: return
        if (instance.effectiveLoop != Loop.ONCE) return
        if (stateBeforeAdvance != AnimState.WORK || instance.state != AnimState.EXIT) return
        completedOneShotPlayback = true
        if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
            logger.debug(
                "[AnimFlow:ClipComplete] side={} entity={} gameTick={} graph={} clip={} animation={} stateBefore={} stateAfter={} timeBefore={} timeAfter={} maxLength={} token={} elapsed={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                animationName,
                stateBeforeAdvance,
                instance.state,
                formatTraceFloat(timeBeforeAdvance),
                formatTraceFloat(timeAfterAdvance),
                formatTraceFloat(instance.maxLength),
                lastHandledAnimationRequestToken.orEmpty(),
                formatTraceFloat(playbackElapsed),
            )
        }

        // Recording the token before the later checks means a completion skipped for lack of a
        // notify name is not retried for the same token.
        val requestToken = lastHandledAnimationRequestToken ?: return
        if (requestToken == lastCompletedAnimationRequestToken) return
        lastCompletedAnimationRequestToken = requestToken
        val requestName = activeAnimationRequestName
            ?: diagnosticAnimationRequestName
            ?: return
        val payloadEntries = requestPayloadEntries(activeAnimationRequestPayload)
        val completionNotifyName = completionNotifyName(payloadEntries) ?: return
        val level = context.animatable.animLevel ?: return
        if (level.isClientSide) return
        val entity = context.animatable.animatable as? Entity ?: return
        val canonicalName = AnimNotifyEventNames.notifyKey(completionNotifyName)
        val gameTime = level.gameTime
        val requestPayload = payloadEntries.ifEmpty { emptyMap() }
        val triggerWeight = instance.currentWeight.takeIf { it.isFinite() }
        // The null filter drops triggerWeight when the current weight is not finite.
        val payload = linkedMapOf<String, Any?>(
            "notifyName" to completionNotifyName,
            "notifyKey" to canonicalName,
            "notifyInstanceId" to "completion:$requestToken",
            "notifyType" to "SyntheticAnimationRequestCompletion",
            "phase" to AnimNotifyPhase.POINT.id,
            "gameTime" to gameTime,
            "collectedGameTime" to gameTime,
            "animationId" to instance.animIndex.toString(),
            "timeSeconds" to timeAfterAdvance.coerceAtMost(instance.maxLength),
            "sampleTime" to timeAfterAdvance.coerceAtMost(instance.maxLength),
            "authoredNotifyTime" to instance.maxLength,
            "normalizedTime" to 1f,
            "requestName" to requestName,
            "requestToken" to requestToken,
            "requestPayload" to requestPayload,
            "customPayload" to requestPayload,
            "notifySource" to AnimNotifyDispatchSource.QUEUED_CLIP.id,
            "sampleSource" to definition.id,
            "triggerWeight" to triggerWeight,
            "completionReason" to "clip_finished",
        ).filterValues { it != null } as Map<String, Any>

        val notifyEvent = AnimNotifyDispatchEvent(
            entityOverride = entity,
            notifyName = completionNotifyName,
            notifyKey = canonicalName,
            notifyInstanceId = "completion:$requestToken",
            notifyType = "SyntheticAnimationRequestCompletion",
            phase = AnimNotifyPhase.POINT,
            gameTime = gameTime,
            payload = payload,
        )
        // The notify is recorded on the controller before it is dispatched on the event bus.
        context.animController.recordNotifyTriggered(completionNotifyName, notifyEvent.payload, gameTime)
        AnimNotifyEventBus.dispatch(notifyEvent)
        if (SparkRuntimeDiagnostics.animationRequestTraceEnabled() && logger.isDebugEnabled) {
            logger.debug(
                "[GraphAnimationRequestComplete] side={} entity={} gameTick={} graph={} clip={} animation={} request={} token={} notify={} key={} beforeTime={} afterTime={} maxLength={} payload={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                animationName,
                requestName,
                requestToken,
                completionNotifyName,
                canonicalName,
                timeBeforeAdvance,
                timeAfterAdvance,
                instance.maxLength,
                describeDiagnosticValue(requestPayload),
            )
        }
    }

    /**
     * Takes the first non-blank value among these keys, in the listed order.
     */
    private fun completionNotifyName(payloadEntries: Map<String, Any?>): String? {
        return payloadEntries.firstPayloadString(
            "completionNotifyName",
            "completion_notify_name",
            "finishedNotifyName",
            "finished_notify_name",
            "notifyName",
            "notify_name",
        )
    }

    /**
     * Values are stringified and trimmed, so a blank string falls through to the next key.
     */
    private fun Map<String, Any?>.firstPayloadString(vararg names: String): String? {
        for (name in names) {
            val value = this[name]
                ?.toString()
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            if (value != null) return value
        }
        return null
    }


    /**
     * Maps and JsonObjects become string-keyed maps. Any other payload, including null, gives an
     * empty map, so no completion notify name is found.
     */
    private fun requestPayloadEntries(payload: Any?): Map<String, Any?> {
        return when (payload) {
            is Map<*, *> -> payload.entries.associate { (key, value) -> key.toString() to normalizePayloadValue(value) }
            is JsonObject -> payload.entrySet().associate { (key, value) -> key to normalizeJsonPayloadValue(value) }
            else -> emptyMap()
        }
    }

    /**
     * JSON null becomes null, and objects and arrays become their JSON text. Primitives become a
     * Boolean, a Number or a String.
     */
    private fun normalizeJsonPayloadValue(value: JsonElement?): Any? {
        if (value == null || value.isJsonNull) return null
        if (!value.isJsonPrimitive) return value.toString()
        val primitive = value.asJsonPrimitive
        return when {
            primitive.isBoolean -> primitive.asBoolean
            primitive.isNumber -> primitive.asNumber
            primitive.isString -> primitive.asString
            else -> primitive.toString()
        }
    }

    /**
     * Simple values pass through, JSON elements are normalized, and any other object becomes its
     * toString().
     */
    private fun normalizePayloadValue(value: Any?): Any? {
        return when (value) {
            null -> null
            is String, is Number, is Boolean -> value
            is JsonElement -> normalizeJsonPayloadValue(value)
            else -> value.toString()
        }
    }

    /**
     * Trims the value's text, and blank text yields null, which counts as no token.
     */
    private fun Any.requestToken(): String? = toString().trim().takeIf { it.isNotEmpty() }

    /**
     * True when any non-null candidate contains "attack", ignoring case.
     */
    private fun shouldLogAttackClipDiagnostics(
        rawAnimationNameCanonical: String?,
        rawAnimationNameLegacy: String?,
    ): Boolean {
        val candidates = listOfNotNull(
            definition.id,
            rawAnimationNameCanonical,
            rawAnimationNameLegacy,
            animationName,
            clipTag,
        )
        return candidates.any { it.contains("attack", ignoreCase = true) }
    }

    private fun shouldLogAnimationRequestObservation(requestName: String): Boolean {
        if (requestName.equals("attack", ignoreCase = true)) return true
        val candidates = listOfNotNull(definition.id, animationName, clipTag)
        return candidates.any { it.contains("attack", ignoreCase = true) }
    }

    /**
     * Limited to one fixed graph id and to names containing attack or combo, so high-frequency
     * logging stays confined.
     */
    private fun shouldLogComboTrace(requestName: String?): Boolean {
        // 仅在 wukong 图内的相关节点开启高频诊断
        val graph = graphInstance.definition.id.toString()
        if (graph != "dbe_npc:animation_graphs/wukong") return false
        val tokens = listOfNotNull(definition.id, animationName, clipTag, requestName)
        return tokens.any {
            it.contains("attack", ignoreCase = true) ||
                it.contains("combo", ignoreCase = true) ||
                it.contains("wukong_attack", ignoreCase = true)
        }
    }

    /**
     * Summarizes attack1 to attack5 as weight, priority and override from the anim_add_*
     * parameters, with four decimals.
     */
    private fun comboWeightsSummary(context: GraphContext): String = (1..5).joinToString(
        prefix = "[",
        postfix = "]"
    ) { index ->
        val name = "attack$index"
        val w = context.getFloatParameter("anim_add_${name}_weight", 0f)
        val p = context.getFloatParameter("anim_add_${name}_priority", 0f)
        val ov = context.getBooleanParameter("anim_add_${name}_override", false)
        "$name(w=${"%.4f".format(Locale.ROOT, w)},p=${"%.4f".format(Locale.ROOT, p)},ov=$ov)"
    }

    /**
     * Strings longer than 512 characters are cut and annotated with their full length.
     */
    private fun describeDiagnosticValue(value: Any?): String {
        val text = value?.toString() ?: "null"
        return if (text.length <= 512) text else "${text.take(512)}...(len=${text.length})"
    }

    /**
     * Reports "unknown" when there is no level.
     */
    private fun graphSide(context: GraphContext): String {
        val level = context.animatable.animLevel
        return if (level == null) "unknown" else if (level.isClientSide) "CLIENT" else "SERVER"
    }

    /**
     * -1 when the owner is not an entity, and Long.MIN_VALUE for a missing level, so absent values
     * stand out in logs.
     */
    private fun graphEntityId(context: GraphContext): Int = (context.animatable.animatable as? Entity)?.id ?: -1

    private fun graphGameTick(context: GraphContext): Long = context.animatable.animLevel?.gameTime ?: Long.MIN_VALUE

    /**
     * Builds the detail string attached to update stall reports. Absent times and rates print as
     * "-".
     */
    private fun clipUpdateTraceDetail(
        context: UpdateContext,
        instance: AnimInstance? = animInstance,
        phase: String,
        beforeTime: Float? = null,
        afterTime: Float? = null,
        stateMachinePlayRate: Float? = null,
        effectiveSpeed: Float? = null
    ): String {
        val notifyContext = context.notifyContext
        val notify = notifyContext?.let { "${it.stateMachineId}/${it.stateId}" } ?: "-"
        val before = beforeTime?.let { formatTraceFloat(it) } ?: "-"
        val after = afterTime?.let { formatTraceFloat(it) } ?: "-"
        val playRate = stateMachinePlayRate?.let { formatTraceFloat(it) } ?: "-"
        val effective = effectiveSpeed?.let { formatTraceFloat(it) } ?: "-"
        return buildString {
            append("phase=").append(phase)
            append(" node=").append(definition.id)
            append(" animation=").append(animationName)
            append(" state=").append(instance?.state ?: "-")
            append(" inputWeight=").append(formatTraceFloat(context.weight))
            append(" nodeWeight=").append(formatTraceFloat(weight))
            append(" instanceWeight=").append(formatTraceFloat(instance?.currentWeight ?: 0f))
            append(" before=").append(before)
            append(" after=").append(after)
            append(" playSpeed=").append(formatTraceFloat(playSpeed))
            append(" instanceSpeed=").append(formatTraceFloat(instance?.speed ?: 0f))
            append(" stateMachinePlayRate=").append(playRate)
            append(" effectiveSpeed=").append(effective)
            append(" fixedSample=").append(fixedSampleActive)
            append(" mode=").append(context.updateMode)
            append(" force=").append(context.forceUpdate)
            append(" tick=").append(context.physicsTick)
            append(" notify=").append(notify)
        }
    }

    private fun clipEvaluateTraceDetail(
        context: GraphContext,
        instance: AnimInstance? = animInstance,
        phase: String
    ): String {
        return buildString {
            append("phase=").append(phase)
            append(" node=").append(definition.id)
            append(" animation=").append(animationName)
            append(" tag=").append(clipTag ?: "-")
            append(" state=").append(instance?.state ?: "-")
            append(" active=").append(isActive)
            append(" nodeWeight=").append(formatTraceFloat(weight))
            append(" instanceWeight=").append(formatTraceFloat(instance?.currentWeight ?: 0f))
            append(" time=").append(formatTraceFloat(instance?.typedTime ?: 0f))
            append(" max=").append(formatTraceFloat(instance?.maxLength ?: 0f))
            append(" fixedSample=").append(fixedSampleActive)
            append(" rootBone=").append(lastRootMotionBoneName ?: "-")
            append(" hasRoot=").append(lastRootMotionPoseContainsRoot ?: false)
        }
    }

    /**
     * Locale.ROOT keeps the decimal point the same whatever the default locale is.
     */
    private fun formatTraceFloat(value: Float): String = "%.4f".format(Locale.ROOT, value)

    /**
     * The next evaluation treats its sample as the first frame, and a missing root bone is warned
     * about again.
     */
    fun resetRootMotionState() {
        prevAnimTime = 0f
        hasInitializedTime = false
        hasWarnedMissingRootBone = false
    }

    /**
     * Returns the first trimmed non-blank value among the names, or null.
     */
    private fun firstNonBlankStringParameter(context: GraphContext, vararg names: String): String? =
        names.firstNotNullOfOrNull { name -> getStringParameter(name, "", context).trim().ifBlank { null } }

    /**
     * Normalizes case and dashes; for example, "Cross-Fade" becomes "cross_fade", which maps to
     * CROSS_FADE. Unknown text is warned about and the default is returned.
     */
    private fun resolveTransitionModeParameter(
        context: GraphContext,
        defaultValue: AnimInstance.TransitionMode,
        vararg names: String
    ): AnimInstance.TransitionMode {
        val raw = firstNonBlankStringParameter(context, *names) ?: return defaultValue
        return when (raw.trim().lowercase().replace('-', '_')) {
            "dynamic", "cross_fade", "crossfade", "fade" -> AnimInstance.TransitionMode.CROSS_FADE
            "static", "freeze", "hold" -> AnimInstance.TransitionMode.STATIC
            else -> {
                logger.warn("ClipNode ${definition.id}: unknown transition mode '$raw', using $defaultValue")
                defaultValue
            }
        }
    }

    /**
     * playback_mode wins over playbackMode. When both are blank, the legacy loop flag decides,
     * with a default taken from the fallback. Unrecognized text returns the fallback.
     */
    private fun resolvePlaybackMode(context: GraphContext, fallback: ClipPlaybackMode): ClipPlaybackMode {
        val raw = getStringParameter("playback_mode", "", context).ifBlank {
            getStringParameter("playbackMode", "", context)
        }.trim().lowercase().replace('-', '_')
        if (raw.isBlank()) {
            val legacyLoop = getBoolParameter("loop", fallback == ClipPlaybackMode.LOOP, context)
            return if (legacyLoop) ClipPlaybackMode.LOOP else ClipPlaybackMode.ONCE
        }
        return when (raw) {
            "loop", "循环", "循环播放" -> ClipPlaybackMode.LOOP
            "once", "一次", "一次性", "一次性播放", "single", "non_loop", "one_shot" -> ClipPlaybackMode.ONCE
            else -> fallback
        }
    }

    private fun loopForPlaybackMode(mode: ClipPlaybackMode): Loop = if (mode == ClipPlaybackMode.LOOP) Loop.TRUE else Loop.ONCE

    private fun firstFinite(vararg values: Float): Float =
        values.firstOrNull { it.isFinite() } ?: Float.NaN

    /**
     * Returns the first finite alias value clamped to at least 0, otherwise the clamped default.
     */
    private fun resolveTransitionTimeParameter(
        context: GraphContext,
        defaultValue: Float,
        vararg names: String
    ): Float {
        for (name in names) {
            val value = getFloatParameter(name, Float.NaN, context)
            if (value.isFinite()) return value.coerceAtLeast(0f)
        }
        return defaultValue.coerceAtLeast(0f)
    }

    /**
     * The first alias with any value decides, even if it cannot be read as true. For example, the
     * string "off" gives false, and the number 0.5 truncates to 0 and gives false.
     */
    private fun resolveInertialInterruptEnabled(context: GraphContext, defaultValue: Boolean): Boolean {
        INERTIAL_INTERRUPT_PARAM_NAMES.forEach { name ->
            val raw = getParameter(name, context) ?: return@forEach
            return when (raw) {
                is Boolean -> raw
                is Number -> raw.toInt() != 0
                is String -> raw.equals("true", ignoreCase = true) ||
                    raw == "1" ||
                    raw.equals("yes", ignoreCase = true) ||
                    raw.equals("on", ignoreCase = true) ||
                    raw == "是"
                else -> defaultValue
            }
        }
        return defaultValue
    }

    /**
     * The explicit frame wins, then an explicit time, then a phase; each result is wrapped into
     * the clip length. For example, with length 2, phase 0.25 samples 0.5 s. Without any of them,
     * the debug fields are cleared and null turns fixed sampling off.
     */
    private fun resolveFixedSampleTime(instance: AnimInstance, context: GraphContext): Float? {
        if (useExplicitFrame) {
            val explicitTime = normalizeFixedSampleTime(
                time = explicitFrame.coerceAtLeast(0).toFloat() / explicitFrameRate,
                maxLength = instance.maxLength
            )
            recordResolvedFixedSample(explicitTime, instance.maxLength)
            return explicitTime
        }

        val explicitTime = getFloatParameter("fixedSampleTime", Float.NaN, context)
            .takeIf { it.isFinite() }
            ?: getFloatParameter("fixed_sample_time", Float.NaN, context).takeIf { it.isFinite() }
        if (explicitTime != null) {
            val normalized = normalizeFixedSampleTime(explicitTime, instance.maxLength)
            recordResolvedFixedSample(normalized, instance.maxLength)
            return normalized
        }

        val phase = getFloatParameter("fixedSamplePhase", Float.NaN, context)
            .takeIf { it.isFinite() }
            ?: getFloatParameter("fixed_sample_phase", Float.NaN, context).takeIf { it.isFinite() }

        if (phase == null) {
            lastFixedSampleTime = null
            lastFixedSamplePhase = null
            return null
        }

        // The phase is clamped to 0..1 before it is multiplied by the length.
        val normalizedPhase = phase.coerceIn(0f, 1f)
        val sampledTime = normalizeFixedSampleTime(normalizedPhase * instance.maxLength, instance.maxLength)
        lastFixedSampleTime = sampledTime
        lastFixedSamplePhase = normalizedPhase
        return sampledTime
    }

    /**
     * Any of the four flag spellings enables explicit frames. explicit_frame wins over
     * explicitFrame, which wins over the previous value, and negative frames are clamped to 0.
     */
    private fun refreshExplicitFrameParameters(context: GraphContext) {
        useExplicitFrame = getBoolParameter("useExplicitFrame", false, context) ||
            getBoolParameter("use_explicit_frame", false, context) ||
            getBoolParameter("bUseExplicitFrame", false, context) ||
            getBoolParameter("b_use_explicit_frame", false, context)
        explicitFrame = getIntParameter(
            "explicit_frame",
            getIntParameter("explicitFrame", explicitFrame, context),
            context
        ).coerceAtLeast(0)
        explicitFrameRate = resolveExplicitFrameRate(
            context = context,
            defaultValue = explicitFrameRate
        )
    }

    /**
     * Takes the first positive finite rate among the four aliases, otherwise the default.
     */
    private fun resolveExplicitFrameRate(context: GraphContext, defaultValue: Float): Float =
        getFloatParameter("explicitFrameRate", Float.NaN, context)
            .takeIf { it.isFinite() && it > 0.000001f }
            ?: getFloatParameter("explicit_frame_rate", Float.NaN, context)
                .takeIf { it.isFinite() && it > 0.000001f }
            ?: getFloatParameter("samplingFrameRate", Float.NaN, context)
                .takeIf { it.isFinite() && it > 0.000001f }
            ?: getFloatParameter("sampling_frame_rate", Float.NaN, context)
                .takeIf { it.isFinite() && it > 0.000001f }
            ?: defaultValue

    private fun resolveFixedSamplePreviousTimeForTick(instance: AnimInstance, sampleTime: Float): Float {
        // Once initialized, the previous time is the last recorded animation time.
        if (hasInitializedTime) {
            return prevAnimTime
        }
        // Before the first tick, the previous time depends on the configured reinitialization behavior
        return when (fixedSampleReinitializationBehavior) {
            FixedSampleReinitializationBehavior.EXPLICIT_TIME -> sampleTime
            FixedSampleReinitializationBehavior.START_POSITION -> {
                normalizeFixedSampleTime(fixedSampleStartPosition, instance.maxLength)
            }
        }
    }

    /**
     * Accepts explicit or start spellings after lowercasing and dash replacement. Unknown values
     * are warned about and the default is returned.
     */
    private fun resolveFixedSampleReinitializationBehavior(
        context: GraphContext,
        defaultValue: FixedSampleReinitializationBehavior,
    ): FixedSampleReinitializationBehavior {
        val raw = firstNonBlankStringParameter(
            context,
            "reinitializationBehavior",
            "reinitialization_behavior",
            "fixedSampleReinitializationBehavior",
            "fixed_sample_reinitialization_behavior",
        ) ?: return defaultValue
        return when (raw.trim().lowercase().replace('-', '_')) {
            "explicit", "explicit_time", "explicittime" -> FixedSampleReinitializationBehavior.EXPLICIT_TIME
            "start", "start_position", "startposition" -> FixedSampleReinitializationBehavior.START_POSITION
            else -> {
                logger.warn("ClipNode ${definition.id}: unknown fixed sample reinitialization behavior '$raw', using $defaultValue")
                defaultValue
            }
        }
    }

    /**
     * The camelCase name wins over snake case, and a non-finite or absent value keeps the default.
     */
    private fun resolveFixedSampleStartPosition(context: GraphContext, defaultValue: Float): Float {
        return getFloatParameter("startPosition", Float.NaN, context).takeIf { it.isFinite() }
            ?: getFloatParameter("start_position", Float.NaN, context).takeIf { it.isFinite() }
            ?: defaultValue
    }

    /**
     * The phase is left null when the length is 1e-6 or less, instead of dividing by it.
     */
    private fun recordResolvedFixedSample(sampleTime: Float, maxLength: Float) {
        lastFixedSampleTime = sampleTime
        lastFixedSamplePhase = maxLength.takeIf { it.isFinite() && it > 1e-6f }?.let { length ->
            (sampleTime / length).coerceIn(0f, 1f)
        }
    }

    /**
     * Non-finite times and lengths of 1e-6 or less give 0. For example, with length 2, a time of
     * 2.5 gives 0.5 and -0.5 gives 1.5.
     */
    private fun normalizeFixedSampleTime(time: Float, maxLength: Float): Float {
        if (!time.isFinite()) return 0f
        val length = maxLength.takeIf { it.isFinite() && it > 1e-6f } ?: return 0f
        // 将时间回绕到 [0, length] 区间内
        val wrapped = time % length
        return (if (wrapped < 0f) wrapped + length else wrapped).coerceIn(0f, length)
    }

    /**
     * Returns null when the animation has no channel for the root bone, warning once until
     * resetRootMotionState. Otherwise it delegates to RootMotionSampling with the given origin.
     */
    private fun sampleRootBoneAt(
        instance: AnimInstance,
        rootBoneName: String,
        time: Float,
        modelOrigin: OModel?,
    ): KeyAnimData? {
        val animation = instance.origin
        val boneAnim = animation.bones[rootBoneName]
        if (boneAnim == null) {
            if (!hasWarnedMissingRootBone) {
                logger.warn(
                    "ClipNode ${definition.id}: RootMotion 采样失败 - 动画 '{}' 中不存在 root 骨骼 '{}'，RootMotion 将静默失效",
                    animationName,
                    rootBoneName,
                )
                hasWarnedMissingRootBone = true
            }
            return null
        }
        return RootMotionSampling.sampleRootMotionTransform(instance, rootBoneName, time, modelOrigin)
    }

    /**
     * Passes prevAnimTime as the fallback for when the asset range does not end at the current
     * time.
     */
    private fun resolveRootMotionPreviousTime(instance: AnimInstance, currentTime: Float): Float {
        return resolveRootMotionPreviousTimeFromAssetRange(
            instance.assetTickRange,
            currentTime,
            instance.maxLength,
            instance.effectiveLoop,
            prevAnimTime,
        )
    }

    /** 时间倒退即视为跨过了循环接缝。 */
    private fun isLoopSeam(prevTime: Float, currentTime: Float): Boolean {
        val dt = currentTime - prevTime
        // Any backward step of more than 0.0001 s counts as a seam; for example, 1.9 → 0.1 gives
        // dt -1.8.
        return dt < -0.0001f
    }

    /**
     * Builds each orientation from Euler components applied in Z, Y, X order and returns current ×
     * inverse(previous), the rotation that takes the previous orientation to the current one.
     */
    private fun computeDeltaRotation(prevRot: Vec3, currentRot: Vec3): Quaternionf {
        val prevQuat = Quaternionf().rotateZYX(prevRot.z.toFloat(), prevRot.y.toFloat(), prevRot.x.toFloat())
        val currentQuat = Quaternionf().rotateZYX(currentRot.z.toFloat(), currentRot.y.toFloat(), currentRot.x.toFloat())
        return Quaternionf(prevQuat).invert().premul(currentQuat)
    }

    /**
     * Detaches the instance from its refresh callback and from the controller's external sync
     * group, then drops it.
     */
    override fun onDestroy() {
        animInstance?.apply {
            onRefresh = null
            holder.animController.unregisterExternalSyncGroupInstance(this)
        }
        animInstance = null
    }

    /**
     * Samples every bone channel at the instance's typed time. Empty position and rotation
     * channels give zero and empty scale gives unit scale. The metadata records weight, time and
     * the node's animation name.
     */
    internal fun samplePoseFromAnimInstance(anim: AnimInstance, context: GraphContext): PoseData {
        val animation = anim.origin
        val time = anim.typedTime
        val weight = anim.currentWeight
        traceClipPoseSampleStart(context, anim, time, weight, animation.bones.size)
        val bones = HashMap<String, KeyAnimData>(animation.bones.size)
        for ((name, ba) in animation.bones) {
            val position = if (ba.position.isEmpty()) Vec3.ZERO else {
                val v = ba.getAnimPosAt(time, anim)
                Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
            }
            val rotation = if (ba.rotation.isEmpty()) Vec3.ZERO else {
                val v = ba.getAnimRotAt(time, anim)
                Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
            }
            val scale = if (ba.scale.isEmpty()) DEFAULT_SAMPLE_SCALE else {
                val v = ba.getAnimScaleAt(time, anim)
                Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
            }
            bones[name] = KeyAnimData(position, rotation, scale)
        }
        return PoseData(
            boneTransforms = bones,
            metadata = mapOf("weight" to weight, "time" to time, "animationName" to animationName)
        )
    }

    /**
     * Logs sprint or run clips only, and only when the signature changes.
     */
    private fun traceClipPoseSampleStart(
        context: GraphContext,
        anim: AnimInstance,
        sampleTime: Float,
        sampleWeight: Float,
        boneCount: Int,
    ) {
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        val shouldTrace =
            animationName.contains("sprint", ignoreCase = true) ||
                animationName.contains("run", ignoreCase = true) ||
                clipTag?.contains("sprint", ignoreCase = true) == true
        if (!shouldTrace) return
        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            anim.state.toString(),
            formatTraceFloat(sampleTime),
            formatTraceFloat(sampleWeight),
            syncGroupName ?: "-",
            anim.syncGroupName ?: "-",
            context.graphDefinition.id.toString(),
        ).joinToString("|")
        if (signature == lastClipPoseSampleTraceSignature) return
        lastClipPoseSampleTraceSignature = signature
        logger.info(
            "[ClipPoseSampleTrace] side={} entity={} tick={} node={} graph={} animation={} tag={} sampleTime={} max={} rawTime={} state={} weight={} currentWeight={} bones={} syncGroup={} syncMethod={} syncRole={} instanceGroup={} instanceRole={} fixedSample={} thread={}",
            graphSide(context),
            graphEntityId(context),
            graphGameTick(context),
            definition.id,
            context.graphDefinition.id,
            animationName,
            clipTag ?: "-",
            formatTraceFloat(sampleTime),
            formatTraceFloat(anim.maxLength),
            formatTraceFloat(anim.time),
            anim.state,
            formatTraceFloat(sampleWeight),
            formatTraceFloat(anim.currentWeight),
            boneCount,
            syncGroupName ?: "-",
            syncMethod,
            syncRole,
            anim.syncGroupName ?: "-",
            anim.syncRole,
            fixedSampleActive,
            Thread.currentThread().name,
        )
    }

    /**
     * Reports at most one instance, and none before the lazy creation.
     */
    override fun getAnimInstancesForRootMotion(): Collection<AnimInstance> {
        return animInstance?.let { listOf(it) } ?: emptyList()
    }

    // ====== Debugger 扩展 ======

    override fun getDebugCustomData(): Map<String, Any?> {
        // Before lazy creation, only the name, the source index and NOT_INITIALIZED are reported.
        val anim = animInstance ?: return mapOf(
            "animationName" to animationName,
            "sourceModelIndex" to sourceModelIndex?.toString(),
            "state" to "NOT_INITIALIZED",
        )
        return mapOf(
            "animationName" to animationName,
            "sourceModelIndex" to sourceModelIndex?.toString(),
            "currentTime" to anim.time,
            "maxLength" to anim.maxLength,
            "timeRemaining" to (anim.maxLength - anim.time).coerceAtLeast(0f),
            "playSpeed" to playSpeed,
            "transitionMode" to transitionMode.name,
            "requestTransitionMode" to requestTransitionMode.name,
            "inTransitionTime" to inTransitionTime,
            "outTransitionTime" to outTransitionTime,
            "inertialInterrupt" to inertialInterruptEnabled,
            "fixedSampleTime" to lastFixedSampleTime,
            "fixedSamplePhase" to lastFixedSamplePhase,
            "useExplicitFrame" to useExplicitFrame,
            "explicitFrame" to explicitFrame,
            "explicitFrameRate" to explicitFrameRate,
            "teleportToExplicitTime" to teleportToExplicitTime,
            "reinitializationBehavior" to fixedSampleReinitializationBehavior.name,
            "startPosition" to fixedSampleStartPosition,
            "fixedSampleActive" to fixedSampleActive,
            "fixedSampleAdvancesTime" to fixedSampleAdvancesTime,
            "rootMotionBoneName" to lastRootMotionBoneName,
            "rootMotionPoseContainsRoot" to lastRootMotionPoseContainsRoot,
            "rootMotionPreviousTime" to lastRootMotionPreviousTime,
            "rootMotionStartPosition" to lastRootMotionStartPosition,
            "rootMotionEndPosition" to lastRootMotionEndPosition,
            "rootMotionDelta" to lastRootMotionDelta,
            "state" to anim.state.name,
            "loop" to anim.effectiveLoop.name,
            "playbackMode" to playbackMode.name,
            "syncGroupName" to syncGroupName,
            "syncMethod" to syncMethod.name,
            "syncRole" to syncRole.name,
        )
    }

    /**
     * Saves nothing without an instance. Otherwise it saves the time, state and root-motion seed.
     */
    override fun saveDebugState(): Any? {
        val anim = animInstance ?: return null
        return mapOf(
            "time" to anim.time,
            "state" to anim.state,
            "prevAnimTime" to prevAnimTime,
            "hasInitializedTime" to hasInitializedTime,
        )
    }

    /**
     * Restores the time and the root-motion seed from numeric and boolean entries. The saved state
     * entry is not applied.
     */
    override fun restoreDebugState(state: Any?) {
        val map = state as? Map<*, *> ?: return
        val anim = animInstance ?: return
        (map["time"] as? Number)?.let { anim.time = it.toFloat() }
        (map["prevAnimTime"] as? Number)?.let { prevAnimTime = it.toFloat() }
        (map["hasInitializedTime"] as? Boolean)?.let { hasInitializedTime = it }
    }
}

/**
 * Unit scale used for bones without scale keys.
 */
internal val DEFAULT_SAMPLE_SCALE = Vec3(1.0, 1.0, 1.0)

private val DEFAULT_EXPLICIT_FRAME_RATE = 30f

/**
 * A pending external token selects the request transition mode, and any other start uses the
 * normal mode.
 */
internal fun resolveClipStartTransitionMode(
    externalRequestToken: String?,
    transitionMode: AnimInstance.TransitionMode,
    requestTransitionMode: AnimInstance.TransitionMode,
): AnimInstance.TransitionMode {
    return if (externalRequestToken != null) {
        requestTransitionMode
    } else {
        transitionMode
    }
}

/**
 * A non-blank index string is tried as a full ModelIndex, then as a path with the resolved type. A
 * non-blank path is parsed with that type. Otherwise the current model's index is used. The type
 * defaults to the current model's type, then to "entity".
 */
internal fun resolveClipSourceModelIndex(
    sourceModelIndex: String?,
    sourceModelPath: String?,
    sourceModelType: String?,
    currentModelIndex: ModelIndex?,
): ClipSourceModelResolution {
    val explicitIndex = sourceModelIndex?.trim().orEmpty()
    val explicitPath = sourceModelPath?.trim().orEmpty()
    val resolvedType = sourceModelType?.trim()?.takeIf { it.isNotEmpty() }
        ?: currentModelIndex?.type ?: "entity"
    if (explicitIndex.isNotEmpty()) {
        ModelIndex.parse(explicitIndex)?.let { return ClipSourceModelResolution(it) }
        parseClipSourceModelPath(explicitIndex, resolvedType)?.let {
            return ClipSourceModelResolution(it)
        }
        return ClipSourceModelResolution(
            modelIndex = null,
            error = "sourceModelIndex '$explicitIndex' 无效，预期 '[type]namespace:path' 或 'namespace:path'",
        )
    }
    if (explicitPath.isNotEmpty()) {
        return parseClipSourceModelPath(explicitPath, resolvedType)
            ?.let { ClipSourceModelResolution(it) }
            ?: ClipSourceModelResolution(
                modelIndex = null,
                error = "sourceModelPath '$explicitPath' 无效，预期 ResourceLocation，如 'minecraft:steve'",
            )
    }
    return ClipSourceModelResolution(
        modelIndex = currentModelIndex,
        error = if (currentModelIndex == null) "无法获取ModelIndex" else null,
    )
}

/**
 * Returns null when ResourceLocation.parse throws, so invalid paths become resolution errors
 * instead of exceptions.
 */
private fun parseClipSourceModelPath(path: String, type: String): ModelIndex? {
    val location = runCatching { ResourceLocation.parse(path) }.getOrNull() ?: return null
    return ModelIndex(type, location)
}

/**
 * Returns the loop-aware move between two sample times. For example, with a looping length of 2,
 * going from 1.9 to 0.1 gives -1.8 raw, which is more than half the length, so the result is 0.2.
 * A non-looping clip keeps -1.8. A length of 1e-6 or less returns the unclamped difference.
 */
internal fun computeExplicitSampleMoveDelta(
    previousTime: Float,
    currentTime: Float,
    maxLength: Float,
    loop: Loop,
): Float {
    if (!previousTime.isFinite() || !currentTime.isFinite()) return 0f
    if (!maxLength.isFinite() || maxLength <= 1.0E-6f) return currentTime - previousTime

    val length = maxLength
    val previous = previousTime.coerceIn(0f, length)
    val current = currentTime.coerceIn(0f, length)
    val rawDelta = current - previous
    if (loop != Loop.TRUE || abs(rawDelta) <= length * 0.5f) return rawDelta

    return if (rawDelta > 0f) rawDelta - length else rawDelta + length
}

/**
 * Uses the range's start only when the range is finite and ends at the current time, allowing for
 * loop wrap. Otherwise it returns the fallback, which is usually prevAnimTime.
 */
internal fun resolveRootMotionPreviousTimeFromAssetRange(
    range: AnimInstance.AssetTickRange?,
    currentTime: Float,
    maxLength: Float,
    loop: Loop,
    fallbackPreviousTime: Float,
): Float {
    if (range == null || !range.fromTime.isFinite() || !range.toTime.isFinite()) return fallbackPreviousTime
    if (!clipTimesNearlyEqual(range.toTime, currentTime, maxLength, loop)) return fallbackPreviousTime
    return range.fromTime
}

/**
 * Differences of at most 0.0001 match. For looping clips, the times are also compared after
 * wrapping, including across the seam; for example, with length 2, the times 2.0 and 0.0 both wrap
 * to 0 and match.
 */
private fun clipTimesNearlyEqual(a: Float, b: Float, length: Float, loop: Loop): Boolean {
    if (!a.isFinite() || !b.isFinite()) return false
    if (abs(a - b) <= 0.0001f) return true
    if (loop != Loop.TRUE || length <= 1.0E-6f) return false

    val wrappedA = normalizeTimeForCompare(a, length)
    val wrappedB = normalizeTimeForCompare(b, length)
    return abs(wrappedA - wrappedB) <= 0.0001f || abs(abs(wrappedA - wrappedB) - length) <= 0.0001f
}

/**
 * Wraps negative remainders up into 0..length, but does not clamp the way normalizeFixedSampleTime
 * does.
 */
private fun normalizeTimeForCompare(time: Float, length: Float): Float {
    val value = time % length
    return if (value < 0f) value + length else value
}
