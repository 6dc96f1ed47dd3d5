/*
 * Turns raw GLFW key, mouse button and wheel events into calls on one InputMappingTriggerEngine,
 * whose callbacks all point at InputMappingRuntime. Each client tick advances the engine and then
 * the runtime's tag combinations with the same timestamp. register adds the game bus listeners and
 * subscribes a sender that forwards each mapped output tag and its sequence to the server. Presses
 * and wheel steps count only while a player exists and no screen is open. Releases always pass
 * through, so a key held when a screen opens can still be let go. A tick without input clears the
 * engine.
 */
package cn.velvatec.input.client

import cn.velvatec.input.asset.InputDeviceType
import cn.velvatec.input.asset.InputModifiers
import cn.velvatec.input.runtime.InputMappingRuntime
import cn.velvatec.input.runtime.InputMappingTriggerEngine
import cn.velvatec.input.runtime.PhysicalInput
import cn.velvatec.npc.network.action.C2SActionMappedInputPayload
import net.minecraft.client.Minecraft
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.PacketDistributor
import org.lwjgl.glfw.GLFW

/**
 * Feeds the client's key, mouse button and wheel input into the input mapping: presses and
 * releases go through the trigger engine, whose mapped tags reach InputMappingRuntime's listeners
 * and, as C2SActionMappedInputPayload, the server.
 * Input is read only while no screen is open.
 */
object InputMappingClientBridge {
    /**
     * The asset is passed as a function reference, so every engine call reads the runtime's
     * current asset.
     */
    private val engine = InputMappingTriggerEngine(
        asset = InputMappingRuntime::currentAsset,
        emit = InputMappingRuntime::handle,
        activate = InputMappingRuntime::activateMappedTag,
        deactivate = InputMappingRuntime::deactivateMappedTag,
        clearMappedState = InputMappingRuntime::clearMappedTagState,
    )

    fun register(modEventBus: IEventBus) {
        NeoForge.EVENT_BUS.addListener(InputEvent.Key::class.java, ::onKey)
        NeoForge.EVENT_BUS.addListener(InputEvent.MouseButton.Pre::class.java, ::onMouseButton)
        NeoForge.EVENT_BUS.addListener(InputEvent.MouseScrollingEvent::class.java, ::onMouseScroll)
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post::class.java, ::onClientTick)
        // Each mapped tag goes to the server, which routes it to the player's action.
        InputMappingRuntime.subscribe { PacketDistributor.sendToServer(C2SActionMappedInputPayload(it.outputTag, it.sequence, "", 0L)) }
    }

    private fun onKey(event: InputEvent.Key) {
        physical(InputDeviceType.KEYBOARD, event.key, event.action, event.modifiers)
    }

    private fun onMouseButton(event: InputEvent.MouseButton.Pre) {
        physical(InputDeviceType.MOUSE_BUTTON, event.button, event.action, event.modifiers)
    }

    private fun onMouseScroll(event: InputEvent.MouseScrollingEvent) {
        if (!acceptsInput() || event.scrollDeltaY == 0.0) return
        // Only the sign of the wheel delta is kept: down is -1 and up is +1. The step always
        // carries empty modifiers.
        engine.wheel(if (event.scrollDeltaY < 0.0) -1 else 1, InputModifiers(), System.nanoTime())
    }

    private fun onClientTick(event: ClientTickEvent.Post) {
        val now = System.nanoTime()
        // A screen taking over the input ends every held mapping.
        if (!acceptsInput()) {
            engine.clear()
            return
        }
        // The engine is ticked before the combinations, so both see the same now and the
        // combinations see the engine's updates from this tick.
        engine.tick(now)
        InputMappingRuntime.tickMappedTagCombinations(now)
    }

    private fun physical(device: InputDeviceType, code: Int, action: Int, glfwModifiers: Int) {
        val input = PhysicalInput(device, code)
        // Each flag is one bit tested in the GLFW modifier mask; infix `and` binds tighter than
        // `!=`.
        val modifiers = InputModifiers(
            control = glfwModifiers and GLFW.GLFW_MOD_CONTROL != 0,
            shift = glfwModifiers and GLFW.GLFW_MOD_SHIFT != 0,
            alt = glfwModifiers and GLFW.GLFW_MOD_ALT != 0,
        )
        // GLFW_REPEAT and any other action fall through and are ignored.
        when (action) {
            GLFW.GLFW_PRESS -> if (acceptsInput()) engine.press(input, modifiers, System.nanoTime())
            // Releases are not gated by acceptsInput, so the engine can end a press even after a
            // screen opened.
            GLFW.GLFW_RELEASE -> engine.release(input, modifiers, System.nanoTime())
        }
    }

    private fun acceptsInput(): Boolean {
        val minecraft = Minecraft.getInstance()
        // Input counts only in a world with a player and no screen open.
        return minecraft.player != null && minecraft.screen == null
    }
}
