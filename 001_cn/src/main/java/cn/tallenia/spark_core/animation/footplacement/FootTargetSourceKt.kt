/*
 * Top-level, Java-visible alias for FootTargetSource.parse, with the same AUTO fallback.
 */
@file:JvmName("FootTargetSourceKt")

package cn.tallenia.spark_core.animation.footplacement

fun parseFootTargetSource(raw: String?): FootTargetSource = FootTargetSource.parse(raw)
