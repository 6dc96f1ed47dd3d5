/*
 * Tracks, on the server, the blade trails still playing on each entity and keeps tracking clients
 * in step with them. consume turns enter and exit events of blade trail windows into payloads and
 * passes them to start or stop. start stores an active copy and broadcasts it, and stop removes
 * the stored entry and broadcasts an inactive copy. onStartTracking replays the stored payloads to
 * a player who newly starts tracking an entity. The shared map sits behind one lock, and its weak
 * keys let entries disappear once an entity is no longer referenced elsewhere.
 */
package cn.velvatec.action.visual

import cn.tallenia.spark_core.visual_effect.trail.BladeTrailPayload
import cn.velvatec.action.runtime.ActionRuntimeEvent
import cn.velvatec.action.runtime.ActionWindowEvent
import cn.velvatec.action.runtime.ActionWindowPhase
import cn.velvatec.action.window.ActionWindowTypeRegistry
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.network.PacketDistributor
import java.util.WeakHashMap

@EventBusSubscriber(modid = "dbe_npc")
object ActionBladeTrailSyncRegistry {

    /**
     * WeakHashMap is not synchronized, so every read and write of activeByEntity takes this
     * monitor, while packets are sent after the monitor is released.
     */
    private val lock = Any()

    /** 当前仍在播放的拖尾，按实体和 trailId 索引。*/
    private val activeByEntity = WeakHashMap<Entity, MutableMap<String, BladeTrailPayload>>()

    fun start(entity: Entity, payload: BladeTrailPayload) {
        // On the client side nothing is stored or sent.
        if (entity.level().isClientSide) return
        synchronized(lock) {
            val map = activeByEntity.getOrPut(entity) { mutableMapOf() }
            // The stored copy is forced active so that a later replay shows it as playing; a
            // second start with the same trailId replaces the first.
            map[payload.trailId] = payload.copy(active = true)
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload.copy(active = true))
    }

    /**
     * If no entry is stored for the trailId, the fallback itself is sent, so clients still receive
     * a stop.
     */
    fun stop(entity: Entity, fallback: BladeTrailPayload) {
        if (entity.level().isClientSide) return
        val payload = synchronized(lock) {
            val m = activeByEntity[entity]
            val removed = m?.remove(fallback.trailId)
            // An emptied inner map is removed so the entity does not stay in the map with no
            // trails.
            if (m != null && m.isEmpty()) activeByEntity.remove(entity)
            removed ?: fallback
        }
        // The stored payload is preferred, so the stop carries the parameters the trail started
        // with.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, payload.copy(active = false))
    }

    /**
     * Starts the trail of each blade trail window the playback enters and stops it when the window
     * exits; the trail id is the window id.
     */
    fun consume(entity: Entity?, events: List<ActionRuntimeEvent>) {
        // A null entity makes the whole event list a no-op.
        val owner = entity ?: return
        events.filterIsInstance<ActionWindowEvent>()
            .filter { it.window.typeId == ActionWindowTypeRegistry.BLADE_TRAIL_WINDOW && it.phase != ActionWindowPhase.UPDATE }
            .forEach { event ->
                val config = ActionBladeTrailWindowConfig.fromParameters(event.window.parameters)
                // active is true only for ENTER, so every other non-UPDATE phase becomes a stop;
                // the window id string serves as the trailId.
                val payload = BladeTrailPayload(
                    owner.id, event.window.id.toString(), event.phase == ActionWindowPhase.ENTER, config.bone, config.texture,
                    config.shape.id, config.length, config.width, config.height,
                    config.offsetForward, config.offsetRight, config.offsetUp, config.lifetime,
                )
                if (payload.active) start(owner, payload) else stop(owner, payload)
            }
    }

    /** 新进入跟踪范围的客户端补发所有仍在播的拖尾。 */
    @SubscribeEvent
    fun onStartTracking(event: PlayerEvent.StartTracking) {
        // Only server players are sent a replay.
        val player = event.entity as? ServerPlayer ?: return
        val target = event.target
        val payloads = synchronized(lock) {
            // The values are copied under the lock so that sending can happen outside it.
            activeByEntity[target]?.values?.toList().orEmpty()
        }
        for (payload in payloads) {
            PacketDistributor.sendToPlayer(player, payload)
        }
    }
}
