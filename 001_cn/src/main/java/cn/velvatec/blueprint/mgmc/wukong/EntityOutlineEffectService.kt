/*
 * Turns on the glowing outline for server-side entities and later restores each entity's earlier
 * glow state. That happens when the effect expires, when targets or owners are removed explicitly,
 * or when the entity leaves, logs out, or its level unloads. Live state is kept in an in-memory
 * map keyed by entity UUID. The earlier glow value is also written into the entity's persistent
 * data, so an entity that reloads without live state can be restored when it joins. Every removal
 * path ends in restore, which sets the glow flag and deletes both persistent keys.
 */
package cn.velvatec.blueprint.mgmc.wukong

import java.util.UUID
import kotlin.jvm.JvmStatic
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.level.LevelEvent
import net.neoforged.neoforge.event.server.ServerStoppingEvent
import net.neoforged.neoforge.event.tick.LevelTickEvent

object EntityOutlineEffectService {
    /**
     * markedOriginalGlowing tests only whether this key is present, not its value.
     * ORIGINAL_GLOWING_TAG holds the glow state to put back.
     */
    private const val MARKER_TAG = "dbe_npc_outline_effect"
    private const val ORIGINAL_GLOWING_TAG = "dbe_npc_outline_original_glowing"

    /**
     * There is one entry per target UUID. A second add for the same entity replaces the entry but
     * keeps the original glow recorded the first time.
     */
    private val states = LinkedHashMap<UUID, OutlineState>()

    /**
     * Returns how many targets were outlined. Client-side and removed entities are skipped and not
     * counted.
     */
    @JvmStatic
    fun add(targets: Collection<Entity>?, owner: Entity?, color: Int, durationTicks: Int, effectType: String?): Int {
        if (targets.isNullOrEmpty()) return 0

        var count = 0
        for (target in targets) {
            if (target.level().isClientSide || target.isRemoved) continue

            // The original glow is looked up from live state first, then the persistent marker,
            // then the current glow. This way a repeated add never records the outline itself as
            // the original. Example: an entity that is not glowing is added twice, and the second
            // add still reads false from the state.
            val original = states[target.uuid]?.originalGlowing
                ?: markedOriginalGlowing(target)
                ?: target.isCurrentlyGlowing
            // A durationTicks of zero or less means the effect never expires. Example: at gameTime
            // 1000 with 200 ticks, the effect ends on the first tick at or after 1200.
            val expireTick = if (durationTicks > 0) {
                target.level().gameTime + durationTicks
            } else {
                Long.MAX_VALUE
            }

            // The marker is written before the glow is turned on, so the entity's saved data
            // carries the value to restore.
            mark(target, original)
            states[target.uuid] = OutlineState(
                entityId = target.uuid,
                entity = target,
                ownerId = owner?.uuid,
                originalGlowing = original,
                color = color,
                expireTick = expireTick,
                effectType = effectType ?: ""
            )
            target.setGlowingTag(true)
            count++
        }
        return count
    }

    @JvmStatic
    fun remove(targets: Collection<Entity>?): Int {
        return remove(targets, false)
    }

    /**
     * With forceClear, the glow is set to false and the call reports success even for entities
     * this service never marked.
     */
    @JvmStatic
    fun remove(targets: Collection<Entity>?, forceClear: Boolean): Int {
        if (targets.isNullOrEmpty()) return 0

        var count = 0
        for (target in targets) {
            if (remove(target.uuid, forceClear, target)) {
                count++
            }
        }
        return count
    }

    @JvmStatic
    fun clearByOwner(owner: Entity?): Int {
        return clearByOwner(owner, false)
    }

    /**
     * Target IDs are collected first because remove changes states, which must not happen while
     * iterating it. When forceClear is set, the owner's own glow is also forced off.
     */
    @JvmStatic
    fun clearByOwner(owner: Entity?, forceClear: Boolean): Int {
        val ownerId = owner?.uuid ?: return 0
        val ids = linkedSetOf<UUID>()
        for (state in states.values) {
            if (state.ownerId == ownerId) {
                ids.add(state.entityId)
            }
        }
        if (forceClear) {
            ids.add(ownerId)
        }

        var count = 0
        for (id in ids) {
            // Only the owner has a known Entity object here. Other targets can be restored only
            // through their stored state.entity.
            val entity = if (owner.uuid == id) owner else null
            if (remove(id, forceClear, entity)) {
                count++
            }
        }
        return count
    }

    @SubscribeEvent
    fun onLevelTick(event: LevelTickEvent.Pre) {
        if (event.level.isClientSide) return
        val level = event.level as? ServerLevel ?: return
        val now = level.gameTime
        // The values are copied because remove changes the map during the loop.
        val snapshot = states.values.toList()
        for (state in snapshot) {
            val fallbackEntity = state.entity ?: continue
            // Each level's tick handles only the states whose entity is in that level.
            if (fallbackEntity.level() !== level) continue
            // An entity looked up by UUID is preferred, and the stored reference is used when the
            // lookup fails.
            val entity = level.getEntity(state.entityId) ?: fallbackEntity
            if (entity.isRemoved) {
                remove(state.entityId, false, entity)
                continue
            }
            if (now >= state.expireTick) {
                remove(state.entityId, false, entity)
            }
        }
    }

    // An entity that still carries the persistent marker but has no live state restores its original glow.
    @SubscribeEvent
    fun onEntityJoin(event: EntityJoinLevelEvent) {
        val entity = event.entity
        // Entities that already have live state are skipped, so an outline added again is not
        // cancelled on join.
        if (entity.level().isClientSide || states.containsKey(entity.uuid)) return
        val marked = markedOriginalGlowing(entity) ?: return
        restore(entity, marked)
    }

    @SubscribeEvent
    fun onEntityLeave(event: EntityLeaveLevelEvent) {
        if (event.level.isClientSide) return
        remove(event.entity.uuid, false, event.entity)
    }

    @SubscribeEvent
    fun onPlayerLoggedOut(event: PlayerEvent.PlayerLoggedOutEvent) {
        val player = event.entity
        if (player.level().isClientSide) return
        remove(player.uuid, false, player)
    }

    @SubscribeEvent
    fun onLevelUnload(event: LevelEvent.Unload) {
        val level = event.level as? ServerLevel ?: return
        val snapshot = ArrayList<OutlineState>()
        for (state in states.values) {
            val entity = state.entity ?: continue
            if (entity.level() === level) snapshot.add(state)
        }
        for (state in snapshot) {
            discard(state)
        }
    }

    @SubscribeEvent
    fun onServerStopping(event: ServerStoppingEvent) {
        for (state in states.values.toList()) {
            discard(state)
        }
    }

    /**
     * The entity comes from the state, otherwise from fallback; with neither, the method returns
     * false. The glow value used is false under forceClear, otherwise the stored original, then
     * the persistent marker, then the current glow.
     */
    private fun remove(id: UUID, forceClear: Boolean, fallback: Entity?): Boolean {
        val state = states.remove(id)
        val entity = state?.entity ?: fallback ?: return false
        val markedOriginal = markedOriginalGlowing(entity)
        if (state == null && markedOriginal == null && !forceClear) {
            return false
        }

        val targetGlowing = when {
            forceClear -> false
            state != null -> state.originalGlowing
            markedOriginal != null -> markedOriginal
            else -> entity.isCurrentlyGlowing
        }
        restore(entity, targetGlowing)
        return true
    }

    /**
     * Does nothing if the state was already removed, so calling it twice changes nothing.
     */
    private fun discard(state: OutlineState) {
        if (states.remove(state.entityId) == null) return
        val entity = state.entity ?: return
        restore(entity, state.originalGlowing)
    }

    private fun restore(entity: Entity, glowing: Boolean) {
        entity.setGlowingTag(glowing)
        unmark(entity)
    }

    private fun mark(entity: Entity, originalGlowing: Boolean) {
        val data = entity.persistentData
        data.putBoolean(MARKER_TAG, true)
        data.putBoolean(ORIGINAL_GLOWING_TAG, originalGlowing)
    }

    private fun markedOriginalGlowing(entity: Entity): Boolean? {
        val data = entity.persistentData
        if (!data.contains(MARKER_TAG)) return null
        return data.getBoolean(ORIGINAL_GLOWING_TAG)
    }

    private fun unmark(entity: Entity) {
        val data = entity.persistentData
        data.remove(MARKER_TAG)
        data.remove(ORIGINAL_GLOWING_TAG)
    }

    private data class OutlineState(
        val entityId: UUID,
        val entity: Entity?,
        val ownerId: UUID?,
        val originalGlowing: Boolean,
        val color: Int,
        val expireTick: Long,
        val effectType: String
    )
}
