package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.world.entity.Entity
import org.slf4j.LoggerFactory
import java.util.Locale

open class ClipNode : NodeInstance() {

    companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
    }

    private var animInstance: AnimInstance? = null
    private var prevAnimTime = 0f
    private var hasInitializedTime = false
    private var hasWarnedMissingRootBone = false

    private var animationName: String = ""
    private var playSpeed: Float = 1.0f
    private var clipTag: String? = null
    private var fixedSampleActive: Boolean = false
    private var lastFixedSampleTime: Float? = null
    private var lastFixedSamplePhase: Float? = null
    private var useExplicitFrame: Boolean = false
    private var explicitFrame: Int = 0
    private var explicitFrameRate: Float = 30f
    private var fixedSampleReinitializationBehavior: FixedSampleReinitializationBehavior = FixedSampleReinitializationBehavior.EXPLICIT_TIME
    private var fixedSampleStartPosition: Float = 0f
    private var lastRootMotionBoneName: String? = null
    private var lastRootMotionPoseContainsRoot: Boolean? = null

    private fun shouldLogComboTrace(requestName: String?): Boolean {
        // 仅在 wukong 图内的相关节点开启高频诊断
        val graph = graphInstance.definition.id.toString()
        // High-frequency tracing is limited to this one graph id. The tokens then narrow it to
        // attack or combo nodes.
        if (graph != "dbe_npc:animation_graphs/wukong") return false
        // listOfNotNull drops a missing tag or request name before matching.
        val tokens = listOfNotNull(definition.id, animationName, clipTag, requestName)
        return tokens.any {
            it.contains("attack", ignoreCase = true) ||
                it.contains("combo", ignoreCase = true) ||
                it.contains("wukong_attack", ignoreCase = true)
        }
    }

    /**
     * Covers attack1 to attack5, reading each one's weight, priority and override parameters.
     */
    private fun comboWeightsSummary(context: GraphContext): String = (1..5).joinToString(
        prefix = "[",
        postfix = "]"
    ) { index ->
        val name = "attack$index"
        val w = context.parameterStore.getFloat("anim_add_${name}_weight", 0f)
        val p = context.parameterStore.getFloat("anim_add_${name}_priority", 0f)
        val ov = context.parameterStore.getBool("anim_add_${name}_override", false)
        "$name(w=${"%.4f".format(Locale.ROOT, w)},p=${"%.4f".format(Locale.ROOT, p)},ov=$ov)"
    }

    private fun describeDiagnosticValue(value: Any?): String {
        val text = value?.toString() ?: "null"
        // Long values are cut to 512 characters, with the full length appended so truncation is
        // visible.
        return if (text.length <= 512) text else "${text.take(512)}...(len=${text.length})"
    }

    private fun graphSide(context: GraphContext): String {
        val level = context.animatable.getAnimLevel()
        return if (level == null) "unknown" else if (level.isClientSide) "CLIENT" else "SERVER"
    }

    /**
     * -1 stands for an animatable that is not an Entity.
     */
    private fun graphEntityId(context: GraphContext): Int = (context.animatable.getAnimatable() as? Entity)?.id ?: -1

    /**
     * Long.MIN_VALUE marks a missing level, keeping it distinct from any real game time.
     */
    private fun graphGameTick(context: GraphContext): Long = context.animatable.getAnimLevel()?.gameTime ?: Long.MIN_VALUE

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
        val before = beforeTime?.formatTraceFloat() ?: "-"
        val after = afterTime?.formatTraceFloat() ?: "-"
        val playRate = stateMachinePlayRate?.formatTraceFloat() ?: "-"
        val effective = effectiveSpeed?.formatTraceFloat() ?: "-"
        return buildString {
            append("phase=").append(phase)
            append(" node=").append(definition.id)
            append(" animation=").append(animationName)
            append(" state=").append(instance?.state ?: "-")
            append(" inputWeight=").append(context.weight.formatTraceFloat())
            append(" nodeWeight=").append(weight.formatTraceFloat())
            append(" instanceWeight=").append((instance?.currentWeight ?: 0f).formatTraceFloat())
            append(" before=").append(before)
            append(" after=").append(after)
            append(" playSpeed=").append(playSpeed.formatTraceFloat())
            append(" instanceSpeed=").append((instance?.speed ?: 0f).formatTraceFloat())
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
            append(" nodeWeight=").append(weight.formatTraceFloat())
            append(" instanceWeight=").append((instance?.currentWeight ?: 0f).formatTraceFloat())
            append(" time=").append((instance?.typedTime ?: 0f).formatTraceFloat())
            append(" max=").append((instance?.maxLength ?: 0f).formatTraceFloat())
            append(" fixedSample=").append(fixedSampleActive)
            append(" rootBone=").append(lastRootMotionBoneName ?: "-")
            append(" hasRoot=").append(lastRootMotionPoseContainsRoot ?: false)
        }
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
     */
    private fun Float.formatTraceFloat(): String = "%.4f".format(Locale.ROOT, this)

    /**
     * Clearing hasInitializedTime makes the next tick pick its previous time afresh. The recorded
     * root bone name and root flag are left untouched.
     */
    fun resetRootMotionState() {
        prevAnimTime = 0f
        hasInitializedTime = false
        hasWarnedMissingRootBone = false
    }

    /**
     * Values are trimmed, and blank ones count as absent so the next name is tried.
     */
    private fun firstNonBlankStringParameter(context: GraphContext, vararg names: String): String? =
        names.firstNotNullOfOrNull { name -> getStringParameter(name, "", context).trim().ifBlank { null } }

    private fun resolveTransitionModeParameter(
        context: GraphContext,
        defaultValue: AnimInstance.TransitionMode,
        vararg names: String
    ): AnimInstance.TransitionMode {
        val raw = firstNonBlankStringParameter(context, *names) ?: return defaultValue
        // Separators are normalized, so "Cross-Fade" matches "cross_fade". An unknown value logs a
        // warning on every call.
        return when (raw.trim().lowercase().replace('-', '_')) {
            "dynamic", "cross_fade", "crossfade", "fade" -> AnimInstance.TransitionMode.CROSS_FADE
            "static", "freeze", "hold" -> AnimInstance.TransitionMode.STATIC
            else -> {
                logger.warn("ClipNode ${definition.id}: unknown transition mode '$raw', using $defaultValue")
                defaultValue
            }
        }
    }

    private fun resolvePlaybackMode(context: GraphContext, fallback: ClipPlaybackMode): ClipPlaybackMode {
        // "playback_mode" takes precedence over "playbackMode".
        val raw = getStringParameter("playback_mode", "", context).ifBlank {
            getStringParameter("playbackMode", "", context)
        }.trim().lowercase().replace('-', '_')
        if (raw.isBlank()) {
            // With no mode string, the legacy "loop" flag applies, defaulting to whether the
            // fallback is LOOP.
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

    /**
     * Returns NaN when no value is finite, so callers still need a finiteness check.
     */
    private fun firstFinite(vararg values: Float): Float =
        values.firstOrNull { it.isFinite() } ?: Float.NaN

    private fun resolveTransitionTimeParameter(
        context: GraphContext,
        defaultValue: Float,
        vararg names: String
    ): Float {
        for (name in names) {
            val value = getFloatParameter(name, Float.NaN, context)
            // The NaN default marks a missing parameter. The first finite value wins, and
            // negatives are raised to 0.
            if (value.isFinite()) return value.coerceAtLeast(0f)
        }
        return defaultValue.coerceAtLeast(0f)
    }

    private fun resolveInertialInterruptEnabled(context: GraphContext, defaultValue: Boolean): Boolean {
        INERTIAL_INTERRUPT_PARAM_NAMES.forEach { name ->
            val raw = getParameter(name, context) ?: return@forEach
            // The first name with a non-null value decides the result and returns from the whole
            // function, because forEach is inline. An unsupported type yields the default without
            // trying later names. Any string outside the accepted set means false.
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
     * Sources are tried in a fixed order: explicit frame, then an explicit time, then a phase.
     * Null means none is set, and the recorded phase and time are cleared.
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

        // The camelCase name is checked before the snake_case one. NaN defaults mark absence.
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

        // The phase is clamped to [0, 1] before scaling. For example, phase 0.25 with maxLength
        // 2.0 gives 0.5 s before normalizing.
        val normalizedPhase = phase.coerceIn(0f, 1f)
        val sampledTime = normalizeFixedSampleTime(normalizedPhase * instance.maxLength, instance.maxLength)
        lastFixedSampleTime = sampledTime
        lastFixedSamplePhase = normalizedPhase
        return sampledTime
    }

    private fun refreshExplicitFrameParameters(context: GraphContext) {
        useExplicitFrame = getBoolParameter("useExplicitFrame", false, context) ||
            getBoolParameter("use_explicit_frame", false, context) ||
            getBoolParameter("bUseExplicitFrame", false, context) ||
            getBoolParameter("b_use_explicit_frame", false, context)
        // "explicit_frame" wins over "explicitFrame". If neither is set, the previous frame is
        // kept because the inner default is the current value. Negative frames clamp to 0.
        explicitFrame = getIntParameter(
            "explicit_frame",
            getIntParameter("explicitFrame", explicitFrame, context),
            context
        ).coerceAtLeast(0)
        // The previous rate is the fallback, so a rate set once persists until replaced. For
        // example, frame 45 at 30 fps samples 1.5 s.
        explicitFrameRate = resolveExplicitFrameRate(
            context = context,
            defaultValue = explicitFrameRate
        )
    }

    /**
     * Each candidate must be finite and above 0.000001. This keeps the frame-to-seconds division
     * in resolveFixedSampleTime away from zero and infinity.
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
        // After the first tick the real previous time is always used. The reinitialization
        // behavior only matters before the first tick.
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

}
