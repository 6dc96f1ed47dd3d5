/*
 * Each function ignores its arguments and returns zero: sample gives offsets with all four fields
 * at their 0 defaults, and select and sampleIntent return 0.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

object AlsRotationYawOffsetTable {

    @Suppress("unused")
    const val DISABLED_MARKER: String = "SPARK_DISABLED_ALS_ROTATION_YAW_OFFSET_TABLE"

    fun sample(viewRelativeLeft: Float): AlsRotationYawOffsets = AlsRotationYawOffsets()

    fun select(
        offsets: AlsRotationYawOffsets,
        direction: AlsMovementDirection
    ): Float = 0f

    fun sampleIntent(forwardAxis: Float, leftAxis: Float): Float = 0f
}
