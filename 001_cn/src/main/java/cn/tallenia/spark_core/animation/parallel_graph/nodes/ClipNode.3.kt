package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.AnimationFlowTrace
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import org.slf4j.LoggerFactory

/**
 * Graph node that plays one named animation clip; it resolves its parameters and source model on
 * initialization, and onInitialize never assigns animInstance.
 */
open class ClipNode : NodeInstance() {

    companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
    }

    private var animInstance: AnimInstance? = null

    private var animationName: String = ""

    private var sourceModelIndex: ModelIndex? = null
    private var sourceModelOrigin: OModel? = null

    private var playSpeed: Float = 1.0f

    private var loopEnabled: Boolean = true

    private var playbackMode: ClipPlaybackMode = ClipPlaybackMode.LOOP

    private var syncGroupName: String? = null

    private var syncMethod: AnimInstance.SyncMethod = AnimInstance.SyncMethod.DO_NOT_SYNC

    private var syncRole: AnimInstance.SyncRole = AnimInstance.SyncRole.CAN_BE_LEADER

    private var overridePositionAsLeader: Boolean = false

    private var clipTag: String? = null

    private var stripRootMotionPoseYaw: Boolean = false

    private var stripRootMotionPoseYawBone: String? = null

    private var teleportToExplicitTime: Boolean = true

    private var fixedSampleReinitializationBehavior: FixedSampleReinitializationBehavior =
        FixedSampleReinitializationBehavior.EXPLICIT_TIME

    private var fixedSampleStartPosition: Float = 0f

    private var transitionMode: AnimInstance.TransitionMode = AnimInstance.TransitionMode.CROSS_FADE

    private var requestTransitionMode: AnimInstance.TransitionMode = AnimInstance.TransitionMode.CROSS_FADE

    private var inTransitionTime: Float = 0.15f

    private var outTransitionTime: Float = 0.15f

    private var inertialInterruptEnabled: Boolean = false

    private var missingAnimationNameWarned: Boolean = false

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        val externalBinding = resolveExternalBinding(context)

        val rawAnimationNameCanonical = getStringParameter("animationName", "", context)
        val rawAnimationNameLegacy = getStringParameter("animation_name", "", context)
        animationName = if (!playbackEnabled()) {
            ""
        } else {
            // A non-blank externally bound name wins, then the canonical "animationName", then the
            // legacy "animation_name"; with playback disabled the name is always empty.
            externalBinding?.animationName?.takeIf { it.isNotBlank() } ?: rawAnimationNameCanonical.ifBlank { rawAnimationNameLegacy }
        }

        // NaN marks an unset canonical parameter, so the legacy name is used instead
        playSpeed = getFloatParameter("playSpeed", Float.NaN, context)
            .takeIf { it.isFinite() }
            ?: getFloatParameter("play_speed", 1.0f, context)

        playbackMode = resolvePlaybackMode(context, if (loopsByDefault()) ClipPlaybackMode.LOOP else ClipPlaybackMode.ONCE)
        // Looping is derived from the mode, so only LOOP loops; the default mode comes from
        // loopsByDefault().
        loopEnabled = playbackMode == ClipPlaybackMode.LOOP
        transitionMode = resolveTransitionModeParameter(
            context,
            AnimInstance.TransitionMode.CROSS_FADE,
            "transitionMode",
            "transition_mode"
        )
        inTransitionTime = resolveClipInTransitionTime(context, 0.15f)
        outTransitionTime = resolveClipOutTransitionTime(context, 0.15f)
        inertialInterruptEnabled = resolveInertialInterruptEnabled(context, false)
        requestTransitionMode = resolveTransitionModeParameter(
            context,
            AnimInstance.TransitionMode.CROSS_FADE,
            "requestTransitionMode",
            "request_transition_mode"
        )

        syncGroupName = getStringParameter("syncGroup", "", context).ifBlank {
            getStringParameter("sync_group", "", context)
        }.ifBlank { null }
        syncMethod = AnimInstance.SyncMethod.fromString(
            getStringParameter("syncMethod", "", context).ifBlank {
                getStringParameter("sync_method", "", context)
            },
            syncGroupName != null
        )
        syncRole = AnimInstance.SyncRole.fromString(
            getStringParameter("syncRole", "", context).ifBlank {
                // The CAN_BE_LEADER default sits on the legacy key because a blank canonical value
                // falls through to it.
                getStringParameter("sync_role", "CAN_BE_LEADER", context)
            }
        )
        // Either key set to true enables the override.
        overridePositionAsLeader =
            getBoolParameter("overridePositionAsLeader", false, context) ||
                getBoolParameter("override_position_as_leader", false, context)
        refreshSyncMarkerNameRemap(context)
        clipTag = getStringParameter("clipTag", "", context).ifBlank {
            getStringParameter("clip_tag", "", context)
        }.ifBlank { null }
        if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
            logger.debug(
                "[AnimFlow:ClipInit] side={} entity={} gameTick={} graph={} clip={} animation={} tag={} playbackMode={} loop={} playSpeed={} inTime={} outTime={} transition={} requestTransition={} inertialInterrupt={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                describeDiagnosticValue(animationName),
                describeDiagnosticValue(clipTag),
                playbackMode,
                loopEnabled,
                formatTraceFloat(playSpeed),
                formatTraceFloat(inTransitionTime),
                formatTraceFloat(outTransitionTime),
                transitionMode,
                requestTransitionMode,
                inertialInterruptEnabled
            )
        }
        if (logger.isDebugEnabled &&
            shouldLogAttackClipDiagnostics(rawAnimationNameCanonical, rawAnimationNameLegacy)
        ) {
            logger.debug(
                "[ClipNodeInit] side={} entity={} gameTick={} graph={} clip={} animationName={} legacy_animation_name={} resolvedAnimationName={} clipTag={} playSpeed={} loop={} defaultParamKeys={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                describeDiagnosticValue(rawAnimationNameCanonical),
                describeDiagnosticValue(rawAnimationNameLegacy),
                describeDiagnosticValue(animationName),
                describeDiagnosticValue(clipTag),
                playSpeed,
                loopEnabled,
                definition.defaultParams.keys.sorted()
            )
        }
        stripRootMotionPoseYaw =
            getBoolParameter("stripRootMotionPoseYaw", false, context) ||
                getBoolParameter("strip_root_motion_pose_yaw", false, context)
        stripRootMotionPoseYawBone = getStringParameter("stripRootMotionPoseYawBone", "", context)
            .ifBlank { getStringParameter("strip_root_motion_pose_yaw_bone", "", context) }
            .ifBlank { null }
        refreshExplicitFrameParameters(context)
        // Unlike the flags above, both keys default to true and are ANDed, so setting either one
        // to false disables teleporting.
        teleportToExplicitTime = getBoolParameter("teleportToExplicitTime", true, context) &&
            getBoolParameter("teleport_to_explicit_time", true, context)
        fixedSampleReinitializationBehavior = resolveFixedSampleReinitializationBehavior(
            context,
            FixedSampleReinitializationBehavior.EXPLICIT_TIME
        )
        fixedSampleStartPosition = resolveFixedSampleStartPosition(context, 0f)

        // With no animation name, nothing below runs and the model and clip are left unresolved.
        if (animationName.isEmpty()) {
            // Warns once per run of missing names, and not at all when sampling is controlled
            // externally.
            if (!controlsPlaybackSamplingExternally() && !missingAnimationNameWarned) {
                logger.warn("ClipNode ${this.definition.id} 没有指定 animationName 参数")
                missingAnimationNameWarned = true
            }
            return
        }
        // Reset so that a name that goes missing again on a later initialization warns again.
        missingAnimationNameWarned = false

        // Any failure while resolving the model or clip is logged and swallowed, leaving the node
        // without a clip.
        try {
            val currentModelIndex = context.modelController.model?.index
            val sourceModelIndexRaw = firstNonBlankStringParameter(
                context,
                "sourceModelIndex",
                "source_model_index"
            )
            // An external binding's path and type take precedence over every parameter alias.
            val sourceModelPath = externalBinding?.sourceModelPath ?: firstNonBlankStringParameter(
                context,
                "sourceModelPath",
                "source_model_path",
                "modelPath",
                "model_path"
            )
            val sourceModelType = externalBinding?.sourceModelType ?: firstNonBlankStringParameter(
                context,
                "sourceModelType",
                "source_model_type",
                "modelType",
                "model_type"
            )
            val resolvedSourceModelIndex = resolveClipSourceModelIndex(
                sourceModelIndexRaw,
                sourceModelPath,
                sourceModelType,
                currentModelIndex
            )
            val modelIndex = resolvedSourceModelIndex.modelIndex
            // Resolution failed; the error from the resolver is logged, or a generic one when it
            // gives none.
            if (modelIndex == null) {
                logger.error("ClipNode ${this.definition.id}: ${resolvedSourceModelIndex.error ?: "无法获取ModelIndex"}")
                return
            }
            sourceModelIndex = modelIndex
            // The controller's own origin is reused when the source is the current model; any
            // other index is looked up, with getOrEmpty as the fallback.
            sourceModelOrigin = if (modelIndex == currentModelIndex) {
                context.modelController.model?.origin
            } else {
                OModel.getOrEmpty(modelIndex)
            }

            // If the animation set for this model is not loaded, initialization ends without an
            // error log.
            val animSet = OAnimationSet.getLoaded(modelIndex) ?: return
            val animation = animSet.getAnimation(animationName)

            if (animation == null) {
                logger.error("ClipNode ${this.definition.id}: 动画 '$animationName' 不存在于模型 $modelIndex")
                return
            }

            // Status starts at position 0 with the clip's full length before any instance is
            // created.
            publishClipStatus(null, false, animation.animationLength, 0f)

            logger.debug("ClipNode ${this.definition.id} 初始化成功: $animationName sourceModel=${modelIndex} lazyInstance=true")
        } catch (e: Exception) {
            logger.error("ClipNode ${this.definition.id} 初始化失败", e)
        }
    }
    
    override fun onActivate() {
        // A ONCE clip is never restarted just because the node becomes active again.
        if (playbackMode == ClipPlaybackMode.ONCE) {
            return
        }
        // Does nothing while no instance exists; a looping instance is started only if idle.
        animInstance?.let { startIfIdle(it) }
    }
}
