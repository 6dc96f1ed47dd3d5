/*
 * Lets the server preview an animation asset on one entity by swapping that entity's graph
 * controller onto a temporary graph, and later switching it back. startPreview records, per entity
 * id, the graph to return to and the requested asset. For a blend space or state machine node it
 * builds a one-off definition, registers it in GraphRegistry, switches to it and sends the new
 * graph id to tracking clients. updatePreview either rebuilds the blend space graph from an edited
 * definition or only pushes new x/y coordinates. stopPreview does nothing unless startPreview or
 * updatePreview has first stored a return graph for that entity.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.sync

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.debug.PreviewStateRegistry
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ConnectionDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.NodeDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParameterDef
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParameterType
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortReference
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.sync.AnimGraphSyncPayload
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.server.ServerLifecycleHooks
import java.util.concurrent.ConcurrentHashMap

internal object ServerPreviewBridge {

    /**
     * Lets updatePreview fall back to the last requested type and asset id when the caller sends
     * them blank.
     */
    private data class PreviewState(
        val assetId: String,
        val assetType: String,
        val sourceGraphId: ResourceLocation?
    )

    /**
     * The graph stopPreview switches back to. It is only filled with putIfAbsent, so repeated
     * previews keep the first recorded graph until stopPreview removes it.
     */
    private val previewOriginalGraphIds = ConcurrentHashMap<Int, ResourceLocation>()
    /**
     * Overwritten on every startPreview call and removed only by stopPreview.
     */
    private val previewStates = ConcurrentHashMap<Int, PreviewState>()

    fun startPreview(
        entityId: Int,
        assetType: String,
        assetId: String,
        sourceGraphId: ResourceLocation?,
        blendSpaceDefinition: BlendSpaceDefinition?,
        initialX: Float?,
        initialY: Float?
    ) {
        /**
         * A missing server, entity, controller or graph instance makes the whole call a no-op, and
         * no state is recorded.
         */
        val controller = resolveController(entityId) ?: return
        val instance = controller.graphInstance ?: return
        val currentDefinition = instance.definition
        // When already previewing, restore to the graph the preview was built from
        val originalGraphId = if (currentDefinition.metadata["preview"] == "true") {
            // If the preview graph has no source_graph entry, or the entry does not parse, the
            // current preview graph's own id is used instead.
            currentDefinition.metadata["source_graph"]?.let {
                runCatching { ResourceLocation.parse(it) }.getOrDefault(currentDefinition.id)
            } ?: currentDefinition.id
        } else {
            currentDefinition.id
        }
        /**
         * The type is normalised, so " blend_space " selects the BLEND_SPACE branch. An unknown
         * type still records state below but switches nothing.
         */
        val previewType = assetType.trim().uppercase()
        /**
         * Keeps an id that is already stored, so a second preview started during an active one
         * still returns to the first graph.
         */
        previewOriginalGraphIds.putIfAbsent(entityId, originalGraphId)
        previewStates[entityId] = PreviewState(assetId, previewType, sourceGraphId)
        /**
         * The registry and state maps are updated before any branch runs, so they stay set even
         * when a branch returns early.
         */
        PreviewStateRegistry.setPreview(entityId, previewType, assetId)
        when (previewType) {
            "BLEND_SPACE" -> {
                // A source graph id that is not registered is ignored, and the preview builds on
                // the recorded original graph instead.
                val baseGraphId = sourceGraphId?.takeIf { GraphRegistry.contains(it) } ?: originalGraphId
                val baseDefinition = GraphRegistry.get(baseGraphId) ?: instance.definition
                // A definition supplied by the caller takes precedence over the copy stored in the
                // base graph. With neither, the method returns with state already recorded.
                val blendSpace = blendSpaceDefinition ?: baseDefinition.findBlendSpace(assetId) ?: return
                val previewGraphId = previewGraphId(baseGraphId, blendSpace.id)
                val previewDefinition = buildBlendSpacePreviewDefinition(baseDefinition, previewGraphId, blendSpace)
                // Replacing an existing id makes a re-sent or edited blend space take effect under
                // the same stable preview id.
                if (!GraphRegistry.contains(previewGraphId)) {
                    GraphRegistry.register(previewDefinition)
                } else {
                    GraphRegistry.replace(previewGraphId, previewDefinition)
                }
                val currentInstanceDefinition = controller.graphInstance?.definition
                val isPreviewGraph = currentInstanceDefinition?.metadata?.get("preview") == "true"
                // When the entity already shows this blend space, only the coordinates are reset.
                // There is no switch and no sync payload.
                if (isPreviewGraph && currentInstanceDefinition?.metadata?.get("blend_space_id") == blendSpace.id) {
                    val (defaultX, defaultY) = resolveInitialBlendSpacePoint(blendSpace, initialX, initialY)
                    controller.setGraphParameter("preview_x", defaultX)
                    controller.setGraphParameter("preview_y", defaultY)
                    return
                }
                // Parameters are set and clients notified only when the switch succeeds.
                if (controller.switchGraph(previewGraphId)) {
                    val (defaultX, defaultY) = resolveInitialBlendSpacePoint(blendSpace, initialX, initialY)
                    controller.setGraphParameter("preview_x", defaultX)
                    controller.setGraphParameter("preview_y", defaultY)
                    notifyGraphSwitched(controller, previewGraphId, mapOf("preview_x" to defaultX, "preview_y" to defaultY))
                }
            }
            "GRAPH" -> {
                // Here assetId names a whole graph. If it cannot be parsed as a resource location,
                // the call returns without switching.
                val graphId = runCatching { ResourceLocation.parse(assetId) }.getOrNull() ?: return
                val currentGraphId = controller.graphInstance?.definition?.id
                if (currentGraphId != graphId) {
                    controller.switchGraph(graphId)
                    notifyGraphSwitched(controller, graphId, emptyMap())
                }
            }
            "STATE_MACHINE" -> {
                val baseGraphId = sourceGraphId?.takeIf { GraphRegistry.contains(it) } ?: originalGraphId
                val baseDefinition = GraphRegistry.get(baseGraphId) ?: return
                // Here assetId is a node id inside the base graph. The node must use the state
                // machine implementation and carry a machine parameter, or nothing is switched.
                val stateMachineNode = baseDefinition.nodes.firstOrNull { it.id == assetId } ?: return
                if (stateMachineNode.implId != "sparkcore:state_machine") return
                if (!stateMachineNode.defaultParams.containsKey("machine")) return
                val previewGraphId = previewStateMachineGraphId(baseGraphId, stateMachineNode.id)
                val previewDefinition = buildStateMachinePreviewDefinition(baseDefinition, previewGraphId, stateMachineNode)
                if (!GraphRegistry.contains(previewGraphId)) {
                    GraphRegistry.register(previewDefinition)
                } else {
                    GraphRegistry.replace(previewGraphId, previewDefinition)
                }
                val currentGraphId = controller.graphInstance?.definition?.id
                if (currentGraphId != previewGraphId && controller.switchGraph(previewGraphId)) {
                    notifyGraphSwitched(controller, previewGraphId, emptyMap())
                }
            }
        }
    }

    fun updatePreview(
        entityId: Int,
        assetType: String,
        assetId: String,
        x: Float?,
        y: Float?,
        blendSpaceDefinition: BlendSpaceDefinition?
    ) {
        val controller = resolveController(entityId) ?: return
        val state = previewStates[entityId]
        // With a blank type and no stored state this resolves to "", which matches neither branch,
        // so the call does nothing.
        val resolvedType = assetType.trim().ifBlank { state?.assetType ?: "" }.uppercase()
        val resolvedAssetId = assetId.ifBlank { state?.assetId ?: "" }
        if (resolvedType == "BLEND_SPACE" && blendSpaceDefinition != null) {
            val currentDefinition = controller.graphInstance?.definition
            // Base graph lookup order: the stored source id, then the current graph's source_graph
            // metadata, then the current graph's own id.
            val baseGraphId = state?.sourceGraphId
                ?: currentDefinition?.metadata?.get("source_graph")?.let { runCatching { ResourceLocation.parse(it) }.getOrNull() }
                ?: currentDefinition?.id
                ?: return
            val baseDefinition = GraphRegistry.get(baseGraphId) ?: currentDefinition ?: return
            // The preview id is keyed by the resolved asset id, while the built definition takes
            // its blend_space_id metadata from the supplied definition.
            val previewGraphId = previewGraphId(baseGraphId, resolvedAssetId)
            val previewDefinition = buildBlendSpacePreviewDefinition(baseDefinition, previewGraphId, blendSpaceDefinition)
            if (!GraphRegistry.contains(previewGraphId)) {
                GraphRegistry.register(previewDefinition)
            } else {
                GraphRegistry.replace(previewGraphId, previewDefinition)
            }
            val isPreviewGraph = currentDefinition?.metadata?.get("preview") == "true"
            // A switch happens only when the entity is not already showing this asset. Otherwise
            // the definition is replaced in the registry without switching.
            if (!isPreviewGraph || currentDefinition?.metadata?.get("blend_space_id") != resolvedAssetId) {
                val currentGraphId = currentDefinition?.id ?: baseGraphId
                // If the entity was not previewing, the graph it had before this switch becomes
                // the one stopPreview restores.
                previewOriginalGraphIds.putIfAbsent(entityId, currentGraphId)
                if (controller.switchGraph(previewGraphId)) {
                    val (defaultX, defaultY) = resolveInitialBlendSpacePoint(blendSpaceDefinition, x, y)
                    controller.setGraphParameter("preview_x", defaultX)
                    controller.setGraphParameter("preview_y", defaultY)
                    notifyGraphSwitched(controller, previewGraphId, mapOf("preview_x" to defaultX, "preview_y" to defaultY))
                }
            }
        }
        // The definition is read again because a switch may just have happened. Coordinates are
        // applied only while the current graph previews this same asset, and are silently ignored
        // otherwise.
        if (resolvedType == "BLEND_SPACE" && x != null && y != null) {
            val def = controller.graphInstance?.definition ?: return
            val isPreviewGraph = def.metadata["preview"] == "true" && def.metadata["blend_space_id"] == resolvedAssetId
            if (isPreviewGraph) {
                controller.setGraphParameter("preview_x", x)
                controller.setGraphParameter("preview_y", y)
            }
            return
        }
    }

    fun stopPreview(entityId: Int) {
        val controller = resolveController(entityId) ?: return
        // Without a stored return graph this returns early, leaving previewStates and
        // PreviewStateRegistry untouched. Generated preview definitions stay registered in
        // GraphRegistry.
        val originalGraphId = previewOriginalGraphIds.remove(entityId) ?: return
        previewStates.remove(entityId)
        PreviewStateRegistry.clearPreview(entityId)
        val currentGraphId = controller.graphInstance?.definition?.id
        // If the entity is already on the original graph, no switch or sync happens. Clients are
        // notified only after a successful switch.
        if (currentGraphId != originalGraphId && controller.switchGraph(originalGraphId)) {
            notifyGraphSwitched(controller, originalGraphId, emptyMap())
        }
    }

    /**
     * Searches every loaded level for the entity id and takes the first match. Returns null if no
     * server is running, the entity is absent, or it is not an IAnimatable.
     */
    private fun resolveController(entityId: Int): GraphAnimController? {
        val server = ServerLifecycleHooks.getCurrentServer() ?: return null
        val entity = server.allLevels.asSequence()
            .mapNotNull { it.getEntity(entityId) }
            .firstOrNull() ?: return null
        val animatable = entity as? IAnimatable<*> ?: return null
        return animatable.animController.graphAnimController
    }

    private fun notifyGraphSwitched(controller: GraphAnimController, graphId: ResourceLocation, params: Map<String, Any>) {
        // Sends the graph id and initial parameters to every client tracking the animatable, so
        // their controllers follow the server's switch.
        AnimGraphSyncPayload.sendToAllTracking(controller.animatable, graphId, params)
    }

    private fun previewGraphId(sourceGraphId: ResourceLocation, blendSpaceId: String): ResourceLocation {
        // For source mymod:player and blend space walk, this gives
        // mymod:__preview__/blendspace/player/walk. The id is deterministic, so previewing the
        // same pair again replaces rather than adds a graph.
        val path = "__preview__/blendspace/${sourceGraphId.path}/$blendSpaceId"
        return ResourceLocation.fromNamespaceAndPath(sourceGraphId.namespace, path)
    }

    private fun previewStateMachineGraphId(sourceGraphId: ResourceLocation, stateMachineId: String): ResourceLocation {
        // Mirrors previewGraphId under a statemachine segment, so a blend space and a node sharing
        // the same id cannot collide.
        val path = "__preview__/statemachine/${sourceGraphId.path}/$stateMachineId"
        return ResourceLocation.fromNamespaceAndPath(sourceGraphId.namespace, path)
    }

    private fun buildBlendSpacePreviewDefinition(
        sourceGraph: ParallelGraphDefinition,
        previewGraphId: ResourceLocation,
        blendSpace: BlendSpaceDefinition
    ): ParallelGraphDefinition {
        // Builds a two-node graph: a blend space player node feeding a final pose output node.
        val previewNodeId = "preview_blendspace"
        val outputNodeId = "preview_output"
        val outputRef = PortReference(outputNodeId, "pose")
        // The x and y defaults hold the strings $preview_x and $preview_y, matching the two graph
        // parameters declared below that setGraphParameter writes.
        val previewNode = NodeDefinition(
            id = previewNodeId,
            type = NodeType.BLEND,
            implId = "sparkcore:blend_space_player",
            inputPorts = emptyList(),
            outputPorts = listOf(PortDefinition("pose", DataType.POSE, true)),
            defaultParams = mapOf(
                "blend_space_id" to Dynamic(JsonOps.INSTANCE, JsonOps.INSTANCE.createString(blendSpace.id)),
                "x" to Dynamic(JsonOps.INSTANCE, JsonOps.INSTANCE.createString("\$preview_x")),
                "y" to Dynamic(JsonOps.INSTANCE, JsonOps.INSTANCE.createString("\$preview_y"))
            )
        )
        val outputNode = NodeDefinition(
            id = outputNodeId,
            type = NodeType.OUTPUT,
            implId = "sparkcore:final_pose",
            inputPorts = listOf(PortDefinition("inputPose", DataType.POSE, true)),
            outputPorts = listOf(PortDefinition("pose", DataType.POSE, true))
        )
        val parameters = mapOf(
            "preview_x" to ParameterDef(ParameterType.FLOAT, true),
            "preview_y" to ParameterDef(ParameterType.FLOAT, true)
        )
        // The preview, source_graph and blend_space_id metadata keys are what startPreview and
        // updatePreview read to recognise an active preview. Skeleton, parallelism and blend
        // profiles come from the source graph, but only this one blend space is carried over.
        return ParallelGraphDefinition(
            previewGraphId,
            1,
            sourceGraph.skeletonId,
            listOf(previewNode, outputNode),
            listOf(ConnectionDefinition(previewNodeId, "pose", outputNodeId, "inputPose")),
            outputRef,
            parameters,
            mapOf(
                "preview" to "true",
                "source_graph" to sourceGraph.id.toString(),
                "blend_space_id" to blendSpace.id
            ),
            null,
            sourceGraph.parallelism,
            sourceGraph.blendProfiles,
            listOf(blendSpace)
        )
    }

    private fun buildStateMachinePreviewDefinition(
        sourceGraph: ParallelGraphDefinition,
        previewGraphId: ResourceLocation,
        stateMachineNode: NodeDefinition
    ): ParallelGraphDefinition {
        // Copies the state machine node under a fixed id as the only node, with no connections.
        // The source graph's parameters are kept so the same parameter names stay declared. Its
        // metadata records state_machine_id rather than blend_space_id.
        val previewNodeId = "preview_state_machine"
        // A node with no output ports gets a single pose port, so the output reference below
        // always has a port to name.
        val outputPorts = stateMachineNode.outputPorts.ifEmpty { listOf(PortDefinition("pose", DataType.POSE, true)) }
        val outputRef = PortReference(previewNodeId, outputPorts.first().name)
        val previewNode = NodeDefinition(
            id = previewNodeId,
            type = stateMachineNode.type,
            implId = stateMachineNode.implId,
            inputPorts = stateMachineNode.inputPorts,
            outputPorts = outputPorts,
            defaultParams = stateMachineNode.defaultParams,
            lodThreshold = stateMachineNode.lodThreshold
        )
        return ParallelGraphDefinition(
            previewGraphId,
            1,
            sourceGraph.skeletonId,
            listOf(previewNode),
            emptyList(),
            outputRef,
            sourceGraph.parameters,
            mapOf(
                "preview" to "true",
                "source_graph" to sourceGraph.id.toString(),
                "state_machine_id" to stateMachineNode.id
            ),
            null,
            sourceGraph.parallelism,
            sourceGraph.blendProfiles,
            sourceGraph.blendSpaces
        )
    }

    // Falls back to the centre of each axis; 1D blend spaces always use y = 0
    private fun resolveInitialBlendSpacePoint(
        blendSpace: BlendSpaceDefinition,
        initialX: Float?,
        initialY: Float?
    ): Pair<Float, Float> {
        // Example: axisX from -1 to 3 gives x = 1.0. For a 2D space with no axisY the y default is
        // 0, and for a 1D space any initialY is ignored.
        val defaultX = initialX ?: (blendSpace.axisX.min + blendSpace.axisX.max) / 2f
        val defaultY = if (blendSpace.is2D) {
            initialY ?: ((blendSpace.axisY?.min ?: 0f) + (blendSpace.axisY?.max ?: 0f)) / 2f
        } else {
            0f
        }
        return defaultX to defaultY
    }
}
