package cn.velvatec.state_tree.evaluator.adapter

/** A script engine the state tree can dispatch to, chosen by [canExecute]. */
interface StateTreeScriptExecutor {
    val id: String
    /**
     * Executors are asked in registration order; the first true wins.
     */
    fun canExecute(request: StateTreeScriptRequest): Boolean
    fun execute(request: StateTreeScriptRequest): StateTreeScriptResult
}
