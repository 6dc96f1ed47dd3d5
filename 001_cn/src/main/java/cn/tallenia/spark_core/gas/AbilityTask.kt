package cn.tallenia.spark_core.gas

/**
 * A unit of work an ability runs while it is active: activated when queued, ticked with the
 * component, destroyed once when it ends or when its ability ends (ownerFinished = true).
 */
abstract class AbilityTask(val spec: AbilitySpec<*>) {
    private var finished = false

    open fun activate() {}

    open fun tick() {}

    open fun onDestroy(ownerFinished: Boolean) {}

    open fun isFinished(): Boolean = finished

    fun end(ownerFinished: Boolean) {
        // Ends once only. Later calls, such as endTasks after the task ended itself, do nothing.
        if (finished) return
        finished = true
        onDestroy(ownerFinished)
        spec.onTaskEnded(this)
    }
}
