/*
 * Turns graph inputs into entity height override commands during update ticks. A clear request, or
 * a disabled node with `clear_on_disable`, emits a clear for the source. A disabled node otherwise
 * emits nothing. An enabled node emits a set command, built from a ready `command` input or from
 * the separate inputs and then normalized. The boolean output reports whether a set command was
 * emitted; plain evaluation always reports false and emits nothing.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.EntityHeightCommandData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

/**
 * 实体高度覆盖输出节点（更新期）
 *
 * 用途：
 * - 将图内既有几何/姿态结果转换为实体高度覆盖命令
 *
 * 输入（input）：
 * - `enabled`：bool
 * - `clear`：bool
 * - `clear_on_disable`：bool
 *   - 语义：当 `enabled=false` 时，是否清理该 source 的覆盖。
 * - `source`：string
 * - `command`：可选 `entity_height_command`
 * - `height_delta` / `delta`：double
 * - `target_height`：double，可选
 * - `smooth_seconds`：double（默认 0）
 * - `keep_top`：bool（默认 true）
 * - `priority`：int（默认 0）
 * - `reason`：string，可选
 *
 * 输出（output）：
 * - `applied`：bool
 *
 * 副作用：
 * - 清理：`ClearEntityHeightOverride(source)`
 * - 设置：`SetEntityHeightOverride(payload)`
 */
class EntityHeightOverrideOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        // Clearing wins over enabling: `clear=true` emits the clear even when `enabled` is true,
        // and the set path is skipped.
        val shouldClear = inputClear(context) || (!inputEnabled(context) && inputClearOnDisable(context))
        if (shouldClear) {
            updateContext.commandSink.emit(
                GraphCommand.ClearEntityHeightOverride(source = source)
            )
            return NodeOutput.fromBoolean(false)
        }
        if (!inputEnabled(context)) {
            return NodeOutput.fromBoolean(false)
        }

        val commandValue = inputAny("command", context)
        // A `command` input of type EntityHeightCommandData is used as is; any other value,
        // including null, falls back to building the payload from the separate inputs.
        val payload = (commandValue as? EntityHeightCommandData) ?: run {
            // `height_delta` falls back to `delta` when absent, and a non-finite result such as
            // NaN becomes 0.
            val heightDelta = finiteOr(0.0, inputDouble("height_delta", context, inputDouble("delta", context)))
            val targetHeight = inputAny("target_height", context)
                ?.let { UpdateNodeSupport.coerceDouble(it).nonNegativeDouble() }
            val keepTop = inputBool("keep_top", context, true)
            val smoothSeconds = inputDouble("smooth_seconds", context, 0.0).nonNegativeDouble()
            val priority = inputInt("priority", context, 0)
            val reason = inputString("reason", context)
            EntityHeightCommandData(
                heightDelta = heightDelta,
                targetHeight = targetHeight,
                keepTop = keepTop,
                smoothSeconds = smoothSeconds,
                source = source,
                priority = priority,
                reason = reason,
            )
        }

        // Normalization runs on both paths, so a supplied command also gets a finite delta, a
        // non-negative target height and non-negative smoothing, and it takes this node's source
        // when its own source is blank.
        val normalized = payload.copy(
            heightDelta = finiteOr(0.0, payload.heightDelta),
            targetHeight = payload.targetHeight
                ?.toDouble()
                ?.nonNegativeDouble(),
            smoothSeconds = payload.smoothSeconds.nonNegativeDouble(),
            source = payload.source.takeIf { it.isNotBlank() } ?: source,
        )
        updateContext.commandSink.emit(GraphCommand.SetEntityHeightOverride(normalized))
        return NodeOutput.fromBoolean(true)
    }
}
