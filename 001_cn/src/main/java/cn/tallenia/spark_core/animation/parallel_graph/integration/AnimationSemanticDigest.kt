/*
 * Holds a pose fingerprint, a state fingerprint with a presence flag, a bone count, an empty-pose
 * flag and non-finite counts; data-class equality compares all eight fields.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

internal data class AnimationSemanticDigest(
    val fingerprint: Long,
    val stateFingerprint: Long,
    val hasStateData: Boolean,
    val boneCount: Int,
    val emptyPose: Boolean,
    val poseNonFinite: Int,
    val rootMotionNonFinite: Int,
    val networkNonFinite: Int,
)
