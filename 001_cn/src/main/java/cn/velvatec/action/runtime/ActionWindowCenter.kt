/*
 * Tracks which action windows are open along a timeline and turns changes to that set into enter,
 * update and exit events. The shared state is activeById, which begin, apply, close, closeAll and
 * clear modify and the query methods read. begin opens the windows that already cover a start
 * time. For each later step from one time to another, boundaries lists the window edges crossed,
 * apply is called on each edge in turn to open or close its window, and advanceActive reports an
 * update for every window still open. Time comparisons allow a tolerance of TIME_EPSILON.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionWindow
import java.util.UUID

class ActionWindowCenter(windows: List<ActionWindow>) {
    /**
     * Sorted once by track, then start time, then id string, so begin and boundaries visit windows
     * in a repeatable order.
     */
    private val orderedWindows = windows.sortedWith(WINDOW_ORDER)
    /**
     * Keyed by window id, so a window can be active at most once; putIfAbsent and remove rely on
     * this to ignore a repeated enter or exit.
     */
    private val activeById = linkedMapOf<UUID, ActionWindow>()

    fun activeWindows(): List<ActionWindow> =
        activeById.values.sortedWith(WINDOW_ORDER)

    fun activeWindowIds(): Set<UUID> =
        activeById.keys.toSet()

    fun activeWindowTypeIds(): Set<String> =
        activeById.values.mapTo(linkedSetOf()) { it.typeId }

    fun isActive(windowId: UUID): Boolean =
        activeById.containsKey(windowId)

    fun isTypeActive(typeId: String): Boolean =
        activeById.values.any { it.typeId == typeId }

    /**
     * A window is entered if it starts at or before time and ends after it. With time 2.0, a
     * window spanning 1.0 to 2.0 is skipped because its end is not after 2.0. Windows that are
     * already active produce no event.
     */
    internal fun begin(
        time: Double,
        cycle: Long,
    ): List<ActionWindowEvent> =
        orderedWindows
            .filter { window -> window.startTime <= time + TIME_EPSILON && window.endTime > time + TIME_EPSILON }
            .filter { window -> activeById.putIfAbsent(window.id, window) == null }
            .map { window -> ActionWindowEvent(window, ActionWindowPhase.ENTER, time, cycle) }

    /**
     * Only edges in the half-open range (from, to] are reported, so an edge exactly at from was
     * handled by the previous step and is not repeated. With from 1.0 and to 2.0, a start at 1.0
     * is skipped and an end at 2.0 is included.
     */
    internal fun boundaries(
        from: Double,
        to: Double,
    ): List<ActionWindowBoundary> {
        val boundaries = mutableListOf<ActionWindowBoundary>()
        orderedWindows.forEach { window ->
            if (window.endTime > from + TIME_EPSILON && window.endTime <= to + TIME_EPSILON) {
                boundaries +=
                    ActionWindowBoundary(
                        time = window.endTime,
                        kind = ActionWindowBoundaryKind.EXIT,
                        window = window,
                    )
            }
            if (window.startTime > from + TIME_EPSILON && window.startTime <= to + TIME_EPSILON) {
                boundaries +=
                    ActionWindowBoundary(
                        time = window.startTime,
                        kind = ActionWindowBoundaryKind.ENTER,
                        window = window,
                    )
            }
        }
        // Edges are ordered by time, then by the kind's order value, then by track and id, so
        // results do not depend on list order.
        return boundaries.sortedWith(
            compareBy<ActionWindowBoundary> { it.time }
                .thenBy { it.kind.order }
                .thenBy { it.window.trackIndex }
                .thenBy { it.window.id.toString() },
        )
    }

    internal fun advanceActive(
        from: Double,
        to: Double,
        cycle: Long,
    ): List<ActionWindowEvent> =
        if (to <= from + TIME_EPSILON) {
            emptyList()
        } else {
            activeWindows().map { window ->
                ActionWindowEvent(
                    window = window,
                    phase = ActionWindowPhase.UPDATE,
                    time = to,
                    cycle = cycle,
                    intervalStart = from,
                    intervalEnd = to,
                )
            }
        }

    /**
     * Returns null when an enter finds the window already active or an exit finds it inactive, so
     * callers can skip it.
     */
    internal fun apply(
        boundary: ActionWindowBoundary,
        cycle: Long,
    ): ActionWindowEvent? =
        when (boundary.kind) {
            ActionWindowBoundaryKind.ENTER -> {
                if (activeById.putIfAbsent(boundary.window.id, boundary.window) == null) {
                    ActionWindowEvent(boundary.window, ActionWindowPhase.ENTER, boundary.time, cycle)
                } else {
                    null
                }
            }
            ActionWindowBoundaryKind.EXIT ->
                activeById.remove(boundary.window.id)?.let { window ->
                    ActionWindowEvent(
                        window = window,
                        phase = ActionWindowPhase.EXIT,
                        time = boundary.time,
                        cycle = cycle,
                        exitReason = ActionWindowExitReason.NATURAL,
                    )
                }
        }

    internal fun closeAll(
        time: Double,
        cycle: Long,
        reason: ActionWindowExitReason,
    ): List<ActionWindowEvent> {
        val events =
            activeWindows().map { window ->
                ActionWindowEvent(window, ActionWindowPhase.EXIT, time, cycle, exitReason = reason)
            }
        // Cleared only after the events are built, because activeWindows reads this map.
        activeById.clear()
        return events
    }

    internal fun close(
        windowId: UUID,
        time: Double,
        cycle: Long,
        reason: ActionWindowExitReason,
    ): ActionWindowEvent? =
        activeById.remove(windowId)?.let { window ->
            ActionWindowEvent(window, ActionWindowPhase.EXIT, time, cycle, exitReason = reason)
        }

    internal fun clear() {
        activeById.clear()
    }

    private companion object {
        // Tolerance for floating-point time comparisons
        const val TIME_EPSILON = 1e-9
        val WINDOW_ORDER =
            compareBy<ActionWindow> { it.trackIndex }
                .thenBy { it.startTime }
                .thenBy { it.id.toString() }
    }
}
