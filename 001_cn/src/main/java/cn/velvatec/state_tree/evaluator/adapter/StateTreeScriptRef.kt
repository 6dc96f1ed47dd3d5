package cn.velvatec.state_tree.evaluator.adapter

/** A script named by engine and ref, e.g. `mgmc_blueprint:my_bp event="..." inherit="state_tree"`. */
data class StateTreeScriptRef(
    val engine: String,
    val ref: String,
    val event: String = "",
    val inherit: String = "",
)
