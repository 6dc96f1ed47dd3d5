/*
 * Toggles the local jump animation mode from a client key and forwards the new value to the local
 * player's animation graph. register only hooks key-mapping registration on the mod bus, so
 * onClientTick must separately receive ClientTickEvent.Post. There, each queued press of N flips
 * JumpAnimationMode, then publishes and logs the result. Publishing only reaches the graph when
 * the player exists, implements IAnimatable and runs in PARALLEL_GRAPH mode; otherwise only the
 * stored mode changes.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.AnimMode
import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import net.neoforged.neoforge.client.settings.KeyConflictContext
import net.neoforged.neoforge.client.settings.KeyModifier
import org.lwjgl.glfw.GLFW

/**
 * 仅在客户端注册本地起跳动画模式快捷键。
 */
@OnlyIn(Dist.CLIENT)
object JumpAnimationModeKeyHandler {

    /**
     * 注册按键映射监听。
     */
    fun register(modEventBus: IEventBus) {
        modEventBus.addListener(::onRegisterKeyMappings)
    }

    private val toggleModeKey = KeyMapping(
        "key.spark_core.toggleJumpAnimationMode",
        KeyConflictContext.IN_GAME,
        KeyModifier.NONE,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_N,
        "key.categories.spark_core"
    )

    private fun onRegisterKeyMappings(event: RegisterKeyMappingsEvent) {
        event.register(toggleModeKey)
    }

    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) {
        val minecraft = Minecraft.getInstance()
        if (minecraft.screen != null) return

        // Loops rather than checking once, so several presses in one tick each toggle: two presses
        // leave the mode unchanged but publish and log twice.
        while (toggleModeKey.consumeClick()) {
            val mode = JumpAnimationMode.toggleLocalMode()
            publishModeToLocalGraph(mode)
            SparkCore.LOGGER.info("[JumpAnimationMode] mode={} label={}", mode, JumpAnimationMode.label(mode))
        }
    }

    private fun publishModeToLocalGraph(mode: Float) {
        val player = Minecraft.getInstance().player ?: return
        val animatable = player as? IAnimatable<*> ?: return
        val controller = animatable.animController
        if (controller.mode != AnimMode.PARALLEL_GRAPH) return
        controller.graphAnimController?.setGraphParameter(JumpAnimationMode.PARAM_NAME, mode)
    }
}
