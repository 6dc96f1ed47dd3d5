/*
 * Defines the reserved node id used by global memory reads and stages.
 */
@file:JvmName("GraphNodeMemoryStoreKt")

package cn.tallenia.spark_core.animation.parallel_graph.execution

internal const val GLOBAL_MEMORY_BUCKET = "__global__"
