/*
 * Reports whether a tag query matches the animatable's own gameplay tags or the tags from the
 * registered data source snapshot. The answer is a float of 1 or 0 rather than a boolean.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GameplayTagsDataSourceRegistry
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/**
 * `has_gameplay_tag`：判断图内集中式 GameplayTag 容器是否包含指定 tag。
 */
class HasGameplayTagNode : PrimitiveNode() {

    override val capabilities = setOf(NodeCapability.PURE_EVALUATE)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val animatableTags = context.gasSnapshot.allTagPaths
        val sourceTags = GameplayTagsDataSourceRegistry.readSnapshot(context).tags
        // Both tag sources are joined before matching, so a hit in either one counts.
        return output(animatableTags + sourceTags, context)
    }

    private fun output(tags: Collection<String>, context: GraphContext): NodeOutput {
        val query = inputString("tag", context)
        // `exact` defaults to false, which leaves the matching rule to gameplayTagMatches.
        val exact = inputBool("exact", context, false)
        val matched = gameplayTagMatches(tags, query, exact)
        return NodeOutput.fromFloat(if (matched) 1f else 0f)
    }
}
