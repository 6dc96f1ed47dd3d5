/*
 * Defines a graph node with its in-graph id, node type, implementation id, input and output ports,
 * default parameters and LOD threshold, plus a codec that reads and writes it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import com.mojang.serialization.Codec
import com.mojang.serialization.Dynamic
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * 图节点定义。
 * 描述节点类型、实现 ID、输入输出端口与默认参数。
 */
data class NodeDefinition(
    /** 节点在图内的标识。 */
    val id: String,
    /** 节点类型。 */
    val type: NodeType,
    /** 节点实现 ID。 */
    val implId: String,
    /** 节点输入端口列表。 */
    val inputPorts: List<PortDefinition> = emptyList(),
    /** 节点输出端口列表。 */
    val outputPorts: List<PortDefinition> = emptyList(),
    /** 默认参数映射。 */
    val defaultParams: Map<String, Dynamic<*>> = emptyMap(),
    /** LOD 切换阈值，默认 -1。 */
    val lodThreshold: Int = -1,
) {
    companion object {
        /**
         * Only id, type and implId are required; missing optional keys decode to the constructor's
         * defaults, so a missing lod_threshold gives -1. Keys must match exactly: "implId" is
         * camelCase and the rest are snake_case. default_params values are kept as raw Dynamic via
         * PASSTHROUGH, so they are not type-checked here.
         */
        val CODEC: Codec<NodeDefinition> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("id").forGetter { it.id },
                NodeType.CODEC.fieldOf("type").forGetter { it.type },
                Codec.STRING.fieldOf("implId").forGetter { it.implId },
                PortDefinition.CODEC.listOf().optionalFieldOf("input_ports", emptyList()).forGetter { it.inputPorts },
                PortDefinition.CODEC.listOf().optionalFieldOf("output_ports", emptyList()).forGetter { it.outputPorts },
                Codec.unboundedMap(Codec.STRING, Codec.PASSTHROUGH).optionalFieldOf("default_params", emptyMap()).forGetter { it.defaultParams },
                Codec.INT.optionalFieldOf("lod_threshold", -1).forGetter { it.lodThreshold },
            ).apply(instance) { id, type, implId, inputs, outputs, defaults, lod ->
                NodeDefinition(id, type, implId, inputs, outputs, defaults, lod)
            }
        }
    }
}
