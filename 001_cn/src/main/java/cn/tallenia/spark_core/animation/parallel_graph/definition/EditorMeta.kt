/*
 * Stores graph editor layout: node positions and colors keyed by string, group annotations and a
 * set of collapsed entries, each defaulting to empty.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * 编辑器元数据
 */
data class EditorMeta(
    val nodePositions: Map<String, Vec2> = emptyMap(),
    val nodeColors: Map<String, String> = emptyMap(),
    val groups: List<GroupAnnotation> = emptyList(),
    val collapsed: Set<String> = emptySet()
) {
    companion object {
        /**
         * Every field is optional and decodes to an empty collection when absent. collapsed is
         * written as a list and read back into a set, so duplicate entries merge into one and the
         * written order follows the set's iteration order.
         */
        val CODEC: Codec<EditorMeta> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.unboundedMap(Codec.STRING, Vec2.CODEC)
                    .optionalFieldOf("node_positions", emptyMap())
                    .forGetter { it.nodePositions },
                Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .optionalFieldOf("node_colors", emptyMap())
                    .forGetter { it.nodeColors },
                GroupAnnotation.CODEC.listOf()
                    .optionalFieldOf("groups", emptyList())
                    .forGetter { it.groups },
                Codec.STRING.listOf()
                    .optionalFieldOf("collapsed", emptyList())
                    .forGetter { it.collapsed.toList() }
            ).apply(instance) { positions, colors, groups, collapsed ->
                EditorMeta(positions, colors, groups, collapsed.toSet())
            }
        }
    }
}
