/*
 * Where a variable lives; resource-pack variables default to ENTITY.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

/**
 * 作用域
 */
enum class VarScope {
    ENTITY,     // 实体属性
    GRAPH,
    GLOBAL,
    LOCAL
}
