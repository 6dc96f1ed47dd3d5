/*
 * Describes one link in the node graph, from a named port on a source node to a named port on a
 * target node, all identified by plain strings.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * 节点连接定义
 */
data class ConnectionDefinition(
    val sourceNode: String,
    val sourcePort: String,
    val targetNode: String,
    val targetPort: String
) {
    companion object {
        /**
         * All four fields are required, so decoding fails if any of source_node, source_port,
         * target_node or target_port is missing; nothing here checks that the named nodes or ports
         * exist.
         */
        val CODEC: Codec<ConnectionDefinition> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("source_node").forGetter { it.sourceNode },
                Codec.STRING.fieldOf("source_port").forGetter { it.sourcePort },
                Codec.STRING.fieldOf("target_node").forGetter { it.targetNode },
                Codec.STRING.fieldOf("target_port").forGetter { it.targetPort }
            ).apply(instance) { sourceNode, sourcePort, targetNode, targetPort ->
                ConnectionDefinition(sourceNode, sourcePort, targetNode, targetPort)
            }
        }
    }
}
