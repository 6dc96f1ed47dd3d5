/*
 * Lets scripts call param(name) through GraalVM. The first argument, if present and not null,
 * becomes the name, using strings as they are and other values via toString; it is then looked up
 * in the GraphScriptContext, and with no usable argument null is returned.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable

/**
 * Proxy function for param() calls.
 */
class GraphParamFunction(
    private val ctx: GraphScriptContext,
) : ProxyExecutable {
    override fun execute(vararg arguments: Value): Any? {
        val name = arguments.firstOrNull()
            ?.takeIf { !it.isNull }
            ?.let { if (it.isString) it.asString() else it.toString() }
            ?: return null
        return ctx.param(name)
    }
}
