package cn.tallenia.spark_core.js

import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Value

/** The top-level bindings of the context's JavaScript language. */
fun Context.getJSBindings(): Value = getBindings("js")
