package cn.tallenia.spark_core.animation.anim.sync

/**
 * Represents a marker that has been passed during an animation tick,
 * including the marker name, sequence index, and the time within the tick it was passed.
 *
 * @property markerName The name of the marker that was passed.
 * @property deltaTimeWhenPassed The time offset indicating when the marker was passed within the current tick.
 * @property markerIndex The index of the marker in the sequence. Defaults to MarkerPair.UNINITIALIZED.
 */
data class PassedMarker(
    val markerName: String,
    val deltaTimeWhenPassed: Float,
    val markerIndex: Int = MarkerTickRecord.MarkerPair.UNINITIALIZED
)
