/*
 * Runs JavaScript on GraalVM Contexts from one pool shared by every executor instance.
 * createContext borrows a Context, wraps it in PooledGraalJSContext with release as its callback,
 * and applies the initial bindings. eval must then receive that wrapper, and closing the wrapper
 * returns the Context to the pool. Source objects are cached by exact code text, and acquire
 * builds a new Context only while total is below poolSize.
 */
package cn.tallenia.spark_core.js.executor.graaljs

import cn.tallenia.spark_core.js.executor.IScriptContext
import cn.tallenia.spark_core.js.executor.IScriptExecutor
import cn.tallenia.spark_core.js.executor.IScriptResult
import cn.tallenia.spark_core.js.executor.ScriptExecutionException
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.HostAccess
import org.graalvm.polyglot.Source
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * GraalJS 引擎的脚本执行器实现。
 *
 * 封装 GraalVM JS Context，提供统一的执行能力。
 *
 * ## 架构设计
 *
 * **职责划分**：
 * - [GraalJSExecutor]：执行引擎，负责脚本执行和上下文管理
 * - [PooledGraalJSContext]：上下文封装，持有 [Context] 和 bindings，提供绑定操作
 * - [GraalJSResult]：结果封装，持有 [Value] 并实现 [IScriptResult]
 *
 * **关键特性**：
 * - 使用 HostAccess.EXPLICIT，只向脚本暴露显式允许的 Java 成员
 */
class GraalJSExecutor : IScriptExecutor {

    companion object {
        private val contextPool = ConcurrentLinkedQueue<Context>()
        private val sourceCache = ConcurrentHashMap<String, Source>()
        private val total = AtomicInteger(0)
        @Volatile
        private var max = Runtime.getRuntime().availableProcessors().coerceAtLeast(4)

        var poolSize: Int
            get() = max
            set(value) {
                // Values below 1 become 1. Lowering the size closes no existing Context; it only
                // stops acquire from creating more while total is at or above it.
                max = value.coerceAtLeast(1)
            }

        // 池满时让出线程并等待其他上下文被归还
        private fun acquire(): Context {
            var c = contextPool.poll()
            if (c != null) {
                return c
            }
            while (true) {
                val t = total.get()
                if (t < max) {
                    // The compare-and-set reserves a slot before building. If another thread
                    // changed total first, the loop re-reads it and tries again.
                    if (total.compareAndSet(t, t + 1)) {
                        return Context.newBuilder("js")
                            .allowHostAccess(HostAccess.EXPLICIT)
                            .build()
                    }
                } else {
                    // With max 4 and all 4 Contexts borrowed, this branch spins until a wrapper's
                    // close offers one back.
                    Thread.yield()
                    c = contextPool.poll()
                    if (c != null) {
                        return c
                    }
                }
            }
        }

        private fun release(context: Context) {
            contextPool.offer(context)
        }

        fun clearPool() {
            sourceCache.clear()
            // Only Contexts idle in the pool are closed and uncounted. Borrowed ones keep their
            // count and rejoin the pool on close.
            var x = contextPool.poll()
            while (x != null) {
                try {
                    x.close()
                } catch (_: Exception) {
                }
                total.decrementAndGet()
                x = contextPool.poll()
            }
        }
    }
    
    override fun createContext(bindings: Map<String, Any>): IScriptContext {
        // 从池获取上下文
        val ctx = acquire()
        val scriptCtx = PooledGraalJSContext(ctx) { release(it) }
        
        // 批量绑定变量
        bindings.forEach { (name, value) ->
            scriptCtx.bind(name, value)
        }
        
        return scriptCtx
    }
    
    override fun eval(code: String, context: IScriptContext): IScriptResult {
        try {
            // 从 IScriptContext 中提取原生 Context
            val ctx = (context as PooledGraalJSContext).getRawContext()
            // 按代码缓存 Source
            val src = sourceCache.computeIfAbsent(code) { Source.newBuilder("js", it, "spark-script").build() }
            val result = ctx.eval(src)
            return GraalJSResult(result)
        } catch (e: Exception) {
            throw ScriptExecutionException("Failed to execute script: $code", e)
        }
    }
    
    override fun getName(): String {
        return "graaljs"
    }
    
    override fun getLanguage(): String {
        return "JavaScript (GraalVM)"
    }
    
}
