/*
 * Puts a freshly reloaded graph definition into `GraphRegistry`. It asks `GraphRuntimeReloader` to
 * refresh the affected controllers only when the hot-reload system property is set.
 */
package cn.tallenia.spark_core.animation.parallel_graph.serialization

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphRuntimeReloader
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry

import net.minecraft.resources.ResourceLocation

import org.slf4j.Logger

/**
 * 图定义热重载监听。
 *
 * 把新定义替换到 [GraphRegistry]，并在热重载开启时通知引用该 graph 的控制器刷新。
 *
 * 默认关闭，通过 `-Dspark.graph.hot_reload=true` JVM 属性开启。
 */
object GraphHotReloadWatcher {

    private val LOGGER: Logger = SparkCore.LOGGER

    /**
     * The property is read again on every access, so changing it at runtime affects the next
     * reload. `Boolean.getBoolean` is true only for the text "true", ignoring case.
     */
    private val hotReloadEnabled: Boolean
        get() = java.lang.Boolean.getBoolean("spark.graph.hot_reload")

    /**
     * 处理单个 graph 定义重载完成事件。
     *
     * 定义总是替换进 [GraphRegistry]；只有热重载开启时才会通知引用方重建。
     *
     * @param definition 新定义。
     */
    fun onDefinitionReloaded(definition: ParallelGraphDefinition) {
        val graphId = definition.id
        // The replacement comes before the flag check, so the registry holds the newest definition
        // even when running instances are left alone.
        GraphRegistry.replace(graphId, definition)
        if (!hotReloadEnabled) {
            LOGGER.debug(
                "GraphHotReloadWatcher: 热重载已禁用, 已替换定义但不会重建现有实例: {}",
                graphId,
            )
            return
        }
        notifyInstancesRebuild(graphId)
    }

    /**
     * 通过 [GraphRuntimeReloader] 刷新受 [graphId] 影响的控制器。
     */
    fun notifyInstancesRebuild(graphId: ResourceLocation) {
        // The reason passed along is the graph id prefixed with `graph_hot_reload:`.
        GraphRuntimeReloader.refreshControllersAffectedByGraph(graphId, "graph_hot_reload:$graphId")
    }
}
