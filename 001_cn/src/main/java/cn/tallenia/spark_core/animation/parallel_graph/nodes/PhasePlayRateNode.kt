/*
 * Computes a play rate that brings the current phase to a target phase in a given remaining time,
 * clamped to configurable bounds.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class PhasePlayRateNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val phase = floorMod01(inputFloat("phase", context))
        val targetPhase = floorMod01(inputFloat("target_phase", context, 1f))
        // Adding 1 before % 1 gives the forward distance from phase to target (phase 0.75, target
        // 0.25 gives 0.5); a near-zero distance counts as one full cycle.
        val inputRemainingPhase = (targetPhase - phase + 1f) % 1f
        val remainingRatio = if (inputRemainingPhase <= 0.0001f) 1f else inputRemainingPhase
        val remainingTime = inputFloat("remaining_time", context, remainingRatio).coerceAtLeast(0.0001f)
        val cycleDuration = inputFloat("cycle_duration", context, 1f).coerceAtLeast(0.0001f)
        // The rate fits the remaining phase into the remaining time, e.g. 0.5 × 1 / 0.25 = 2, held
        // within 0.25 and 3 by default.
        val playRate = (remainingRatio * cycleDuration / remainingTime)
            .coerceIn(
                minimumValue = inputFloat("min_play_rate", context, 0.25f),
                maximumValue = inputFloat("max_play_rate", context, 3.0f)
            )
        return NodeOutput.fromAny(linkedMapOf("play_rate" to playRate, "remaining_phase" to remainingRatio, "reason" to "phase_match"))
    }
}
