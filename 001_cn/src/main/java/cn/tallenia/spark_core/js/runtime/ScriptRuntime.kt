/*
 * Routes each kind of script through one private eval. That eval opens a fresh context with the
 * kind's bindings, runs the code, closes the context, and adds the elapsed time and one call to
 * that scope's counters. A single executor serves all callers. The counters are concurrent maps of
 * atomic values, so several threads can record at once, and snapshotEvalStats copies the current
 * totals.
 */
package cn.tallenia.spark_core.js.runtime

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphParamFunction
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphScriptContext
import cn.tallenia.spark_core.js.executor.IScriptExecutor
import cn.tallenia.spark_core.js.executor.IScriptResult
import cn.tallenia.spark_core.js.executor.graaljs.GraalJSExecutor
import cn.tallenia.spark_core.js.molang.AnimScriptContext
import cn.tallenia.spark_core.js.molang.GasAnimContext
import cn.tallenia.spark_core.js.molang.WarpContext
import org.graalvm.polyglot.proxy.ProxyObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Entry point for every script the game evaluates: animation scripts (bound as `anim`, `gas` and
 * `warp`), graph scripts (bound as `ctx`, with `param`) and Molang expressions (variables as `variable`/`v`,
 * `query`/`q` and by bare name). Each scope's evaluation time and count are recorded.
 */
object ScriptRuntime {
    val executor: IScriptExecutor = GraalJSExecutor()

    private val durations = ConcurrentHashMap<String, AtomicLong>()
    private val counts = ConcurrentHashMap<String, AtomicLong>()

    fun evalAnimScript(code: String, anim: AnimInstance): IScriptResult = eval(
        "anim", code,
        mapOf("anim" to AnimScriptContext(anim), "gas" to GasAnimContext(anim), "warp" to WarpContext(anim)),
    )

    fun evalGraphScript(code: String, controller: GraphAnimController): IScriptResult {
        val ctx = GraphScriptContext(controller)
        return eval("graph", code, mapOf("ctx" to ctx, "param" to GraphParamFunction(ctx)))
    }

    fun evalMolang(code: String, variables: Map<String, Any>): IScriptResult {
        val proxy = ProxyObject.fromMap(variables)
        // One proxy over the variable map is bound under four names, and each map entry is also
        // bound directly. For example, variables {speed=2} let `speed`, `v.speed` and `q.speed`
        // all read 2. A variable that shares an alias's name is replaced by the proxy, because the
        // right-hand map wins in +.
        return eval("molang", code, variables + mapOf("variable" to proxy, "v" to proxy, "query" to proxy, "q" to proxy))
    }

    /**
     * The two maps are copied one after the other, so an eval running at the same time can show up
     * in one and not the other.
     */
    fun snapshotEvalStats(): ScriptRuntimeEvalStats = ScriptRuntimeEvalStats(
        durations.mapValues { it.value.get() },
        counts.mapValues { it.value.get() },
    )

    private fun eval(scope: String, code: String, bindings: Map<String, Any>): IScriptResult {
        val start = System.nanoTime()
        try {
            // use closes the context even when eval throws, so its bindings are cleared before the
            // exception leaves.
            return executor.createContext(bindings).use { executor.eval(code, it) }
        } finally {
            // The counters are updated in finally, so a failed evaluation is counted too, with its
            // time up to the failure.
            durations.computeIfAbsent(scope) { AtomicLong() }.addAndGet(System.nanoTime() - start)
            counts.computeIfAbsent(scope) { AtomicLong() }.incrementAndGet()
        }
    }
}
