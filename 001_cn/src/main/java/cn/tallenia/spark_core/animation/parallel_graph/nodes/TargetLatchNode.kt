/*
 * Keeps the best recent target candidate across update ticks so that a target can survive brief
 * dropouts. Each update reads the previous candidate and its age from the memory store under this
 * node's id. It then takes the incoming candidate, keeps the previous one or clears, and writes
 * both values back. Plain evaluation passes the candidate input through without touching memory.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.CandidateData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class TargetLatchNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_STATEFUL)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(inputAny("candidate", context))
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val pass = inputCandidate("candidate", context)
        // Teleporting counts as a reset, so a stored target never carries over a jump.
        val reset = inputBool("reset", context) || updateContext.isTeleporting
        val tolerance = inputFloat("tolerance", context, 0.15f).toDouble()
        val holdSeconds = inputFloat("expiry_seconds", context, 0.25f)
        val previous = updateContext.memoryStore.read(id, "candidate") as CandidateData?
        val age = updateContext.memoryStore.read(id, "age") as Float? ?: 0f
        // Tolerance is a distance: by default, a new candidate within 0.15 of the previous target
        // counts as the same target whatever its score.
        val sameByPass = pass != null && previous != null && pass.target.distanceTo(previous.target) <= tolerance
        val next = when {
            reset -> null
            // A new candidate replaces the stored one when none is stored, when it is the same
            // target, or when its score is at least as high; a lower-scoring distant candidate is
            // ignored this tick.
            pass != null && (previous == null || sameByPass || pass.score >= previous.score) -> pass
            // With the defaults, a stored candidate is held while its age is at most 0.25 seconds
            // since it was last taken from the input.
            previous != null && age <= holdSeconds -> previous
            else -> null
        }
        // Age restarts at zero only when this tick's input was taken; on hold or clear it keeps
        // growing by deltaTime.
        val nextAge = if (pass != null && next === pass) 0f else age + updateContext.deltaTime
        updateContext.memoryStore.write(id, "candidate", next)
        updateContext.memoryStore.write(id, "age", nextAge)
        return NodeOutput.fromAny(
            linkedMapOf(
                "candidate" to next,
                "latched" to (next != null),
                "age_seconds" to nextAge,
            )
        )
    }
}
