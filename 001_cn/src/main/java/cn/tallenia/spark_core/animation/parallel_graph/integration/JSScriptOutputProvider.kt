/*
 * Stores JavaScript scripts that contain an `// @export` line, each pre-wrapped as a function
 * expression. On collectOutputs it evaluates every stored script against the given controller and
 * keeps one group per script whose extracted outputs are non-empty. The object adds itself to
 * ScriptOutputRegistry when first initialized. The concurrent map's weakly consistent iteration
 * lets scripts be registered or removed during collection without an exception, and a throwing
 * script is only logged.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.js.ScriptOutputExtractor
import cn.tallenia.spark_core.js.executor.IScriptResult
import cn.tallenia.spark_core.js.runtime.ScriptRuntime
import org.slf4j.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * JS 脚本输出适配器。
 *
 * ## 接口规范
 * - 脚本中含有 `// @export` 行表示该脚本会导出到动画图中
 * - 若脚本未导出或返回结果无可输出字段，则跳过
 * - 脚本内异常需被捕获，避免影响其他脚本
 */
object JSScriptOutputProvider : ScriptOutputProvider {
    override val id: String = "sparkcore:js"
    private val logger: Logger = SparkCore.logger("JS脚本输出")

    private val scripts = ConcurrentHashMap<String, ScriptSource>()
    private val exportRegex = Regex("^\\s*//\\s*@export\\b.*$")

    init {
        ScriptOutputRegistry.register(this)
    }

    /**
     * 清空已注册脚本
     */
    fun reset() {
        scripts.clear()
    }

    /**
     * 注册或更新脚本
     */
    fun registerScript(scriptId: String, content: String) {
        val safeId = scriptId.trim()
        if (safeId.isEmpty()) return
        // Content without the marker also drops any earlier exported version stored under this id.
        if (!hasExport(content)) {
            scripts.remove(safeId)
            return
        }
        scripts[safeId] = ScriptSource(raw = content, wrapped = wrapScript(content))
    }

    /**
     * 注销脚本
     */
    fun unregisterScript(scriptId: String) {
        // The id is not trimmed here, so it must equal the trimmed key that registerScript stored.
        scripts.remove(scriptId)
    }

    /**
     * 当前是否存在已注册脚本
     */
    fun hasRegisteredScripts(): Boolean = scripts.isNotEmpty()

    /**
     * 收集脚本输出
     */
    override fun collectOutputs(controller: GraphAnimController): List<ScriptOutputGroup> {
        if (scripts.isEmpty()) return emptyList()
        val results = mutableListOf<ScriptOutputGroup>()

        scripts.forEach { (scriptId, source) ->
            if (source.wrapped.isBlank()) return@forEach
            try {
                val result = ScriptRuntime.evalGraphScript(source.wrapped, controller)
                val outputs = ScriptOutputExtractor.extract(result)
                if (outputs.isNotEmpty()) {
                    results.add(ScriptOutputGroup(scriptId, outputs))
                }
            } catch (e: Exception) {
                logger.warn("JS脚本执行失败: {} - {}", scriptId, e.message)
            }
        }
        return results
    }

    private fun wrapScript(code: String): String {
        // Wrapping the script in an immediately invoked function lets it use a top-level return
        // and keeps its declarations local.
        return "(function(){\n$code\n})()"
    }

    private fun hasExport(code: String): Boolean {
        return code.lineSequence().any { line -> exportRegex.matches(line) }
    }

    private data class ScriptSource(
        val raw: String,
        val wrapped: String
    )
}
