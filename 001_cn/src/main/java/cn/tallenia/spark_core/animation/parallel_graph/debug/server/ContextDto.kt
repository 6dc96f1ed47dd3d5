/*
 * Turns a GraphContextSnapshot into a flat data holder in the debug server package, built in a
 * single call to ContextDto.from. Parameter values become strings. Vector and quaternion fields go
 * through toDto only when they are present. The warp target id, tag and ability collections become
 * lists through toList.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.GraphContextSnapshot

/**
 * Each nullable field is null exactly when the matching snapshot field is null. warpTargetCount is
 * copied from the snapshot rather than counted from warpTargetIds, so the two agree only as far as
 * the snapshot's own values agree.
 */
data class ContextDto(
    val parameters: Map<String, String>,
    val entityPosition: Vec3Dto?,
    val entityVelocity: Vec3Dto?,
    val entityLookDirection: Vec3Dto?,
    val entityYawDeg: Float?,
    val entityPitchDeg: Float?,
    val entityOnGround: Boolean?,
    val bodyYawDeg: Float?,
    val headYawDeg: Float?,
    val bodyYawDegFromCache: Float?,
    val localYawDeg: Float?,
    val localYawRad: Float?,
    val preciseBodyYawDeg: Float?,
    val actorYawRad: Float?,
    val warpTargetCount: Int,
    val warpTargetIds: List<String>,
    val rootMotionTargetYaw: Double?,
    val gasTags: List<String>,
    val activeAbilities: List<String>,
    val curves: Map<String, Float>,
    val componentRotation: QuaternionDto?,
    val componentTranslation: Vec3Dto?,
    val viewYawDeg: Float?,
    val viewYawSpeed: Float?,
    val horizontalSpeed: Float?,
) {
    companion object {
        /**
         * Copies every field by name. mapValues keeps each parameter key and replaces its value
         * with toString(), so a Float value of 1.5f arrives as "1.5". curves is assigned directly,
         * so it shares the snapshot's map instead of getting a new one.
         */
        fun from(snapshot: GraphContextSnapshot) = ContextDto(
            parameters = snapshot.parameters.mapValues { (_, v) -> v.toString() },
            entityPosition = snapshot.entityPosition?.let { toDto(it) },
            entityVelocity = snapshot.entityVelocity?.let { toDto(it) },
            entityLookDirection = snapshot.entityLookDirection?.let { toDto(it) },
            entityYawDeg = snapshot.entityYawDeg,
            entityPitchDeg = snapshot.entityPitchDeg,
            entityOnGround = snapshot.entityOnGround,
            bodyYawDeg = snapshot.bodyYawDeg,
            headYawDeg = snapshot.headYawDeg,
            bodyYawDegFromCache = snapshot.bodyYawDegFromCache,
            localYawDeg = snapshot.localYawDeg,
            localYawRad = snapshot.localYawRad,
            preciseBodyYawDeg = snapshot.preciseBodyYawDeg,
            actorYawRad = snapshot.actorYawRad,
            warpTargetCount = snapshot.warpTargetCount,
            warpTargetIds = snapshot.warpTargetIds.toList(),
            rootMotionTargetYaw = snapshot.rootMotionTargetYaw,
            gasTags = snapshot.gasTags.toList(),
            activeAbilities = snapshot.activeAbilities.toList(),
            curves = snapshot.curves,
            componentRotation = snapshot.componentRotation?.let { toDto(it) },
            componentTranslation = snapshot.componentTranslation?.let { toDto(it) },
            viewYawDeg = snapshot.viewYawDeg,
            viewYawSpeed = snapshot.viewYawSpeed,
            horizontalSpeed = snapshot.horizontalSpeed
        )
    }
}
