/*
 * Returns the pose a transition cached for one side, picked by a mode read once during
 * initialization. Falls back to an empty pose with a warning when that cache entry is absent.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.definition.EvaluatorMode
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import org.slf4j.LoggerFactory

/**
 * Transition Pose 求值器运行时节点
 *
 * 极简节点：根据配置的 mode，从 `context.transitionPoseCache` 读取对应的缓存 Pose。
 *
 * 当缓存缺失时返回 [PoseData.empty]。
 */
class TransitionPoseEvaluatorNode : NodeInstance() {

    companion object {
        private val logger = LoggerFactory.getLogger(TransitionPoseEvaluatorNode::class.java)
        const val NODE_TYPE = "sparkcore:transition_pose_evaluator"
    }

    /**
     * Only reassigned in onInitialize; stays PREVIOUS_STATE when the mode parameter is absent or
     * cannot be parsed.
     */
    private var mode: EvaluatorMode = EvaluatorMode.PREVIOUS_STATE

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)

        val modeDynamic = definition.defaultParams["mode"]
        if (modeDynamic != null) {
            val modeStr = modeDynamic.asString("")
            // Any exception from fromString is logged and mapped back to PREVIOUS_STATE, so a bad
            // mode value never fails initialization.
            mode = try {
                EvaluatorMode.fromString(modeStr)
            } catch (e: Exception) {
                logger.warn(
                    "TransitionPoseEvaluatorNode ${definition.id}: 无效的 mode '$modeStr'，使用默认 PREVIOUS_STATE"
                )
                EvaluatorMode.PREVIOUS_STATE
            }
        }
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The when expression covers both modes with no else branch, so a new EvaluatorMode value
        // needs its own cache key here.
        val cacheKey = when (mode) {
            EvaluatorMode.PREVIOUS_STATE -> "previous"
            EvaluatorMode.NEXT_STATE -> "next"
        }

        val cachedPose = context.transitionPoseCache[cacheKey]
        // A missing entry logs on every evaluation while it stays missing, and downstream nodes
        // receive an empty pose instead of an error.
        if (cachedPose == null) {
            logger.warn(
                "TransitionPoseEvaluatorNode ${definition.id}: mode=$mode 的缓存 Pose 不存在，返回空 Pose"
            )
            return NodeOutput.fromPose(PoseData.empty())
        }

        return NodeOutput.fromPose(cachedPose)
    }

    override fun getDebugCustomData(): Map<String, Any> = mapOf(
        "mode" to mode.name
    )
}
