/*
 * Adds weighted score terms to a base score and returns a map with the total score and a
 * semicolon-joined reason string.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 评分累加。terms 为多条 {value, weight, reason} 评分项,输出最终 score 与 reason 列表。
 */
class BlendScoresNode : PrimitiveNode() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val terms = inputAnyList("terms", context)
        var total = inputFloat("base", context, 0f)
        val reasons = mutableListOf<String>()
        terms.forEachIndexed { index, raw ->
            val term = coerceMap(raw)
            // A missing value falls back to the raw entry and a missing weight to 1; base 1 plus
            // {value:3, weight:0.5} and {value:2} scores 4.5.
            val value = UpdateNodeSupport.coerceFloat(term["value"] ?: raw, 0f)
            val weight = UpdateNodeSupport.coerceFloat(term["weight"], 1f)
            total += value * weight
            // An empty term map gets a generated term<index>=value*weight label; a non-empty map
            // without a non-blank reason adds no reason.
            term["reason"]?.toString()?.takeIf(String::isNotBlank)?.let(reasons::add)
                ?: if (term.isEmpty()) reasons.add("term$index=$value*$weight") else Unit
        }
        return NodeOutput.fromAny(linkedMapOf<String, Any>(
            "score" to total,
            "reason" to reasons.joinToString(";")
        ))
    }
}
