/*
 * Builds a single CandidateData from named node inputs and returns it as a generic node output.
 * When a surface input is connected, it supplies the default target position and the default
 * walkable flag.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.CandidateData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

class MakeCandidateNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val surface = inputSurface("surface", context)
        // The target falls back to the surface position and then to Vec3.ZERO, so a candidate
        // always has a target.
        val target = inputVec3("target", context, surface?.position ?: Vec3.ZERO)
        val candidate = CandidateData(
            target = target,
            surface = surface,
            score = inputFloat("score", context, 0.0f),
            reason = inputString("reason", context),
            walkable = inputBool("walkable", context, surface?.walkable ?: true),
            clearance = inputBool("clearance", context, true),
            heightDelta = inputDouble("height_delta", context, 0.0),
            signature = inputString("signature", context).ifEmpty { stableHashString(target) },
            metadata = inputMap("metadata", context)
        )
        return NodeOutput.fromAny(candidate)
    }
}
