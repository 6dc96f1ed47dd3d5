/*
 * Immutable snapshot of one entity's camera overrides, replaced via copy on each change; fov 0,
 * targetEntityId -1 and maxDistance 0 are what reset writes back.
 */
package cn.velvatec.npc.camera

data class CameraControlState(
    val entityId: Int,
    val version: Long,
    val directionLocked: Boolean = false,
    val yaw: Float = 0.0f,
    val pitch: Float = 0.0f,
    val actionFacingLocked: Boolean = false,
    val actionFacingYaw: Float = 0.0f,
    val shoulderView: Boolean = false,
    val fov: Float = 0.0f,
    val offsetX: Float = 0.0f,
    val offsetY: Float = 0.0f,
    val offsetZ: Float = 0.0f,
    val targetLocked: Boolean = false,
    val targetEntityId: Int = -1,
    val maxDistance: Double = 0.0
)
