/*
 * Immutable foot lock request; every field has a default, so FootLockData() is valid with alpha 0
 * and policy "manual".
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

data class FootLockData(
    val side: String = "",
    val target: TransformData = TransformData(),
    val alpha: Float = 0f,
    val source: String = "",
    val priority: Int = 0,
    val releasePolicy: String = "manual",
    val version: Long = 0L
)
