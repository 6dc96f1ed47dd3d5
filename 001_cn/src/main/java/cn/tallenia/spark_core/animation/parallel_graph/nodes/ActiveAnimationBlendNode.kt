/*
 * Produces a pose by layering an optional action input over a base input. The action's share,
 * alpha, is the weight in the action's payload times a clamped max-weight parameter. onEvaluate
 * picks a path from which poses exist and whether alpha is positive. Only the full blend and the
 * action-only path use rootMotionInputs, where a root-motion-source parameter chooses which inputs
 * feed root motion. During updates both inputs get the parent's weight unchanged, and the action
 * child is always forced to update.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * Blend an optional runtime-managed action pose over a base pose.
 */
class ActiveAnimationBlendNode : NodeInstance() {

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("base", DataType.POSE, false),
            PortDefinition("action", DataType.ANY, false),
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("pose", DataType.POSE, false),
        )
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The base is the first of the "base", "base_pose" and "pose" inputs that is present,
        // checked in that order.
        val base = getInputOrNull("base") ?: getInputOrNull("base_pose") ?: getInputOrNull("pose")
        val action = getInputOrNull("action")
        val actionData = ActiveAnimationData.fromAny(action?.anyValue)
        // Example: a payload weight of 0.8 with a max weight of 0.5 gives an alpha of 0.4. A
        // missing or unparsable payload gives 0, so the action pose is never blended in.
        val actionAlpha = ((actionData?.weight ?: 0f) * maxWeight(context)).coerceIn(0f, 1f)

        val basePose = base?.pose
        val actionPose = action?.pose
        // With neither pose present, an empty pose with zero root motion is returned, still
        // carrying the action's playback data.
        if (basePose == null && actionPose == null) {
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO).withPlaybackFrom(action)
        }
        // Without a base, the action pose is output alone at full strength only when alpha is
        // positive. Otherwise an empty pose keeps the action's head-look control.
        if (basePose == null) {
            return if (actionAlpha > 0f && action != null && actionPose != null) {
                outputActionOnly(action, actionPose, actionAlpha, actionData, context)
            } else {
                NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO, headLookControl = action?.headLookControl)
                    .withPlaybackFrom(action)
            }
        }
        // The base passes through untouched when there is no action pose or alpha is 0. A parsed
        // action payload still replaces the base's playback payload.
        if (actionPose == null || actionAlpha <= 0f) {
            return NodeOutput(
                pose = basePose,
                rootMotion = base.rootMotion,
                rootMotionAuthorized = base.rootMotionAuthorized,
                rootMotionConfig = base.rootMotionConfig,
                headLookControl = base.headLookControl,
                anyValue = actionData?.toMap() ?: NodeOutput.playbackPayloadOf(base),
            )
        }

        // The base gets weight 1 - alpha and the action gets alpha. For example, an alpha of 0.4
        // gives 0.6/0.4 for pose, head look and payload selection.
        val blendedPose = basePose.blend(actionPose, actionAlpha)
        val rootMotionInputs = rootMotionInputs(base, action, actionAlpha, context)
        // rootMotionAuthorized is then derived from whether a blended root-motion config came out.
        val rootMotion = NodeOutput.blendAuthorizedRootMotion(*rootMotionInputs)
        val rootMotionConfig = NodeOutput.blendAuthorizedRootMotionConfig(*rootMotionInputs)
        return NodeOutput(
            pose = blendedPose,
            rootMotion = rootMotion,
            rootMotionAuthorized = rootMotionConfig != null,
            rootMotionConfig = rootMotionConfig,
            headLookControl = NodeOutput.blendHeadLook(base to 1f - actionAlpha, action to actionAlpha),
            anyValue = actionData?.toMap() ?: NodeOutput.selectPlaybackPayload(base to 1f - actionAlpha, action to actionAlpha),
        )
    }

    /**
     * Each recognised input port inherits the parent's weight unscaled, whatever alpha turns out
     * to be.
     */
    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float = when (targetPort) {
        "base_pose", "action", "base", "pose" -> updateContext.weight
        else -> super.computeChildWeight(targetPort, updateContext)
    }

    /**
     * Only the action port is forced to update; this override never forces any other port.
     */
    override fun shouldForceUpdateChild(targetPort: String, updateContext: UpdateContext): Boolean = targetPort == "action"

    override fun getDebugCustomData(): Map<String, Any?> {
        val data = ActiveAnimationData.fromAny(getInputOrNull("action")?.anyValue)
        return mapOf(
            "actionActive" to (data?.active ?: false),
            "actionWeight" to (data?.weight ?: 0f),
            "actionName" to data?.name,
        )
    }

    /**
     * Root motion here is built with a null base, so the "base" or "continuous" source supplies
     * only a null entry at weight 1.
     */
    private fun outputActionOnly(
        action: NodeOutput,
        actionPose: PoseData,
        actionAlpha: Float,
        actionData: ActiveAnimationData?,
        context: GraphContext,
    ): NodeOutput {
        val rootMotionInputs = rootMotionInputs(null, action, actionAlpha, context)
        val rootMotion = NodeOutput.blendAuthorizedRootMotion(*rootMotionInputs)
        val rootMotionConfig = NodeOutput.blendAuthorizedRootMotionConfig(*rootMotionInputs)
        return NodeOutput(
            pose = actionPose,
            rootMotion = rootMotion,
            rootMotionAuthorized = rootMotionConfig != null,
            rootMotionConfig = rootMotionConfig,
            headLookControl = action.headLookControl,
            anyValue = actionData?.toMap() ?: NodeOutput.playbackPayloadOf(action),
        )
    }

    /**
     * "ignore", "none" or "zero" give no inputs. "action" or "active" give only the action at
     * alpha, and "base" or "continuous" give the base at full weight. Any other value, including
     * the default "blend", gives both inputs at complementary weights.
     */
    private fun rootMotionInputs(
        base: NodeOutput?,
        action: NodeOutput?,
        actionAlpha: Float,
        context: GraphContext,
    ): Array<Pair<NodeOutput?, Float>> = when (rootMotionSource(context)) {
        "ignore", "none", "zero" -> emptyArray()
        "action", "active" -> arrayOf(action to actionAlpha)
        "base", "continuous" -> arrayOf(base to 1f)
        else -> arrayOf(base to 1f - actionAlpha, action to actionAlpha)
    }

    /**
     * The snake_case key wins over the camelCase one. A missing or non-finite value falls back to
     * 1, and the result is clamped to 0..1.
     */
    private fun maxWeight(context: GraphContext): Float =
        (getFloatParameter("max_weight", Float.NaN, context).finiteOrNull() ?: getFloatParameter("maxWeight", Float.NaN, context).finiteOrNull() ?: 1f)
            .coerceIn(0f, 1f)

    /**
     * A blank value falls through to the camelCase key and then to "blend". The result is trimmed
     * and lowercased, so matching ignores case and surrounding spaces.
     */
    private fun rootMotionSource(context: GraphContext): String {
        val value = getStringParameter("root_motion_source", "", context)
            .ifBlank { getStringParameter("rootMotionSource", "", context) }
            .ifBlank { "blend" }
        return value.trim().lowercase()
    }

    private fun Float.finiteOrNull(): Float? = takeIf { it.isFinite() }
}
