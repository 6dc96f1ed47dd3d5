/*
 * Batch command-line converter from legacy graph JSON files to blueprint JSON files. main checks
 * the arguments and calls migratePath, which collects the input files and passes each one to
 * migrateFile. migrateFile reads the file and takes the graph id from its "id" field. It imports
 * the graph through LegacySparkGraphImport.parse, encodes it with SparkGraphAssetCodec.encode and
 * writes it pretty-printed under the output root. Any exception ends the run, and files after the
 * failing one are not processed.
 */
package cn.tallenia.spark_core.animation.parallel_graph.serialization

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlin.jvm.JvmStatic
import net.minecraft.resources.ResourceLocation
import org.slf4j.LoggerFactory
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

object LegacySparkGraphMigrationTool {
    private val LOGGER = LoggerFactory.getLogger(LegacySparkGraphMigrationTool::class.java)

    private val PRETTY_GSON: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .setPrettyPrinting()
        .create()

    @JvmStatic
    fun main(args: Array<String>) {
        // Requires an input path and an output root, plus an optional format version. Any other
        // argument count fails before any file is read.
        check(args.size in 2..3) {
            "Usage: LegacySparkGraphMigrationTool <legacy-graphs-path> <output-blueprints-root> [formatVersion]"
        }

        val input = Path.of(args[0])
        val outputRoot = Path.of(args[1])
        // A missing or non-numeric third argument falls back to format version 5.
        val formatVersion = args.getOrNull(2)?.toIntOrNull() ?: 5
        val migrated = migratePath(input, outputRoot, formatVersion)
        LOGGER.info("Legacy spark graph migration finished: {} file(s) written to {}", migrated, outputRoot)
    }

    fun migratePath(input: Path, outputRoot: Path, formatVersion: Int = 5): Int {
        require(Files.exists(input)) { "Input path does not exist: $input" }

        val files = if (Files.isDirectory(input)) {
            // A directory is walked recursively for regular files ending in .json in any letter
            // case. The list is built before the stream closes.
            Files.walk(input).use { stream ->
                stream
                    .filter { Files.isRegularFile(it) && it.extension.equals("json", ignoreCase = true) }
                    .toList()
            }
        } else {
            listOf(input)
        }

        var migrated = 0
        files.forEach { inputFile ->
            val target = migrateFile(inputFile, outputRoot, formatVersion)
            LOGGER.info("Migrated {} -> {}", inputFile, target)
            // Only files written without error are counted, because an exception leaves the loop.
            migrated++
        }
        return migrated
    }

    fun migrateFile(inputFile: Path, outputRoot: Path, formatVersion: Int = 5): Path {
        // A file that parses but whose root is not a JSON object, such as an array, is rejected.
        val root = Files.newBufferedReader(inputFile, StandardCharsets.UTF_8).use(JsonParser::parseReader) as? JsonObject
            ?: error("Legacy graph must be a JSON object: $inputFile")
        val id = readLegacyGraphId(root, inputFile)
        val definition = LegacySparkGraphImport.parse(id, root)
        val blueprint = SparkGraphAssetCodec.encode(
            definition = definition,
            assetIdOverride = id,
            formatVersion = formatVersion,
            assetVersion = 0L
        )
        // The id sets the output location. For example, "spark:combat/idle" is written to
        // outputRoot/spark/combat/idle.json, replacing any existing file there.
        val targetFile = outputRoot.resolve(id.namespace).resolve("${id.path}.json")
        targetFile.parent?.let(Files::createDirectories)
        Files.writeString(targetFile, PRETTY_GSON.toJson(blueprint), StandardCharsets.UTF_8)
        return targetFile
    }

    private fun readLegacyGraphId(root: JsonObject, inputFile: Path): ResourceLocation {
        val raw = root.get("id")
        // A number or object in "id" is reported the same way as a missing id.
        if (raw == null || !raw.isJsonPrimitive || !raw.asJsonPrimitive.isString) {
            error("Legacy graph file missing id: $inputFile")
        }
        val rawId = raw.asString
        // A parse failure is rethrown with only the raw id and the file name.
        return try {
            ResourceLocation.parse(rawId)
        } catch (e: Exception) {
            error("Legacy graph file has invalid id '$rawId': ${inputFile.name}")
        }
    }
}
