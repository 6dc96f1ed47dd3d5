/*
 * Public default collision mask constant for world queries.
 */
@file:JvmName("GraphWorldQueryServiceKt")

package cn.tallenia.spark_core.animation.parallel_graph.execution

const val DEFAULT_WORLD_QUERY_COLLISION_MASK = 3
