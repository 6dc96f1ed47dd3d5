/*
 * Loads parallel graph definitions from pack JSON files in three phases. onStart registers the
 * builtin nodes, remembers which graph ids the previous pack load supplied, and clears the staging
 * maps. read parses each file and stages its definition and pack source; a later file with the
 * same id replaces an earlier one. onFinish moves the staged set into the metadata and graph
 * registries and passes the hot reload watcher the definitions that differ from the ones already
 * registered. Overlay entries come from a per-module folder under the level root.
 */
package cn.tallenia.spark_core.pack.modules

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistryMetadata
import cn.tallenia.spark_core.animation.parallel_graph.registry.ParallelGraphBuiltinNodes
import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphDefinitionParser
import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphHotReloadWatcher
import cn.tallenia.spark_core.pack.graph.SparkPackage
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger

class ParallelGraphModule : SparkPackModule {
    override val id: String = "spark_graphs"

    /**
     * Keyed by graph id in read order; writing an id again replaces its value but keeps its first
     * position.
     */
    private val pendingGraphs = linkedMapOf<ResourceLocation, ParallelGraphDefinition>()
    private val pendingSources = linkedMapOf<ResourceLocation, GraphRegistryMetadata.GraphSource.Pack>()
    /**
     * Captured before staging begins. read uses it to tell graphs from earlier pack loads apart
     * from other registered graphs, and onFinish passes it to GraphRegistry.replacePackSnapshot.
     */
    private var previousPackGraphIds = emptySet<ResourceLocation>()

    override fun onStart(isClientSide: Boolean) {
        val logger: Logger = SparkCore.logger("并行图拓展包")
        logger.info("开始读取并行图定义…")
        ParallelGraphBuiltinNodes.registerAll()
        previousPackGraphIds = GraphRegistryMetadata.getPackGraphIds()
        pendingGraphs.clear()
        pendingSources.clear()
    }

    override fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: SparkPackage, isClientSide: Boolean) {
        if (!fileName.endsWith(".json")) return

        val json: JsonElement = JsonParser.parseString(String(content, StandardCharsets.UTF_8))
        val graph = GraphDefinitionParser.parse(null, json)
        // Overrides either a graph from an earlier pack in this load or a non-pack graph already registered
        val isOverride = pendingGraphs.containsKey(graph.id) ||
            (graph.id !in previousPackGraphIds && GraphRegistry.contains(graph.id))
        pendingGraphs[graph.id] = graph
        pendingSources[graph.id] = GraphRegistryMetadata.GraphSource.Pack(pack.meta.id.toString(), id)
        SparkCore.logger("并行图拓展包").debug("从 pack 加载图定义: ${graph.id}${if (isOverride) " [覆盖已有图]" else ""}")
    }

    override fun onFinish(isClientSide: Boolean) {
        GraphRegistryMetadata.replacePackSnapshot(pendingSources)
        // Definitions whose file content changed since the last load are handed to the hot
        // reload watcher once the new snapshot is registered.
        val changedGraphs = pendingGraphs.values.filter { graph -> GraphRegistry.get(graph.id)?.let { it != graph } == true }
        GraphRegistry.replacePackSnapshot(previousPackGraphIds, pendingGraphs.values)
        changedGraphs.forEach(GraphHotReloadWatcher::onDefinitionReloaded)
        val graphIds = GraphRegistry.getAllGraphIds()
        SparkCore.logger("并行图拓展包").info(buildString {
            appendLine()
            appendLine("已注册并行图定义 ${graphIds.size} 个:")
            graphIds.forEach { appendLine(" - $it") }
        })
    }

    override fun collectOverlayEntries(context: SparkPackModule.OverlayCollectContext): Map<String, ByteArray> {
        val logger = SparkCore.logger("并行图拓展包")
        val levelRoot = context.levelRoot ?: return emptyMap()
        // Entries are read from levelRoot/mgmc_blueprints/spark_graphs and keyed by their path
        // inside that folder.
        val baseDir = levelRoot.resolve("mgmc_blueprints").resolve(id)
        return OverlayEntryScanner.collectJsonFiles(baseDir, "mgmc", logger)
    }
}
