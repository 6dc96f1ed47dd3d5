/*
 * Copies a RootMotionDataSnapshot into a transfer object, moving its translation and rotation
 * values component by component into Vec3Dto and QuaternionDto.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.RootMotionDataSnapshot

/**
 * Root Motion数据传输对象
 */
data class RootMotionDto(
    val translation: Vec3Dto,
    val rotation: QuaternionDto
) {
    companion object {
        /**
         * Components pass through unchanged: x, y and z for translation, then x, y, z and w for
         * rotation, without normalization.
         */
        fun from(snapshot: RootMotionDataSnapshot): RootMotionDto {
            return RootMotionDto(
                translation = Vec3Dto(snapshot.translation.x, snapshot.translation.y, snapshot.translation.z),
                rotation = QuaternionDto(snapshot.rotation.x, snapshot.rotation.y, snapshot.rotation.z, snapshot.rotation.w)
            )
        }
    }
}
