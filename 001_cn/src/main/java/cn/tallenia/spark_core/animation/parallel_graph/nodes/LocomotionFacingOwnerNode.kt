/*
 * Turns a facing-owner input into one of four canonical names and, during update evaluation,
 * writes it to the spark.locomotion.facing_owner graph parameter. Plain evaluation emits nothing
 * and reports inactive. Update evaluation clears the parameter by writing null on clear, on
 * disable with clear-on-disable set, or when the owner resolves to auto. Otherwise it writes the
 * owner if enabled. Both paths return a map of active, owner and source.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphCommand
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import java.util.Locale

class LocomotionFacingOwnerNode : PrimitiveNode() {
    override val capabilities: Set<NodeCapability> = setOf(NodeCapability.UPDATE_COMMAND)

    override fun onEvaluate(context: GraphContext): NodeOutput {
        return output(
            active = false,
            owner = normalizeOwner(inputAny("owner", context)),
            source = inputSource(context),
        )
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val source = inputSource(context)
        val clear = inputClear(context)
        val enabled = inputEnabled(context)
        val clearOnDisable = inputClearOnDisable(context)
        val owner = normalizeOwner(inputAny("owner", context))
        // An owner of auto is treated as a clear, so the parameter is written as null rather than
        // "auto", and the output owner is auto.
        if (clear || (!enabled && clearOnDisable) || owner == AUTO) {
            updateContext.commandSink.emit(GraphCommand.WriteParameter("spark.locomotion.facing_owner", null))
            return output(false, AUTO, source)
        }

        // Disabled without clear-on-disable emits no command and reports the resolved owner as
        // inactive.
        if (!enabled) {
            return output(false, owner, source)
        }

        updateContext.commandSink.emit(GraphCommand.WriteParameter("spark.locomotion.facing_owner", owner))
        return output(true, owner, source)
    }

    private fun output(active: Boolean, owner: String, source: String): NodeOutput {
        // linkedMapOf keeps the keys in insertion order: active, owner, source.
        return NodeOutput.fromAny(
            linkedMapOf(
                "active" to active,
                "owner" to owner,
                "source" to source,
            )
        )
    }

    companion object {
        const val AUTO: String = "auto"
        const val MOVEMENT: String = "movement"
        const val VIEW: String = "view"
        const val AIMING: String = "aiming"

        /**
         * Accepts a plain value or a map, and for a map uses the first non-null of owner, mode,
         * facing_owner and facingOwner. The text is trimmed, lower-cased with the root locale, and
         * its dashes become underscores, so "Lock-On" gives aiming. Null or unknown text gives
         * auto.
         */
        fun normalizeOwner(raw: Any?): String {
            val candidate = if (raw is Map<*, *>) {
                raw["owner"] ?: raw["mode"] ?: raw["facing_owner"] ?: raw["facingOwner"]
            } else {
                raw
            }
            return when (candidate?.toString()?.trim()?.lowercase(Locale.ROOT)?.replace('-', '_')) {
                "movement", "move", "movement_direction", "velocity", "velocity_direction", "locomotion", "input", "input_direction", "moving" -> MOVEMENT
                "view", "camera", "camera_direction", "controller", "look", "looking", "view_direction" -> VIEW
                "aiming", "aim", "lock", "locked", "lock_on", "lockon" -> AIMING
                else -> AUTO
            }
        }
    }
}
