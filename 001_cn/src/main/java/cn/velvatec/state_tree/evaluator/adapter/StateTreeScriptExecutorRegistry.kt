package cn.velvatec.state_tree.evaluator.adapter

import java.util.concurrent.CopyOnWriteArrayList

/** The script engines registered at start; a later registration with the same id replaces the earlier one. */
object StateTreeScriptExecutorRegistry {
    /**
     * Copy-on-write, so find may iterate while engines register.
     */
    private val executors = CopyOnWriteArrayList<StateTreeScriptExecutor>()

    @JvmStatic
    fun register(executor: StateTreeScriptExecutor) {
        // A replacement goes to the end, so it is asked after engines registered earlier.
        executors.removeIf { it.id == executor.id }
        executors += executor
    }

    @JvmStatic
    fun find(request: StateTreeScriptRequest): StateTreeScriptExecutor? = executors.firstOrNull { it.canExecute(request) }
}
