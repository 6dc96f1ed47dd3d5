/*
 * Keeps the markers that are not section markers, sorted by time, then track index, then id text.
 * It answers which markers sit at a given time or fall inside a time span, both within a 1e-9
 * tolerance.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionSectionMarkers
import kotlin.math.abs

/**
 * 排序后的 marker 索引（不含 section marker）。
 */
public class ActionMarkerCenter internal constructor(markers: List<ActionMarker>) {
    private val orderedMarkers: List<ActionMarker> = markers
        .filterNot { ActionSectionMarkers.isSection(it) }
        .sortedWith(MARKER_ORDER)

    public fun markers(): List<ActionMarker> = orderedMarkers.toList()

    internal fun at(time: Double, cycle: Long): List<ActionMarkerEvent> =
        orderedMarkers
            .filter { abs(it.time - time) <= TIME_EPSILON }
            .map { ActionMarkerEvent(it, time, cycle) }

    /**
     * The span is half-open, (from, to]. For from 1.0 and to 2.0, a marker at 2.0 is returned and
     * one at 1.0 is not, so markers on a shared step edge are reported only once.
     */
    internal fun boundaries(from: Double, to: Double): List<ActionMarkerBoundary> =
        orderedMarkers.asSequence()
            .filter { it.time > from + TIME_EPSILON && it.time <= to + TIME_EPSILON }
            .map { ActionMarkerBoundary(it.time, it) }
            .toList()

    private companion object {
        const val TIME_EPSILON: Double = 1e-9
        val MARKER_ORDER = compareBy<ActionMarker>({ it.time }, { it.trackIndex }, { it.id.toString() })
    }
}
