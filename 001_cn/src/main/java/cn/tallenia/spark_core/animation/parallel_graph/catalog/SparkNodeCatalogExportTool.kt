/*
 * Prints the node catalog's spec JSON to stdout, or writes it as UTF-8 to the path in the first
 * argument.
 */
package cn.tallenia.spark_core.animation.parallel_graph.catalog

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

object SparkNodeCatalogExportTool {
    @JvmStatic
    fun main(args: Array<String>) {
        val json = SparkNodeCatalog.exportNodeSpecsJson()
        val out = args.getOrNull(0)
        if (out == null) {
            print(json)
            return
        }
        val path = Path.of(out)
        // A bare file name has no parent, so no directory is created for it.
        path.parent?.let { Files.createDirectories(it) }
        Files.writeString(path, json, StandardCharsets.UTF_8)
    }
}
