/*
 * Whether a variable may only be read or also written.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

enum class VarAccess {
    READ_ONLY,
    READ_WRITE
}
