package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceSample
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.util.BlendSpaceSampleTimeSync
import org.slf4j.LoggerFactory

class BlendSpacePlayerNode : NodeInstance() {

    private var blendSpaceDefinition: BlendSpaceDefinition? = null
    private var smoothedX: Float? = null
    private var smoothedY: Float? = null
    private var smoothedWeights: FloatArray? = null
    private var lastLocomotionChainTraceNanos: Long = 0L
    private var sortedSamples1D: List<BlendSpaceSample>? = null
    private var triangles: List<Triangle>? = null
    private var sampleByIndex: Map<Int, BlendSpaceSample>? = null

    private val internalAnimInstances: MutableMap<Int, AnimInstance> = mutableMapOf()
    private val internalSampleStates: MutableMap<Int, InternalSampleState> = mutableMapOf()
    private val internalSampleCache: MutableMap<Int, NodeOutput> = mutableMapOf()
    private var outputSyncInstance: AnimInstance? = null
    private var outputSyncSourceSampleIndex: Int? = null
    private var lastInternalSampleSyncResult: BlendSpaceSampleTimeSync.AlignResult? = null
    private var lastSprintBlendSyncTraceKey: String? = null
    private val lastSprintSamplePlaybackTraceByKey: MutableMap<Int, String> = mutableMapOf()

    private var playSpeed = 1f
    private var loopEnabled = true
    private var inTransitionTime = 0f
    private var outTransitionTime = 0f
    private var lifecycleWeight = 0f
    private var lifecycleElapsed = 0f
    private var lifecycleExiting = false
    private var completedOneShotPlayback = false
    private var clipTag: String? = null
    private var sourceModelIndex: ModelIndex? = null
    private var sourceModelOrigin: OModel? = null
    private var syncGroupName: String? = null
    private var syncMethod = AnimInstance.SyncMethod.DO_NOT_SYNC
    private var syncRole = AnimInstance.SyncRole.CAN_BE_LEADER
    private var overridePositionAsLeader = false
    private var syncMarkerNameRemap: Map<String, String> = emptyMap()
    private var stripRootMotionPoseYaw = false
    private var stripRootMotionPoseYawBone: String? = null
    private var resetSmoothingOnNextActiveUpdate = true

    companion object {
        private val logger = LoggerFactory.getLogger(BlendSpacePlayerNode::class.java)
        const val IMPL_ID = "blend_space_player"
    }

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)

        refreshPlaybackParameters(context)

        // Each setting accepts a snake_case key first and falls back to the camelCase one; a blank
        // value in both leaves syncGroupName null rather than empty.
        syncGroupName = getStringParameter("sync_group", "", context).ifBlank {
            getStringParameter("syncGroup", "", context)
        }.ifBlank { null }

        // Whether a sync group was given is passed along with the method text, so an empty method
        // string is resolved with the group taken into account.
        syncMethod = AnimInstance.SyncMethod.fromString(
            getStringParameter("sync_method", "", context).ifBlank {
                getStringParameter("syncMethod", "", context)
            },
            syncGroupName != null
        )

        syncRole = AnimInstance.SyncRole.fromString(
            getStringParameter("sync_role", "", context).ifBlank {
                // Only the camelCase lookup carries the CAN_BE_LEADER default, so that role
                // applies when neither key is set.
                getStringParameter("syncRole", "CAN_BE_LEADER", context)
            }
        )

        // Either spelling set to true turns the override on; neither spelling can turn it off once
        // the other is true.
        overridePositionAsLeader = getBoolParameter("override_position_as_leader", false, context) ||
            getBoolParameter("overridePositionAsLeader", false, context)
        refreshSyncMarkerNameRemap(context)

        // Unlike the sync keys, the camelCase key is read first here and snake_case is the
        // fallback.
        val blendSpaceId = getStringParameter("blendSpaceId", "", context)
            .ifBlank { getStringParameter("blend_space_id", "", context) }

        if (blendSpaceId.isBlank()) {
            logger.error("BlendSpacePlayerNode 缺少 blendSpaceId/blend_space_id 参数")
            return
        }

        val definition = context.graphDefinition.findBlendSpace(blendSpaceId)
        if (definition == null) {
            // Lists every known blend space id for the error log, showing "<空>" when the graph
            // defines none.
            val availableText = context.graphDefinition.blendSpaces
                .joinToString(",") { it.id }
                .ifBlank { "<空>" }
            logger.error(
                "BlendSpacePlayerNode {}: 找不到混合空间 '{}' graph={} available=[{}]",
                getDefinition().id,
                blendSpaceId,
                context.graphDefinition.id,
                availableText
            )
            return
        }

        val diagnostics = definition.validate()
        if (diagnostics.isNotEmpty()) {
            diagnostics.forEach { message ->
                if (message.startsWith("[严重]")) {
                    logger.error("BlendSpace 定义校验失败: {} -> {}", definition.id, message)
                } else {
                    logger.warn("BlendSpace 定义校验警告: {} -> {}", definition.id, message)
                }
            }
            // Any severe diagnostic aborts initialization; warnings alone do not
            if (diagnostics.any { it.startsWith("[严重]") }) {
                return
            }
        }

        blendSpaceDefinition = definition
        // Keyed by sampleIndex, so if two samples share an index only the last one is kept.
        sampleByIndex = definition.samples.associateBy { sample -> sample.sampleIndex }

        val resolvedSourceModel = resolveSourceModel(context)
        // Returning here leaves blendSpaceDefinition and sampleByIndex already assigned, but no 1D
        // sort, triangulation or internal anim instances are built.
        if (resolvedSourceModel == null) {
            return
        }

        // A 1D space is evaluated from samples sorted along one axis; any other type is
        // triangulated over its sample positions, so only one of sortedSamples1D and triangles is
        // ever set here.
        if (definition.is1D) {
            sortedSamples1D = definition.getSortedSamples()
        } else {
            triangles = buildDelaunayTriangulation(definition.samples)
        }

        initializeInternalAnimInstances(context, definition)

        // Only reached once the definition passed validation, the source model resolved and the
        // per-sample instances exist, so the initial remaining time is published from a fully
        // built node.
        publishInitialClipTimeRemaining()

        if (logger.isDebugEnabled) {
            logger.debug(
                "[BlendSpaceInit] node={} graph={} blendSpace={} type={} samples={} internalSamples={}",
                getDefinition().id,
                context.graphDefinition.id,
                definition.id,
                definition.type,
                definition.sampleCount,
                internalAnimInstances.keys.sorted()
            )
        }
    }

    /**
     * Returns null and logs the resolver's error when no index can be determined; on success it
     * also records the index and its origin on the node.
     */
    private fun resolveSourceModel(context: GraphContext): ModelIndex? {
        val currentModelIndex = context.modelController.model?.index
        val modelIndexText = firstNonBlankStringParameter(
            context,
            "sourceModelIndex",
            "source_model_index"
        )
        val modelPathText = firstNonBlankStringParameter(
            context,
            "sourceModelPath",
            "source_model_path",
            "modelPath",
            "model_path"
        )
        val modelTypeText = firstNonBlankStringParameter(
            context,
            "sourceModelType",
            "source_model_type",
            "modelType",
            "model_type"
        )
        val resolved = resolveClipSourceModelIndex(
            modelIndexText,
            modelPathText,
            modelTypeText,
            currentModelIndex
        )

        val resolvedModelIndex = resolved.modelIndex
        if (resolvedModelIndex == null) {
            logger.error("BlendSpacePlayerNode ${getDefinition().id}: ${resolved.error ?: "无法获取ModelIndex"}")
            return null
        }

        sourceModelIndex = resolvedModelIndex
        // The live model's origin is reused only when the resolved index equals the current
        // model's index; any other index gets its origin looked up by that index.
        sourceModelOrigin = if (resolvedModelIndex == currentModelIndex) {
            context.modelController.model?.origin
        } else {
            OModel.getOrEmpty(resolvedModelIndex)
        }
        return resolvedModelIndex
    }

    /**
     * Names are tried in the order given; returns null when every one is blank or missing.
     */
    private fun firstNonBlankStringParameter(context: GraphContext, vararg names: String): String? {
        return names.asSequence()
            .map { getStringParameter(it, "", context) }
            .firstOrNull { it.isNotBlank() }
    }

}
