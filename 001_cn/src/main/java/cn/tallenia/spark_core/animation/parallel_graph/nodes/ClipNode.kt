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

open class ClipNode : NodeInstance() {

    /**
     * The node keeps playback state between updates, such as time, tokens and the last pose, so
     * each instance must belong to a single graph run.
     */
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    // 动画相关
    private var animInstance: AnimInstance? = null
    private var missingAnimationNameWarned = false
    private var lastPose: PoseData? = null
    private var prevAnimTime: Float = 0f
    private var hasInitializedTime: Boolean = false
    private var hasWarnedMissingRootBone: Boolean = false

    // 参数
    private var animationName: String = ""
    private var sourceModelIndex: ModelIndex? = null
    private var sourceModelOrigin: OModel? = null
    private var playSpeed: Float = 1f
    /**
     * Starts true, matching loopsByDefault() in the base class.
     */
    private var loopEnabled: Boolean = true
    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP
    private var syncGroupName: String? = null
    private var syncMethod: AnimInstance.SyncMethod = AnimInstance.SyncMethod.DO_NOT_SYNC
    private var syncRole: AnimInstance.SyncRole = AnimInstance.SyncRole.CAN_BE_LEADER
    private var overridePositionAsLeader: Boolean = false
    private var syncMarkerNameRemap: Map<String, String> = emptyMap()
    private var clipTag: String? = null
    private var stripRootMotionPoseYaw: Boolean = false
    private var stripRootMotionPoseYawBone: String? = null
    private var fixedSampleActive: Boolean = false
    private var lastFixedSampleTime: Float? = null
    private var lastFixedSamplePhase: Float? = null
    private var useExplicitFrame: Boolean = false
    private var explicitFrame: Int = 0
    /**
     * The default of 30 matches the default frame rate stated in the metadata.
     */
    private var explicitFrameRate: Float = 30f
    private var teleportToExplicitTime: Boolean = true
    /**
     * The default restarts a fixed sample at its explicit time. START_POSITION uses
     * fixedSampleStartPosition instead.
     */
    private var fixedSampleReinitializationBehavior: FixedSampleReinitializationBehavior =
        FixedSampleReinitializationBehavior.EXPLICIT_TIME
    private var fixedSampleStartPosition: Float = 0f
    private var fixedSampleAdvancesTime: Boolean = false
    private var transitionMode: AnimInstance.TransitionMode = AnimInstance.TransitionMode.CROSS_FADE
    private var requestTransitionMode: AnimInstance.TransitionMode = AnimInstance.TransitionMode.CROSS_FADE
    private var inTransitionTime: Float = DEFAULT_TRANSITION_TIME
    private var outTransitionTime: Float = DEFAULT_TRANSITION_TIME
    private var inertialInterruptEnabled: Boolean = false
    private var lastHandledAnimationRequestToken: String? = null
    private var lastCompletedAnimationRequestToken: String? = null
    private var activeAnimationRequestName: String? = null
    private var activeAnimationRequestPayload: Any? = null
    private var lastObservedAnimationRequestKey: String? = null
    private var lastCurrentClipTraceKey: String? = null
    private var diagnosticAnimationRequestName: String? = null
    private var diagnosticAnimationRequestToken: String? = null
    private var diagnosticNotifySnapshotLogCount: Int = 0
    /**
     * Long.MIN_VALUE means no diagnostic tick has been recorded yet, so any real tick counts as
     * later.
     */
    private var lastRootMotionDiagnosticTick: Long = Long.MIN_VALUE
    private var pendingActionTriggerOutput: ActiveAnimationTriggerData? = null
    private var pendingExternalPlaybackRequestToken: String? = null
    private var lastRootMotionBoneName: String? = null
    private var lastRootMotionPoseContainsRoot: Boolean? = null
    private var lastRootMotionPreviousTime: Float? = null
    private var lastRootMotionStartPosition: Vec3? = null
    private var lastRootMotionEndPosition: Vec3? = null
    private var lastRootMotionDelta: Vec3? = null
    private var completedOneShotPlayback: Boolean = false
    private var playbackSerial: Long = 0L
    private var playbackElapsed: Float = 0f
    private var playbackInterrupted: Boolean = false
    private var lastClipLifecycleTraceSignature: String = ""
    private var lastClipBlendTraceSignature: String = ""
    private var lastClipOutputTraceSignature: String = ""
    private var lastClipNotifySnapshotTraceSignature: String = ""
    private var lastClipWeightDecisionTraceSignature: String = ""
    private var lastClipZeroLifecycleTraceSignature: String = ""
    private var lastClipTimeSyncTraceSignature: String = ""
    private var lastClipPoseSampleTraceSignature: String = ""

    /**
     * Subclass hooks. The base clip has no external binding and adds no external notifies. It
     * keeps the origin notifies, always allows playback and loops by default.
     */
    internal open fun resolveExternalBinding(context: GraphContext): ClipExternalBinding? {
        return null
    }

    internal open fun playbackEnabled(): Boolean {
        return true
    }

    internal open fun createExternalNotifies(): List<AnimNotify> {
        return emptyList()
    }

    internal open fun replacesOriginNotifies(): Boolean {
        return false
    }

    internal open fun loopsByDefault(): Boolean {
        return true
    }

    /**
     * Returns the clip-time advance for this update. A fixed sample never advances on its own, so
     * it yields 0. Otherwise the step is the product of four factors, e.g. 0.05 s × playSpeed 1.5
     * × overallSpeed 1 × state-machine rate 2 = 0.15 s.
     */
    internal fun authoredPlaybackDelta(context: UpdateContext): Double {
        if (fixedSampleActive) return 0.0
        val graphContext = context.graphContext
        // With no graph context or animation controller, the overall speed is treated as 1, so the
        // clip still plays at its own rate.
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
     * Uses the handled token first, then the diagnostic one, and gives an empty string when
     * neither is set, so callers never receive null.
     */
    protected fun currentPlaybackRequestToken(): String {
        return lastHandledAnimationRequestToken ?: diagnosticAnimationRequestToken.orEmpty()
    }

    /**
     * Null means a subclass offers no token for this playback sequence.
     */
    protected open fun fallbackPlaybackRequestToken(playbackSequence: Long): String? {
        return null
    }

    /**
     * Subclasses return true when they drive sampling time themselves rather than letting the clip
     * advance it.
     */
    protected open fun controlsPlaybackSamplingExternally(): Boolean {
        return false
    }

    protected open fun decoratePlaybackData(data: ActiveAnimationData): ActiveAnimationData {
        return data
    }

    /**
     * The four names are candidate parameter keys: camelCase and snake_case spellings, plus
     * "enter" aliases. Subclasses may override this to read other keys or to return a fixed time.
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
     * Same scheme as the in-transition time, with "exit" aliases in place of "enter".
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
     * Surrounding whitespace is trimmed. A blank token is refused with false and leaves the
     * current token unchanged. Use replacePlaybackRequestToken to clear it.
     */
    protected fun adoptPlaybackRequestToken(token: String): Boolean {
        val normalized = token.trim()
        if (normalized.isEmpty()) return false
        replacePlaybackRequestToken(normalized)
        return true
    }

    /**
     * Null or blank clears the token. Both fields are always written together, so after this call
     * the handled token and the diagnostic token are equal.
     */
    protected fun replacePlaybackRequestToken(token: String?) {
        val normalized = token?.trim()?.takeIf { it.isNotEmpty() }
        lastHandledAnimationRequestToken = normalized
        diagnosticAnimationRequestToken = normalized
    }

    /**
     * Speeds that are NaN, infinite or negative fall back to 1, not 0. A speed of exactly 0 is
     * kept and pauses the clip. The value goes to both the node and any live instance so they stay
     * in step.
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
         * Read once, when the class loads. It is true if either JVM system property is set to
         * "true", ignoring case. Changing the property later has no effect.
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
        private const val COMBO_NOTIFY_SNAPSHOT_LOG_MAX = 80
        private const val NOTIFY_ACTIVE_WEIGHT_EPSILON = 0.0001f
        private val INERTIAL_INTERRUPT_PARAM_NAMES = listOf(
            "inertialInterrupt",
            "inertial_interrupt",
            "enableInertialInterrupt",
            "enable_inertial_interrupt"
        )
        /**
         * Measured in seconds, since the metadata gives transition times in seconds. Both the in
         * and out times start at this value.
         */
        private const val DEFAULT_TRANSITION_TIME = 0.15f
        private const val WUKONG_GRAPH_ID = "dbe_npc:animation_graphs/wukong"

        val INPUT_PORTS = listOf(
            PortDefinition("trigger", DataType.ANY, false)
        )
        val OUTPUT_PORTS = listOf(
            PortDefinition("pose", DataType.POSE, false)
        )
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

}
