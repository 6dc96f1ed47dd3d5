/*
 * Turns a client Input into a ResolvedLocalPlayerInput that carries the input, a source label and
 * whether it came from a saved snapshot. fromMovementEvent resolves a copy() of the event input.
 * fromLocalPlayer prefers the patched savedInput, then the live input, then a fresh Input(). Both
 * go through resolveInput. When the input shows no movement but direction or jump keys are held,
 * with no screen open and the window active, resolveInput rebuilds the input from the key mappings
 * and appends .keymapping_fallback to the source. The sprint helpers read the sprint key mapping.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

import cn.tallenia.spark_core.entity.player.ILocalPlayerPatch
import cn.tallenia.spark_core.entity.copy

import net.minecraft.client.Minecraft
import net.minecraft.client.player.Input
import net.minecraft.client.player.LocalPlayer

object PlayerLocalInputResolver {
    /**
     * Any exception thrown while reading the options or key mapping counts as not pressed.
     */
    fun sprintKeyDown(): Boolean = runCatching {
        Minecraft.getInstance().options.keySprint.isDown
    }.getOrDefault(false)

    /**
     * True when the player is already sprinting or the sprint key is held, so sprint can be
     * reported before the game flag turns on.
     */
    fun sprintIntent(playerSprinting: Boolean): Boolean = playerSprinting || sprintKeyDown()

    fun fromMovementEvent(input: Input): ResolvedLocalPlayerInput {
        val snapshot = input.copy()
        // Event input is always marked saved and labelled MovementInputUpdateEvent before any
        // fallback suffix is added.
        return resolveInput(snapshot, "MovementInputUpdateEvent", true)
    }

    fun fromLocalPlayer(localPlayer: LocalPlayer): ResolvedLocalPlayerInput {
        // Each read is wrapped in runCatching, so a failing access or a player that is not an
        // ILocalPlayerPatch moves on to the next source.
        val savedInput = runCatching { (localPlayer as? ILocalPlayerPatch)?.savedInput }.getOrNull()
        val liveInput = runCatching { localPlayer.input }.getOrNull()
        // Priority is saved input, then live input, then an empty Input(). The source label
        // records which one was used, and saved is true only for savedInput.
        val input = savedInput ?: liveInput ?: Input()
        val source = when {
            savedInput != null -> "client.saved_input"
            liveInput != null -> "client.live_input"
            else -> "client.empty_input_pre_init"
        }
        return resolveInput(input, source, saved = savedInput != null)
    }

    private fun resolveInput(input: Input, source: String, saved: Boolean): ResolvedLocalPlayerInput {
        val recovered = recoverZeroInputFromKeyMapping(input)
        // Recovered input keeps the caller's label with a suffix, e.g. client.live_input becomes
        // client.live_input.keymapping_fallback; the saved flag is unchanged.
        return if (recovered != null) {
            ResolvedLocalPlayerInput(
                input = recovered,
                source = "$source.keymapping_fallback",
                saved = saved
            )
        } else {
            ResolvedLocalPlayerInput(
                input = input,
                source = source,
                saved = saved
            )
        }
    }

    // Rebuilds movement from the raw key mappings when the input reports no movement but keys are held.
    private fun recoverZeroInputFromKeyMapping(input: Input): Input? {
        // Any input that already has forward, left or jump is returned as is, with no key check.
        if (!isZeroMovementInput(input)) return null
        val mc = Minecraft.getInstance()
        // Held keys are ignored while a screen is open or the window is not active, so keys
        // pressed in menus never become movement.
        if (mc.screen != null || !mc.isWindowActive) return null

        val keyUp = mc.options.keyUp.isDown
        val keyDown = mc.options.keyDown.isDown
        val keyLeft = mc.options.keyLeft.isDown
        val keyRight = mc.options.keyRight.isDown
        val keyJump = mc.options.keyJump.isDown
        // Shift alone does not trigger recovery; only a direction or jump key does.
        if (!keyUp && !keyDown && !keyLeft && !keyRight && !keyJump) return null

        // Impulses are rebuilt as plus or minus 1 from the keys, e.g. up and right held gives
        // forward 1 and left -1.
        return input.copy().apply {
            up = keyUp
            down = keyDown
            left = keyLeft
            right = keyRight
            jumping = keyJump
            shiftKeyDown = mc.options.keyShift.isDown
            forwardImpulse = impulse(positive = keyUp, negative = keyDown)
            leftImpulse = impulse(positive = keyLeft, negative = keyRight)
        }
    }

    /**
     * Jumping counts as input, so a jump-only input is never replaced.
     */
    private fun isZeroMovementInput(input: Input): Boolean =
        input.forwardImpulse == 0f && input.leftImpulse == 0f && !input.jumping

    /**
     * Opposing keys cancel: both held or neither held gives 0.
     */
    private fun impulse(positive: Boolean, negative: Boolean): Float = when {
        positive == negative -> 0f
        positive -> 1f
        else -> -1f
    }
}
