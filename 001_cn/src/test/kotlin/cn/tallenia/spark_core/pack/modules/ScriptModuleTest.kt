/*
 * Loads one script file of a pack into a fresh ScriptModule and checks the JS or Lua provider's
 * property list. A variable marked by an @export comment is expected there under a path built from
 * spark_core, the pack id, the file name with its extension, and the variable name.
 */
package cn.tallenia.spark_core.pack.modules

import cn.tallenia.spark_core.animation.parallel_graph.variable.JSScriptProvider
import cn.tallenia.spark_core.animation.parallel_graph.variable.LuaScriptProvider
import cn.tallenia.spark_core.pack.SparkPackResourceLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ScriptModuleTest {

    /** Reads one script of a pack the way SparkPackLoader.readPackageContent does. */
    private fun load(fileName: String, script: String) {
        val module = ScriptModule()
        val pack = SparkPackResourceLoader.build("packtest", """{"id":"packtest"}""", mapOf("scripts/$fileName" to script.toByteArray()))
        module.onStart(false)
        // Passes the entry key as the file name with no folder segments; the providers are read
        // right after the reads.
        pack.entries[module.id].orEmpty().forEach { (path, content) -> module.read(emptyList(), path, content, pack, false) }
    }

    @Test
    fun `a variable exported by a JS script in a pack is registered`() {
        load("mover.js", "// @export type=float\nlet speed = 1.5;\n")
        // "mover.js" in pack packtest with variable speed gives
        // "$script.spark_core.packtest.mover.js.speed".
        assertEquals(listOf("\$script.spark_core.packtest.mover.js.speed"), JSScriptProvider.getPropertyList().map { it.path })
    }

    @Test
    fun `a variable exported by a Lua script in a pack is registered`() {
        load("mover.lua", "-- @export type=float\nlocal speed = 1.5\n")
        assertEquals(listOf("\$script.spark_core.packtest.mover.lua.speed"), LuaScriptProvider.getPropertyList().map { it.path })
    }
}
