/*
 * Runs notify graphs from window lifecycle events. consume walks one batch of events in order.
 * Playback signals create or discard per-cycle preparations ahead of time, and window ENTER,
 * UPDATE and EXIT events move a pooled Session through the active map and hand its frame to the
 * executor. The active, prepared and cached collections are changed only inside
 * synchronized(this), while executor calls run outside the lock. When a frame's control asks to
 * close, one close request is recorded per window and cycle, and the requests are returned after
 * executor.completeBatch().
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.window.ActionWindowCapability
import cn.velvatec.action.window.ActionWindowTypeRegistry
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.util.ArrayDeque
import java.util.UUID

/**
 * 将窗口生命周期绑定到通知子图执行。
 *
 * 运行时以 `(窗口 UUID, 窗口循环次序)` 建立稳定关联。
 * [ActionWindowPhase.UPDATE] 只描述状态区间，不携带事件流水。
 */
class ActionNotifyGraphRuntime(
    private val executor: ActionNotifyGraphExecutor = ActionNotifyGraphExecutor.NONE,
    private val supportedWindowTypes: Set<String> = ActionWindowTypeRegistry.standard()
        .typesWith(ActionWindowCapability.NOTIFY_GRAPH),
    private val maxCachedSessions: Int = DEFAULT_MAX_CACHED_SESSIONS,
    private val failureHandler: (ActionNotifyGraphFrame, Throwable) -> Unit = DEFAULT_FAILURE_HANDLER,
) {
    init {
        // Zero is allowed and turns pooling off, because recycle then never adds to the cache.
        require(maxCachedSessions >= 0) { "通知子图缓存上限不能为负数。" }
    }

    /**
     * Sessions currently inside their window, keyed by window id and cycle. Insertion order is
     * kept, so snapshot lists window ids in entry order.
     */
    private val active = LinkedHashMap<SessionKey, Session>()
    /**
     * Preparations made before ENTER. ENTER takes the matching entry and reuses its
     * windowExecutionId, so the session and the prepared graph share one identity.
     */
    private val prepared = LinkedHashMap<SessionKey, ActionNotifyGraphPreparation>()
    /**
     * Cleared sessions waiting for reuse, bounded by maxCachedSessions.
     */
    private val cached = ArrayDeque<Session>()

    fun consume(action: ActionAsset, events: List<ActionRuntimeEvent>): List<ActionNotifyGraphCloseRequest> {
        val closeRequests = LinkedHashMap<SessionKey, ActionNotifyGraphCloseRequest>()
        events.forEach { event ->
            when (event) {
                is ActionPlaybackEvent -> handlePlaybackEvent(action, event)
                is ActionWindowEvent -> {
                    // For example, window W in cycle 2 keys as (W, 2), and the same window in
                    // cycle 3 is a separate session.
                    val key = SessionKey(event.window.id, event.cycle)
                    // Once a window cycle has asked to close, its later events in the same batch
                    // are skipped except EXIT, and at most one close request exists per window cycle.
                    if ((key in closeRequests && event.phase != ActionWindowPhase.EXIT) ||
                        event.window.typeId !in supportedWindowTypes
                    )
                        return@forEach
                    if (event.window.notifyGraphRef.isNullOrBlank())
                        return@forEach
                    // The state change happens under the lock, and the executor then runs without
                    // holding this monitor.
                    val dispatch = synchronized(this) { transition(action, event) }
                    // The request carries the triggering event's time, and a close requested on
                    // EXIT is recorded too.
                    if (dispatch != null && execute(dispatch) && key !in closeRequests)
                        closeRequests[key] = ActionNotifyGraphCloseRequest(
                            event.window.id,
                            event.cycle,
                            event.time,
                        )
                }
            }
        }
        // Runs even for an empty batch. An exception from executor.onPlaybackEvent escapes consume
        // before this point, and the gathered close requests are then lost.
        executor.completeBatch()
        return closeRequests.values.toList()
    }

    /**
     * The map is copied and cleared under the lock, then each entry is discarded outside it. One
     * failing discard is logged, and the rest still run.
     */
    fun discardPrepared() {
        val discarded = synchronized(this) {
            prepared.values.toList().also { prepared.clear() }
        }
        discarded.forEach { discard(it) }
    }

    fun snapshot(): ActionNotifyGraphRuntimeSnapshot = synchronized(this) {
        ActionNotifyGraphRuntimeSnapshot(
            activeWindowIds = active.keys.mapTo(linkedSetOf()) { it.windowId },
            cachedSessionCount = cached.size,
        )
    }

    /**
     * Returns null when nothing should run: a repeated ENTER, or an UPDATE or EXIT with no active
     * session, such as after a failed execution. Without a preparation, ENTER gets a fresh random
     * execution id.
     */
    private fun transition(action: ActionAsset, event: ActionWindowEvent): Dispatch? {
        val key = SessionKey(event.window.id, event.cycle)
        return when (event.phase) {
            ActionWindowPhase.ENTER -> {
                if (key in active) return null
                val preparation = prepared.remove(key)
                val session = acquire()
                session.reset(action, event.window, event.cycle, preparation?.windowExecutionId)
                active[key] = session
                Dispatch(key, session, session.frame(event), recycleAfter = false)
            }
            ActionWindowPhase.UPDATE -> {
                val session = active[key] ?: return null
                Dispatch(key, session, session.frame(event), recycleAfter = false)
            }
            ActionWindowPhase.EXIT -> {
                val session = active.remove(key) ?: return null
                Dispatch(key, session, session.frame(event), recycleAfter = true)
            }
        }
    }

    /**
     * STARTED keeps existing preparations, while SEEKED and JUMPED drop all of them first. LOOPED
     * prepares the next cycle from time zero, so a loop at cycle 3 prepares cycle 4 from 0.0.
     */
    private fun handlePlaybackEvent(action: ActionAsset, event: ActionPlaybackEvent) {
        executor.onPlaybackEvent(event)
        when (event.signal) {
            ActionPlaybackSignal.STARTED -> prepare(action, event.cycle, event.time, replaceExisting = false)
            ActionPlaybackSignal.SEEKED,
            ActionPlaybackSignal.JUMPED -> prepare(action, event.cycle, event.time, replaceExisting = true)
            ActionPlaybackSignal.LOOPED -> prepare(action, event.cycle + 1L, 0.0, replaceExisting = true)
            ActionPlaybackSignal.COMPLETED,
            ActionPlaybackSignal.INTERRUPTED,
            ActionPlaybackSignal.STOPPED -> discardPrepared()
            ActionPlaybackSignal.RESUMED,
            ActionPlaybackSignal.PAUSED -> Unit
        }
    }

    /**
     * A window is kept if it ends no earlier than fromTime minus the epsilon. With fromTime 2.0, a
     * window ending at 1.9999995 is still prepared. Keys already active or prepared are skipped,
     * so a repeated STARTED adds nothing. Entries are registered under the lock, and
     * executor.prepare runs afterwards outside it.
     */
    private fun prepare(action: ActionAsset, cycle: Long, fromTime: Double, replaceExisting: Boolean) {
        if (replaceExisting) discardPrepared()
        val preparations = synchronized(this) {
            action.windows.asSequence()
                .filter { window ->
                    window.typeId in supportedWindowTypes &&
                        !window.notifyGraphRef.isNullOrBlank() &&
                        window.endTime + TIME_EPSILON >= fromTime
                }
                .mapNotNull { window ->
                    val key = SessionKey(window.id, cycle)
                    if (key in active || key in prepared) return@mapNotNull null
                    ActionNotifyGraphPreparation(action, window, UUID.randomUUID(), cycle).also {
                        prepared[key] = it
                    }
                }
                .toList()
        }
        preparations.forEach(::prepare)
    }

    /**
     * A failure is only logged, and the entry stays in prepared, so a later ENTER still picks up
     * its execution id.
     */
    private fun prepare(preparation: ActionNotifyGraphPreparation) {
        try {
            executor.prepare(preparation)
        } catch (error: Throwable) {
            LOGGER.error(
                "[ActionNotifyGraph] preparation_failed action={} window={} cycle={}",
                preparation.action.id,
                preparation.window.id,
                preparation.cycle,
                error,
            )
        }
    }

    private fun discard(preparation: ActionNotifyGraphPreparation) {
        try {
            executor.discard(preparation)
        } catch (error: Throwable) {
            LOGGER.error(
                "[ActionNotifyGraph] preparation_discard_failed action={} window={} cycle={}",
                preparation.action.id,
                preparation.window.id,
                preparation.cycle,
                error,
            )
        }
    }

    /**
     * Returns true only when execution succeeded and the frame's control asks to close. Exceptions
     * from the failure handler itself are swallowed.
     */
    private fun execute(dispatch: Dispatch): Boolean {
        val failed = runCatching {
            if (dispatch.frame.phase != ActionNotifyGraphPhase.UPDATE) {
                LOGGER.debug(
                    "[ActionNotifyGraph] lifecycle action={} window={} type={} phase={} graph={} cycle={} reason={}",
                    dispatch.frame.action.id,
                    dispatch.frame.window.id,
                    dispatch.frame.window.typeId,
                    dispatch.frame.phase,
                    dispatch.frame.window.notifyGraphRef,
                    dispatch.frame.cycle,
                    dispatch.frame.exitReason,
                )
            }
            executor.execute(dispatch.frame)
        }.onFailure { error ->
            runCatching { failureHandler(dispatch.frame, error) }
        }.isFailure
        // A failed session is dropped from the active set so later phases of that window are skipped.
        if (failed) {
            synchronized(this) {
                // The two-argument remove drops the key only while it still maps to this same
                // session. For EXIT the key is already gone, so only recycling happens.
                active.remove(dispatch.key, dispatch.session)
                recycle(dispatch.session)
            }
        } else if (dispatch.recycleAfter) {
            synchronized(this) { recycle(dispatch.session) }
        }
        return !failed && dispatch.frame.control.shouldClose
    }

    /**
     * Reuses the oldest pooled session first, otherwise allocates a new one.
     */
    private fun acquire(): Session = if (cached.isEmpty()) Session() else cached.removeFirst()

    private fun recycle(session: Session) {
        session.clear()
        // Clears every recycled session, but pools it only below the cap. The membership check
        // stops one instance from entering the pool twice.
        if (cached.size < maxCachedSessions && session !in cached) cached.addLast(session)
    }

    private data class Dispatch(
        val key: SessionKey,
        val session: Session,
        val frame: ActionNotifyGraphFrame,
        val recycleAfter: Boolean,
    )

    /**
     * A mutable holder reused across windows. reset must run before frame, or frame throws.
     */
    private class Session {
        private var action: ActionAsset? = null
        private var window: ActionWindow? = null
        private var windowExecutionId: UUID? = null
        private var cycle = 0L

        fun reset(action: ActionAsset, window: ActionWindow, cycle: Long, executionId: UUID? = null) {
            this.action = action
            this.window = window
            // With no prepared id, each reset produces a new random one.
            this.windowExecutionId = executionId ?: UUID.randomUUID()
            this.cycle = cycle
        }

        fun frame(event: ActionWindowEvent): ActionNotifyGraphFrame {
            val action = requireNotNull(action) { "通知子图会话尚未初始化。" }
            val window = requireNotNull(window) { "通知子图会话尚未初始化。" }
            // For a window from 1.0 to 3.0 and an event at 2.5, duration is 2.0, elapsed is 1.5
            // and progress is 0.75. An event at 4.0 clamps elapsed to 2.0.
            val duration = (window.endTime - window.startTime).coerceAtLeast(0.0)
            val elapsed = (event.time - window.startTime).coerceIn(0.0, duration)
            // Only UPDATE frames carry a delta. A missing interval bound falls back to event.time,
            // an interval from 1.2 to 1.5 gives 0.3, and a reversed interval gives 0.0.
            val delta = if (event.phase == ActionWindowPhase.UPDATE) {
                ((event.intervalEnd ?: event.time) - (event.intervalStart ?: event.time)).coerceAtLeast(0.0)
            } else {
                0.0
            }
            return ActionNotifyGraphFrame(
                action = action,
                window = window,
                windowExecutionId = requireNotNull(windowExecutionId) { "通知子图会话缺少运行身份。" },
                phase = ActionNotifyGraphPhase.valueOf(event.phase.name),
                animationTime = event.time,
                animationDelta = delta,
                windowElapsed = elapsed,
                windowProgress = if (duration <= FRAME_EPSILON) 1.0 else (elapsed / duration).coerceIn(0.0, 1.0),
                cycle = cycle,
                exitReason = event.exitReason,
            )
        }

        /**
         * Drops references so that pooled sessions hold no assets or windows.
         */
        fun clear() {
            action = null
            window = null
            windowExecutionId = null
            cycle = 0L
        }
    }

    /**
     * As a data class, two keys with the same window id and cycle are equal in the maps.
     */
    private data class SessionKey(val windowId: UUID, val cycle: Long)

    companion object {
        private const val DEFAULT_MAX_CACHED_SESSIONS = 32
        /**
         * Tolerance used when comparing a window's end time against the preparation start time.
         */
        private const val TIME_EPSILON = 1.0e-6
        /**
         * Durations at or below this value count as zero length for progress.
         */
        private const val FRAME_EPSILON = 1.0e-9
        private val LOGGER: Logger = LogManager.getLogger(ActionNotifyGraphRuntime::class.java)
        /**
         * Used when no handler is supplied: it logs the failed frame's action, window, phase and
         * cycle with the error.
         */
        private val DEFAULT_FAILURE_HANDLER: (ActionNotifyGraphFrame, Throwable) -> Unit = { frame, error ->
            LOGGER.error(
                "[ActionNotifyGraph] execution_failed action={} window={} phase={} cycle={}",
                frame.action.id,
                frame.window.id,
                frame.phase,
                frame.cycle,
                error,
            )
        }
    }
}
