package cn.tallenia.spark_core.animation.parallel_graph.debug.overlay

import net.minecraft.world.phys.Vec3

/**
 * 编辑器相机 Screen 接口。
 *
 * 需要控制相机的编辑界面实现此接口，
 * 由 [EditorCameraController] 通过事件总线消费。
 */
interface IEditorCameraScreen {
    /** 相机水平旋转角度 */
    val cameraYaw: Float
    /** 相机俯仰角度 */
    val cameraPitch: Float
    /** 相机距离 */
    val cameraDistance: Float
    /** 目标实体 ID */
    val targetEntityId: Int
    /** 相机中心位置 */
    fun getCameraTarget(): Vec3
    /** 编辑器相机是否激活（默认 true） */
    fun isEditorCameraActive(): Boolean = true
}
