/*
 * Lets listeners turn off root-motion camera smoothing for an entity by clearing isEnabled, which
 * starts true.
 */
package cn.tallenia.spark_core.event

import net.minecraft.client.Camera
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.event.entity.EntityEvent

/**
 * 允许其他系统关闭 RootMotion 相机平滑。
 */
class RootMotionCameraSmoothingEvent(
    entity: Entity,
    val camera: Camera
) : EntityEvent(entity) {
    var isEnabled: Boolean = true
}
