/*
 * Points at a port on another node by node id and port name.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * 引用其他节点的端口
 */
data class PortReference(
    val nodeId: String,
    val portName: String = "pose"
) {
    companion object {
        /**
         * A missing "port_name" decodes as "pose", the same default the constructor uses, so both
         * paths agree.
         */
        val CODEC: Codec<PortReference> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("node_id").forGetter { it.nodeId },
                Codec.STRING.optionalFieldOf("port_name", "pose").forGetter { it.portName }
            ).apply(instance, ::PortReference)
        }
    }
}
