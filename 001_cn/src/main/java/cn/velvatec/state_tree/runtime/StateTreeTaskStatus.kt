package cn.velvatec.state_tree.runtime

/** State of a lifecycle task run by [StateTreeTaskScheduler]. */
enum class StateTreeTaskStatus {
    RUNNING,
    SUCCEEDED,
    FAILED;

    /**
     * SUCCEEDED and FAILED both end a task; only onComplete learns which one.
     */
    val finished: Boolean get() = this != RUNNING
}
