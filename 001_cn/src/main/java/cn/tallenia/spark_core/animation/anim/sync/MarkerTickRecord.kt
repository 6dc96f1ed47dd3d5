package cn.tallenia.spark_core.animation.anim.sync

/**
 * A data class for tracking the previous and next markers in animation.
 *
 * @property previousMarker The previous marker.
 * @property nextMarker The next marker.
 */
data class MarkerTickRecord(
    var previousMarker: MarkerPair = MarkerPair(),
    var nextMarker: MarkerPair = MarkerPair()
) {

    /**
     * Data structure for storing the marker index and time to the next marker.
     *
     * @property markerIndex The index of the marker. -1 indicates the animation boundary, -2 indicates an uninitialized state.
     * @property timeToMarker The time to the next marker.
     */
    data class MarkerPair(
        var markerIndex: Int = UNINITIALIZED,
        var timeToMarker: Float = 0f
    ) {
        /**
         * Resets the values of the marker pair to their invalid default states.
         * Sets `markerIndex` to `UNINITIALIZED` and `timeToMarker` to `0f`.
         */
        fun reset() {
            // UNINITIALIZED (-2) is below every threshold in isValid, so a reset pair is always
            // invalid, looping or not.
            this.markerIndex = UNINITIALIZED
            this.timeToMarker = 0f
        }

        override fun toString(): String = "MarkerPair(index=$markerIndex, timeToMarker=$timeToMarker)"

        /**
         * Real marker indices are 0 or above, so these negative values cannot clash with them.
         */
        companion object {
            /** Special index value indicating the animation boundary. */
            const val ANIMATION_BOUNDARY: Int = -1
            /** Special index value indicating the marker pair has not been initialized. */
            const val UNINITIALIZED: Int = -2
        }
    }

    /**
     * Checks if the marker records are valid.
     * Validity depends on whether the animation loops and the marker indices.
     *
     * @return `true` if the marker records are valid.
     */
    fun isValid(looping: Boolean): Boolean {
        // If the animation loops, valid markers have an index greater than -1 (i.e., neither boundary nor uninitialized).
        // If it does not loop, valid markers can also include the boundary index (-1).
        val invalidIndexThreshold = if (looping) MarkerPair.ANIMATION_BOUNDARY else MarkerPair.UNINITIALIZED
        // Example: with looping false the threshold is -2, so indices -1 and 0 both pass; with
        // looping true only 0 and above pass.
        return previousMarker.markerIndex > invalidIndexThreshold && nextMarker.markerIndex > invalidIndexThreshold
    }

    /** Resets the previous and next marker records to their default state. */
    fun reset() {
        // Resetting both pairs makes isValid false until both indices are set again.
        previousMarker.reset()
        nextMarker.reset()
    }

    override fun toString(): String = "MarkerTickRecord(prev=$previousMarker, next=$nextMarker)"
}
