package cn.tallenia.spark_core.animation.anim.sync

/**
 * A context class for managing marker calculation data during animation ticks.
 *
 * @property validMarkers The set of valid markers to be used for marker synchronization.
 * @property markerSyncStartPosition The starting position for marker synchronization.
 * @property markerSyncEndPosition The ending position for marker synchronization.
 * @property markersPassedThisTick List of markers that have been passed during the current tick.
 */
data class MarkerTickContext(
    val validMarkers: Set<String> = emptySet(),
    var markerSyncStartPosition: MarkerSyncAnimPosition = MarkerSyncAnimPosition.INVALID,
    var markerSyncEndPosition: MarkerSyncAnimPosition = MarkerSyncAnimPosition.INVALID,
    val markersPassedThisTick: MutableList<PassedMarker> = mutableListOf()
) {

    /**
     * Checks if marker synchronization can be used.
     * Marker synchronization is active if there are valid markers.
     *
     * @return `true` if marker synchronization is possible.
     */
    fun canUseMarkerSync(): Boolean = validMarkers.isNotEmpty()

    /**
     * Checks if the marker synchronization has a valid start position.
     *
     * @return `true` if the start position is valid.
     */
    fun isMarkerSyncStartValid(): Boolean = markerSyncStartPosition.isValid

    /**
     * Checks if the marker synchronization has a valid end position.
     *
     * @return `true` if the end position is valid.
     */
    fun isMarkerSyncEndValid(): Boolean = markerSyncEndPosition.isValid

    /**
     * Invalidates the current marker synchronization positions by resetting them to the invalid state.
     */
    fun invalidateMarkerSync() {
        // Both ends are cleared together, so a start position from an earlier tick is never paired
        // with a new end position.
        markerSyncStartPosition = MarkerSyncAnimPosition.INVALID
        markerSyncEndPosition = MarkerSyncAnimPosition.INVALID
    }

    /**
     * Clears the list of markers passed during the current tick.
     */
    fun resetMarkersPassedThisTick() {
        // The list is kept and cleared in place, so callers holding a reference to it keep seeing
        // the current tick's markers.
        markersPassedThisTick.clear()
    }

    /**
     * markersPassedThisTick is left out, so two contexts can print the same text while holding
     * different passed markers.
     */
    override fun toString(): String =
        "MarkerTickContext(validMarkers=$validMarkers, start=$markerSyncStartPosition, end=$markerSyncEndPosition)"

    companion object {
        /**
         * Default set of markers.
         * An empty set representing markers in the context of Marker synchronization.
         */
        val DEFAULT_MARKER_NAMES = emptySet<String>()

        /**
         * Computes the intersection of multiple sets of markers.
         * If there are multiple layers, this method returns the set of markers valid for all layers.
         *
         * @param markerNameSets A list of marker name sets.
         * @return A set containing the common markers across all layers, or an empty set if no markers are valid.
         */
        fun computeValidMarkers(markerNameSets: List<Set<String>>): Set<String> {
            // With no layers there is nothing to sync on, so the result is empty and
            // canUseMarkerSync() returns false.
            if (markerNameSets.isEmpty()) {
                return emptySet()
            }
            // A single layer's set is returned as it is, without a copy, so the result is that
            // same set instance.
            if (markerNameSets.size == 1) {
                return markerNameSets[0]
            }
            // Compute the intersection of multiple sets
            return markerNameSets.reduce { acc, set -> acc.intersect(set) }
        }
    }
}
