/*
 * Holds one model's compiled collision result: the per-bone shapes, the kept cube total, counts
 * taken before any limit, and whether a limit dropped anything.
 */
package cn.tallenia.spark_core.physics.model

import cn.tallenia.spark_core.animation.model.ModelIndex

data class OModelCollisionSpec(
    val modelIndex: ModelIndex,
    val bones: List<BoneCollisionSpec>,
    val totalCubeCount: Int,
    val sourceBoneCount: Int,
    val sourceCubeCount: Int,
    val truncated: Boolean
)
