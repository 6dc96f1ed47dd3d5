package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionAsset
import java.util.UUID
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Bridge from authored marker events to their optional marker graphs.
 */
class ActionMarkerGraphRuntime(
    private val executor: ActionMarkerGraphExecutor = ActionMarkerGraphExecutor.NONE,
    private val failureHandler: (ActionMarkerGraphFrame, Throwable) -> Unit = DEFAULT_FAILURE_HANDLER,
) {
    /**
     * Marker ids already fired, keyed by playback cycle; insertion order lets the oldest cycle be
     * evicted first.
     */
    private val triggeredByCycle = LinkedHashMap<Long, MutableSet<UUID>>()

    fun consume(
        action: ActionAsset,
        events: List<ActionRuntimeEvent>,
    ) {
        events.forEach { event ->
            when (event) {
                is ActionMarkerEvent -> executeMarker(action, event)
                is ActionPlaybackEvent -> handlePlaybackEvent(event)
            }
        }
    }

    private fun executeMarker(
        action: ActionAsset,
        event: ActionMarkerEvent,
    ) {
        // Dedupe and frame creation happen under the lock, but the executor runs outside it so a
        // slow or reentrant graph cannot block other events.
        val frame = synchronized(this) {
            val marker = event.marker
            // Markers with no graph reference are skipped before they are recorded, so they never
            // take a slot in the dedupe set.
            if (marker.notifyGraphRef.isBlank()) return

            // Each marker fires at most once per cycle; seeks and jumps clear this state, so a replay
            // after them runs again and receives a new execution id.
            val triggered = triggeredByCycle.getOrPut(event.cycle) { linkedSetOf() }
            if (!triggered.add(marker.id)) return

            // Keep only enough cycles to dedupe the current and adjacent wrap. This prevents marker
            // state from growing for the entire lifetime of a playing action.
            while (triggeredByCycle.size > MAX_RETAINED_CYCLES) {
                // Removes the oldest cycle; with a limit of 2, firing in cycle 7 while 5 and 6 are
                // held drops 5.
                val iterator = triggeredByCycle.entries.iterator()
                iterator.next()
                iterator.remove()
            }
            ActionMarkerGraphFrame(
                action = action,
                marker = marker,
                markerExecutionId = UUID.randomUUID(),
                animationTime = event.time,
                cycle = event.cycle,
            )
        }
        // A failing graph is reported to the handler and never aborts the remaining events in the
        // batch.
        runCatching { executor.execute(frame) }
            .onFailure { failureHandler(frame, it) }
    }

    /**
     * Signals that break continuity reset dedupe state; loops, pauses and resumes keep it, so a
     * wrap does not refire markers already seen.
     */
    private fun handlePlaybackEvent(event: ActionPlaybackEvent) {
        when (event.signal) {
            ActionPlaybackSignal.STARTED,
            ActionPlaybackSignal.SEEKED,
            ActionPlaybackSignal.JUMPED,
            ActionPlaybackSignal.COMPLETED,
            ActionPlaybackSignal.INTERRUPTED,
            ActionPlaybackSignal.STOPPED,
            -> synchronized(this) { triggeredByCycle.clear() }

            ActionPlaybackSignal.LOOPED,
            ActionPlaybackSignal.RESUMED,
            ActionPlaybackSignal.PAUSED,
            -> Unit
        }
    }

    companion object {
        private const val MAX_RETAINED_CYCLES = 2
        private val LOGGER: Logger = LogManager.getLogger(ActionMarkerGraphRuntime::class.java)
        private val DEFAULT_FAILURE_HANDLER: (ActionMarkerGraphFrame, Throwable) -> Unit = { frame, error ->
            LOGGER.error(
                "[ActionMarkerGraph] execution_failed action={} marker={} cycle={}",
                frame.action.id,
                frame.marker.id,
                frame.cycle,
                error,
            )
        }
    }
}
