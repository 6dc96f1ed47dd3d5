package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.PoseDataSnapshot

/**
 * Defines a concise Data Transfer Object (DTO) for pose snapshots,
 * holding only the bone count and the pose space.
 */
data class PoseDto(
    val boneCount: Int,
    val space: String
) {
    companion object {
        /**
         * Keeps only the bone count from the snapshot's transforms, dropping the transforms
         * themselves; an empty snapshot gives a count of zero.
         */
        fun from(snapshot: PoseDataSnapshot): PoseDto {
            return PoseDto(
                boneCount = snapshot.boneTransforms.size,
                space = snapshot.poseSpace
            )
        }
    }
}
