/*
 * Chooses one input port from an enum-like parameter and cross-fades to it when the choice
 * changes. onUpdate resolves the port, moves the old one into previousPort and advances
 * blendAlpha. computeChildWeight, shouldForceUpdateChild and onEvaluate all read those three
 * fields, so the children's weights and the mixed output follow the same fade. The port lookup
 * parses the case table again from the parameters on every call, so a changed parameter takes
 * effect at once.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import com.google.gson.JsonObject
import java.util.Locale

/**
 * 枚举条件切换动作。
 * 外部枚举值不会被限制在输出边中，而是在这里映射到 pose0/pose1 等输入端口。
 * 当选中的端口发生变化时，按 blendTime 对新旧输出插值，实现平滑融合。
 */
class BlendPoseByEnumNode : NodeInstance() {
    /**
     * currentPort holds the port whose output is shown and is null until the first update or
     * evaluation picks one; previousPort is the port fading out and is non-null only while a blend
     * runs.
     */
    private var currentPort: String? = null
    private var previousPort: String? = null
    /**
     * Share of currentPort in the mix, from 0 to 1; 1 means no blend is in progress.
     */
    private var blendAlpha = 1f
    private var cases: Map<String, String> = emptyMap()

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        cases = parseCases()
    }

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        val graphContext = context.graphContext ?: return
        val selectedPort = resolveSelectedPort(graphContext)
        val current = currentPort
        if (current == null) {
            currentPort = selectedPort
            blendAlpha = 1f
            return
        }

        // If the choice changes before a blend ends, the older port is dropped: the half-faded
        // current port becomes previous and the fade starts again from 0, or goes straight to 1
        // when teleporting.
        if (selectedPort != current) {
            previousPort = current
            currentPort = selectedPort
            blendAlpha = if (context.isTeleporting) 1f else 0f
        }

        // The camelCase name is used only when it holds a finite number; otherwise the snake_case
        // name is read, with a default of 0.08 seconds.
        val blendTime = getFloatParameter("blendTime", Float.NaN, graphContext)
            .takeIf { it.isFinite() }
            ?: getFloatParameter("blend_time", 0.08f, graphContext)
        // Alpha grows by deltaTime/blendTime on every update, including the frame of the switch;
        // blendTime 0.08 and deltaTime 0.02 give 0.25, 0.5, 0.75 and 1.0 over four updates. A zero
        // or negative blendTime ends the blend at once.
        blendAlpha = when {
            blendTime <= 0f || context.isTeleporting -> 1f
            else -> (blendAlpha + context.deltaTime / blendTime).coerceIn(0f, 1f)
        }
        if (blendAlpha >= 1f) {
            previousPort = null
        }
    }

    /**
     * Splits the incoming weight between the two ports: with weight 1 and alpha 0.25, the current
     * port gets 0.25 and the previous port 0.75; any other port gets 0.
     */
    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val baseWeight = updateContext.weight
        if (baseWeight <= 0f) return 0f
        val current = currentPort
        val previous = previousPort
        return when {
            targetPort == current && previous != null -> baseWeight * blendAlpha
            targetPort == previous -> baseWeight * (1f - blendAlpha)
            targetPort == current -> baseWeight
            else -> 0f
        }
    }

    override fun shouldForceUpdateChild(targetPort: String, updateContext: UpdateContext): Boolean {
        val graphContext = updateContext.graphContext ?: return false
        // Either spelling of the parameter turns forcing on, and even then only the current and
        // fading ports are forced.
        if (!readBoolean(getParameter("alwaysUpdateChildren", graphContext)) && !readBoolean(getParameter("always_update_children", graphContext))) {
            return false
        }
        return targetPort == currentPort || targetPort == previousPort
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // If evaluation runs before any update, the port is resolved and stored here, so the next
        // update treats it as an existing choice and does not fade.
        val current = currentPort ?: resolveSelectedPort(context).also { currentPort = it }
        val currentOutput = getInputOrNull(current)
        val previousOutput = previousPort?.let(::getInputOrNull)
        val currentPose = currentOutput?.pose
        val previousPose = previousOutput?.pose
        return when {
            // A real mix needs both poses and an unfinished alpha; root motion, head look and
            // playback use the same weights, 1 - alpha for previous and alpha for current.
            previousPose != null && currentPose != null && blendAlpha < 1f -> {
                val rootMotionConfig = NodeOutput.blendAuthorizedRootMotionConfig(previousOutput to (1f - blendAlpha), currentOutput to blendAlpha)
                NodeOutput.fromPose(
                    pose = previousPose.blend(currentPose, blendAlpha),
                    rootMotion = NodeOutput.blendAuthorizedRootMotion(previousOutput to (1f - blendAlpha), currentOutput to blendAlpha),
                    rootMotionAuthorized = rootMotionConfig != null,
                    rootMotionConfig = rootMotionConfig,
                    headLookControl = NodeOutput.blendHeadLook(previousOutput to (1f - blendAlpha), currentOutput to blendAlpha)
                ).withPlaybackFrom(previousOutput to (1f - blendAlpha), currentOutput to blendAlpha)
            }
            // Without a blend, the current pose passes through; if it is missing, the previous
            // pose is used; with neither, the result is an empty pose with zero root motion.
            currentPose != null -> NodeOutput.fromPoseWithRootMotionSource(
                currentPose,
                currentOutput?.rootMotion,
                currentOutput
            )
            previousPose != null -> NodeOutput.fromPoseWithRootMotionSource(
                previousPose,
                previousOutput?.rootMotion,
                previousOutput
            )
            else -> NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }
    }

    /**
     * The first non-null of enum, enumValue, enum_value and value is used. With enum " walk" and
     * cases {walk: pose1}, both keys normalize to WALK and the result is pose1. A missing or
     * unmatched key falls back to defaultPort, then default_port, then pose0.
     */
    private fun resolveSelectedPort(context: GraphContext): String {
        val rawKey = getParameter("enum", context)
            ?: getParameter("enumValue", context)
            ?: getParameter("enum_value", context)
            ?: getParameter("value", context)
        val key = normalizeCaseKey(rawKey)
        val resolvedCases = parseCases(context)
        val defaultPort = getStringParameter("defaultPort", "", context)
            .ifEmpty { getStringParameter("default_port", "pose0", context) }
        return key?.let(resolvedCases::get) ?: defaultPort
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseCases(context: GraphContext? = null): Map<String, String> {
        // A cases value from the context overrides the definition default; if neither exists, the
        // table is empty and every key goes to the default port.
        val raw = (context?.let { getParameter("cases", it) }) ?: (definition.defaultParams["cases"]?.value) ?: return emptyMap()
        return when (raw) {
            is JsonObject -> raw.entrySet()
                .associate { (normalizeCaseKey(it.key)).orEmpty() to it.value.asString }
                .filterKeys { it.isNotBlank() }
            is Map<*, *> -> raw.entries.mapNotNull { (k, v) ->
                val key = normalizeCaseKey(k) ?: return@mapNotNull null
                key to (v?.toString()?.trim().orEmpty())
            }.filter { it.first.isNotBlank() && it.second.isNotBlank() }.toMap()
            is String -> raw.split('\n', ';', ',').mapNotNull { part ->
                val splitIndex = part.indexOf('=').takeIf { it >= 0 } ?: part.indexOf(':').takeIf { it >= 0 } ?: return@mapNotNull null
                val key = normalizeCaseKey(part.substring(0, splitIndex)) ?: return@mapNotNull null
                val port = part.substring(splitIndex + 1).trim()
                key to port
            }.filter { it.first.isNotBlank() && it.second.isNotBlank() }.toMap()
            else -> emptyMap()
        }
    }

    private fun normalizeCaseKey(value: Any?): String? {
        val key = value?.toString()?.trim().orEmpty()
        return key.takeIf(String::isNotBlank)?.uppercase(Locale.ROOT)
    }

    /**
     * Variant used at initialization that reads only definition defaults: it has no string form,
     * does not trim values and drops only blank keys.
     */
    @Suppress("UNCHECKED_CAST")
    private fun parseCases(): Map<String, String> {
        val raw = definition.defaultParams["cases"]?.value ?: return emptyMap()
        return when (raw) {
            is JsonObject -> raw.entrySet().associate { (key, value) ->
                (normalizeCaseKey(key)).orEmpty() to value.asString
            }
            is Map<*, *> -> raw.entries.associate { (key, value) ->
                (normalizeCaseKey(key)).orEmpty() to value.toString()
            }
            else -> emptyMap()
        }.filterKeys { it.isNotBlank() }
    }

    /**
     * True for true, nonzero numbers, and the strings "true" (any case) or "1"; anything else,
     * null included, is false.
     */
    private fun readBoolean(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.equals("true", ignoreCase = true) || value == "1"
        else -> false
    }
}
