package cn.velvatec.state_tree.evaluator.adapter

/** What a script run gave back: its value, named outputs, diagnostics and whether it exited its state. */
data class StateTreeScriptResult @JvmOverloads constructor(
    val value: Any?,
    val outputs: Map<String, Any?> = emptyMap(),
    val diagnostics: Map<String, Any?> = emptyMap(),
    val exited: Boolean = false,
)
