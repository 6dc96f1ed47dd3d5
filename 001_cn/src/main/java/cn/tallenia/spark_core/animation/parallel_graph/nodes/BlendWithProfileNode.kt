/*
 * Blends poseA into poseB by an alpha clamped to 0..1, optionally scaling that alpha per bone
 * through a blend profile named by blend_profile_id. onUpdate caches the resolved alpha, and
 * evaluation, child weights and debug data reuse it, resolving it afresh if no update has run yet.
 * Root motion, head look and playback are mixed with weight 1 - alpha for poseA and alpha for
 * poseB, which is the same split computeChildWeight gives the two inputs.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendProfileDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import org.slf4j.LoggerFactory

class BlendWithProfileNode : NodeInstance() {

    companion object {
        private val logger = LoggerFactory.getLogger(BlendWithProfileNode::class.java)
    }

    /**
     * Null until onUpdate runs with a graph context; a later update without a graph context keeps
     * the old value.
     */
    private var internalAlpha: Float? = null

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        val ctx = context.graphContext ?: return
        val baseAlpha = resolveAlpha(ctx)
        internalAlpha = baseAlpha
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val inputA = getInput("poseA")
        val inputB = getInput("poseB")
        val poseA = inputA.pose ?: throw IllegalStateException("poseA is null")
        val poseB = inputB.pose ?: throw IllegalStateException("poseB is null")

        // Poses in different spaces can't be mixed bone by bone, so evaluation fails instead of
        // producing a pose.
        if (poseA.space != poseB.space) {
            throw IllegalArgumentException(
                "Cannot blend poses in different spaces: ${poseA.space} vs ${poseB.space}"
            )
        }

        val alpha = internalAlpha ?: resolveAlpha(context)

        // An empty id, or an id the graph definition can't find (which is logged), gives the
        // uniform blend.
        val profileId = getStringParameter("blend_profile_id", "", context)
        val blendedPose = if (profileId.isEmpty()) {
            poseA.blend(poseB, alpha)
        } else {
            val profile = context.graphDefinition?.findBlendProfile(profileId)
            if (profile == null) {
                logger.warn("BlendProfile '$profileId' not found in graph '${context.graphDefinition?.id}', falling back to uniform blend")
                poseA.blend(poseB, alpha)
            } else {
                blendWithProfile(poseA, poseB, alpha, profile, context)
            }
        }

        // Alpha 0.25 pairs poseA with 0.75 and poseB with 0.25; root motion counts as authorized
        // only if the blended config is non-null.
        val inputs = arrayOf(inputA to (1f - alpha), inputB to alpha)
        val blendedRootMotion = NodeOutput.blendAuthorizedRootMotion(*inputs)
        val blendedRootMotionConfig = NodeOutput.blendAuthorizedRootMotionConfig(*inputs)

        return NodeOutput.fromPose(
            pose = blendedPose,
            rootMotion = blendedRootMotion,
            rootMotionAuthorized = blendedRootMotionConfig != null,
            rootMotionConfig = blendedRootMotionConfig,
            headLookControl = NodeOutput.blendHeadLook(inputA to (1f - alpha), inputB to alpha)
        ).withPlaybackFrom(inputA to (1f - alpha), inputB to alpha)
    }

    private fun blendWithProfile(
        poseA: PoseData,
        poseB: PoseData,
        alpha: Float,
        profile: BlendProfileDefinition,
        context: GraphContext
    ): PoseData {
        // NaN or infinite scales are skipped with a warning, so those bones fall back to scale 1
        // below.
        val entryScales = profile.entries.mapNotNull { entry ->
            if (entry.scale.isNaN() || entry.scale.isInfinite()) {
                logger.warn("Invalid scale ${entry.scale} for bone '${entry.boneName}' in profile '${profile.id}', skipping")
                null
            } else {
                entry.boneName to entry.scale
            }
        }.toMap()

        val blendedBoneTransforms = mutableMapOf<String, KeyAnimData>()

        for ((boneName, transformA) in poseA.boneTransforms) {
            val transformB = poseB.boneTransforms[boneName]
            if (transformB != null) {
                val boneScale = entryScales[boneName] ?: 1f
                // Alpha 0.5 with scale 3 clamps to 1 (pure poseB), while scale 0 gives 0 (pure
                // poseA).
                val boneAlpha = (alpha * boneScale).coerceIn(0f, 1f)
                blendedBoneTransforms[boneName] = transformA.lerp(transformB, boneAlpha.toDouble())
            } else {
                // Unmatched bones are copied unblended from whichever pose has them, so the result
                // covers both bone sets.
                blendedBoneTransforms[boneName] = transformA.copy()
            }
        }

        for ((boneName, transformB) in poseB.boneTransforms) {
            if (boneName !in blendedBoneTransforms) {
                blendedBoneTransforms[boneName] = transformB.copy()
            }
        }

        return PoseData(
            space = poseA.space,
            boneTransforms = blendedBoneTransforms,
            metadata = mapOf("blendProfileId" to profile.id, "alpha" to alpha)
        )
    }

    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val parentWeight = updateContext.weight
        // A non-positive parent weight zeroes every input; otherwise parent 0.8 with alpha 0.25
        // gives poseA 0.6, poseB 0.2 and any other port 0.8.
        if (parentWeight <= 0f) return 0f

        val ctx = updateContext.graphContext ?: return super.computeChildWeight(targetPort, updateContext)
        val alpha = internalAlpha ?: resolveAlpha(ctx)
        return when (targetPort) {
            "poseA" -> parentWeight * (1f - alpha)
            "poseB" -> parentWeight * alpha
            else -> parentWeight
        }
    }

    /**
     * Numbers become floats, Booleans become 1 or 0, and anything else becomes 0.5, then the
     * result is clamped, so 1.7 becomes 1.
     */
    private fun resolveAlpha(context: GraphContext): Float {
        return when (val r = getParameter("alpha", context)) {
            is Number -> r.toFloat()
            is Boolean -> if (r) 1f else 0f
            else -> 0.5f
        }.coerceIn(0f, 1f)
    }

    override fun getDebugCustomData(): Map<String, Any> {
        val alpha = internalAlpha ?: 0.5f
        // Reads the profile id from default params only, unlike the context-aware lookup in
        // onEvaluate.
        val profileId = definition.defaultParams["blend_profile_id"]?.asString("") ?: ""
        return mapOf(
            "currentAlpha" to alpha,
            "weightA" to (1f - alpha),
            "weightB" to alpha,
            "blendProfileId" to profileId
        )
    }
}
