/*
 * Builds a foot-lock record from the node's inputs on each update and keeps it in the update
 * memory store under "lock" for this node id, so the next update can read it back as the previous
 * record. Plain evaluation produces no lock. A release request, a teleport, or an alpha at or
 * below 0.0001 drops the lock and stores null. Otherwise a fresh FootLockData is written whose
 * target and version carry over from the previous record.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.FootLockData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.TransformData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class FootLockNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromAny(null)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val side = inputString("side", context)
        val lockBool = inputBool("lock", context)
        // Alpha defaults to 1 when "lock" is true and 0 when it is false, and is then passed
        // through unitFloat.
        val alpha = unitFloat(inputFloat("alpha", context, if (lockBool) 1f else 0f))
        val release = inputBool("release", context) || updateContext.isTeleporting
        val target = inputTransform("target", context, TransformData(inputVec3("target_position", context)))
        val previous = updateContext.memoryStore.read(id, "lock") as FootLockData?
        val lock = if (release || alpha <= 0.0001f) {
            null
        } else {
            FootLockData(
                side = side,
                target = if (previous != null && inputBool("preserve_existing", context, true)) previous.target else target,
                alpha = alpha,
                source = inputSource(context),
                priority = inputInt("priority", context, previous?.priority ?: 0),
                releasePolicy = inputString("release_policy", context, "manual"),
                version = (previous?.version ?: 0L) + 1L
            )
        }
        // The null written on release is what the next update reads back as previous.
        updateContext.memoryStore.write(id, "lock", lock)
        return NodeOutput.fromAny(lock)
    }
}
