/*
 * Blends the pose inputs whose port names start with "pose", weighting each by its own parameter.
 * onUpdate resolves and caches normalised per-port weights. computeChildWeight scales the incoming
 * update weight by a port's cached share. onEvaluate folds the weighted poses into one pose and
 * combines root motion, root-motion config, head look and playback from the same inputs. Whenever
 * the cache is still empty, weights are resolved on the spot from the context.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class MultiWayBlendNode : NodeInstance() {

    /**
     * Normalised weight per pose port. It stays empty until an update arrives with a graph
     * context, so the other methods must resolve weights themselves when it is empty.
     */
    private var weights: Map<String, Float> = emptyMap()

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        // Without a graph context the weights from the last update are kept.
        val graphContext = context.graphContext ?: return
        weights = resolveWeights(graphContext)
    }

    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val baseWeight = updateContext.weight
        // A zero or negative parent weight gives every child zero, so weights are not resolved.
        if (baseWeight <= 0f) return 0f
        val resolvedWeights = weights.ifEmpty {
            val graphContext = updateContext.graphContext
            if (graphContext != null) resolveWeights(graphContext) else emptyMap()
        }
        // Ports missing from the map, such as ports not named "pose...", get no weight.
        val portWeight = resolvedWeights[targetPort] ?: 0.0f
        return baseWeight * portWeight
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val resolvedWeights = weights.ifEmpty { resolveWeights(context) }
        var accumulatedPose: PoseData? = null
        var totalWeight = 0f
        for ((port, rawWeight) in resolvedWeights) {
            val weight = rawWeight.coerceIn(0f, 1f)
            if (weight <= 0f) continue
            val poseInput = getInputOrNull(port)
            val pose = poseInput?.pose ?: continue
            // The first contributing pose is taken as is, and each later one is blended in with
            // weight/(totalWeight+weight). For weights 0.5 and 0.5 the second factor is
            // 0.5/(0.5+0.5)=0.5.
            accumulatedPose = accumulatedPose?.blend(pose, weight / (totalWeight + weight)) ?: pose
            totalWeight += weight
        }
        val pose = accumulatedPose ?: PoseData.empty()
        // Unlike the pose loop, this list keeps zero-weight ports and inputs without a pose, and
        // drops only unconnected ports.
        val rootConfigInputs = resolvedWeights.mapNotNull { (port, rawWeight) ->
            val output = getInputOrNull(port) ?: return@mapNotNull null
            output to rawWeight.coerceIn(0f, 1f)
        }.toTypedArray()
        val authorizedConfig = NodeOutput.blendAuthorizedRootMotionConfig(*rootConfigInputs)
        // Root motion is blended only when at least one pose contributed; otherwise it is zero
        // even if a root config exists.
        val rootMotion = if (totalWeight > 0f) {
            NodeOutput.blendAuthorizedRootMotion(*rootConfigInputs)
        } else RootMotionData.ZERO
        return NodeOutput.fromPose(
            pose,
            rootMotion,
            rootMotionAuthorized = authorizedConfig != null,
            rootMotionConfig = authorizedConfig,
            headLookControl = NodeOutput.blendHeadLook(
                *resolvedWeights.mapNotNull { (port, rawWeight) ->
                    val output = getInputOrNull(port) ?: return@mapNotNull null
                    output to rawWeight.coerceIn(0f, 1f)
                }.toTypedArray()
            )
        ).withPlaybackFrom(*rootConfigInputs)
    }

    private fun resolveWeights(context: GraphContext): Map<String, Float> {
        val ports = definition.inputPorts
            .map { it.name }
            .filter { it.startsWith("pose") }
        if (ports.isEmpty()) return emptyMap()
        // "<port>Weight" is read first with NaN as the default, so a missing or non-finite value
        // falls back to "<port>_weight", which defaults to 0.
        val rawWeights = ports.associateWith { port ->
            getFloatParameter(port + "Weight", Float.NaN, context)
                .takeIf { it.isFinite() }
                ?: getFloatParameter(port + "_weight", 0f, context)
        }
        val total = rawWeights.values.sum()
        // Raw weights are normalised by their sum, so 2 and 6 become 0.25 and 0.75. A sum at or
        // below 1e-4, including one from cancelling negative values, skips normalisation.
        if (total > 1.0e-4f) {
            return rawWeights.mapValues { (_, value) -> (value / total).coerceIn(0f, 1f) }
        }
        // No usable weights: the first pose port takes the full weight.
        val first = ports.first()
        return mapOf(first to 1f)
    }
}
