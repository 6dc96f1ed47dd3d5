/*
 * Holds a titled, colored annotation frame that groups graph nodes by id within given bounds, with
 * a Mojang codec for serialization.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * 节点分组注释框：标题、所含节点、颜色与边界。
 */
data class GroupAnnotation(
    val title: String,
    val nodeIds: Set<String>,
    val color: String,
    val bounds: Rect,
) {
    companion object {
        /**
         * Every field is required; node ids are written as a "node_ids" list and rebuilt as a set
         * on decode, so duplicate ids in the data collapse.
         */
        val CODEC: Codec<GroupAnnotation> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("title").forGetter { it.title },
                Codec.STRING.listOf().fieldOf("node_ids").forGetter { it.nodeIds.toList() },
                Codec.STRING.fieldOf("color").forGetter { it.color },
                Rect.CODEC.fieldOf("bounds").forGetter { it.bounds },
            ).apply(instance) { title, nodeIds, color, bounds ->
                GroupAnnotation(title, nodeIds.toSet(), color, bounds)
            }
        }
    }
}
