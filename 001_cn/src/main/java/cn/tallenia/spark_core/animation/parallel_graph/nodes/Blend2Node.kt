/*
 * Blends two child poses by a weight alpha and tells the graph how to split update weight between
 * the "poseA" and "poseB" ports. During update, resolveBaseAlpha takes alpha from a parameter, an
 * input or a curve and reshapes it with scale, bias and a clamp. computeSmoothedAlpha then eases
 * that value toward the target and keeps it in internalAlpha. Evaluation reads the stored alpha
 * and passes one side through when the other pose is missing; otherwise it lerps the poses, can
 * override rotation on named bones, and mixes root motion, head look and playback by the same
 * weights. internalAlpha is the only alpha carried between frames, and the debug save and restore
 * hooks expose it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.utils.BlendUtils
import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import java.util.Locale

/**
 * 2 路混合节点：在两个姿势源之间线性插值。
 * 用于实现状态间的平滑过渡。
 * 
 * 混合因子可以来自参数、外部输入或曲线。
 * 支持 Alpha 平滑时间，用于消除权重的瞬时突变。
 */
class Blend2Node : NodeInstance() {
    
    /**
     * Parent weight is split by alpha: poseA gets weight*(1-alpha) and poseB gets weight*alpha, so
     * weight 1 with alpha 0.25 gives 0.75 and 0.25. Any other port keeps the full weight.
     */
    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val baseWeight = updateContext.weight
        // A zero or negative parent weight returns 0 before any alpha work, so an inactive branch
        // never touches the smoothing state.
        if (baseWeight <= 0f) return 0f

        val graphCtx = updateContext.graphContext ?: return super.computeChildWeight(targetPort, updateContext)
        // If onUpdate has not stored an alpha yet, this call computes one and stores it, because
        // computeSmoothedAlpha writes internalAlpha.
        val alpha = internalAlpha
            ?: computeSmoothedAlpha(updateContext, resolveBaseAlpha(graphCtx))

        return when (targetPort) {
            "poseA" -> baseWeight * (1f - alpha)
            "poseB" -> baseWeight * alpha
            else -> baseWeight
        }
    }

    override fun shouldForceUpdateChild(targetPort: String, updateContext: UpdateContext): Boolean {
        val graphCtx = updateContext.graphContext ?: return false
        // Accepts a boolean, a number (nonzero means true), or the string "true" in any case or
        // "1". Anything else, including a missing parameter, counts as false.
        val alwaysUpdate = when (val flag = getParameter("alwaysUpdateChildren", graphCtx)) {
            is Boolean -> flag
            is Number -> flag.toInt() != 0
            is String -> flag.equals("true", ignoreCase = true) || flag == "1"
            else -> false
        }
        if (!alwaysUpdate) return false
        // Only the two pose ports are ever forced; the alpha input port is not.
        return targetPort == "poseA" || targetPort == "poseB"
    }

    override fun shouldResetChildOnActivation(targetPort: String, updateContext: UpdateContext): Boolean {
        val graphCtx = updateContext.graphContext ?: return false
        // Parsed with the same rules as alwaysUpdateChildren.
        val reset = when (val flag = getParameter("resetChildOnActivation", graphCtx)) {
            is Boolean -> flag
            is Number -> flag.toInt() != 0
            is String -> flag.equals("true", ignoreCase = true) || flag == "1"
            else -> false
        }
        if (!reset) return false
        return targetPort == "poseA" || targetPort == "poseB"
    }

    companion object {
        private val logger = LoggerFactory.getLogger(Blend2Node::class.java)
        /**
         * 50 ms in nanoseconds, the minimum gap between two diagnostic log lines.
         */
        private const val TURN_BLEND_DIAGNOSTIC_INTERVAL_NANOS = 50_000_000L
    }
    
    /**
     * 内部状态：当前帧的 Alpha（平滑后）。
     */
    private var internalAlpha: Float? = null
    /**
     * Only logTurnBlendDiagnostic writes this, to throttle its output.
     */
    private var lastTurnBlendDiagnosticLogNanos: Long = 0L

    /**
     * alphaSource "input" uses the alpha input, or 0 if it is absent. "curve" reads the named
     * curve, or uses 0.5 when the name is empty or no curve is found. Any other source prefers the
     * input, then the alpha parameter; true/false map to 1/0, and unparsable or unknown values map
     * to 0.5.
     */
    private fun resolveBaseAlpha(context: GraphContext): Float {
        val source = getStringParameter("alphaSource", "param", context)
        val inputOrNull = getInputOrNull("alpha")
        val inputAlpha = inputOrNull?.floatValue

        val baseAlpha = when (source) {
            "input" -> inputAlpha ?: 0f
            "curve" -> {
                val curveName = getStringParameter("alphaCurveName", "", context)
                (if (curveName.isNotEmpty()) context.getCurve(curveName) else null) ?: 0.5f
            }
            else -> {
                val rawAlpha = inputAlpha ?: getParameter("alpha", context)
                when (rawAlpha) {
                    is Number -> rawAlpha.toFloat()
                    is Boolean -> if (rawAlpha) 1f else 0f
                    is String -> rawAlpha.trim().toFloatOrNull() ?: 0.5f
                    else -> 0.5f
                }
            }
        }

        val alphaScale = getFloatParameter("alphaScale", 1f, context)
        val alphaBias = getFloatParameter("alphaBias", 0f, context)
        val alphaMin = getFloatParameter("alphaMin", 0f, context)
        val alphaMax = getFloatParameter("alphaMax", 1f, context)

        // Example: base 0.8, scale 0.5 and bias 0.1 give 0.5, which is then clamped to [alphaMin,
        // alphaMax], by default [0, 1]. coerceIn throws if alphaMin exceeds alphaMax.
        return (baseAlpha * alphaScale + alphaBias).coerceIn(alphaMin, alphaMax)
    }

    private fun computeSmoothedAlpha(updateContext: UpdateContext, baseAlpha: Float): Float {
        val graphCtx = updateContext.graphContext
        val smoothTime = if (graphCtx != null) {
            getFloatParameter("alphaSmoothTime", 0f, graphCtx)
        } else {
            0f
        }
        // A non-positive smooth time, or a teleport, snaps straight to the target so no transition
        // lingers.
        if (smoothTime <= 0f || updateContext.isTeleporting) {
            internalAlpha = baseAlpha
            return baseAlpha
        }
        // With no previous value, smoothing starts at the target, so the first frame has no
        // ease-in.
        val current = internalAlpha ?: baseAlpha
        // The result is stored so that the next frame smooths from it.
        return BlendUtils.smoothAlpha(current, baseAlpha, updateContext.deltaTime, smoothTime).also {
            internalAlpha = it
        }
    }
    
    /**
     * 更新权重（Alpha 平滑）。
     * 在 onUpdate 阶段调用。
     */
    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        
        val graphCtx = context.graphContext ?: return
        val baseAlpha = resolveBaseAlpha(graphCtx)
        // onEvaluate and computeChildWeight read this stored value instead of recomputing it.
        internalAlpha = computeSmoothedAlpha(context, baseAlpha)
    }
    
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // With no update pass, evaluation falls back to the unsmoothed target.
        val alpha = internalAlpha ?: resolveBaseAlpha(context)
        
        val inputA = getInputOrNull("poseA")
        val inputB = getInputOrNull("poseB")
        val poseA = inputA?.pose
        val poseB = inputB?.pose
        
        if (poseA == null && poseB == null) {
            logger.debug("Blend2Node ${definition.id}: poseA/poseB 均为空, alpha=$alpha, graphId=${graphInstance.definition.id}")
            return NodeOutput.fromPose(PoseData.empty())
        }
        
        // 如果一方为空，返回另一方（避免不必要的混合）
        if (poseA == null && poseB != null) {
            // When only B exists, it passes through with its own root motion whatever alpha is,
            // even 0.
            return NodeOutput.fromPoseWithRootMotionSource(poseB, inputB?.rootMotion, inputB)
        }

        // Not null here, because the cases where A is missing have already returned.
        val safePoseA = poseA!!
        
        // Alpha 1 still takes the blend path below; only alpha at or below 0 short-cuts to A.
        if (alpha <= 0.0f || poseB == null) {
            // 如果混合系数不大于 0，或者另一方为空，直接返回 A
            return NodeOutput.fromPoseWithRootMotionSource(safePoseA, inputA?.rootMotion, inputA)
        }
        
        // 执行混合
        val rawBlendedPose = safePoseA.blend(poseB, alpha)
        // Named bones get their rotation re-lerped from A and B on top of the blended pose.
        val blendedPose = applyLinearRotationBones(safePoseA, poseB, rawBlendedPose, alpha, context)
        // Root motion is weighted by the unsmoothed target alpha. While smoothing, the pose might
        // sit at 0.3 while root motion already uses a target of 0.8.
        val rootMotionAlpha = resolveBaseAlpha(context)
        val rootMotionInputs = resolveRootMotionInputs(inputA, inputB, rootMotionAlpha, context)
        // Both calls get the same weighted pairs chosen by rootMotionSource. The output's third
        // argument is true only when a blended config exists.
        val blendedRootMotion = NodeOutput.blendAuthorizedRootMotion(*rootMotionInputs)
        val blendedRootMotionConfig = NodeOutput.blendAuthorizedRootMotionConfig(*rootMotionInputs)
        logTurnBlendDiagnostic(context, safePoseA, poseB, blendedPose, alpha)
        val output = NodeOutput.fromPose(
            blendedPose,
            blendedRootMotion,
            blendedRootMotionConfig != null,
            blendedRootMotionConfig,
            NodeOutput.blendHeadLook(inputA to (1f - alpha), inputB to alpha)
        )
        // Playback data uses the same weights as the pose.
        return output.withPlaybackFrom(inputA to (1f - alpha), inputB to alpha)
    }

    private fun logTurnBlendDiagnostic(
        context: GraphContext,
        poseA: PoseData,
        poseB: PoseData,
        outputPose: PoseData,
        alpha: Float
    ) {
        val nodeId = definition.id
        // Logs only for these two node ids in this one graph, at most once per interval.
        if (nodeId != "turn275_blend" && nodeId != "return0_blend") return
        val graphId = graphInstance.definition.id.toString()
        if (graphId != "sparkcore:ability_anim_test") return

        val now = System.nanoTime()
        if (now - lastTurnBlendDiagnosticLogNanos < TURN_BLEND_DIAGNOSTIC_INTERVAL_NANOS) return
        lastTurnBlendDiagnosticLogNanos = now

        val poseAYaw = rootYawDegrees(poseA)
        val poseBYaw = rootYawDegrees(poseB)
        val outputYaw = rootYawDegrees(outputPose)
        // Clip time and animation name come from poseB metadata, trying both key spellings; the
        // name is empty when neither key is present.
        val clipTime = (poseB.metadata["time"] as? Number)?.toDouble()
        val animationName = poseB.metadata["animationName"]?.toString()
            ?: poseB.metadata["animation_name"]?.toString()
            ?: ""
        val targetAlpha = resolveBaseAlpha(context)
        val smoothTime = getFloatParameter("alphaSmoothTime", 0f, context)
        // A null animLevel is reported as SERVER.
        val side = if (context.animatable.animLevel?.isClientSide == true) "CLIENT" else "SERVER"

        logger.info(
            "[TurnBlendDiag] side={} graph={} node={} alpha={} targetAlpha={} smoothTime={} anim={} clipTime={} poseA.rootYawDeg={} poseA.rootYawWrapped={} poseB.rootYawDeg={} poseB.rootYawWrapped={} out.rootYawDeg={} out.rootYawWrapped={} rootMotionTargetYaw={} bodyYawDeg={}",
            side, graphId, nodeId,
            fmt(alpha.toDouble()), fmt(targetAlpha.toDouble()), fmt(smoothTime.toDouble()),
            animationName, fmt(clipTime),
            fmt(poseAYaw), fmt(wrapDegrees(poseAYaw)),
            fmt(poseBYaw), fmt(wrapDegrees(poseBYaw)),
            fmt(outputYaw), fmt(wrapDegrees(outputYaw)),
            fmt(context.rootMotionTargetYawSnapshot),
            fmt(context.bodyYawDeg.toDouble())
        )
    }

    private fun rootYawDegrees(pose: PoseData): Double? {
        // Converts the root bone's y rotation from radians to degrees; returns null when the pose
        // has no root bone.
        return pose.getBoneTransform("root")?.rotation?.y?.let { Math.toDegrees(it) }
    }

    private fun applyLinearRotationBones(
        poseA: PoseData,
        poseB: PoseData,
        blendedPose: PoseData,
        alpha: Float,
        context: GraphContext
    ): PoseData {
        val boneNames = resolveLinearRotationBones(context)
        // Only the rotation of the listed bones changes; their other fields stay as the pose blend
        // produced them.
        if (boneNames.isEmpty()) return blendedPose

        // t is clamped to [0, 1] even though alpha here is already above 0.
        val t = alpha.toDouble().coerceIn(0.0, 1.0)
        var result = blendedPose
        boneNames.forEach { boneName ->
            val a = poseA.getBoneTransform(boneName) ?: return@forEach
            val b = poseB.getBoneTransform(boneName) ?: return@forEach
            val blended = result.getBoneTransform(boneName) ?: return@forEach
            result = result.withBoneTransform(boneName, withLinearRotationFrom(blended, a, b, t))
        }
        return result
    }

    private fun resolveLinearRotationBones(context: GraphContext): Set<String> {
        // Both parameter spellings are merged; empty names are removed and duplicates are dropped.
        return listOfNotNull(
            getParameter("linearRotationBones", context),
            getParameter("linear_rotation_bones", context)
        )
            .flatMap { parseBoneNameList(it) }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    /**
     * Lists and arrays are read element by element, skipping nulls. Any other value is stringified
     * and split, so "spine, neck;head" yields spine, neck and head.
     */
    private fun parseBoneNameList(raw: Any): List<String> {
        return when (raw) {
            is Iterable<*> -> raw.mapNotNull { it?.toString()?.trim() }
            is Array<*> -> raw.mapNotNull { it?.toString()?.trim() }
            else -> raw.toString().split(',', ';', '\n').map { it.trim() }
        }
    }

    private fun withLinearRotationFrom(blended: KeyAnimData, from: KeyAnimData, to: KeyAnimData, alpha: Double): KeyAnimData {
        return blended.copy(
            rotation = lerpLinear(from.rotation, to.rotation, alpha)
        )
    }

    /**
     * Component-wise lerp with no angle wrapping; y from 0 to 350 at 0.5 gives 175, not a short
     * turn through 0.
     */
    private fun lerpLinear(start: Vec3, target: Vec3, alpha: Double): Vec3 {
        return Vec3(
            start.x + (target.x - start.x) * alpha,
            start.y + (target.y - start.y) * alpha,
            start.z + (target.z - start.z) * alpha
        )
    }

    private fun wrapDegrees(value: Double?): Double? {
        // Wraps via float into the range Mth.wrapDegrees uses.
        return value?.let { Mth.wrapDegrees(it.toFloat()).toDouble() }
    }

    private fun fmt(value: Double?): String {
        // Null, NaN and infinite values print "null"; Locale.ROOT keeps a dot as the decimal
        // separator.
        return if (value != null && value.isFinite()) {
            String.format(Locale.ROOT, "%.4f", value)
        } else {
            "null"
        }
    }

    private fun resolveRootMotionInputs(
        inputA: NodeOutput?,
        inputB: NodeOutput?,
        alpha: Float,
        context: GraphContext
    ): Array<Pair<NodeOutput?, Float>> {
        // The match ignores case. The A or B aliases give that side weight 1, "none", "zero" and
        // "ignore" give no inputs, and any other value, including "blend", weights A and B by
        // alpha.
        return when (getStringParameter("rootMotionSource", "blend", context).lowercase()) {
            "basepose", "a", "base", "posea" -> arrayOf(inputA to 1f)
            "overlay", "b", "layer", "poseb" -> arrayOf(inputB to 1f)
            "none", "zero", "ignore" -> emptyArray()
            else -> arrayOf(inputA to (1f - alpha), inputB to alpha)
        }
    }
    
    override fun getDebugCustomData(): Map<String, Any> {
        // Before any alpha is stored, the debug view reports 0.5.
        val alpha = internalAlpha ?: 0.5f
        return mapOf(
            "currentAlpha" to alpha,
            "weightA" to (1f - alpha),
            "weightB" to alpha
        )
    }
    
    override fun saveDebugState(): Any? = internalAlpha
    
    override fun restoreDebugState(state: Any?) {
        // A state that is not a Float clears alpha, so the next read recomputes it.
        internalAlpha = state as? Float
    }
}
