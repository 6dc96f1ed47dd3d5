/*
 * Loads Lua and JavaScript files from packs into script providers, and resets all three providers
 * at start so each load begins empty. A script id joins the pack id with the file's folder
 * segments and its name. For example, pack id p, segments [a] and file x.js give p/a/x.js.
 */
package cn.tallenia.spark_core.pack.modules

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.parallel_graph.integration.JSScriptOutputProvider
import cn.tallenia.spark_core.animation.parallel_graph.variable.JSScriptProvider
import cn.tallenia.spark_core.animation.parallel_graph.variable.LuaScriptProvider
import cn.tallenia.spark_core.pack.graph.SparkPackage
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.slf4j.Logger

class ScriptModule : SparkPackModule {
    override val id: String = "scripts"
    private val logger: Logger = SparkCore.logger("脚本模块")

    override fun onStart(isClientSide: Boolean) {
        LuaScriptProvider.reset()
        JSScriptProvider.reset()
        JSScriptOutputProvider.reset()
    }

    override fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: SparkPackage, isClientSide: Boolean) {
        val lower = fileName.lowercase(Locale.ROOT)
        val scriptId = "${pack.meta.id}/${(pathSegments + fileName).joinToString("/")}"
        val text = String(content, StandardCharsets.UTF_8)

        try {
            // Extensions are matched case-insensitively. Any other file returns from read here, so
            // it is neither parsed nor registered.
            when {
                lower.endsWith(".lua") -> LuaScriptProvider.loadFromScript(text, scriptId)
                lower.endsWith(".js") -> JSScriptProvider.loadFromScript(text, scriptId)
                else -> return
            }
        } catch (e: Exception) {
            logger.warn("脚本解析失败: {} - {}", scriptId, e.message)
        }

        // JavaScript is still registered for output when parsing threw, because the catch above
        // only logs.
        if (lower.endsWith(".js")) {
            JSScriptOutputProvider.registerScript(scriptId, text)
        }
    }
}
