/*
 * Rejects a candidate whose signature was completed within a recent time window. The memory store
 * keeps a map from signature to age in seconds. Each update ages every entry by deltaTime and
 * drops those older than window_seconds. It records the current signature at age 0 when complete
 * is true, then reports rejected if the signature is in the map.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.CandidateData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/**
 * 最近签名拒绝。
 * 用于在短时间窗口内阻止重复候选重入。
 */
class RejectRecentCandidateNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    /**
     * Plain evaluation passes the candidate through unfiltered.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(inputAny("candidate", context))

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val candidate: CandidateData? = inputCandidate("candidate", context)
        val complete = inputBool("complete", context)
        val windowSeconds = inputFloat("window_seconds", context, 0.5f)
        val recent = (updateContext.memoryStore.read(id, "recent") as? MutableMap<String, Float>) ?: linkedMapOf()
        // With a window of 0.5 and deltaTime 0.2, a recorded entry ages to 0.2, 0.4, then 0.6, and
        // is removed on the third update.
        recent.replaceAll { _, v -> v + updateContext.deltaTime }
        recent.entries.removeIf { it.value > windowSeconds }
        // Falls back to a hash of the target when the signature is empty, or of the raw input when
        // there is no candidate.
        val signature = candidate?.signature?.ifEmpty { stableHashString(candidate.target) }
            ?: stableHashString(inputAny("candidate", context))
        if (complete && signature.isNotBlank()) {
            recent[signature] = 0f
        }
        updateContext.memoryStore.write(id, "recent", recent)
        // The check runs after recording, so the completing update itself also reports rejected.
        val rejected = recent.containsKey(signature)
        return NodeOutput.fromAny(
            linkedMapOf(
                "candidate" to candidate,
                "rejected" to rejected,
                "signature" to signature
            )
        )
    }
}
