/*
 * Toggles the local backward-walk mode with the B key and pushes the value to the local player's
 * animation graph under LocomotionBackwardWalkMode.PARAM_NAME. register only adds key-mapping
 * registration on the mod bus, so onClientTick must be subscribed to ClientTickEvent.Post
 * separately. Each tick with no screen open drains all queued presses, flipping, publishing and
 * logging once per press.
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
 * 仅在客户端注册本地向后走模式切换快捷键。
 */
@OnlyIn(Dist.CLIENT)
object LocomotionBackwardWalkModeKeyHandler {

    /**
     * 注册按键映射监听。
     */
    fun register(modEventBus: IEventBus) {
        modEventBus.addListener(::onRegisterKeyMappings)
    }

    private val toggleModeKey = KeyMapping(
        "key.spark_core.toggle_backward_walk_mode",
        KeyConflictContext.IN_GAME,
        KeyModifier.NONE,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_B,
        "key.categories.spark_core",
    )

    private fun onRegisterKeyMappings(event: RegisterKeyMappingsEvent) {
        event.register(toggleModeKey)
    }

    @SubscribeEvent
    fun onClientTick(event: ClientTickEvent.Post) {
        val minecraft = Minecraft.getInstance()
        if (minecraft.screen != null) return

        while (toggleModeKey.consumeClick()) {
            val mode = LocomotionBackwardWalkMode.toggleLocalMode()
            publishModeToLocalGraph(mode)
            SparkCore.LOGGER.info("[LocomotionBackwardWalkMode] mode={}", mode)
        }
    }

    private fun publishModeToLocalGraph(mode: Float) {
        val player = Minecraft.getInstance().player ?: return
        val animatable = player as? IAnimatable<*> ?: return
        val controller = animatable.animController
        // Graph parameters are only set in PARALLEL_GRAPH mode; if the player is missing, is not
        // IAnimatable, or is in another mode, the toggled value is kept locally but not published,
        // and nothing here sends it again later.
        if (controller.mode != AnimMode.PARALLEL_GRAPH) return
        controller.graphAnimController?.setGraphParameter(LocomotionBackwardWalkMode.PARAM_NAME, mode)
    }
}
