/*
 * Lists the four places a graph variable's value may come from.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

/**
 * 变量来源。
 */
enum class VarSource {
    STATIC,
    RESOURCE,
    DYNAMIC,
    SCRIPT
}
