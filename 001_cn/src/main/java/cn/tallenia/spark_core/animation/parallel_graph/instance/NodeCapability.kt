/*
 * Four tags: one for pure evaluation and three for kinds of update work (stateful, world query,
 * command).
 */
package cn.tallenia.spark_core.animation.parallel_graph.instance

/**
 * 节点能力标签。
 */
enum class NodeCapability {
    PURE_EVALUATE,
    UPDATE_STATEFUL,
    UPDATE_WORLD_QUERY,
    UPDATE_COMMAND,
}
