/*
 * Attaches parallel animation graphs to an entity's AnimController in three cases: when an entity
 * joins a level, when its model changes, and when bindExplicitGraph is called directly. Each path
 * finds a graph definition in GraphRegistry and checks it against the model's origin. It then
 * either reuses the controller's existing graph controller or builds a client or server one based
 * on the level side. Finally it switches that controller to the graph and turns on parallel-graph
 * mode. On failure the event paths reset root motion through onTeleport and turn parallel-graph
 * mode off; a set shared across calls limits the missing-graph warning to one per model index.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.debug.PreviewStateRegistry
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphValidationException
import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphValidator
import cn.tallenia.spark_core.event.ModelChangeEvent
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import org.slf4j.LoggerFactory
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * 并行动画图与 [cn.tallenia.spark_core.animation.anim.AnimController] 的自动绑定入口
 */
@EventBusSubscriber(bus = EventBusSubscriber.Bus.GAME)
object GraphAnimControllerBinding {
    private val LOGGER = LoggerFactory.getLogger(GraphAnimControllerBinding::class.java)
    /**
     * Holds the model indexes that logMissingGraphOnce has already reported. It is backed by a
     * ConcurrentHashMap, so events on different threads can add to it at the same time, and
     * nothing in this object ever removes an entry.
     */
    private val missingGraphWarned = Collections.newSetFromMap(ConcurrentHashMap<ModelIndex, Boolean>())

    /**
     * Binds the graph with this id even when GraphRegistry.findGraphFor would not match it. It
     * returns false if the animatable is not an Entity, has no model, the id is not registered,
     * validation fails, the constructor throws IllegalStateException, or switchGraph refuses.
     * Unlike the event handlers, this method never resets root motion or turns off an existing
     * graph when it fails.
     */
    fun bindExplicitGraph(animatable: IAnimatable<*>, graphId: ResourceLocation): Boolean {
        val entity = animatable.animatable as? Entity ?: return false
        val model = animatable.modelController.model ?: return false
        val definition = GraphRegistry.get(graphId) ?: run {
            LOGGER.error("Explicit graph definition not found: entity={} graph={}", entity, graphId)
            return false
        }

        try {
            GraphValidator.validateWithModel(definition, model.origin)
        } catch (e: GraphValidationException) {
            LOGGER.error("Explicit graph validation failed: entity={} model={} graph={}: {}", entity, model.index, graphId, e.message)
            return false
        }

        val animController = animatable.animController
        // Reuses the controller that is already attached. Otherwise it picks the client
        // implementation only when the level is known and is client side, so a null level gets the
        // server controller.
        val controller = animController.graphAnimController ?: try {
            if (animatable.animLevel?.isClientSide == true) {
                ClientGraphAnimController(animController)
            } else {
                ServerGraphAnimController(animController)
            }
        } catch (e: IllegalStateException) {
            LOGGER.error("Explicit graph controller creation failed: entity={} graph={}: {}", entity, graphId, e.message)
            return false
        }

        if (!controller.switchGraph(graphId)) {
            LOGGER.error("Explicit graph switch failed: entity={} model={} graph={}", entity, model.index, graphId)
            return false
        }
        // Only Player entities ask for an immediate warmup of the graph they just switched to.
        if (entity is Player) {
            controller.requestImmediateGraphSwitchWarmup()
        }
        // Parallel mode is turned on last, after a successful switch, so this path never enables a
        // controller whose switch failed.
        animController.enableParallelGraph(controller)
        return true
    }

    @SubscribeEvent
    fun onEntityJoin(event: EntityJoinLevelEvent) {
        val entity = event.entity
        val animatable = entity as? IEntityAnimatable<*> ?: return
        if (GraphAutoBindingSuppression.isSuppressed(entity)) {
            disableGraphIfPresent(animatable)
            return
        }
        val model = animatable.modelController.model ?: return
        val index = model.index
        val animController = animatable.animController
        val existing = animController.graphAnimController

        // A controller that already has a graph instance is simply turned back on, with no lookup
        // or validation, so the entity keeps whatever graph it had.
        if (existing?.graphInstance != null) {
            animController.enableParallelGraph(existing)
            return
        }

        // The lookup goes by model index. If nothing matches, the warning is logged once per
        // index, and an attached controller is removed after resetting root motion.
        val definition = GraphRegistry.findGraphFor(index)
        if (definition == null) {
            logMissingGraphOnce(index, "EntityJoin")
            if (animController.graphAnimController != null) {
                LOGGER.debug(
                    "实体 {} 模型 {} 未找到匹配的 ParallelGraphDefinition, 清理当前动画图",
                    entity,
                    index,
                )
                resetRootMotionState(animController)
                animController.disableParallelGraph()
            }
            return
        }

        try {
            GraphValidator.validateWithModel(definition, model.origin)
        } catch (e: GraphValidationException) {
            LOGGER.error(
                "实体 {} 模型 {} 首次绑定并行图 {} 时验证失败: {}",
                entity,
                index,
                definition.id,
                e.message,
            )
            // Each validation error is logged on its own line with its type, message and node id
            // before the graph is turned off.
            e.errors.forEach {
                LOGGER.error("  - {}: {} (nodeId={})", it.type, it.message, it.nodeId)
            }
            disableGraphAfterValidationFailure(animController, "EntityJoin validation failed")
            return
        }

        // If the level is missing, the code treats it as server side.
        val isClientSide = animatable.animLevel?.isClientSide ?: false

        // An existing controller is switched to the found definition only when it has no current
        // graph id, and is then turned on. A preview graph is left as it is while
        // PreviewStateRegistry reports a preview for this entity id.
        if (existing != null) {
            val currentDef = existing.graphInstance?.definition
            // The "preview" metadata counts only when it is the String "true"; any other type or
            // value means the graph is not a preview.
            val isPreviewGraph = currentDef?.metadata?.get("preview") as? String == "true"
            if (isPreviewGraph && PreviewStateRegistry.isPreviewActive(entity.id)) {
                LOGGER.debug("实体 {} 当前处于预览图，跳过自动绑定", entity)
                return
            }
            val currentId = existing.graphInstance?.definition?.id
            if (currentId == null) {
                val ok = existing.switchGraph(definition.id)
                if (!ok) {
                    LOGGER.error(
                        "实体 {} 切换并行图失败: graphId={} modelIndex={} side={}",
                        entity,
                        definition.id,
                        index,
                        if (isClientSide) "CLIENT" else "SERVER",
                    )
                    disableGraphAfterValidationFailure(animController, "EntityJoin graph switch failed")
                    return
                }
                LOGGER.debug("实体 {} 为模型 {} 切换 ParallelGraphDefinition -> {}", entity, index, definition.id)
            }
            animController.enableParallelGraph(existing)
        } else {
            // If creation fails, the method just returns, because there is no controller to turn
            // off in this branch.
            val controller = try {
                if (isClientSide) {
                    ClientGraphAnimController(animController)
                } else {
                    ServerGraphAnimController(animController)
                }
            } catch (e: IllegalStateException) {
                LOGGER.error("实体 {} 为模型 {} 创建 ParallelGraph 控制器失败: {}", entity, index, e.message)
                return
            }

            // If the switch fails on a new controller, that controller is thrown away and never
            // turned on.
            val ok = controller.switchGraph(definition.id)
            if (!ok) {
                LOGGER.error(
                    "实体 {} 为模型 {} 创建并行图实例失败: graphId={} side={}",
                    entity,
                    index,
                    definition.id,
                    if (isClientSide) "CLIENT" else "SERVER",
                )
                return
            }
            LOGGER.debug(
                "实体 {} 为模型 {} 绑定 ParallelGraphDefinition {} (side={})",
                entity,
                index,
                definition.id,
                if (isClientSide) "CLIENT" else "SERVER",
            )
            animController.enableParallelGraph(controller)
        }
    }

    @SubscribeEvent
    fun onModelChange(event: ModelChangeEvent) {
        val animatable = event.animatable
        val animController = animatable.animController
        val existing = animController.graphAnimController
        if (existing?.isModelPromotionInProgress == true) {
            return
        }
        // The pending rebind id is used up before the suppression, null-model and preserve checks.
        // So it is lost even when one of those checks returns early.
        val graphIdForModelChangeRebind = existing?.consumeGraphIdForModelChangeRebind()

        val newModel = event.newModel
        val entity = animatable.animatable as? Entity
        if (entity != null && GraphAutoBindingSuppression.isSuppressed(entity)) {
            disableGraphIfPresent(animatable)
            return
        }

        // A null new model means the model was cleared, so any graph is turned off.
        if (newModel == null) {
            disableGraphIfPresent(animatable)
            return
        }

        // When preserving, the current graph stays and the method skips validation and the root
        // motion reset.
        if (existing?.shouldPreserveGraphDuringModelChange() == true) {
            LOGGER.debug("实体 {} 当前处于预览图，跳过自动切换", animatable.animatable)
            return
        }

        val index = newModel.index
        // A pending rebind id takes priority over the index lookup. For example, if the pending id
        // A is no longer registered, get returns null and the method falls back to
        // findGraphFor(index).
        val definition = graphIdForModelChangeRebind?.let { GraphRegistry.get(it) }
            ?: GraphRegistry.findGraphFor(index)
        if (definition == null) {
            logMissingGraphOnce(index, "ModelChange")
            if (animController.graphAnimController != null) {
                resetRootMotionState(animController)
                LOGGER.debug("模型 {} 未找到匹配的 ParallelGraphDefinition, 清理当前动画图", index)
                animController.disableParallelGraph()
            }
            return
        }

        try {
            GraphValidator.validateWithModel(definition, newModel.origin)
        } catch (e: GraphValidationException) {
            LOGGER.error("模型 {} 绑定并行图 {} 时验证失败: {}", index, definition.id, e.message)
            e.errors.forEach {
                LOGGER.error("  - {}: {} (nodeId={})", it.type, it.message, it.nodeId)
            }
            disableGraphAfterValidationFailure(animController, "ModelChange validation failed")
            return
        }

        // 模型确认可切换后，清空旧 root motion 残留
        resetRootMotionState(animController)

        val isClientSide = animatable.animLevel?.isClientSide ?: false

        if (existing != null) {
            val currentId = existing.graphInstance?.definition?.id
            // The switch happens only when the ids differ. If the id is the same, the existing
            // instance is kept, but it is still turned on and players still get a warmup.
            if (currentId != definition.id) {
                val ok = existing.switchGraph(definition.id)
                if (!ok) {
                    LOGGER.error(
                        "切换并行图失败: graphId={} modelIndex={} side={}",
                        definition.id,
                        index,
                        if (isClientSide) "CLIENT" else "SERVER",
                    )
                    disableGraphAfterValidationFailure(animController, "ModelChange graph switch failed")
                    return
                }
                LOGGER.debug("为模型 {} 切换 ParallelGraphDefinition -> {}", index, definition.id)
            }
            if (entity is Player) {
                existing.requestImmediateGraphSwitchWarmup()
            }
            animController.enableParallelGraph(existing)
        } else {
            val controller = try {
                if (isClientSide) {
                    ClientGraphAnimController(animController)
                } else {
                    ServerGraphAnimController(animController)
                }
            } catch (e: IllegalStateException) {
                LOGGER.error("为模型 {} 创建 ParallelGraph 控制器失败: {}", index, e.message)
                return
            }

            val ok = controller.switchGraph(definition.id)
            if (!ok) {
                LOGGER.error(
                    "为模型 {} 创建并行图实例失败: graphId={} side={}",
                    index,
                    definition.id,
                    if (isClientSide) "CLIENT" else "SERVER",
                )
                return
            }
            if (entity is Player) {
                // 玩家立即对新图做 warmup
                controller.requestImmediateGraphSwitchWarmup()
            }
            LOGGER.debug(
                "为模型 {} 绑定 ParallelGraphDefinition {} (side={})",
                index,
                definition.id,
                if (isClientSide) "CLIENT" else "SERVER",
            )
            animController.enableParallelGraph(controller)
        }
    }

    /**
     * Resets root motion and turns off parallel mode only when a graph controller is attached;
     * otherwise it does nothing.
     */
    private fun disableGraphIfPresent(animatable: IAnimatable<*>) {
        val controller = animatable.animController
        if (controller.graphAnimController != null) {
            SparkCore.LOGGER.debug("模型被清空, 关闭并行图模式: animatable={}", animatable.javaClass.name)
            resetRootMotionState(controller)
            controller.disableParallelGraph()
        }
    }

    /**
     * Root motion is cleared by calling onTeleport.
     */
    private fun resetRootMotionState(animController: AnimController) {
        animController.onTeleport()
    }

    /**
     * Unlike disableGraphIfPresent, this always resets root motion, and only turns the graph off
     * if a controller is attached. The reason text appears only in the debug log.
     */
    private fun disableGraphAfterValidationFailure(animController: AnimController, reason: String) {
        resetRootMotionState(animController)
        if (animController.graphAnimController != null) {
            LOGGER.debug("{}; disabling current ParallelGraph controller", reason)
            animController.disableParallelGraph()
        }
    }

    /**
     * Set.add returns false for an index it has already seen, so only the first call for each
     * index gets past this line. For example, two entities with the same model that join one after
     * another produce a single warning. The registry scan below therefore runs once per index.
     */
    private fun logMissingGraphOnce(modelIndex: ModelIndex, context: String) {
        if (!missingGraphWarned.add(modelIndex)) return

        val allGraphIds = GraphRegistry.getAllGraphIds()
        // mapNotNull drops any id for which get returns null, so the match count may cover fewer
        // graphs than the loaded count shows.
        val definitions = allGraphIds.mapNotNull(GraphRegistry::get)
        // Counts the graphs whose skeletonId equals the model location, to help tell a wrong
        // model_index apart from a wrong skeleton id.
        val skeletonMatches = definitions.count { it.skeletonId == modelIndex.location }

        LOGGER.warn(
            "[{}] 未找到匹配的 ParallelGraphDefinition: modelIndex={}, skeletonId={}. " +
                "已加载图数量={}, 同 skeletonId 匹配数量={}. " +
                "请检查图的 metadata.model_index 或 skeleton_id 是否与模型一致。",
            context,
            modelIndex.toString(),
            modelIndex.location,
            allGraphIds.size,
            skeletonMatches,
        )
        // This check means the joined id list is only built when debug logging is on.
        if (LOGGER.isDebugEnabled) {
            LOGGER.debug("已注册图列表: {}", allGraphIds.joinToString(", "))
        }
    }

    private fun elapsedMillisSince(startNanos: Long): Long {
        return ((System.nanoTime() - startNanos).coerceAtLeast(0L)) / 1_000_000L
    }
}
