/*
 * Tracks whether F3 is down from raw key events and turns single presses into toggles on
 * DebugBridge and DebugGizmoSystem, ignoring keys while any screen is open.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.overlay

import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.DebugGizmoSystem

import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.InputEvent

/**
 * 动画系统调试快捷键处理器。
 *
 * F3+D: 打开/关闭 Debug Overlay HUD
 * F4: 切换预测IK轨迹预览
 * F6: 切换调试 Gizmo
 */
@OnlyIn(Dist.CLIENT)
object DebugOverlayKeyHandler {

    /**
     * Updated on every F3 event before the screen check, so the held state stays correct even if
     * F3 is released while a screen is open.
     */
    private var f3Pressed = false

    @SubscribeEvent
    fun onKeyInput(event: InputEvent.Key) {
        if (event.key == 292) { // GLFW_KEY_F3
            f3Pressed = event.action != 0 // GLFW_PRESS or GLFW_REPEAT; 0 is GLFW_RELEASE
        }

        val mc = Minecraft.getInstance()
        if (mc.screen != null) return

        if (f3Pressed && event.key == 68 && event.action == 1) { // GLFW_KEY_D
            DebugBridge.toggleOverlay()
        }

        if (event.key == 293 && event.action == 1) { // GLFW_KEY_F4
            DebugBridge.togglePredictIkTrajectory()
        }

        if (event.key == 295 && event.action == 1) { // GLFW_KEY_F6
            DebugGizmoSystem.toggle()
        }
    }
}
