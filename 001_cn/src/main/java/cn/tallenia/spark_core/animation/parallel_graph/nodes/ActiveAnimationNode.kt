/*
 * Watches its input for a trigger payload and, when a trigger with a new identity arrives, runs a
 * playback lifecycle of entering, playing, exiting and finished, passing the input pose through
 * only while that lifecycle is active. onUpdate advances the timers by the animation delta, and
 * onUpdateEvaluate then handles start, the exit check and finish before building the output. The
 * current lifecycle data travels in the output's anyValue map. The exit rule is chosen by an
 * exit-mode parameter and may read clip state from graph parameters named clip.<tag>.*, where
 * serial numbers filter out clip state left over from before the start. Tuning values are re-read
 * on every call, with the snake_case key taking precedence over the camelCase one.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.AnimationFlowTrace
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationTriggerData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

import java.util.Locale

import org.slf4j.LoggerFactory

/**
 * 激活动画节点：接收输入中的动画触发信号，并在本节点内部维护动画播放生命周期。
 *
 * 触发信号在节点内被转换为 start/playing/exiting/finished 状态，当前阶段、权重等状态数据随输出一并附带。
 */
class ActiveAnimationNode : NodeInstance() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * True from start until finish; it gates timer advance, weight and pose passthrough.
     */
    private var active = false
    /**
     * Set once an exit rule fires and held until finish clears it.
     */
    private var exiting = false
    /**
     * Seconds since start; only onUpdate advances it.
     */
    private var elapsed = 0f
    /**
     * Seconds since exiting began; drives the fade-out weight and the finish check.
     */
    private var exitElapsed = 0f
    private var sequence = 0L
    private var token = ""
    private var actionName = ""
    /**
     * A trigger whose identity equals this value is ignored, so a trigger held across frames
     * starts playback only once; finish and onDeactivate keep this value, so the same identity
     * never restarts.
     */
    private var lastTriggerIdentity = ""
    private var exitReason = ""
    /**
     * Result of the last onUpdateEvaluate, read back by getDebugCustomData.
     */
    private var lastOutput: NodeOutput = inactiveOutput()
    /**
     * One-frame flags that onUpdateEvaluate clears before doing anything else.
     */
    private var startedThisFrame = false
    private var finishedThisFrame = false
    /**
     * Latches once the watched clip has been seen active and fresh, so a clip that ended before
     * this start cannot end the lifecycle.
     */
    private var observedExitClip = false
    /**
     * Clip serial captured at start; clip statuses at or below it may belong to an earlier play of
     * the clip.
     */
    private var exitClipStartSerial: Long? = null
    private var exitClipStartWasFresh = false
    /**
     * Signature of the last trace line, used to drop repeated identical logs.
     */
    private var lastLifecycleTraceSignature = ""

    /**
     * Time moves only while active; a NaN, infinite, zero or negative delta adds nothing, so a
     * delta of -0.016 leaves the timers unchanged.
     */
    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        if (!active) return
        val step = context.animationDeltaTime.takeIf { it.isFinite() && it > 0f } ?: 0f
        elapsed += step
        if (exiting) exitElapsed += step
        context.graphContext?.let { gc ->
            traceActiveAnimationLifecycle(
                event = "update",
                context = gc,
                updateContext = context
            )
        }
    }

    /**
     * The order matters: clear the flags, start, test the exit, finish, then build the output, so
     * the output shows this frame's transitions.
     */
    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        startedThisFrame = false
        finishedThisFrame = false

        val trigger = readTrigger()?.takeIf { it.triggered }
        // A new identity restarts the lifecycle even mid-play, because start resets every timer.
        if (trigger != null && trigger.identity != lastTriggerIdentity) {
            start(trigger, context)
        }

        // Exit is never tested before minActiveTime, which defaults to 0.05 s; if it is set to 0,
        // a lifecycle can begin exiting in the same evaluation that started it.
        if (active && !exiting && elapsed >= minActiveTime(context) && shouldExit(context)) {
            exiting = true
            exitElapsed = 0f
            if (exitReason.isBlank()) exitReason = "exit_rule"
            traceActiveAnimationLifecycle("exit_enter", context)
        }

        // With a zero exit time, finish happens in the same evaluation the exit began. Otherwise
        // it waits for exitElapsed; with the default 0.08 s and a delta of 0.0167, that takes five
        // updates (0.0833).
        if (active && exiting && exitDuration(context) <= 0f) {
            finish(context)
        } else if (active && exiting && exitElapsed >= exitDuration(context)) {
            finish(context)
        }

        lastOutput = buildOutput(context)
        return lastOutput
    }

    /**
     * Builds output from the current state without advancing the lifecycle or replacing
     * lastOutput.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = buildOutput(context)

    /**
     * The pose input receives the caller's weight only while active and 0 otherwise.
     */
    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        return when (targetPort) {
            "inputPose", "pose" -> if (active) updateContext.weight else 0f
            else -> super.computeChildWeight(targetPort, updateContext)
        }
    }

    /**
     * Always forces the pose input to update, active or not, since the starting trigger arrives on
     * that input.
     */
    override fun shouldForceUpdateChild(targetPort: String, updateContext: UpdateContext): Boolean {
        return targetPort == "inputPose" || targetPort == "pose"
    }

    /**
     * Resets the lifecycle but keeps sequence, token, actionName and lastTriggerIdentity.
     */
    override fun onDeactivate() {
        active = false
        exiting = false
        elapsed = 0f
        exitElapsed = 0f
        startedThisFrame = false
        finishedThisFrame = false
        exitReason = ""
        observedExitClip = false
        exitClipStartSerial = null
        exitClipStartWasFresh = false
        lastLifecycleTraceSignature = ""
        lastOutput = inactiveOutput()
    }

    /**
     * Falls back to inactive data when lastOutput's anyValue cannot be parsed as lifecycle data.
     */
    override fun getDebugCustomData(): Map<String, Any?> =
        ActiveAnimationData.fromAny(lastOutput.anyValue)?.toMap() ?: inactiveData().toMap()

    /**
     * Returns null when there is no input or when its anyValue is not trigger data.
     */
    private fun readTrigger(): ActiveAnimationTriggerData? {
        return ActiveAnimationTriggerData.fromAny(inputPose()?.anyValue)
    }

    private fun start(trigger: ActiveAnimationTriggerData, context: GraphContext) {
        active = true
        exiting = false
        elapsed = 0f
        exitElapsed = 0f
        startedThisFrame = true
        finishedThisFrame = false
        exitReason = ""
        observedExitClip = false
        val mode = exitMode(context)
        // Only NORMAL_COMPLETE may infer the clip tag from pose metadata; every other mode needs
        // an explicit tag.
        val startClip = clipStatus(context, explicitOnly = mode != ExitMode.NORMAL_COMPLETE)
        exitClipStartSerial = startClip?.serial
        // With no clip tag, the serial is null and the start counts as not fresh.
        exitClipStartWasFresh = startClip?.let { isFreshClipStart(it, context) } ?: false
        sequence = trigger.sequence
        token = trigger.token
        lastTriggerIdentity = trigger.identity
        // A blank trigger name falls back to the node definition id.
        actionName = trigger.name.ifBlank { definition.id }
        traceActiveAnimationLifecycle(
            event = "start",
            context = context,
            trigger = trigger
        )
    }

    /**
     * elapsed and exitReason are left intact, so the output of the finishing frame still reports
     * them alongside finished=true.
     */
    private fun finish(context: GraphContext) {
        active = false
        exiting = false
        finishedThisFrame = true
        observedExitClip = false
        exitClipStartSerial = null
        exitClipStartWasFresh = false
        traceActiveAnimationLifecycle(
            event = "finish",
            context = context
        )
    }

    /**
     * The mode's own rule is checked first, and maxDuration acts as a cap behind it; a max of 0
     * turns the cap off, and the default cap is 3 s.
     */
    private fun shouldExit(context: GraphContext): Boolean {
        val mode = exitMode(context)
        val byRule = when (mode) {
            ExitMode.MANUAL -> false
            ExitMode.DURATION -> elapsed >= fixedDuration(context)
            // With a threshold of 0.5, this exits once a fresh active clip reaches time 0.5.
            ExitMode.CLIP_TIME -> clipStatus(context, explicitOnly = true)
                ?.let { it.active && isFreshClipStatus(it, context) && it.time >= clipTimeThreshold(context) } == true
            ExitMode.CLIP_COMPLETE -> clipStatus(context, explicitOnly = true)?.let { clipFinished(it, context) } == true
            ExitMode.NORMAL_COMPLETE -> clipStatus(context, explicitOnly = false)?.let { clipFinished(it, context) } == true
        }
        if (byRule) {
            exitReason = mode.logName
            return true
        }
        val max = maxDuration(context)
        if (max > 0f && elapsed >= max) {
            exitReason = "max_duration"
            return true
        }
        return false
    }

    /**
     * Completion needs the clip to have been observed active and fresh at some point after start,
     * and then a fresh status within the remaining-time threshold.
     */
    private fun clipFinished(status: ClipStatus, context: GraphContext): Boolean {
        val fresh = isFreshClipStatus(status, context)
        if (status.active && fresh) {
            observedExitClip = true
        }
        // With the default 0.05 threshold, a remaining time of 0.04 counts as finished and 0.06
        // does not.
        return observedExitClip && fresh && status.remaining <= clipRemainingThreshold(status.context)
    }

    /**
     * An inactive status is never fresh. A serial newer than the start serial is fresh. An equal
     * serial is fresh if the start was fresh. Otherwise the status must itself look like a fresh
     * start. With no start serial, every active status counts as fresh.
     */
    private fun isFreshClipStatus(status: ClipStatus, context: GraphContext): Boolean {
        if (!status.active) return false
        val startSerial = exitClipStartSerial
        if (startSerial != null && status.serial <= startSerial) {
            if (status.serial == startSerial && exitClipStartWasFresh) return true
            return isFreshClipStart(status, context)
        }
        return true
    }

    private fun isFreshClipStart(status: ClipStatus, context: GraphContext): Boolean {
        val remainingThreshold = clipRemainingThreshold(context)
        // Example: an enter time of 0.08 and a delta of 0.016 give 0.146; the result is floored at
        // 0.1.
        val maxStartTime = (enterDuration(context) + context.deltaTime + 0.05f).coerceAtLeast(0.1f)
        return status.active && status.time <= maxStartTime && status.remaining > remainingThreshold
    }

    private fun buildOutput(context: GraphContext): NodeOutput {
        // Inactive output carries an empty pose and zero root motion, while still carrying the
        // lifecycle data.
        val input = if (active) inputPose() else null
        val data = currentData(context)
        // Traces on every evaluation; the signature check suppresses repeats.
        traceActiveAnimationLifecycle("output", context)
        return NodeOutput(
            pose = input?.pose ?: PoseData.empty(),
            rootMotion = input?.rootMotion ?: RootMotionData.ZERO,
            rootMotionAuthorized = input?.rootMotionAuthorized ?: false,
            rootMotionConfig = input?.rootMotionConfig,
            headLookControl = input?.headLookControl,
            contributionWeight = input?.contributionWeight,
            anyValue = data.toMap()
        )
    }

    private fun currentData(context: GraphContext): ActiveAnimationData {
        ActiveAnimationData.fromAny(inputPose()?.anyValue)
        val weight = if (!active) 0f else currentWeight(context)
        // The phase is "entering" only while elapsed is below a positive enter time.
        val phase = when {
            !active -> "inactive"
            exiting -> "exiting"
            enterDuration(context) > 0f && elapsed < enterDuration(context) -> "entering"
            else -> "playing"
        }
        return ActiveAnimationData(
            active = active,
            started = startedThisFrame,
            finished = finishedThisFrame,
            sequence = sequence,
            name = actionName,
            priority = priority(context),
            token = token,
            weight = weight,
            elapsed = elapsed,
            phase = phase,
            exitReason = exitReason,
            inTransitionTime = enterDuration(context),
            outTransitionTime = exitDuration(context)
        )
    }

    /**
     * Example: with enter 0.08, elapsed 0.04 and maxWeight 0.8, the weight is 0.5 × 0.8 = 0.4.
     * While exiting with exitElapsed 0.02 of 0.08, the base weight is 0.75.
     */
    private fun currentWeight(context: GraphContext): Float {
        val enter = enterDuration(context)
        val exit = exitDuration(context)
        val base = when {
            exiting && exit <= 0f -> 0f
            exiting -> 1f - (exitElapsed / exit).coerceIn(0f, 1f)
            enter <= 0f -> 1f
            else -> (elapsed / enter).coerceIn(0f, 1f)
        }
        return (base * maxWeight(context)).coerceIn(0f, 1f)
    }

    private fun traceActiveAnimationLifecycle(
        event: String,
        context: GraphContext,
        updateContext: UpdateContext? = null,
        trigger: ActiveAnimationTriggerData? = null
    ) {
        // Does nothing unless both the flow trace and debug logging are on.
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return
        val data = currentData(context)
        // The signature includes the timers, so updates that advance time still log once per
        // change.
        val signature = listOf(
            traceRuntimeIdentity(context, updateContext),
            definition.id,
            event,
            active,
            exiting,
            startedThisFrame,
            finishedThisFrame,
            data.phase,
            data.sequence,
            token,
            actionName,
            elapsed,
            exitElapsed,
            data.weight,
            exitReason,
            trigger?.identity ?: "",
            trigger?.sequence ?: 0L
        ).joinToString("|")
        if (signature == lastLifecycleTraceSignature) return
        lastLifecycleTraceSignature = signature
        logger.debug(
            "[AnimFlow:ActiveAnimationLifecycle] rt={} node={} event={} action={} active={} exiting={} started={} finished={} canExit={} seq={} token={} triggerIdentity={} triggerSeq={} elapsed={} exitElapsed={} phase={} weight={} exitReason={} enter={} exit={} min={} max={} thread={}",
            traceRuntimeIdentity(context, updateContext),
            definition.id,
            event,
            actionName.ifBlank { "-" },
            active,
            exiting,
            data.started,
            data.finished,
            data.canExit,
            data.sequence,
            token.ifBlank { "-" },
            trigger?.identity ?: "-",
            trigger?.sequence ?: 0L,
            fmt(elapsed),
            fmt(exitElapsed),
            data.phase,
            fmt(data.weight),
            exitReason.ifBlank { "-" },
            fmt(enterDuration(context)),
            fmt(exitDuration(context)),
            fmt(minActiveTime(context)),
            fmt(maxDuration(context)),
            Thread.currentThread().name
        )
    }

    /**
     * A missing time reads as 0 and a missing remaining time as Float.MAX_VALUE, so a clip whose
     * remaining time is unknown never counts as finished.
     */
    private fun clipStatus(context: GraphContext, explicitOnly: Boolean): ClipStatus? {
        val tag = exitClipTag(context, explicitOnly) ?: return null
        val prefix = "clip.$tag."
        return ClipStatus(
            context = context,
            active = context.getGraphParameter(prefix + "active").readBoolean() == true,
            time = context.getGraphParameter(prefix + "time").readFloat() ?: 0f,
            remaining = context.getGraphParameter(prefix + "timeRemaining").readFloat() ?: Float.MAX_VALUE,
            serial = context.getGraphParameter(prefix + "serial").readLong() ?: 0L
        )
    }

    private fun exitClipTag(context: GraphContext, explicitOnly: Boolean): String? {
        // An explicit tag always wins; a tag inferred from the input pose metadata is tried only
        // when explicitOnly is false.
        explicitExitClipTag(context).takeIf { it.isNotBlank() }?.let { return it }
        if (explicitOnly) return null
        return inferredClipTag()
    }

    private fun explicitExitClipTag(context: GraphContext): String {
        return firstNonBlank(
            getStringParameter("exit_clip_tag", "", context),
            getStringParameter("exitClipTag", "", context)
        )
    }

    /**
     * Keys are tried in the order clipTag, clip_tag, animationName, animation_name; the result is
     * null if all are blank.
     */
    private fun inferredClipTag(): String? {
        val pose = inputPose()?.pose
        val metadata = pose?.metadata.orEmpty()
        return firstNonBlank(
            metadata["clipTag"]?.toString().orEmpty(),
            metadata["clip_tag"]?.toString().orEmpty(),
            metadata["animationName"]?.toString().orEmpty(),
            metadata["animation_name"]?.toString().orEmpty()
        ).takeIf { it.isNotBlank() }
    }

    /**
     * An unrecognised or empty mode maps to NORMAL_COMPLETE.
     */
    private fun exitMode(context: GraphContext): ExitMode {
        val raw = firstNonBlank(
            getStringParameter("exit_mode", "", context),
            getStringParameter("exitMode", "", context)
        )
        return ExitMode.from(raw)
    }

    /**
     * NaN marks an unset key. Because firstFinite takes the first finite value, an enter_time of
     * -1 hides enterTime and then falls back to 0.08.
     */
    private fun enterDuration(context: GraphContext): Float = nonNegative(
        firstFinite(
            getFloatParameter("enter_time", Float.NaN, context),
            getFloatParameter("enterTime", Float.NaN, context)
        ),
        0.08f
    )

    private fun exitDuration(context: GraphContext): Float = nonNegative(
        firstFinite(
            getFloatParameter("exit_time", Float.NaN, context),
            getFloatParameter("exitTime", Float.NaN, context)
        ),
        0.08f
    )

    /**
     * Clamped to 0..1, so a value of 2 becomes 1.
     */
    private fun maxWeight(context: GraphContext): Float = nonNegative(
        firstFinite(
            getFloatParameter("max_weight", Float.NaN, context),
            getFloatParameter("maxWeight", Float.NaN, context)
        ),
        1f
    ).coerceIn(0f, 1f)

    private fun priority(context: GraphContext): Int = getIntParameter("priority", 0, context)

    private fun minActiveTime(context: GraphContext): Float = nonNegative(
        firstFinite(
            getFloatParameter("min_active_time", Float.NaN, context),
            getFloatParameter("minActiveTime", Float.NaN, context)
        ),
        0.05f
    )

    private fun maxDuration(context: GraphContext): Float = nonNegative(
        firstFinite(
            getFloatParameter("max_duration", Float.NaN, context),
            getFloatParameter("maxDuration", Float.NaN, context)
        ),
        3f
    )

    /**
     * Defaults to 1 s; a negative or non-finite value also becomes 1.
     */
    private fun fixedDuration(context: GraphContext): Float = nonNegative(
        getFloatParameter("duration", 1f, context),
        1f
    )

    private fun clipRemainingThreshold(context: GraphContext): Float = nonNegative(
        firstFinite(
            getFloatParameter("exit_remaining", Float.NaN, context),
            getFloatParameter("exitRemaining", Float.NaN, context)
        ),
        0.05f
    )

    /**
     * The default of 0 lets CLIP_TIME exit as soon as a fresh active clip is seen.
     */
    private fun clipTimeThreshold(context: GraphContext): Float = nonNegative(
        firstFinite(
            getFloatParameter("exit_time_threshold", Float.NaN, context),
            getFloatParameter("exitTimeThreshold", Float.NaN, context)
        ),
        0f
    )

    /**
     * Keeps the identity fields, so inactive output still names the last action.
     */
    private fun inactiveData(): ActiveAnimationData =
        ActiveAnimationData(
            active = false,
            sequence = sequence,
            name = actionName,
            token = token,
            exitReason = exitReason
        )

    /**
     * The "inputPose" port wins over "pose".
     */
    private fun inputPose(): NodeOutput? =
        getInputOrNull("inputPose") ?: getInputOrNull("pose")

    private fun inactiveOutput(): NodeOutput = NodeOutput(
        pose = PoseData.empty(),
        rootMotion = RootMotionData.ZERO,
        anyValue = inactiveData().toMap()
    )

    private enum class ExitMode(val logName: String) {
        NORMAL_COMPLETE("normal_complete"),
        CLIP_COMPLETE("clip_complete"),
        CLIP_TIME("clip_time"),
        DURATION("duration"),
        MANUAL("manual");

        companion object {
            fun from(raw: String): ExitMode {
                // Trimmed and lowercased with Locale.ROOT, so " Manual " maps to MANUAL.
                val value = raw.trim().lowercase(Locale.ROOT)
                return when (value) {
                    "finish", "normal", "complete", "", "播完", "auto", "正常播完", "auto_complete", "自动播完", "normal_complete" -> NORMAL_COMPLETE
                    "specified_clip_complete", "clip_remaining", "指定动画播完", "specified_complete", "指定片段播完", "clip_complete" -> CLIP_COMPLETE
                    "specified_clip_time", "clip_time", "指定动画播到指定时间", "指定片段播到指定时间", "specified_time" -> CLIP_TIME
                    "duration", "固定持续时间", "fixed_duration", "固定持续" -> DURATION
                    "manual", "手动", "none", "手动结束" -> MANUAL
                    else -> NORMAL_COMPLETE
                }
            }
        }
    }

    /**
     * Carries its context so that clipFinished can read the remaining-time threshold.
     */
    private data class ClipStatus(
        val context: GraphContext,
        val active: Boolean,
        val time: Float,
        val remaining: Float,
        val serial: Long
    )

    companion object {
        private val logger = LoggerFactory.getLogger(ActiveAnimationNode::class.java)

        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("inputPose", DataType.POSE, false)
        )

        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("pose", DataType.POSE, false)
        )

        private fun firstNonBlank(vararg values: String): String =
            values.firstOrNull { it.isNotBlank() }.orEmpty()

        /**
         * Returns NaN when no value is finite, which nonNegative then replaces with its fallback.
         */
        private fun firstFinite(vararg values: Float): Float =
            values.firstOrNull { it.isFinite() } ?: Float.NaN

        /**
         * Rejects NaN, infinities and negatives; 0 is kept.
         */
        private fun nonNegative(value: Float, fallback: Float): Float =
            if (value.isFinite() && value >= 0f) value else fallback

        /**
         * Text that parses to a non-finite float yields null.
         */
        private fun Any?.readFloat(): Float? = when (this) {
            is Number -> toFloat()
            is String -> toFloatOrNull()
            else -> null
        }?.takeIf { it.isFinite() }

        /**
         * Numbers above 0 are true. Unrecognised strings give null, which clipStatus treats as
         * inactive.
         */
        private fun Any?.readBoolean(): Boolean? = when (this) {
            is Boolean -> this
            is Number -> toFloat() > 0f
            is String -> when (trim().lowercase(Locale.ROOT)) {
                "1", "true", "yes", "on", "是", "开" -> true
                "0", "false", "no", "off", "否", "关" -> false
                else -> null
            }
            else -> null
        }

        /**
         * A Number is truncated by toLong, so 3.9 reads as 3.
         */
        private fun Any?.readLong(): Long? = when (this) {
            is Number -> toLong()
            is String -> toLongOrNull()
            else -> null
        }

        /**
         * Four decimals under Locale.ROOT; null or non-finite values print "-".
         */
        private fun fmt(value: Float?): String =
            value?.takeIf { it.isFinite() }?.let { "%.4f".format(Locale.ROOT, it) } ?: "-"
    }
}
