package cn.velvatec.npc.client.input

import cn.velvatec.npc.network.state_tree.C2SStateTreeInputKeyPayload
import net.minecraft.client.Minecraft
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.PacketDistributor
import org.lwjgl.glfw.GLFW

/**
 * Sends the local player's key and mouse button events to the server as state tree input events
 * "input.key.<press|release|repeat>.<Keyboard|Mouse>.<key name>", while in a world with no screen open
 * (releases also with a screen open).
 */
object PlayerStateTreeInputClientBridge {
    fun register(modEventBus: IEventBus) {
        // Both listeners go on the game event bus. The modEventBus argument is not used.
        NeoForge.EVENT_BUS.addListener(InputEvent.Key::class.java) { send("Keyboard", keyName(it.key), it.action) }
        NeoForge.EVENT_BUS.addListener(InputEvent.MouseButton.Pre::class.java) { send("Mouse", buttonName(it.button), it.action) }
    }

    private fun send(device: String, key: String, action: Int) {
        val minecraft = Minecraft.getInstance()
        // A release always goes out, so a key held when a screen opens is not left held on the server.
        if (minecraft.player == null || (minecraft.screen != null && action != GLFW.GLFW_RELEASE)) return
        // Any other action sends nothing.
        val phase = when (action) {
            GLFW.GLFW_PRESS -> "press"
            GLFW.GLFW_RELEASE -> "release"
            GLFW.GLFW_REPEAT -> "repeat"
            else -> return
        }
        // Example: pressing W sends "input.key.press.Keyboard.W".
        PacketDistributor.sendToServer(C2SStateTreeInputKeyPayload("input.key.$phase.$device.$key"))
    }

    /** The key names the input nodes use: SpaceBar, letters and digits as themselves; other keys by GLFW code. */
    private fun keyName(key: Int): String = when (key) {
        // GLFW letter and digit codes equal their upper-case ASCII characters, so the letters come
        // out upper case.
        GLFW.GLFW_KEY_SPACE -> "SpaceBar"
        in GLFW.GLFW_KEY_A..GLFW.GLFW_KEY_Z, in GLFW.GLFW_KEY_0..GLFW.GLFW_KEY_9 -> key.toChar().toString()
        else -> key.toString()
    }

    /**
     * Buttons beyond the three named ones are sent by their number.
     */
    private fun buttonName(button: Int): String = when (button) {
        GLFW.GLFW_MOUSE_BUTTON_LEFT -> "Left"
        GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "Right"
        GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> "Middle"
        else -> button.toString()
    }
}
