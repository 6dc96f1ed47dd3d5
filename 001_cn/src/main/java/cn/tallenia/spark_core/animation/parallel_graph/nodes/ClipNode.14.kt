package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

open class ClipNode : NodeInstance() {

    /**
     * Shared by every instance through the companion. Only "animation" is a required input, so
     * time, loop and speed are optional; the single output carries the same AnimationData type as
     * the input.
     */
    companion object {
        // 输入端口
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("animation", AnimationData::class),
            PortDefinition("time", Float::class, isRequired = false),
            PortDefinition("loop", Boolean::class, isRequired = false),
            PortDefinition("speed", Float::class, isRequired = false)
        )

        // 输出端口
        val OUTPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("output", AnimationData::class)
        )

        // 节点元数据
        val METADATA: Map<String, Any> = mapOf(
            NodeMetadata.DISPLAY_NAME to "动画剪辑",
            NodeMetadata.DESCRIPTION to "播放动画剪辑",
            NodeMetadata.CATEGORY to "Animation",
            NodeMetadata.TAGS to listOf("animation", "clip", "sampling")
        )
    }

}
