/*
 * Keeps a process-wide, thread-safe set of GraphAnimController instances that callers add and
 * remove explicitly. Every read goes through snapshot(), which first drops controllers whose
 * isRegistryActive is false and then returns a copy, so all and getAllUsing work on a detached set
 * and never see later changes.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * 全局注册表：查询所有正在运行的 GraphAnimController。
 * 不再活跃的控制器在每次快照时被清理。
 */
object GraphAnimControllerRegistry {
    private val logger: Logger =
        LoggerFactory.getLogger(GraphAnimControllerRegistry::class.java)
    // 强引用持有，失效的控制器由 snapshot() 清理。
    private val controllers: MutableSet<GraphAnimController> =
        Collections.newSetFromMap(ConcurrentHashMap())

    fun register(controller: GraphAnimController) { controllers.add(controller) }
    fun unregister(controller: GraphAnimController) { controllers.remove(controller) }

    val all: Set<GraphAnimController>
        get() = snapshot()

    /**
     * 返回当前所有使用指定图的控制器。
     */
    fun getAllUsing(graphId: ResourceLocation): List<GraphAnimController> =
        snapshot().filter { it.graphInstance?.definition?.id == graphId }

    private fun snapshot(): Set<GraphAnimController> {
        val before = controllers.size
        controllers.removeIf { !it.isRegistryActive }
        // Pruned count comes from the size before and after removeIf, e.g. 5 before and 3 after
        // logs 2; nothing is logged when it is zero.
        val removed = before - controllers.size
        if (removed > 0) {
            logger.debug("GraphAnimControllerRegistry: pruned {} inactive controllers", removed)
        }
        return controllers.toSet()
    }
}
