/*
 * Drives playback of one action asset. A timeline holds position and cycle, section flow supplies
 * section names, boundaries, ends and redirects, and window and marker centers turn traversed time
 * into runtime events. State-changing operations are synchronized, and most return a step built by
 * step(), which feeds events to the notify and marker graphs, applies window closes the notify
 * graph asks for, passes everything to the window-effect executor and snapshots last. Status
 * starts READY; play moves it to PLAYING, pause and play toggle PAUSED, and COMPLETED or
 * INTERRUPTED hold until seek, stop or a visual-cursor sync changes them. A bound dispatch context
 * makes section entries and authorizeJump consult ActionScheduler; without one they always pass.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionAssetValidator
import java.util.UUID

class ActionPlaybackSession(
    val asset: ActionAsset,
    val animationLength: Double,
    val mode: ActionPlaybackMode = ActionPlaybackMode.ONCE,
    initialPlayRate: Double = 1.0,
    startingSectionName: String? = null,
    validator: ActionAssetValidator = ActionAssetValidator(),
    val notifyGraphRuntime: ActionNotifyGraphRuntime = ActionNotifyGraphRuntime(),
    val markerGraphRuntime: ActionMarkerGraphRuntime = ActionMarkerGraphRuntime(),
    val windowEffectExecutor: ActionWindowEffectExecutor = ActionWindowEffectExecutor.NONE,
    animationSequence: ActionAnimationSequence? = null,
) {
    /**
     * Holds the position, cycle and loop cycle reported in every snapshot; built with the
     * session's length and mode.
     */
    private val timeline = ActionTimeline(animationLength, mode)
    /**
     * Tracks active windows; its begin, close and closeAll results are the window events this
     * class emits.
     */
    private val windowCenter = ActionWindowCenter(asset.windows)
    private val markerCenter = ActionMarkerCenter(asset.markers)
    /**
     * Answers section names and times and yields the next boundary transition; built from markers
     * plus the optional animation sequence.
     */
    private val sectionFlow = ActionSectionFlow(asset.markers, animationSequence)
    private var status = ActionPlaybackStatus.READY
    /**
     * Runs before the init block, so a non-positive or non-finite initial rate makes the
     * constructor throw.
     */
    private var playRate = validatePlayRate(initialPlayRate)
    /**
     * While true, segments yield no window or marker events and windows are not reopened after
     * loops, seeks or jumps; play from READY, stop and resumeNotifications clear it.
     */
    private var notificationsStopped = false
    /**
     * Time of the starting section, or 0.0 when none was named; stop() rewinds the timeline here.
     */
    private var startingSectionTime = 0.0
    /**
     * Null means authorizeJump and section entries accept without asking ActionScheduler.
     */
    private var dispatchContext: ActionDispatchRequest? = null

    init {
        // The segment-duration lookup is supplied only when an animation sequence exists; it
        // matches authored segments by id and yields null for unknown ones.
        val validation = validator.validate(
            asset = asset,
            animationLength = animationLength,
            animationSegmentDuration = animationSequence?.let { sequence ->
                { authored -> sequence.segments.firstOrNull { it.id == authored.id }?.duration }
            },
        )
        // Construction fails with all validation errors joined into one message.
        require(validation.valid) { validation.errors.joinToString("；") }
        // A blank or whitespace-only name counts as no starting section.
        val startingName = startingSectionName?.trim()?.takeIf(String::isNotEmpty)
        if (startingName != null) {
            // An unknown section name throws instead of silently starting at zero.
            val startTime = requireNotNull(sectionFlow.timeByName(startingName)) {
                "起始 Section 不存在：$startingName"
            }
            startingSectionTime = startTime
            timeline.seek(startTime)
        }
    }

    @Synchronized
    fun snapshot(): ActionPlaybackSnapshot = currentSnapshot()

    @Synchronized
    fun synchronizeWindowClose(windowId: UUID, animationTime: Double, cycle: Long): ActionPlaybackStep? {
        val before = currentSnapshot()
        // Cycles are compared first: an earlier session cycle gives null, a later one gives a
        // snapshot-only step without closing anything.
        if (before.cycle < cycle) return null
        if (before.cycle > cycle) return ActionPlaybackStep(before)
        if (windowId !in before.activeWindowIds) {
            // Window not active in this cycle: if playback has reached animationTime within
            // TIME_EPSILON the close counts as done, otherwise null.
            return if (before.position + TIME_EPSILON >= animationTime) ActionPlaybackStep(before) else null
        }
        // A null close result still yields a snapshot-only step; a real close event passes through
        // step so graphs and effects see it.
        val closeEvent = windowCenter.close(windowId, animationTime, cycle, ActionWindowExitReason.GRAPH_REQUEST)
            ?: return ActionPlaybackStep(currentSnapshot())
        return step(listOf(closeEvent))
    }

    @Synchronized
    fun play(onStarted: (() -> Unit)? = null): ActionPlaybackStep {
        // PLAYING, COMPLETED and INTERRUPTED return an event-free step; PAUSED resumes with
        // RESUMED; only READY falls through to start.
        when (status) {
            ActionPlaybackStatus.PLAYING -> return step()
            ActionPlaybackStatus.PAUSED -> {
                status = ActionPlaybackStatus.PLAYING
                return step(listOf(playbackEvent(ActionPlaybackSignal.RESUMED)))
            }
            ActionPlaybackStatus.COMPLETED, ActionPlaybackStatus.INTERRUPTED -> return step()
            else -> Unit
        }
        // Starting sets PLAYING before onStarted runs, then emits STARTED followed by windows and
        // markers at the current position, which may be the starting section's time.
        notificationsStopped = false
        status = ActionPlaybackStatus.PLAYING
        onStarted?.invoke()
        val events = buildList {
            add(playbackEvent(ActionPlaybackSignal.STARTED))
            addAll(windowCenter.begin(timeline.position, timeline.cycle))
            addAll(markerCenter.at(timeline.position, timeline.cycle))
        }
        return step(events)
    }

    @Synchronized
    fun pause(): ActionPlaybackStep {
        // Any status other than PLAYING leaves the state unchanged.
        if (status != ActionPlaybackStatus.PLAYING) return step()
        status = ActionPlaybackStatus.PAUSED
        return step(listOf(playbackEvent(ActionPlaybackSignal.PAUSED)))
    }

    @Synchronized
    fun setPlayRate(value: Double): ActionPlaybackStep {
        // An invalid rate throws and keeps the old rate; a valid one affects later advance calls,
        // not advanceAuthoredTime.
        playRate = validatePlayRate(value)
        return step()
    }

    @Synchronized
    fun currentSectionName(): String? = sectionFlow.sectionNameAt(timeline.position)

    /** Binds a per-action SectionFlow override for the given source section. */
    @Synchronized
    internal fun setNextSection(sourceSectionName: String, nextSectionName: String): Boolean =
        sectionFlow.setNextSection(sourceSectionName, nextSectionName)

    /** Stores the dispatch grant used to authorize later jumps and section entries. */
    @Synchronized
    internal fun bindDispatchContext(context: ActionDispatchRequest) {
        // Replaces any earlier context.
        dispatchContext = context.copy(
            packId = context.packId,
            actionId = context.actionId,
        )
    }

    /** True when [requestId] is non-blank and matches the bound dispatch request. */
    @Synchronized
    internal fun matchesDispatchRequest(requestId: String): Boolean =
        requestId.isNotBlank() && dispatchContext?.requestId == requestId

    @Synchronized
    internal fun authorizeJump(targetTime: Double): Boolean {
        val context = dispatchContext ?: return true
        // Missing section names become empty strings, so a target outside every section always
        // counts as a time jump.
        val sourceSection = sectionFlow.sectionNameAt(timeline.position).orEmpty()
        val targetSection = sectionFlow.sectionNameAt(targetTime).orEmpty()
        // For example, moving from section A into section B is a SECTION_JUMP, while a target
        // inside A or outside any section is a TIME_JUMP.
        val operation = if (targetSection.isNotEmpty() && targetSection != sourceSection) {
            ActionDispatchOperation.SECTION_JUMP
        } else {
            ActionDispatchOperation.TIME_JUMP
        }
        // The bound grant is reused with only operation, phase, section names and target time
        // replaced; the scheduler's accepted flag is the answer.
        return ActionScheduler.evaluate(
            context.copy(
                operation = operation,
                phase = ActionDispatchPhase.EXECUTION,
                sourceSectionName = sourceSection,
                targetSectionName = targetSection,
                targetTime = targetTime,
            ),
        ).accepted
    }

    /**
     * Overwrites rate, status and cursor from an external source and rebuilds active windows
     * without emitting events or running graphs; returns a plain snapshot rather than a step.
     */
    @Synchronized
    fun synchronizeVisualCursor(
        position: Double,
        cycle: Long,
        synchronizedStatus: ActionPlaybackStatus,
        synchronizedPlayRate: Double,
        loopCycle: Long = cycle,
        allowTerminalReset: Boolean = false,
    ): ActionPlaybackSnapshot {
        val localTerminal = status == ActionPlaybackStatus.COMPLETED || status == ActionPlaybackStatus.INTERRUPTED
        val incomingTerminal = synchronizedStatus == ActionPlaybackStatus.COMPLETED || synchronizedStatus == ActionPlaybackStatus.INTERRUPTED
        // A finished or interrupted playback is kept unless a reset is allowed or the incoming state is terminal too.
        if (!allowTerminalReset && localTerminal && !incomingTerminal) return currentSnapshot()
        // The rate is validated before anything else changes, so an invalid rate throws and leaves
        // the session untouched.
        playRate = validatePlayRate(synchronizedPlayRate)
        status = synchronizedStatus
        timeline.synchronize(position, cycle, loopCycle)
        // Windows are cleared rather than closed, and the events returned by the begin below are
        // discarded, so this only rebuilds window state.
        windowCenter.clear()
        if (!notificationsStopped && (status == ActionPlaybackStatus.PLAYING || status == ActionPlaybackStatus.PAUSED)) {
            windowCenter.begin(timeline.position, timeline.cycle)
        }
        return currentSnapshot()
    }

    @Synchronized
    fun advance(deltaSeconds: Double): ActionPlaybackStep {
        // Negative, NaN and infinite frame times throw.
        require(deltaSeconds.isFinite() && deltaSeconds >= 0.0) { "帧时间无效。" }
        // Outside PLAYING, or for deltas up to TIME_EPSILON, time stays put but the result still
        // passes through step.
        if (status != ActionPlaybackStatus.PLAYING || deltaSeconds <= TIME_EPSILON) return step()
        // Wall time is scaled by playRate: 0.05 s at rate 2.0 moves the timeline 0.1 s.
        val playbackSeconds = deltaSeconds * playRate
        // A finite delta times a large rate can still overflow to infinity, which is rejected
        // here.
        require(playbackSeconds.isFinite()) { "推进时间溢出。" }
        return advancePlaybackTime(playbackSeconds)
    }

    /** Advances the intrinsic Animation by an already playback-rate-adjusted timeline delta. */
    @Synchronized
    fun advanceAuthoredTime(playbackSeconds: Double): ActionPlaybackStep {
        require(playbackSeconds.isFinite() && playbackSeconds >= 0.0) { "动画时间无效。" }
        // Unlike advance, playRate is not applied here.
        if (status != ActionPlaybackStatus.PLAYING || playbackSeconds <= TIME_EPSILON) return step()
        return advancePlaybackTime(playbackSeconds)
    }

    /**
     * Spends playbackSeconds in pieces, stopping at each section boundary within reach; all events
     * and traversed ranges go to step once at the end, so graphs see them only after the whole
     * advance.
     */
    private fun advancePlaybackTime(playbackSeconds: Double): ActionPlaybackStep {
        val events = mutableListOf<ActionRuntimeEvent>()
        val traversed = mutableListOf<ActionPlaybackRange>()
        var remaining = playbackSeconds
        var redirectCount = 0

        // Ends when time is used up or a completion moves status away from PLAYING.
        while (remaining > TIME_EPSILON && status == ActionPlaybackStatus.PLAYING) {
            val transition = sectionFlow.nextTransition(timeline.position, animationLength)
            val distanceToTransition = transition?.boundaryTime?.minus(timeline.position)
            // The negated comparison sends a NaN distance down the plain-advance path too; a
            // boundary up to TIME_EPSILON beyond remaining still counts as reached.
            if (transition == null || distanceToTransition == null || !(distanceToTransition <= remaining + TIME_EPSILON)) {
                // With no boundary in reach, the timeline takes all remaining time and may return
                // several segments when it wraps across loop cycles.
                val timelineAdvance = timeline.advance(remaining)
                timelineAdvance.segments.forEach { segment ->
                    traversed += segment.toRange()
                    events += processSegment(segment)
                    // At a cycle end, windows close at the segment's end time, LOOPED is emitted,
                    // and the next cycle's windows and markers at 0.0 follow.
                    if (segment.endsCycle) {
                        events += windowCenter.closeAll(segment.to, segment.cycle, ActionWindowExitReason.LOOP_BOUNDARY)
                        events += ActionPlaybackEvent(ActionPlaybackSignal.LOOPED, segment.to, segment.cycle)
                        // Windows and markers of the next cycle start only while notifications are enabled.
                        if (!notificationsStopped) {
                            events += windowCenter.begin(0.0, segment.cycle + 1L)
                            events += markerCenter.at(0.0, segment.cycle + 1L)
                        }
                    }
                }
                // Remaining windows close with NATURAL before the COMPLETED event.
                if (timelineAdvance.completed) {
                    events += windowCenter.closeAll(timeline.position, timeline.cycle, ActionWindowExitReason.NATURAL)
                    status = ActionPlaybackStatus.COMPLETED
                    events += playbackEvent(ActionPlaybackSignal.COMPLETED)
                }
                remaining = 0.0
                continue
            }

            if (transition.endsAction) {
                // Stops 1.0E-6 short of the boundary: from 2.0 with the boundary at 2.5 the
                // timeline moves 0.499999 and then completes; a boundary nearer than 1.0E-6 means
                // no movement.
                val travel = (distanceToTransition - 1.0E-6).coerceAtLeast(0.0)
                timeline.advanceWithinCycle(travel)?.let { segment ->
                    traversed += segment.toRange()
                    events += processSegment(segment)
                }
                events += windowCenter.closeAll(timeline.position, timeline.cycle, ActionWindowExitReason.NATURAL)
                status = ActionPlaybackStatus.COMPLETED
                events += playbackEvent(ActionPlaybackSignal.COMPLETED)
                remaining = 0.0
                continue
            }

            if (!authorizeSectionEntry(transition)) {
                // A refused section entry completes the playback just before the boundary.
                val travel = (distanceToTransition - 1.0E-6).coerceAtLeast(0.0)
                timeline.advanceWithinCycle(travel)?.let { segment ->
                    traversed += segment.toRange()
                    events += processSegment(segment)
                }
                events += windowCenter.closeAll(timeline.position, timeline.cycle, ActionWindowExitReason.NATURAL)
                status = ActionPlaybackStatus.COMPLETED
                events += playbackEvent(ActionPlaybackSignal.COMPLETED)
                remaining = 0.0
                continue
            }

            // An accepted entry moves exactly onto the boundary and deducts that distance; a
            // boundary without a redirect is crossed on the next iteration.
            timeline.advanceWithinCycle(distanceToTransition)?.let { segment ->
                traversed += segment.toRange()
                events += processSegment(segment)
            }
            remaining = (remaining - distanceToTransition.coerceAtLeast(0.0)).coerceAtLeast(0.0)
            // A redirect jumps to the target time with cause SECTION_FLOW, closing and reopening
            // windows as a direct jump does, then spends the leftover time from there.
            if (transition.redirected) {
                events += jumpWithinActionEvents(
                    target = transition.targetTime,
                    cause = ActionPlaybackJumpCause.SECTION_FLOW,
                    sourceSectionName = transition.sourceName,
                    targetSectionName = transition.targetName,
                )
                redirectCount += 1
                if (redirectCount >= MAX_SECTION_REDIRECTS_PER_UPDATE) {
                    // Abandon a pathological redirect loop while keeping its already processed prefixes.
                    remaining = 0.0
                }
            }
        }
        return step(events, traversed)
    }

    /**
     * Same gating as authorizeJump, but always as SECTION_ENTER with the transition's names and
     * target time.
     */
    private fun authorizeSectionEntry(transition: ActionSectionTransition): Boolean {
        val base = dispatchContext ?: return true
        return ActionScheduler.evaluate(
            base.copy(
                operation = ActionDispatchOperation.SECTION_ENTER,
                phase = ActionDispatchPhase.EXECUTION,
                sourceSectionName = transition.sourceName,
                targetSectionName = transition.targetName,
                targetTime = transition.targetTime,
            ),
        ).accepted
    }

    @Synchronized
    internal fun seek(target: Double, emitMarkerAtTarget: Boolean = false): ActionPlaybackStep {
        // Unlike jumpWithinAction, only finiteness is checked and any status is accepted; windows
        // close with SEEK at the old position before the timeline moves.
        require(target.isFinite()) { "跳转时间无效。" }
        val events = mutableListOf<ActionRuntimeEvent>()
        events += windowCenter.closeAll(timeline.position, timeline.cycle, ActionWindowExitReason.SEEK)
        timeline.seek(target)
        // A finished or interrupted playback becomes PAUSED, so a later play() resumes it with
        // RESUMED; READY and PLAYING are kept.
        if (status == ActionPlaybackStatus.COMPLETED || status == ActionPlaybackStatus.INTERRUPTED) {
            status = ActionPlaybackStatus.PAUSED
        }
        // SEEKED carries the new position because playbackEvent reads the timeline after the seek.
        events += playbackEvent(ActionPlaybackSignal.SEEKED)
        if (!notificationsStopped) {
            events += windowCenter.begin(timeline.position, timeline.cycle)
            // Markers at the target are emitted only on request, while windows are reopened
            // whenever notifications are on.
            if (emitMarkerAtTarget) {
                events += markerCenter.at(timeline.position, timeline.cycle)
            }
        }
        return step(events)
    }

    /** Jumps to [target] within the current Action, keeping its playing or paused status. */
    @Synchronized
    internal fun jumpWithinAction(target: Double): ActionPlaybackStep {
        // Out-of-range targets and READY, COMPLETED or INTERRUPTED status throw
        // IllegalArgumentException.
        require(target.isFinite() && target >= 0.0 && target <= animationLength) { "Action 跳转时间超出范围。" }
        require(status == ActionPlaybackStatus.PLAYING || status == ActionPlaybackStatus.PAUSED) { "只有正在播放或暂停的 Action 可以跳转。" }
        // Both section names are read before the jump moves the timeline.
        return step(
            jumpWithinActionEvents(
                target = target,
                cause = ActionPlaybackJumpCause.DIRECT,
                sourceSectionName = sectionFlow.sectionNameAt(timeline.position),
                targetSectionName = sectionFlow.sectionNameAt(target),
            ),
        )
    }

    fun sectionTimesByName(): Map<String, Double> = sectionFlow.timesByName()

    /**
     * Merges window and marker boundaries into one ordering by time, then order, then id string,
     * so points at the same time sort deterministically.
     */
    private sealed interface TimelinePoint {
        val time: Double
        val order: Int
        val stableKey: String

        data class Window(val boundary: ActionWindowBoundary) : TimelinePoint {
            override val time = boundary.time
            override val order = boundary.kind.order
            override val stableKey = boundary.window.id.toString()
        }

        data class Marker(val boundary: ActionMarkerBoundary) : TimelinePoint {
            override val time = boundary.time
            /**
             * Ranks markers after window boundaries whose kind order is below 2 and before those
             * above it at the same time.
             */
            override val order = 2
            override val stableKey = boundary.marker.id.toString()
        }
    }

    /**
     * Shared by direct and section-flow jumps: closes windows with ACTION_JUMP at the old
     * position, moves the timeline, emits JUMPED with the old time and both section names, then
     * reopens windows; no markers are emitted at the target.
     */
    private fun jumpWithinActionEvents(
        target: Double,
        cause: ActionPlaybackJumpCause,
        sourceSectionName: String?,
        targetSectionName: String?,
    ): List<ActionRuntimeEvent> {
        val preservedStatus = status
        val previousTime = timeline.position
        val events = windowCenter
            .closeAll(timeline.position, timeline.cycle, ActionWindowExitReason.ACTION_JUMP)
            .toMutableList<ActionRuntimeEvent>()
        timeline.jump(target)
        status = preservedStatus
        events += ActionPlaybackEvent(
            signal = ActionPlaybackSignal.JUMPED,
            time = timeline.position,
            cycle = timeline.cycle,
            jumpFromTime = previousTime,
            jumpCause = cause,
            sourceSectionName = sourceSectionName,
            targetSectionName = targetSectionName,
        )
        if (!notificationsStopped) events += windowCenter.begin(timeline.position, timeline.cycle)
        return events
    }

    @Synchronized
    fun interrupt(): ActionPlaybackStep {
        // Only PLAYING or PAUSED can be interrupted; windows close with INTERRUPT before the
        // status changes.
        if (status != ActionPlaybackStatus.PLAYING && status != ActionPlaybackStatus.PAUSED) return step()
        val events = windowCenter.closeAll(timeline.position, timeline.cycle, ActionWindowExitReason.INTERRUPT).toMutableList<ActionRuntimeEvent>()
        status = ActionPlaybackStatus.INTERRUPTED
        events += playbackEvent(ActionPlaybackSignal.INTERRUPTED)
        return step(events)
    }

    @Synchronized
    fun stopNotifications(): ActionPlaybackStep {
        // Repeated calls return an event-free step.
        if (notificationsStopped) return step()
        notificationsStopped = true
        // The closes run through step first, so the notify graph still receives these exit events
        // before prepared work is discarded.
        val result = step(windowCenter.closeAll(timeline.position, timeline.cycle, ActionWindowExitReason.INTERRUPT))
        // Drop notify-graph work prepared before notifications stopped.
        notifyGraphRuntime.discardPrepared()
        return result
    }

    @Synchronized
    fun resumeNotifications(): ActionPlaybackStep {
        if (!notificationsStopped) return step()
        notificationsStopped = false
        // Only windows are reopened; markers at the current position are not replayed.
        return step(windowCenter.begin(timeline.position, timeline.cycle))
    }

    @Synchronized
    fun stop(): ActionPlaybackStep {
        // Works from any status: closes windows with STOP, rewinds to the starting section or 0.0,
        // returns to READY and re-enables notifications, so the next play() starts afresh with
        // STARTED.
        val events = windowCenter.closeAll(timeline.position, timeline.cycle, ActionWindowExitReason.STOP).toMutableList<ActionRuntimeEvent>()
        timeline.restart()
        timeline.seek(startingSectionTime)
        status = ActionPlaybackStatus.READY
        notificationsStopped = false
        events += playbackEvent(ActionPlaybackSignal.STOPPED)
        return step(events)
    }

    /**
     * Walks boundaries in order, advancing active windows up to each point first: a 0.0–1.0
     * segment with a window boundary at 0.3 and a marker at 0.6 yields advanceActive 0.0–0.3, the
     * window event, advanceActive 0.3–0.6, the marker event, then advanceActive 0.6–1.0.
     */
    private fun processSegment(segment: ActionTimelineSegment): List<ActionRuntimeEvent> {
        if (notificationsStopped) return emptyList()
        val points = buildList {
            windowCenter.boundaries(segment.from, segment.to).forEach { add(TimelinePoint.Window(it)) }
            markerCenter.boundaries(segment.from, segment.to).forEach { add(TimelinePoint.Marker(it)) }
        }.sortedWith(TIMELINE_POINT_ORDER)

        val events = mutableListOf<ActionRuntimeEvent>()
        var cursor = segment.from
        points.forEach { point ->
            events += windowCenter.advanceActive(cursor, point.time, segment.cycle)
            when (point) {
                is TimelinePoint.Window -> windowCenter.apply(point.boundary, segment.cycle)?.let(events::add)
                is TimelinePoint.Marker -> events += ActionMarkerEvent(point.boundary.marker, point.boundary.time, segment.cycle)
            }
            cursor = point.time
        }
        events += windowCenter.advanceActive(cursor, segment.to, segment.cycle)
        return events
    }

    /**
     * Stamps the timeline's position and cycle at call time, so its place relative to timeline
     * moves decides the recorded time.
     */
    private fun playbackEvent(signal: ActionPlaybackSignal): ActionPlaybackEvent =
        ActionPlaybackEvent(signal, timeline.position, timeline.cycle)

    /**
     * terminalRemaining stays null in LOOP mode; otherwise section flow computes it from the
     * current position.
     */
    private fun currentSnapshot(): ActionPlaybackSnapshot = ActionPlaybackSnapshot(
        status = status,
        position = timeline.position,
        animationLength = animationLength,
        terminalRemaining = if (mode == ActionPlaybackMode.LOOP) null else sectionFlow.terminalRemaining(timeline.position, animationLength),
        playRate = playRate,
        mode = mode,
        cycle = timeline.cycle,
        activeWindowIds = windowCenter.activeWindowIds(),
        activeWindowTypeIds = windowCenter.activeWindowTypeIds(),
        loopCycle = timeline.loopCycle,
    )

    /**
     * Most step-returning operations end here, even with no events, so graphs, window effects and
     * the snapshot stay in one order.
     */
    private fun step(
        events: List<ActionRuntimeEvent> = emptyList(),
        traversedRanges: List<ActionPlaybackRange> = emptyList(),
    ): ActionPlaybackStep {
        // Graph callbacks may request window closes; apply them before taking the snapshot.
        val allEvents = events.toMutableList()
        // Only the notify graph yields close requests; the marker graph's result is unused, and
        // requests naming an inactive window give null and are dropped.
        val closeRequests = notifyGraphRuntime.consume(asset, events)
        markerGraphRuntime.consume(asset, events)
        val closeEvents = closeRequests.mapNotNull { request ->
            windowCenter.close(request.windowId, request.animationTime, request.cycle, ActionWindowExitReason.GRAPH_REQUEST)
        }
        if (closeEvents.isNotEmpty()) {
            allEvents += closeEvents
            // Close requests raised by these close events are not applied here.
            notifyGraphRuntime.consume(asset, closeEvents)
        }
        // The executor gets original and graph-requested close events together.
        windowEffectExecutor.consume(asset, allEvents)
        return ActionPlaybackStep(currentSnapshot(), allEvents, traversedRanges)
    }

    private fun ActionTimelineSegment.toRange() = ActionPlaybackRange(from, to, cycle)

    private fun validatePlayRate(value: Double): Double {
        // Zero, negative, NaN and infinite rates all throw.
        require(value.isFinite() && value > 0.0) { "播放速度必须大于零。" }
        return value
    }

    private companion object {
        /**
         * Tolerance for treating tiny deltas as zero and near-equal times as reached.
         */
        const val TIME_EPSILON = 1.0E-9
        /**
         * Counted per advancePlaybackTime call, not across frames.
         */
        const val MAX_SECTION_REDIRECTS_PER_UPDATE = 1024

        val TIMELINE_POINT_ORDER = compareBy<TimelinePoint>(TimelinePoint::time)
            .thenBy(TimelinePoint::order)
            .thenBy(TimelinePoint::stableKey)
    }
}

private const val SECTION_ENTRY_STOP_EPSILON = 1.0E-6
