/*
 * Weight cutoff; requests at or below it never become candidates.
 */
@file:JvmName("AnimationPlaybackRequestSchedulerKt")

package cn.tallenia.spark_core.animation.parallel_graph.scheduling

internal const val REQUEST_WEIGHT_EPSILON: Float = 0.0001f
