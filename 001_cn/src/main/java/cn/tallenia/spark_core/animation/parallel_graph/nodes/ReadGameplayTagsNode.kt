/*
 * Builds a gameplay tag snapshot from the context's GAS snapshot and merges in what the registered
 * data sources report for the same context. The merged result is output as a map. Evaluation only
 * reads context state, and the node declares the pure-evaluate capability.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.GameplayTagsData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GameplayTagsDataSourceRegistry
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.mergeGameplayTagsData
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/**
 * 输出 gameplay tags；合并 GAS 快照与已注册数据源的结果。
 */
class ReadGameplayTagsNode : PrimitiveNode() {

    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.PURE_EVALUATE)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(gameplayTagsFromSnapshot(context).toMap())
    }

    /**
     * The GAS tag paths and active ability ids are copied into lists together with the active
     * ability count. That data is the first argument of the merge, and the registry's snapshot is
     * the second. How overlaps between them are combined is decided by mergeGameplayTagsData.
     */
    private fun gameplayTagsFromSnapshot(context: GraphContext): GameplayTagsData {
        return mergeGameplayTagsData(
            GameplayTagsData(
                context.gasSnapshot.allTagPaths.toList(),
                context.gasSnapshot.activeAbilityIdStrings.toList(),
                context.gasSnapshot.activeAbilityCount
            ),
            GameplayTagsDataSourceRegistry.readSnapshot(context)
        )
    }
}
