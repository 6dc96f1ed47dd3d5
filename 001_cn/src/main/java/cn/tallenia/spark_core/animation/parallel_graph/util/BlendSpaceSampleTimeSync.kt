/*
 * Aligns the playback times of weighted blend samples so they advance in step. alignTimes drops
 * samples at or below the weight threshold and picks a leader. It then tries marker alignment
 * through MarkerSyncMath, using the marker names that every marked sample shares. If no active
 * sample has markers, it instead maps the leader's normalized time onto each follower's length.
 * The result names the leader and holds new times only for followers, so the caller keeps the
 * leader's own time.
 */
package cn.tallenia.spark_core.animation.parallel_graph.util

import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.anim.sync.AnimSyncMarker
import cn.tallenia.spark_core.animation.anim.sync.MarkerSyncAnimPosition
import cn.tallenia.spark_core.animation.anim.sync.MarkerSyncMath

/**
 * BlendSpace 样本时间对齐。
 *
 * 统一选主与时间对齐逻辑；无 marker 时退化为按归一化长度对齐。
 */
object BlendSpaceSampleTimeSync {

    /**
     * One blend input. It counts as marked only when both markers and uniqueMarkerNames are
     * non-empty, and a length at or below 0.000001 leaves it out of retiming.
     */
    data class Sample(
        val id: Int,
        val weight: Float,
        val loop: Loop,
        val length: Float,
        val currentTime: Float,
        val markers: List<AnimSyncMarker>,
        val uniqueMarkerNames: Set<String>
    )

    enum class SyncMode {
        LENGTH,
        MARKER
    }

    /**
     * newTimes is keyed by sample id and never holds the leader. MARKER mode with an empty map
     * means no time was changed.
     */
    data class AlignResult(
        val leaderId: Int,
        val syncMode: SyncMode,
        val validMarkers: Set<String>,
        val leaderMarkerPosition: MarkerSyncAnimPosition? = null,
        val newTimes: Map<Int, Float>
    )

    fun alignTimes(
        samples: List<Sample>,
        weightThreshold: Float = 0.001f,
        preferredLeaderId: Int? = null
    ): AlignResult? {
        /**
         * A lone active sample has nothing to follow, so alignment needs at least two.
         */
        val active = samples.filter { it.weight > weightThreshold }
        if (active.size < 2) return null

        /**
         * The preferred id wins only if that sample is active. Otherwise the highest weight wins,
         * with ties going to the lower id.
         */
        val lengthLeader = preferredLeaderId
            ?.let { id -> active.firstOrNull { it.id == id } }
            ?: active.sortedWith(
                compareByDescending<Sample> { it.weight }.thenBy { it.id }
            ).first()

        val lengthLeaderLength = lengthLeader.length
        /**
         * A zero-length length leader returns null before marker mode is tried.
         */
        if (lengthLeaderLength <= 0.000001f) return null

        val markedSamples = active.filter { hasMarkers(it) }
        val markerLeader = selectMarkerLeader(active, preferredLeaderId)
        val validMarkers =
            if (markerLeader != null) commonMarkerNames(markedSamples) else emptySet()

        if (
            markerLeader != null &&
            validMarkers.isNotEmpty() &&
            markerLeader.length > 0.000001f
        ) {
            val leaderPos = MarkerSyncMath.computeMarkerPosition(
                markerLeader.markers,
                validMarkers,
                markerLeader.currentTime,
                markerLeader.length,
                markerLeader.loop
            )
            if (leaderPos != null && leaderPos.isValid) {
                val markerLeaderNormalizedTime =
                    (markerLeader.currentTime / markerLeader.length).coerceIn(0f, 1f)
                val newTimes = active
                    .filter { it.id != markerLeader.id }
                    .mapNotNull { s ->
                        if (!hasMarkers(s) || s.length <= 0.000001f) return@mapNotNull null
                        val followerTime = MarkerSyncMath.computeTimeFromMarkerPosition(
                            s.markers,
                            validMarkers,
                            leaderPos,
                            s.length,
                            s.loop,
                            s.currentTime
                        ) ?: lengthBasedTime(s.loop, markerLeaderNormalizedTime, s.length)
                        s.id to followerTime
                    }
                    .toMap()
                return AlignResult(
                    leaderId = markerLeader.id,
                    syncMode = SyncMode.MARKER,
                    validMarkers = validMarkers,
                    leaderMarkerPosition = leaderPos,
                    newTimes = newTimes
                )
            }
        }

        /**
         * Marked samples exist but marker alignment did not succeed, so times are left unchanged
         * rather than length-synced.
         */
        if (markedSamples.isNotEmpty()) {
            return AlignResult(
                leaderId = markerLeader?.id ?: lengthLeader.id,
                syncMode = SyncMode.MARKER,
                validMarkers = emptySet(),
                newTimes = emptyMap()
            )
        }

        /**
         * For example, a leader at 0.75 of length 1.5 gives 0.5, and a follower of length 2 is
         * moved to 1.0.
         */
        val leaderNormalizedTime =
            (lengthLeader.currentTime / lengthLeaderLength).coerceIn(0f, 1f)
        val newTimes = active
            .filter { it.id != lengthLeader.id }
            .mapNotNull { s ->
                if (s.length <= 0.000001f) return@mapNotNull null
                s.id to lengthBasedTime(s.loop, leaderNormalizedTime, s.length)
            }
            .toMap()
        return AlignResult(
            leaderId = lengthLeader.id,
            syncMode = SyncMode.LENGTH,
            validMarkers = emptySet(),
            newTimes = newTimes
        )
    }

    /**
     * A preferred id is used only if that sample has markers. Otherwise the heaviest marked sample
     * is chosen, with ties going to the lower id.
     */
    private fun selectMarkerLeader(active: List<Sample>, preferredLeaderId: Int?): Sample? {
        if (preferredLeaderId != null) {
            val preferred = active.firstOrNull { it.id == preferredLeaderId && hasMarkers(it) }
            if (preferred != null) return preferred
        }
        return active.asSequence()
            .filter { hasMarkers(it) }
            .sortedWith(compareByDescending<Sample> { it.weight }.thenBy { it.id })
            .firstOrNull()
    }

    private fun hasMarkers(sample: Sample): Boolean =
        sample.markers.isNotEmpty() && sample.uniqueMarkerNames.isNotEmpty()

    private fun commonMarkerNames(markedSamples: List<Sample>): Set<String> {
        if (markedSamples.isEmpty()) return emptySet()
        val intersection = markedSamples
            .map { sample -> sample.uniqueMarkerNames.filter { it.isNotBlank() }.toSet() }
            .reduce { acc, names -> acc.intersect(names) }
        // Fewer than two shared names yields no set. For example, {L,R,X} and {L,R} keep {L,R},
        // while sharing only {L} gives an empty set.
        return if (intersection.size >= 2) intersection else emptySet()
    }

    private fun lengthBasedTime(loop: Loop, normalizedTime: Float, length: Float): Float {
        val t = normalizedTime.coerceIn(0f, 1f)
        return when (loop) {
            Loop.TRUE -> t * length
            // Non-looping samples sit at their end once t reaches 1.
            Loop.ONCE, Loop.HOLD_ON_LAST_FRAME -> if (t < 1f) t * length else length
        }
    }
}
