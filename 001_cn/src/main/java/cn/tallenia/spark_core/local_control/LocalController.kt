package cn.tallenia.spark_core.local_control

import cn.tallenia.spark_core.entity.player.ILocalPlayerPatch
import cn.tallenia.spark_core.gas.AbilityHost
import cn.tallenia.spark_core.gas.GameplayTag
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent

/**
 * Client: the local player's control. While an ability holds the movement lock tag (added by
 * LockMovementScopedTask), the movement input of the tick is cleared and auto-jump is suppressed;
 * PlayerApplier.Client has saved the raw input before this runs.
 */
object LocalController {
    private val movementLocked = GameplayTag("state.movement.locked")

    @SubscribeEvent
    fun onMovementInputUpdate(event: MovementInputUpdateEvent) {
        val player = event.entity
        // == true counts a player with no ability host, no component or no tags as unlocked.
        val locked = (player as? AbilityHost)?.abilitySystemComponent?.allGameplayTags()?.contains(movementLocked) == true
        (player as? ILocalPlayerPatch)?.autoJumpSuppressed = locked
        if (!locked) return
        with(event.input) {
            // Both the impulses and the key flags are cleared, so nothing that reads either one
            // sees movement this tick.
            forwardImpulse = 0f
            leftImpulse = 0f
            up = false
            down = false
            left = false
            right = false
            jumping = false
        }
    }
}
