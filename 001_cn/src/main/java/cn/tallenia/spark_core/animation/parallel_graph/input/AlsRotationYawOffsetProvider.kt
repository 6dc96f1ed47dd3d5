/*
 * Returns a finite override when one is given; otherwise, including for NaN or infinite overrides,
 * it falls back to AlsRotationYawOffsetTable.select.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

object AlsRotationYawOffsetProvider {

    fun select(
        offsets: AlsRotationYawOffsets,
        direction: AlsMovementDirection,
        selectedOverride: Float? = null
    ): Float = selectedOverride?.takeIf { it.isFinite() }
        ?: AlsRotationYawOffsetTable.select(offsets, direction)
}
