/*
 * Keeps a follower animation aligned to a leader through named sync markers on each animation's
 * timeline. Every public method first keeps only the markers whose names are allowed, sorts them
 * by time and then trackIndex, and remembers each marker's index in the caller's list as its
 * authored index. computeMarkerPosition turns a time into the pair of markers around it plus a
 * 0..1 fraction, and computeMarkersPassedThisTick lists the markers crossed between two times.
 * computeTimeFromMarkerPosition maps such a position back onto another marker list, and
 * advanceFollowerTimeByMarkerContext walks the follower from a start position through the crossed
 * markers to an end position, falling back to computeTimeFromMarkerPosition when the walk fails.
 * Times wrap by maxLength only when loop is Loop.TRUE, and the object keeps no state between
 * calls.
 */
package cn.tallenia.spark_core.animation.anim.sync

import cn.tallenia.spark_core.animation.anim.origin.Loop
import kotlin.math.abs
import kotlin.math.min

object MarkerSyncMath {

    /**
     * Pairs a marker with its index in the caller's unsorted list; that index survives the sort
     * and is what positions carry to tell apart markers that share a name.
     */
    private data class IndexedMarker(
        val authoredIndex: Int,
        val marker: AnimSyncMarker,
    )

    /**
     * A span between one valid marker and the marker right after it in sorted order, which is the
     * first marker again when looping.
     */
    private data class MarkerSegment(
        val previous: IndexedMarker,
        val next: IndexedMarker,
    )

    /**
     * 判断在 [previousTime] -> [currentTime] 这个播放区间内有哪些 marker 被穿越。
     *
     * [syncMarkers] 是全部 marker，[validMarkers] 是外部已经裁剪好的可命中 marker 名称集合。
     * 返回结果按“距离 previousTime 的行进距离”从近到远排序。
     */
    fun computeMarkersPassedThisTick(
        syncMarkers: List<AnimSyncMarker>,
        validMarkers: Set<String>,
        previousTime: Float?,
        currentTime: Float,
        maxLength: Float,
        loop: Loop,
        playRate: Float = 1f,
    ): List<PassedMarker> {
        /**
         * Without a previous time there is no span to search.
         */
        if (previousTime == null || syncMarkers.isEmpty() || validMarkers.isEmpty()) return emptyList()
        /**
         * Also keeps normalizeTime away from a modulo by a zero length.
         */
        if (maxLength <= 1.0e-6f) return emptyList()

        val markers = sortedValidMarkers(syncMarkers, validMarkers)
        if (markers.isEmpty()) return emptyList()

        val epsilon = 1.0e-6f
        val looping = loop == Loop.TRUE
        val forward = playRate >= 0f
        /**
         * Both ends are wrapped into [0, maxLength), so a difference of exactly one loop looks
         * like no movement: length 2, previous 0.5 and current 2.5 both become 0.5 and nothing is
         * reported.
         */
        val normalizedPreviousTime = normalizeTime(previousTime, maxLength)
        val normalizedCurrentTime = normalizeTime(currentTime, maxLength)
        if (abs(normalizedPreviousTime - normalizedCurrentTime) <= epsilon) return emptyList()

        /**
         * Distance covered this tick in the play direction, e.g. forward looping, length 10, from
         * 9 to 1 gives 10 - 9 + 1 = 2; a non-looping span that would need to wrap gives null and
         * an empty result.
         */
        val totalDistance = markerTimeDistanceDirected(
            from = normalizedPreviousTime,
            to = normalizedCurrentTime,
            maxLength = maxLength,
            looping = looping,
            forward = forward,
        ) ?: return emptyList()
        if (totalDistance <= epsilon) return emptyList()

        return markers.mapNotNull { indexedMarker ->
            val normalizedMarkerTime = normalizeTime(indexedMarker.marker.time, maxLength)
            // Distance from previousTime to the marker in the same direction; a non-looping marker
            // behind the direction of play yields null and is dropped.
            val distanceToMarker = markerTimeDistanceDirected(
                from = normalizedPreviousTime,
                to = normalizedMarkerTime,
                maxLength = maxLength,
                looping = looping,
                forward = forward,
            ) ?: return@mapNotNull null

            // One end is inclusive, as computeMarkerPosition keeps a marker sitting exactly on a
            // time as the next marker still ahead. Forward, a marker on currentTime is left for the
            // next tick, which reports it on its previousTime; backward, a marker on currentTime
            // is reported now and skipped on the next tick's previousTime. So a marker on a tick
            // boundary is reported exactly once.
            val outside = if (forward) {
                // Forward, previous 1 and current 3 with markers at 1 and 3: the marker at 1 has
                // distance 0 and is kept, the one at 3 has distance 2 >= 2 and waits for the next
                // tick.
                distanceToMarker >= totalDistance - epsilon
            } else {
                distanceToMarker <= epsilon || distanceToMarker > totalDistance + epsilon
            }
            if (outside) {
                return@mapNotNull null
            }

            // Time left in the tick after reaching the marker, signed by direction: forward from 1
            // to 3 with a marker at 1.5 gives 1.5; backward from 3 to 1 with a marker at 2.5 gives
            // -1.5.
            val travelDistance = (totalDistance - distanceToMarker).coerceAtLeast(0f)
            // Each marker is paired with its distance so the result can be ordered nearest-first
            // before the distance is dropped.
            distanceToMarker to PassedMarker(
                markerName = indexedMarker.marker.markerName,
                deltaTimeWhenPassed = if (forward) travelDistance else -travelDistance,
                markerIndex = indexedMarker.authoredIndex,
            )
        }.sortedBy { it.first }.map { it.second }
    }

    /**
     * 使用“可命中的 marker”计算 [currentTime] 所处的 marker 位置。
     *
     * 返回前后 marker 的 authored index，是为了让 follower 逆推时间时不要在同名 marker 之间跳语义。
     */
    fun computeMarkerPosition(
        syncMarkers: List<AnimSyncMarker>,
        validMarkers: Set<String>,
        currentTime: Float,
        maxLength: Float,
        loop: Loop,
    ): MarkerSyncAnimPosition? {
        if (syncMarkers.isEmpty() || validMarkers.isEmpty()) return null
        if (maxLength <= 1.0e-6f) return null
        // Unlike the crossing test, currentTime is compared raw here, not wrapped by maxLength.
        val markers = sortedValidMarkers(syncMarkers, validMarkers)
        if (markers.isEmpty()) return null

        var prevMarker: IndexedMarker? = null
        var nextMarker: IndexedMarker? = null

        // prevMarker ends as the last marker strictly before currentTime and nextMarker as the
        // first at or after it, so a marker exactly on currentTime counts as still ahead.
        for (marker in markers) {
            if (marker.marker.time < currentTime) {
                prevMarker = marker
            } else {
                nextMarker = marker
                break
            }
        }

        // currentTime lies before the first marker. Looping pairs it with the last marker across
        // the wrap; otherwise the span runs from 0 to the first marker with no previous name and
        // index -1, e.g. first marker at 4 and time 1 gives 0.25.
        if (prevMarker == null && nextMarker != null) {
            if (loop == Loop.TRUE) {
                prevMarker = markers.last()
            } else {
                val segmentLength = nextMarker.marker.time.coerceAtLeast(0f)
                // A first marker at time 0 or earlier leaves no span, so the position is pinned to
                // 1.
                val position = if (segmentLength > 1.0e-6f) {
                    (currentTime.coerceIn(0f, segmentLength) / segmentLength).coerceIn(0f, 1f)
                } else {
                    1f
                }
                return MarkerSyncAnimPosition(null, nextMarker.marker.markerName, position, -1, nextMarker.authoredIndex)
            }
        } else if (prevMarker != null && nextMarker == null) {
            if (loop == Loop.TRUE) {
                nextMarker = markers.first()
            } else {
                val segmentLength = (maxLength - prevMarker.marker.time).coerceAtLeast(0f)
                val position = if (segmentLength > 1.0e-6f) {
                    ((currentTime.coerceIn(prevMarker.marker.time, maxLength) - prevMarker.marker.time) / segmentLength)
                        .coerceIn(0f, 1f)
                } else {
                    1f
                }
                return MarkerSyncAnimPosition(prevMarker.marker.markerName, null, position, prevMarker.authoredIndex, -1)
            }
        } else if (prevMarker == null && nextMarker == null) {
            return null
        }

        // Both are set here, either found around currentTime or filled in by the looping wrap.
        val previous = prevMarker!!
        val next = nextMarker!!
        // A wrapping pair measures through the clip end: length 10, previous 8, next 2 gives 4. A
        // single marker pairs with itself, giving equal times and a span of the whole length.
        val segmentLength = if (next.marker.time > previous.marker.time) {
            next.marker.time - previous.marker.time
        } else {
            maxLength - previous.marker.time + next.marker.time
        }
        // Markers less than 1e-6 apart report position 0 instead of dividing by almost zero.
        if (segmentLength <= 1.0e-6f) {
            return MarkerSyncAnimPosition(previous.marker.markerName, next.marker.markerName, 0f, previous.authoredIndex, next.authoredIndex)
        }

        // A time before the previous marker is in the part after the wrap: previous 8, next 2,
        // length 10, time 1 gives 10 - 8 + 1 = 3, so 3 / 4 = 0.75.
        val timeInSegment = if (currentTime >= previous.marker.time) {
            currentTime - previous.marker.time
        } else {
            maxLength - previous.marker.time + currentTime
        }
        val position = (timeInSegment / segmentLength).coerceIn(0f, 1f)
        return MarkerSyncAnimPosition(
            previousMarkerName = previous.marker.markerName,
            nextMarkerName = next.marker.markerName,
            positionBetweenMarkers = position,
            previousMarkerIndex = previous.authoredIndex,
            nextMarkerIndex = next.authoredIndex,
        )
    }

    /**
     * 从 [markerPosition] 反解 follower 的时间。
     *
     * 这里必须基于“可命中的 marker 列表”反解，而不能使用 leader 的原始时间轴。
     * 否则当 leader/follower 的有效 marker 集不同，或者出现重复 marker 名称时，follower 会在错误的 segment 上插值。
     * 重叠 marker 需要按 authored index 消歧。
     */
    fun computeTimeFromMarkerPosition(
        syncMarkers: List<AnimSyncMarker>,
        validMarkers: Set<String>,
        markerPosition: MarkerSyncAnimPosition,
        maxLength: Float,
        loop: Loop,
        referenceTime: Float? = null,
    ): Float? {
        // A position for which hasMarkerBoundary() is false has nothing to resolve against.
        if (!markerPosition.hasMarkerBoundary()) return null
        if (syncMarkers.isEmpty() || validMarkers.isEmpty()) return null
        if (maxLength <= 1.0e-6f) return null

        val markers = sortedValidMarkers(syncMarkers, validMarkers)
        if (markers.isEmpty()) return null

        return when {
            // Only a next marker: mirrors the leading case of computeMarkerPosition, so a marker
            // at 4 with position 0.25 maps to 1.
            markerPosition.previousMarkerName == null && markerPosition.nextMarkerName != null -> {
                // Prefers the marker with the same authored index and falls back to the earliest
                // marker with that name.
                val nextMarker = markerByNameAndOptionalIndex(
                    markerName = markerPosition.nextMarkerName,
                    authoredIndex = markerPosition.nextMarkerIndex,
                    markers = markers,
                ) ?: return null
                (nextMarker.marker.time * markerPosition.positionBetweenMarkers.coerceIn(0f, 1f))
                    .coerceIn(0f, maxLength)
            }

            // Only a previous marker: the span runs to maxLength, so previous 8, length 10,
            // position 0.5 maps to 9.
            markerPosition.previousMarkerName != null && markerPosition.nextMarkerName == null -> {
                val prevMarker = markerByNameAndOptionalIndex(
                    markerName = markerPosition.previousMarkerName,
                    authoredIndex = markerPosition.previousMarkerIndex,
                    markers = markers,
                ) ?: return null
                val segmentLength = (maxLength - prevMarker.marker.time).coerceAtLeast(0f)
                (prevMarker.marker.time + segmentLength * markerPosition.positionBetweenMarkers.coerceIn(0f, 1f))
                    .coerceIn(0f, maxLength)
            }

            // Both names: every adjacent pair in this list with those names is a candidate, since
            // duplicate names can give several.
            markerPosition.previousMarkerName != null && markerPosition.nextMarkerName != null -> {
                val looping = loop == Loop.TRUE
                val segments = findAdjacentMarkerSegments(
                    markerPosition.previousMarkerName,
                    markerPosition.nextMarkerName,
                    markers,
                    looping,
                )

                // The names are not neighbours here, so the first marker of each name is used; if
                // computeTimeInSegment cannot span them (non-looping, next not later), the result
                // is null. If a name is missing, the fraction is applied to the whole clip.
                if (segments.isEmpty()) {
                    val prevMarker = markers.firstOrNull { it.marker.markerName == markerPosition.previousMarkerName }
                    val nextMarker = markers.firstOrNull { it.marker.markerName == markerPosition.nextMarkerName }
                    return if (prevMarker != null && nextMarker != null) {
                        computeTimeInSegment(
                            prevMarker = prevMarker,
                            nextMarker = nextMarker,
                            positionBetweenMarkers = markerPosition.positionBetweenMarkers,
                            maxLength = maxLength,
                            loop = loop,
                        )
                    } else {
                        (markerPosition.positionBetweenMarkers * maxLength).coerceIn(0f, maxLength)
                    }
                }

                // One time per candidate pair; pairs that cannot be spanned without looping are
                // dropped.
                val candidates = segments.mapNotNull { segment ->
                    computeTimeInSegment(
                        prevMarker = segment.previous,
                        nextMarker = segment.next,
                        positionBetweenMarkers = markerPosition.positionBetweenMarkers,
                        maxLength = maxLength,
                        loop = loop,
                    )?.let { candidateTime -> segment to candidateTime }
                }
                // No pair could be spanned, so the fraction of the whole clip is used: position
                // 0.5 with length 10 gives 5.
                if (candidates.isEmpty()) {
                    return (markerPosition.positionBetweenMarkers * maxLength).coerceIn(0f, maxLength)
                }

                // Choice order: the pair whose authored indices both match, then the time nearest
                // referenceTime, then the earliest pair. E.g. A->B at 0-2 and 6-8 with position
                // 0.5 give 1 and 7; a reference of 6.5 picks 7.
                candidates.firstOrNull { (segment, _) ->
                    segmentMatchesAuthoredIndices(segment, markerPosition)
                }?.second
                    ?: referenceTime?.takeIf { it.isFinite() }?.let { reference ->
                        val normalizedReference = normalizeTime(reference, maxLength)
                        // When looping, nearness is measured the shorter way around the clip.
                        candidates.minByOrNull { (_, candidateTime) ->
                            markerTimeDistance(
                                a = normalizedReference,
                                b = normalizeTime(candidateTime, maxLength),
                                maxLength = maxLength,
                                looping = looping,
                            )
                        }?.second
                    }
                    ?: candidates.first().second
            }

            else -> null
        }
    }

    /**
     * 以 [markerTickContext] 提供的“上一 tick -> 当前 tick” marker walking 结果，
     * 把 follower 推进到当前 tick。
     *
     * 从起点所在的 segment 出发，沿 marker list 按穿越的 marker 逐段前进，再按终点的段内比例插值。
     */
    fun advanceFollowerTimeByMarkerContext(
        syncMarkers: List<AnimSyncMarker>,
        validMarkers: Set<String>,
        markerTickContext: MarkerTickContext,
        currentTime: Float,
        maxLength: Float,
        loop: Loop,
        leaderDelta: Float,
    ): Float? {
        val endPosition = markerTickContext.markerSyncEndPosition
        if (!endPosition.hasMarkerBoundary()) {
            return null
        }

        if (syncMarkers.isEmpty() || validMarkers.isEmpty() || maxLength <= 1.0e-6f) return null
        val validSyncMarkers = sortedValidMarkers(syncMarkers, validMarkers)
        if (validSyncMarkers.isEmpty()) return null

        val startPosition = markerTickContext.markerSyncStartPosition
        // Without a start boundary no walk is possible, so the end position is resolved directly,
        // preferring the span near currentTime.
        if (!startPosition.hasMarkerBoundary()) {
            return computeTimeFromMarkerPosition(
                syncMarkers = syncMarkers,
                validMarkers = validMarkers,
                markerPosition = endPosition,
                maxLength = maxLength,
                loop = loop,
                referenceTime = currentTime,
            )
        }

        val looping = loop == Loop.TRUE
        val playingForwards = leaderDelta >= 0.0f
        val passedMarkers = markerTickContext.markersPassedThisTick

        // Outside a full marker pair and nothing crossed: moving forward with no next marker, or
        // backward with no previous one, the follower moves by leaderDelta, else it holds. Time 9,
        // delta 0.5, length 10 gives 9.5; delta 2 clamps to 10.
        if (!startPosition.isValid && passedMarkers.isEmpty()) {
            val shouldAdvanceAtBoundary = if (playingForwards) {
                startPosition.nextMarkerName == null
            } else {
                startPosition.previousMarkerName == null
            }

            return if (shouldAdvanceAtBoundary) {
                (currentTime + leaderDelta).coerceIn(0f, maxLength)
            } else {
                currentTime.coerceIn(0f, maxLength)
            }
        }

        // The start span is chosen as in computeTimeFromMarkerPosition: exact authored indices
        // first, then nearest to currentTime; if none fits, the end position is resolved directly.
        val startSegment = findBestAdjacentMarkerSegment(
            startPosition,
            validSyncMarkers,
            loop,
            maxLength,
            currentTime,
        ) ?: return computeTimeFromMarkerPosition(
            syncMarkers = syncMarkers,
            validMarkers = validMarkers,
            markerPosition = endPosition,
            maxLength = maxLength,
            loop = loop,
            referenceTime = currentTime,
        )

        // indexOf finds these exact entries because IndexedMarker equality includes the authored
        // index, which differs for every marker.
        var previousIndex = validSyncMarkers.indexOf(startSegment.previous)
        var nextIndex = validSyncMarkers.indexOf(startSegment.next)
        if (previousIndex < 0 || nextIndex < 0) return null

        // Each crossed marker is searched from the current next index, so crossed markers must
        // appear in list order. With A(0) B(2) C(4) D(6), start A->B, crossed B then C and end
        // next D: B is found at 1, C at 2, then D from 3, giving C->D.
        if (playingForwards) {
            for (passedMarker in passedMarkers) {
                previousIndex = nextIndex
                nextIndex = advanceMarkerForward(validSyncMarkers, nextIndex, passedMarker.markerName, looping)
                    ?: return computeTimeFromMarkerPosition(
                        syncMarkers = syncMarkers,
                        validMarkers = validMarkers,
                        markerPosition = endPosition,
                        maxLength = maxLength,
                        loop = loop,
                        referenceTime = currentTime,
                    )
            }

            if (passedMarkers.isNotEmpty()) {
                val endNextMarkerName = endPosition.nextMarkerName
                    ?: return currentTime.coerceIn(0f, maxLength)
                previousIndex = nextIndex
                // Searching one past the last crossed marker keeps it from matching itself;
                // non-looping, this can reach the list size, which advanceMarkerForward rejects.
                val searchStart = if (looping) (nextIndex + 1) % validSyncMarkers.size else nextIndex + 1
                nextIndex = advanceMarkerForward(validSyncMarkers, searchStart, endNextMarkerName, looping)
                    ?: return computeTimeFromMarkerPosition(
                        syncMarkers = syncMarkers,
                        validMarkers = validMarkers,
                        markerPosition = endPosition,
                        maxLength = maxLength,
                        loop = loop,
                        referenceTime = currentTime,
                    )
            }
        } else {
            // Mirror of the forward walk: each crossed marker becomes the new next end and the
            // previous one is searched downward from it.
            for (passedMarker in passedMarkers) {
                nextIndex = previousIndex
                previousIndex = advanceMarkerBackward(validSyncMarkers, previousIndex, passedMarker.markerName, looping)
                    ?: return computeTimeFromMarkerPosition(
                        syncMarkers = syncMarkers,
                        validMarkers = validMarkers,
                        markerPosition = endPosition,
                        maxLength = maxLength,
                        loop = loop,
                        referenceTime = currentTime,
                    )
            }

            if (passedMarkers.isNotEmpty()) {
                val endPreviousMarkerName = endPosition.previousMarkerName
                    ?: return currentTime.coerceIn(0f, maxLength)
                nextIndex = previousIndex
                // Non-looping, this can reach -1, which advanceMarkerBackward rejects, sending
                // control to the direct resolve.
                val searchStart = if (looping) (previousIndex - 1 + validSyncMarkers.size) % validSyncMarkers.size else previousIndex - 1
                previousIndex = advanceMarkerBackward(validSyncMarkers, searchStart, endPreviousMarkerName, looping)
                    ?: return computeTimeFromMarkerPosition(
                        syncMarkers = syncMarkers,
                        validMarkers = validMarkers,
                        markerPosition = endPosition,
                        maxLength = maxLength,
                        loop = loop,
                        referenceTime = currentTime,
                    )
            }
        }

        val previous = validSyncMarkers.getOrNull(previousIndex) ?: return null
        val next = validSyncMarkers.getOrNull(nextIndex) ?: return null

        // The end fraction is applied inside the walked span; a span that cannot be measured falls
        // back to the direct resolve near currentTime.
        return computeTimeInSegment(
            prevMarker = previous,
            nextMarker = next,
            positionBetweenMarkers = endPosition.positionBetweenMarkers,
            maxLength = maxLength,
            loop = loop,
        ) ?: computeTimeFromMarkerPosition(
            syncMarkers = syncMarkers,
            validMarkers = validMarkers,
            markerPosition = endPosition,
            maxLength = maxLength,
            loop = loop,
            referenceTime = currentTime,
        )
    }

    /**
     * Only allowed names are kept, ordered by time and then trackIndex; authored indexes refer to
     * the unfiltered syncMarkers, so skipped markers leave gaps rather than renumbering.
     */
    private fun sortedValidMarkers(
        syncMarkers: List<AnimSyncMarker>,
        validMarkers: Set<String>,
    ): List<IndexedMarker> {
        return syncMarkers.withIndex()
            .asSequence()
            .filter { it.value.markerName in validMarkers }
            .sortedWith(compareBy<IndexedValue<AnimSyncMarker>> { it.value.time }.thenBy { it.value.trackIndex })
            .map { indexedValue ->
                IndexedMarker(
                    authoredIndex = indexedValue.index,
                    marker = indexedValue.value,
                )
            }
            .toList()
    }

    // authoredIndex 为 -2 或 -1 时只按名称查找
    private fun markerByNameAndOptionalIndex(
        markerName: String,
        authoredIndex: Int,
        markers: List<IndexedMarker>,
    ): IndexedMarker? {
        // An index match counts only with the same name; otherwise the earliest marker with the
        // name in sorted order is returned.
        if (authoredIndex != -2 && authoredIndex != -1) {
            markers.firstOrNull { it.authoredIndex == authoredIndex && it.marker.markerName == markerName }
                ?.let { return it }
        }
        return markers.firstOrNull { it.marker.markerName == markerName }
    }

    private fun findAdjacentMarkerSegments(
        previousMarkerName: String,
        nextMarkerName: String,
        markers: List<IndexedMarker>,
        looping: Boolean,
    ): List<MarkerSegment> {
        if (markers.isEmpty()) return emptyList()

        // Looping pairs the last marker with the first; a lone marker pairs with itself. Without
        // looping, the last marker has no successor and is skipped.
        return buildList {
            markers.indices.forEach { index ->
                val previous = markers[index]
                if (previous.marker.markerName != previousMarkerName) return@forEach

                val next = markers.getOrElse(index + 1) {
                    if (looping) markers.first() else return@forEach
                }
                if (next.marker.markerName == nextMarkerName) {
                    add(MarkerSegment(previous, next))
                }
            }
        }
    }

    private fun findBestAdjacentMarkerSegment(
        markerPosition: MarkerSyncAnimPosition,
        markers: List<IndexedMarker>,
        loop: Loop,
        maxLength: Float,
        referenceTime: Float,
    ): MarkerSegment? {
        // A position missing either name has no span to match.
        val previousMarkerName = markerPosition.previousMarkerName ?: return null
        val nextMarkerName = markerPosition.nextMarkerName ?: return null
        val looping = loop == Loop.TRUE
        val normalizedReference = normalizeTime(referenceTime, maxLength)
        val segments = findAdjacentMarkerSegments(previousMarkerName, nextMarkerName, markers, looping)

        segments.firstOrNull { segmentMatchesAuthoredIndices(it, markerPosition) }?.let { return it }

        // Without an exact index match, the candidate time nearest referenceTime wins; pairs that
        // cannot be spanned rank last with Float.MAX_VALUE, and no pairs gives null.
        return segments.minByOrNull { segment ->
            computeTimeInSegment(
                prevMarker = segment.previous,
                nextMarker = segment.next,
                positionBetweenMarkers = markerPosition.positionBetweenMarkers,
                maxLength = maxLength,
                loop = loop,
            )?.let { candidateTime ->
                markerTimeDistance(normalizedReference, normalizeTime(candidateTime, maxLength), maxLength, looping)
            } ?: Float.MAX_VALUE
        }
    }

    // 任一端的 index 为 -2 或 -1 时不做 authored index 匹配
    private fun segmentMatchesAuthoredIndices(
        segment: MarkerSegment,
        markerPosition: MarkerSyncAnimPosition,
    ): Boolean {
        val previousIndex = markerPosition.previousMarkerIndex
        val nextIndex = markerPosition.nextMarkerIndex
        // The -1 that computeMarkerPosition writes for an open end therefore never matches a span.
        if (previousIndex == -2 ||
            nextIndex == -2 ||
            previousIndex == -1 ||
            nextIndex == -1
        ) {
            return false
        }

        return segment.previous.authoredIndex == previousIndex && segment.next.authoredIndex == nextIndex
    }

    /**
     * Returns the first index at or after startIndex with the name, wrapping only when looping.
     * The guard allows size + 1 checks, so a looping search for an absent name ends with null
     * instead of cycling forever.
     */
    private fun advanceMarkerForward(
        markers: List<IndexedMarker>,
        startIndex: Int,
        markerName: String,
        looping: Boolean,
    ): Int? {
        if (markers.isEmpty()) return null
        var currentIndex = startIndex
        var guard = markers.size
        while (guard-- >= 0) {
            // A start index outside the list, such as one past the end, gives null.
            if (currentIndex !in markers.indices) return null
            if (markers[currentIndex].marker.markerName == markerName) {
                return currentIndex
            }

            currentIndex += 1
            if (currentIndex >= markers.size) {
                if (!looping) return null
                currentIndex = 0
            }
        }
        return null
    }

    /**
     * Same as advanceMarkerForward but moving to lower indices and wrapping to the last index.
     */
    private fun advanceMarkerBackward(
        markers: List<IndexedMarker>,
        startIndex: Int,
        markerName: String,
        looping: Boolean,
    ): Int? {
        if (markers.isEmpty()) return null
        var currentIndex = startIndex
        var guard = markers.size
        while (guard-- >= 0) {
            if (currentIndex !in markers.indices) return null
            if (markers[currentIndex].marker.markerName == markerName) {
                return currentIndex
            }

            currentIndex -= 1
            if (currentIndex < 0) {
                if (!looping) return null
                currentIndex = markers.lastIndex
            }
        }
        return null
    }

    private fun computeTimeInSegment(
        prevMarker: IndexedMarker,
        nextMarker: IndexedMarker,
        positionBetweenMarkers: Float,
        maxLength: Float,
        loop: Loop,
    ): Float? {
        // A later next marker spans the difference; looping measures through the clip end; a
        // non-looping pair whose next is not later has no span and gives null.
        val segmentLength = when {
            nextMarker.marker.time > prevMarker.marker.time ->
                nextMarker.marker.time - prevMarker.marker.time

            loop == Loop.TRUE ->
                maxLength - prevMarker.marker.time + nextMarker.marker.time

            else ->
                return null
        }

        val timeInSegment = segmentLength * positionBetweenMarkers.coerceIn(0f, 1f)
        var targetTime = prevMarker.marker.time + timeInSegment
        // Wraps a looping result past the end: previous 8, next 2, length 10, position 0.75 gives
        // 8 + 3 = 11, then 1.
        if (targetTime > maxLength && loop == Loop.TRUE) {
            targetTime -= maxLength
        }

        return targetTime.coerceIn(0f, maxLength)
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so negative times are shifted up: -1 with length
     * 10 becomes 9, and 25 becomes 5.
     */
    private fun normalizeTime(
        time: Float,
        maxLength: Float,
    ): Float {
        if (maxLength <= 1.0e-6f) return 0f
        val normalized = time % maxLength
        return if (normalized < 0f) normalized + maxLength else normalized
    }

    /**
     * Looping takes the shorter way around: 1 and 9 in a length of 10 are 2 apart, not 8.
     */
    private fun markerTimeDistance(
        a: Float,
        b: Float,
        maxLength: Float,
        looping: Boolean,
    ): Float {
        val direct = abs(a - b)
        return if (looping) {
            min(direct, maxLength - direct)
        } else {
            direct
        }
    }

    // 沿播放方向从 from 走到 to 的距离；非循环且需要回绕时返回 null
    private fun markerTimeDistanceDirected(
        from: Float,
        to: Float,
        maxLength: Float,
        looping: Boolean,
        forward: Boolean,
    ): Float? {
        // Backward looping from 1 to 9 in a length of 10 travels 1 + (10 - 9) = 2; forward from 9
        // to 1 travels 10 - 9 + 1 = 2.
        if (forward) {
            if (to >= from) return to - from
            return if (looping) {
                maxLength - from + to
            } else {
                null
            }
        } else {
            if (to <= from) return from - to
            return if (looping) {
                from + (maxLength - to)
            } else {
                null
            }
        }
    }
}
