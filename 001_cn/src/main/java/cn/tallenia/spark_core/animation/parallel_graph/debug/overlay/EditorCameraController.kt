/*
 * Overrides the camera's yaw, pitch and detached distance on each viewport event. It takes values
 * from an open IEditorCameraScreen first, and from DebugGizmoSystem when gizmos are enabled. It
 * acts only while registered on the event bus, which BlendSpacePreviewScreen does in init and
 * undoes on close.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.overlay

import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.DebugGizmoSystem

import net.minecraft.client.Minecraft
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent
import net.neoforged.neoforge.client.event.ViewportEvent

/**
 * 编辑器相机控制器。
 *
 * 当实现 [IEditorCameraScreen] 的界面打开或调试 Gizmo 启用时，
 * 由其接管相机的旋转角度与距离。
 */
object EditorCameraController {

    /**
     * Unlike the event handlers, this ignores the screen's own isEditorCameraActive flag.
     */
    fun isEditorCameraActive(): Boolean {
        return Minecraft.getInstance().screen is IEditorCameraScreen
                || DebugGizmoSystem.enabled
    }

    @SubscribeEvent
    fun onComputeCameraAngles(event: ViewportEvent.ComputeCameraAngles) {
        val mc = Minecraft.getInstance()
        val screen = mc.screen

        // The screen wins over the gizmo camera, and when neither applies the event keeps the
        // vanilla values.
        if (screen is IEditorCameraScreen && screen.isEditorCameraActive()) {
            event.yaw = screen.cameraYaw
            event.pitch = screen.cameraPitch
            return
        }

        val gizmoSystem = DebugGizmoSystem
        if (gizmoSystem.enabled) {
            event.yaw = gizmoSystem.cameraYaw
            event.pitch = gizmoSystem.cameraPitch
        }
    }

    @SubscribeEvent
    fun onCalculateCameraDistance(event: CalculateDetachedCameraDistanceEvent) {
        val mc = Minecraft.getInstance()
        val screen = mc.screen

        if (screen is IEditorCameraScreen && screen.isEditorCameraActive()) {
            event.distance = screen.cameraDistance
            return
        }

        val gizmoSystem = DebugGizmoSystem
        if (gizmoSystem.enabled) {
            event.distance = gizmoSystem.cameraDistance
        }
    }
}
