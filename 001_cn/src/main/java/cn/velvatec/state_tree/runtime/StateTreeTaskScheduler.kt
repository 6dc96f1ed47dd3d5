package cn.velvatec.state_tree.runtime

import cn.velvatec.npc.DbeNpc
import java.util.LinkedHashMap
import java.util.function.Consumer
import java.util.function.Supplier

/**
 * Lifecycle tasks of a state tree: a task runs while its owner state is active, is checked every tick through
 * its status supplier, and ends when that reports a finished status or its duration runs out (then the timeout
 * status counts). Ending runs onComplete once and frees the task's resources.
 */
class StateTreeTaskScheduler(private val runtime: StateTreeTaskRuntime) {
    private class Task(
        val id: String,
        val title: String,
        val ownerStateId: String?,
        val deadlineMs: Long?,
        val evaluateStatus: Supplier<StateTreeTaskStatus>,
        val timeoutStatus: Supplier<StateTreeTaskStatus>,
        val onComplete: Consumer<StateTreeTaskStatus>,
        val cleanup: (() -> Int)?,
    ) {
        var status = StateTreeTaskStatus.RUNNING
    }

    private val tasks = LinkedHashMap<String, Task>()

    /**
     * Starts the task on its first call (running onRunning) and returns its status; later calls return the
     * current status, so a finished task stays finished until [resetLifecycleTask]. A duration of 0 never times out.
     */
    @Synchronized
    fun ensureLifecycleTask(
        id: String,
        title: String,
        ownerStateId: String?,
        durationMs: Long,
        evaluateStatus: Supplier<StateTreeTaskStatus>,
        timeoutStatus: Supplier<StateTreeTaskStatus>,
        onRunning: Runnable,
        onComplete: Consumer<StateTreeTaskStatus>,
    ): StateTreeTaskStatus {
        // A known id returns its stored status and starts nothing, even when a finished task or
        // other arguments are passed.
        tasks[id]?.let { return it.status }
        // The deadline is on the timeline clock, and tick compares it with its nowMs argument, so
        // both must use the same clock. For example, timeline 1000 plus a duration of 500 gives a
        // deadline of 1500.
        val deadline = if (durationMs > 0) runtime.timelineMs() + durationMs else null
        // The cleanup is captured before onRunning runs.
        tasks[id] = Task(id, title, ownerStateId, deadline, evaluateStatus, timeoutStatus, onComplete, runtime.captureTaskResourceCleanup(id))
        DbeNpc.LOGGER.debug("state_tree.task start tree={} id={} title={} owner={}", runtime.taskRuntimeId, id, title, ownerStateId)
        onRunning.run()
        return StateTreeTaskStatus.RUNNING
    }

    @Synchronized
    fun resetLifecycleTask(id: String, reason: String) {
        val task = tasks.remove(id) ?: return
        release(task)
        DbeNpc.LOGGER.debug("state_tree.task reset tree={} id={} reason={}", runtime.taskRuntimeId, id, reason)
    }

    fun tick(nowMs: Long) {
        // Suppliers and callbacks run outside the lock on a snapshot. A task reset during this
        // pass can still be finished in it.
        val running = synchronized(this) { tasks.values.filter { it.status == StateTreeTaskStatus.RUNNING } }
        running.forEach { task ->
            var status = task.evaluateStatus.get()
            // When a finished status and the deadline fall on the same tick, the evaluated status
            // wins over the timeout.
            if (!status.finished && task.deadlineMs != null && nowMs >= task.deadlineMs) status = task.timeoutStatus.get()
            if (status.finished) finish(task, status)
        }
    }

    /** Drops the running tasks whose owner state is no longer active. */
    fun cancelInactiveTasks(activeStates: Set<String>) {
        val stale = synchronized(this) {
            // Tasks without an owner state are never dropped here. Finished tasks are dropped as
            // well, so re-entering the state starts the task again. onComplete does not run for
            // dropped tasks.
            tasks.values.filter { it.ownerStateId != null && it.ownerStateId !in activeStates }.onEach { tasks.remove(it.id) }
        }
        stale.forEach { release(it) }
    }

    fun clearAll() {
        // onComplete does not run for cleared tasks.
        val all = synchronized(this) { tasks.values.toList().also { tasks.clear() } }
        all.forEach { release(it) }
    }

    private fun finish(task: Task, status: StateTreeTaskStatus) {
        task.status = status
        // Resources are freed before onComplete, so it runs after they are released.
        release(task)
        task.onComplete.accept(status)
    }

    private fun release(task: Task) {
        // This can run more than once for one task (when it finishes and is then dropped, reset or
        // cleared), so cleanups must bear a second call.
        task.cleanup?.invoke() ?: runtime.cleanupTaskResources(task.id)
    }
}
