/*
 * Turns a foot-lock value into SetFootLock or ClearFootLock commands on the update command sink.
 * Plain evaluation returns false. Update evaluation returns true only when a SetFootLock was
 * emitted. A clear request, or a disabled node with clear-on-disable set, emits a clear. A missing
 * lock also emits a clear unless clear_missing is false.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability

class FootLockOutputNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput = NodeOutput.fromBoolean(false)

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        val lock = coerceFootLock(inputAny("lock", context))
        // The side input falls back to the lock's own side when a lock is present.
        val side = inputString("side", context, lock?.side.orEmpty())
        // Clearing is checked before the enabled flag, so a disabled node can still send a clear.
        if (inputClear(context) || (!inputEnabled(context) && inputClearOnDisable(context))) {
            updateContext.commandSink.emit(GraphCommand.ClearFootLock(side = side, source = source))
            return NodeOutput.fromBoolean(false)
        }
        if (!inputEnabled(context)) return NodeOutput.fromBoolean(false)

        // Null here means coerceFootLock gave no lock for the "lock" input.
        if (lock == null) {
            if (inputBool("clear_missing", context, true)) {
                updateContext.commandSink.emit(GraphCommand.ClearFootLock(side = side, source = source))
            }
            return NodeOutput.fromBoolean(false)
        }

        updateContext.commandSink.emit(
            GraphCommand.SetFootLock(
                lock.copy(
                    side = lock.side.ifBlank { side },
                    alpha = unitFloat(lock.alpha),
                    source = lock.source.ifBlank { source },
                    priority = lock.priority
                )
            )
        )
        return NodeOutput.fromBoolean(true)
    }
}
