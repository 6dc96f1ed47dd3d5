package cn.tallenia.spark_core.js.molang

import cn.tallenia.spark_core.js.runtime.ScriptRuntime

/** A plain number is read directly; anything else is evaluated as an expression over the variables. */
fun JSMolangValue.evalAsDouble(variables: Map<String, Any> = emptyMap()): Double =
    value.trim().toDoubleOrNull() ?: ScriptRuntime.evalMolang(value, variables).asDouble()
