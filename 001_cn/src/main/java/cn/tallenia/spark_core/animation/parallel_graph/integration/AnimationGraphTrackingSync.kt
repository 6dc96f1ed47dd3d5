/*
 * Listens on the game event bus for a player starting to track an entity, then asks that entity's
 * server-side graph controller for a full sync.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.IAnimatable
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.player.PlayerEvent

@EventBusSubscriber(bus = EventBusSubscriber.Bus.GAME)
object AnimationGraphTrackingSync {

    @SubscribeEvent
    fun onStartTracking(event: PlayerEvent.StartTracking) {
        // Targets that are not IAnimatable are ignored.
        val animatable = event.target as? IAnimatable<*> ?: return
        // Only a ServerGraphAnimController gets the request; any other controller type is skipped
        // without error.
        animatable.animController.graphAnimController.let {
            (it as? ServerGraphAnimController)?.requestFullSync()
        }
    }
}
