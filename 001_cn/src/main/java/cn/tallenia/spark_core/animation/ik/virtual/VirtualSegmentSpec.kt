/*
 * Names one chain segment, its index, its driven bone and its write-back policy.
 */
package cn.tallenia.spark_core.animation.ik.virtual

data class VirtualSegmentSpec(
    val name: String,
    val index: Int,
    val drivenBoneName: String,
    val writeBackPolicy: WriteBackPolicy = WriteBackPolicy.ROTATION_ONLY
)
