/*
 * Names the three coordinate spaces a warping vector can be given in, each with a lowercase
 * serialized name, and resolves loose text back to a constant.
 */
package cn.tallenia.spark_core.animation.parallel_graph.space

import net.minecraft.util.StringRepresentable

/**
 * Warping 向量空间模式
 *
 * 指定输入向量所处的坐标空间。
 */
enum class WarpingVectorMode(private val serializedName: String) : StringRepresentable {
    /** Component Space - 组件局部空间 */
    COMPONENT_SPACE("component_space"),
    /** Actor Space - 实体局部空间（原点=实体世界位置） */
    ACTOR_SPACE("actor_space"),
    /** World Space - 世界空间 */
    WORLD_SPACE("world_space");

    override fun getSerializedName(): String = serializedName

    companion object {
        private val BY_NAME = entries.associateBy { it.serializedName }

        fun fromString(name: String?): WarpingVectorMode? {
            if (name == null) return null
            val normalized = name.lowercase().replace("-", "_")
            // "World-Space" is lowercased and hyphen-swapped to "world_space" before the name
            // lookup; unmatched text falls back to a case-insensitive constant-name match.
            return BY_NAME[normalized] ?: entries.find { it.name.equals(name, ignoreCase = true) }
        }

        fun fromStringOrDefault(name: String?, default: WarpingVectorMode): WarpingVectorMode {
            // Null or unrecognized names yield the default.
            return fromString(name) ?: default
        }
    }
}
