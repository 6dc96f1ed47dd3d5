/*
 * Walks every controller in GraphAnimControllerRegistry, keeps those that pass an affected
 * predicate and a side filter, and asks each one to switchGraph to its current graph id so that it
 * is rebuilt from the registry's latest definition. Controllers of client-level entities in a
 * client distribution are rebuilt through ClientGraphRuntimeReloadDispatcher; all others are
 * rebuilt on the calling thread. The count of rebuilds that succeeded is logged and returned.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.neoforged.fml.loading.FMLEnvironment
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 运行中的图控制器刷新：按图 ID 或全部重建控制器的图实例，使其使用注册表中的最新定义。
 */
object GraphRuntimeReloader {
    private val logger: Logger = LoggerFactory.getLogger(GraphRuntimeReloader::class.java)

    /** 要刷新的一侧：客户端、服务端或两侧。 */
    enum class RuntimeSide { CLIENT, SERVER, BOTH }

    /**
     * 刷新使用该图（作为主图或 RigPass 图）的控制器，返回重建成功的数量。
     */
    fun refreshControllersAffectedByGraph(
        graphId: ResourceLocation,
        reason: String,
        side: RuntimeSide = RuntimeSide.BOTH,
    ): Int = refresh(reason, side) { controller ->
        val definition = controller.graphInstance?.definition
        // A controller with no graph instance never matches, because a null id is not equal to
        // graphId.
        definition?.id == graphId || definition?.rigPassGraphId == graphId
    }

    /**
     * 刷新所有运行中的控制器，返回重建成功的数量。
     */
    fun refreshAllControllers(reason: String, side: RuntimeSide = RuntimeSide.BOTH): Int =
        refresh(reason, side) { true }

    private fun refresh(reason: String, side: RuntimeSide, affected: (GraphAnimController) -> Boolean): Int {
        var rebuilt = 0
        for (controller in GraphAnimControllerRegistry.all) {
            if (!affected(controller) || !matchesSide(controller, side)) continue
            // The controller switches to its own main graph id, not to the id that was asked for,
            // so a rig-pass match rebuilds the main graph that uses it.
            val graphId = controller.graphInstance?.definition?.id ?: continue
            val clientSide = (controller.animatable.animatable as? Entity)?.level()?.isClientSide == true
            if (FMLEnvironment.dist.isClient && clientSide) {
                // A client entity's graph is swapped on the client thread; only a rebuild that ran at once is counted.
                var rebuiltNow = false
                ClientGraphRuntimeReloadDispatcher.execute { rebuiltNow = controller.switchGraph(graphId) }
                if (rebuiltNow) rebuilt++
            } else if (controller.switchGraph(graphId)) rebuilt++
        }
        logger.debug("GraphRuntimeReloader: reason={} side={} rebuilt={}", reason, side, rebuilt)
        return rebuilt
    }

    private fun matchesSide(controller: GraphAnimController, side: RuntimeSide): Boolean {
        if (side == RuntimeSide.BOTH) return true
        // An animatable that is not an entity, or has no level, passes either single-side filter.
        val clientSide = (controller.animatable.animatable as? Entity)?.level()?.isClientSide ?: return true
        return clientSide == (side == RuntimeSide.CLIENT)
    }
}
