/*
 * Holds one virtual IK rig's setup as an immutable value that nests its solve and write-back
 * option objects.
 */
package cn.tallenia.spark_core.animation.ik.virtual

/**
 * Only mid is nullable; when left unset, pole defaults to FROM_MID mode, upperRatio to 0.5 and
 * segments to an empty list.
 */
data class VirtualIkRigProfile(
    val name: String,
    val mode: VirtualIkMode,
    val root: LandmarkSpec,
    val mid: LandmarkSpec? = null,
    val tip: LandmarkSpec,
    val pole: PoleSpec = PoleSpec(PoleMode.FROM_MID),
    val upperRatio: Float = 0.5f,
    val segments: List<VirtualSegmentSpec> = emptyList(),
    val solveOptions: VirtualIkSolveOptions = VirtualIkSolveOptions(),
    val writeBack: VirtualIkWriteBackOptions = VirtualIkWriteBackOptions()
)
