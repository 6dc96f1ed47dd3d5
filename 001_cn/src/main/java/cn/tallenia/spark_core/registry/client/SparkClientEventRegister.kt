/*
 * Sets up client-side behaviour at startup: two key handlers hook into the mod event bus, two IK
 * debug bridges are bound to their debug consumers, and a list of client objects is registered as
 * listeners on the NeoForge game bus. register takes the mod bus as its only input, and the game
 * bus is reached through NeoForge directly.
 */
package cn.tallenia.spark_core.registry.client

import cn.tallenia.spark_core.animation.ik.IkSolveDebugBridge
import cn.tallenia.spark_core.animation.ik.IkTargetDebugBridge
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.DebugGizmoSystem
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.GhostPoseRenderer
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugHelper
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugOverlayKeyHandler
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugOverlayRenderer
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.PredictIkTrajectoryRenderer
import cn.tallenia.spark_core.animation.parallel_graph.player.JumpAnimationModeKeyHandler
import cn.tallenia.spark_core.animation.parallel_graph.player.LocomotionBackwardWalkModeKeyHandler
import cn.tallenia.spark_core.debug.taint.TaintClientTickApplier
import cn.tallenia.spark_core.entity.player.PlayerApplier
import cn.tallenia.spark_core.gas.client.HitboxWindowClientMirror
import cn.tallenia.spark_core.local_control.LocalController
import cn.tallenia.spark_core.visual_effect.VisualEffectTicker
import cn.tallenia.spark_core.visual_effect.camera_shake.CameraShakeApplier
import cn.tallenia.spark_core.visual_effect.ik.IkSolveVisualizer
import kotlin.jvm.JvmStatic
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.common.NeoForge

object SparkClientEventRegister {

    /**
     * JvmStatic lets Java call register as a plain static method on the class.
     */
    @JvmStatic
    fun register(modEventBus: IEventBus) {
        // These two handlers are also added to the game bus below, so they take part in both
        // buses.
        JumpAnimationModeKeyHandler.register(modEventBus)
        LocomotionBackwardWalkModeKeyHandler.register(modEventBus)
        IkSolveDebugBridge.bind(IkSolveVisualizer)
        // A method reference is bound here, while the line above binds the IkSolveVisualizer
        // object itself, which is also added as a game-bus listener.
        IkTargetDebugBridge.bind(IKDebugHelper::updateGizmo)
        // 将客户端事件监听器注册到 NeoForge 总线。
        add(PlayerApplier.Client)
        add(VisualEffectTicker)
        add(IkSolveVisualizer)
        add(CameraShakeApplier)
        add(LocalController)
        add(TaintClientTickApplier)
        add(HitboxWindowClientMirror)
        add(DebugOverlayRenderer)
        add(DebugOverlayKeyHandler)
        add(JumpAnimationModeKeyHandler)
        add(LocomotionBackwardWalkModeKeyHandler)
        add(PredictIkTrajectoryRenderer)
        add(DebugGizmoSystem)
        add(GhostPoseRenderer)
    }

    private fun add(event: Any) {
        NeoForge.EVENT_BUS.register(event)
    }

}
