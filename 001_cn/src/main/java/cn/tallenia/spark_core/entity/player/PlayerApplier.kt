package cn.tallenia.spark_core.entity.player

import cn.tallenia.spark_core.entity.copy
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent

/**
 * Player-side hooks of the animation system.
 */
object PlayerApplier {

    /** Client: keeps the local player's raw movement input before any listener rewrites it. */
    object Client {
        /**
         * HIGHEST priority runs before other listeners, so the copy holds the input before any of
         * them change it.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        fun onMovementInputUpdate(event: MovementInputUpdateEvent) {
            (event.entity as? ILocalPlayerPatch)?.savedInput = event.input.copy()
        }
    }
}
