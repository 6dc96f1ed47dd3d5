/*
 * Value-equality key: the same entity UUID gives two distinct keys, one for each clientSide value.
 */
package cn.tallenia.spark_core.animation.parallel_graph.jump

import java.util.UUID

data class JumpLayerKey(
    val entityId: UUID,
    val clientSide: Boolean,
)
