/*
 * Enumerates the graph node kinds, each serialized through the codec by its lowercased name, for
 * example SUBGRAPH as subgraph.
 */
package cn.tallenia.spark_core.animation.parallel_graph

import com.mojang.serialization.Codec
import net.minecraft.util.StringRepresentable

enum class NodeType : StringRepresentable {

    SOURCE, BLEND, MODIFIER, OUTPUT, SUBGRAPH;

    override fun getSerializedName(): String = name.lowercase()

    companion object {
        val CODEC: Codec<NodeType> = StringRepresentable.fromEnum { entries.toTypedArray() }
    }
}
