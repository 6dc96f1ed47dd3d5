/*
 * Turns a named collision mode into an integer bit mask node output, falling back to a raw mask
 * input for unrecognised names.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

class CollisionMaskSelectNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Lowercasing makes the match case-insensitive; with no mode input the default gives mask
        // 3.
        val mode = inputString("mode", context, "terrain_body").lowercase()
        // Masks combine bits: terrain 1, physics_body 2, entity 4, so terrain_body_entity is 1|2|4
        // = 7; "all" is -1, which has every bit set in two's complement; any other mode reads the
        // mask input, defaulting to 3.
        val mask = when (mode) {
            "pawn", "entity"                        -> 4
            "terrain"                               -> 1
            "physics_body", "body"                  -> 2
            "terrain_body"                          -> 3   // terrain + physics_body
            "terrain_body_entity"                   -> 7   // terrain + physics_body + entity
            "trigger"                               -> 8
            "all"                                   -> -1
            "none"                                  -> 0
            else                                    -> inputInt("mask", context, 3)
        }
        return NodeOutput.fromInt(mask)
    }
}
