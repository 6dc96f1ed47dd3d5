package cn.velvatec.state_tree.runtime

/** What the task scheduler needs from the state tree instance that owns it. */
interface StateTreeTaskRuntime {
    /**
     * Shown in the scheduler's log lines.
     */
    val taskRuntimeId: Any
    fun activeStates(): List<String>
    /**
     * The clock that task deadlines are set from.
     */
    fun timelineMs(): Long
    fun gameTick(): Long
    /** A cleanup for the resources a task holds now, run when the task ends. */
    fun captureTaskResourceCleanup(taskId: String): (() -> Int)?
    fun cleanupTaskResources(taskId: String): Int
}
