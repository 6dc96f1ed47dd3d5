/*
 * Forwards server-side gameplay events that involve a BlankNpcEntity to StateTreeBridgeService as
 * named events, each with a string-keyed payload. Every handler returns early on the client,
 * filters for the NPC it cares about, and builds its payload through npcPayload, which always
 * starts with the NPC's identity and position before adding event-specific keys. Damage and death
 * events can produce two broadcasts, one for the NPC victim and one for the NPC attacker or
 * killer. Interaction events share a one-entry memory, so that the two interact events raised for
 * one click yield a single broadcast.
 */
package cn.velvatec.npc.state_tree

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationGraphDamageEvents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.Projectile
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent
import net.neoforged.neoforge.event.entity.living.LivingEvent
import net.neoforged.neoforge.event.entity.living.LivingFallEvent
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent
import java.util.UUID

object NpcCommonStateTreeBridge {
    /**
     * Holds only the most recent interaction, shared across all players and NPCs. A repeat is
     * therefore suppressed only when it matches that one key; two different players clicking in
     * the same tick both get through.
     */
    private var lastInteractionKey: InteractionKey? = null

    /**
     * LOWEST priority makes this run after other listeners on the join event, so the spawn and
     * init broadcasts come last. Under NeoForge rules, a listener that cancels the event earlier
     * stops this handler unless it opts in to cancelled events.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun onEntityJoin(event: EntityJoinLevelEvent) {
        if (event.level.isClientSide) return
        val entity = event.entity as? BlankNpcEntity ?: return
        // The spawn event is sent before npc.init, so a listener for init can expect the spawn
        // event to have arrived already.
        StateTreeBridgeService.broadcast(entity, "game.entity.spawn", npcPayload(entity) {
            put("dimension_id", event.level.dimension().location().toString())
        })
        StateTreeBridgeService.broadcast(entity, "npc.init", npcPayload(entity) {
            put("reason", "spawn")
        })
    }

    /**
     * HIGHEST priority sends the despawn broadcast before other leave listeners run, while the NPC
     * is still in its level.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onEntityLeave(event: EntityLeaveLevelEvent) {
        if (event.level.isClientSide) return
        val entity = event.entity as? BlankNpcEntity ?: return
        StateTreeBridgeService.broadcast(entity, "game.entity.despawn", npcPayload(entity) {
            put("dimension_id", event.level.dimension().location().toString())
        })
    }

    /**
     * Both interact events can fire for one right-click. They are merged in broadcastInteraction.
     */
    @SubscribeEvent
    fun onInteract(event: PlayerInteractEvent.EntityInteract) {
        if (event.entity.level().isClientSide) return
        val npc = event.target as? BlankNpcEntity ?: return
        broadcastInteraction(event.entity, npc, event.hand)
    }

    @SubscribeEvent
    fun onInteractSpecific(event: PlayerInteractEvent.EntityInteractSpecific) {
        if (event.entity.level().isClientSide) return
        val npc = event.target as? BlankNpcEntity ?: return
        broadcastInteraction(event.entity, npc, event.hand)
    }

    /**
     * Runs for every living entity. The animation graph is marked as damaged even when no NPC is
     * involved, and an NPC hitting another NPC produces both the victim and the attacker
     * broadcasts.
     */
    @SubscribeEvent
    fun onIncomingDamage(event: LivingIncomingDamageEvent) {
        if (event.entity.level().isClientSide) return
        val victim = event.entity
        val attacker = event.source.entity
        // markDamaged happens before any broadcast, so it is recorded even for non-NPC victims.
        AnimationGraphDamageEvents.markDamaged(victim)
        if (victim is BlankNpcEntity) {
            StateTreeBridgeService.broadcast(victim, "npc.damaged", damagePayload(victim, attacker, event))
        }
        if (attacker is BlankNpcEntity) {
            StateTreeBridgeService.broadcast(attacker, "game.entity.attack", npcPayload(attacker) {
                put("attacker", attacker)
                put("victim", victim)
                put("target", victim)
                put("target_uuid", victim.uuid.toString())
                put("damage", event.amount)
                put("damage_amount", event.amount)
                put("damage_source", event.source.msgId)
            })
            // The melee event is sent in addition to game.entity.attack, with the same payload,
            // only when isMeleeDamageSource accepts the message id.
            if (isMeleeDamageSource(event.source.msgId)) {
                StateTreeBridgeService.broadcast(attacker, "npc.melee_attack", npcPayload(attacker) {
                    put("attacker", attacker)
                    put("victim", victim)
                    put("target", victim)
                    put("target_uuid", victim.uuid.toString())
                    put("damage", event.amount)
                    put("damage_amount", event.amount)
                    put("damage_source", event.source.msgId)
                })
            }
        }
    }

    @SubscribeEvent
    fun onLivingJump(event: LivingEvent.LivingJumpEvent) {
        if (event.entity.level().isClientSide) return
        val npc = event.entity as? BlankNpcEntity ?: return
        StateTreeBridgeService.broadcast(npc, "entity.jump", npcPayload(npc) {
            put("velocity_y", npc.deltaMovement.y)
            put("is_sprinting", npc.isSprinting)
        })
    }

    /**
     * The fall distance and multiplier are read as the event holds them when this default-priority
     * listener runs.
     */
    @SubscribeEvent
    fun onLivingFall(event: LivingFallEvent) {
        if (event.entity.level().isClientSide) return
        val npc = event.entity as? BlankNpcEntity ?: return
        StateTreeBridgeService.broadcast(npc, "entity.fall", npcPayload(npc) {
            put("distance", event.distance)
            put("damage_multiplier", event.damageMultiplier)
            put("is_on_ground", npc.onGround())
            // Wall-clock milliseconds, not game time, so the values do not line up with tick
            // counts.
            put("timestamp", System.currentTimeMillis())
        })
    }

    @SubscribeEvent
    fun onLivingKnockBack(event: LivingKnockBackEvent) {
        if (event.entity.level().isClientSide) return
        val npc = event.entity as? BlankNpcEntity ?: return
        StateTreeBridgeService.broadcast(npc, "npc.knockback", npcPayload(npc) {
            put("strength", event.strength)
            put("ratio_x", event.ratioX)
            put("ratio_z", event.ratioZ)
            put("original_strength", event.originalStrength)
            put("original_ratio_x", event.originalRatioX)
            put("original_ratio_z", event.originalRatioZ)
            put("timestamp", System.currentTimeMillis())
        })
    }

    @SubscribeEvent
    fun onLivingDeath(event: LivingDeathEvent) {
        // A killer that is not an entity, such as the void or starvation, leaves killer null. The
        // death payload then omits the killer keys, and no kill event is sent.
        if (event.entity.level().isClientSide) return
        val victim = event.entity
        val killer = event.source.entity
        if (victim is BlankNpcEntity) {
            StateTreeBridgeService.broadcast(victim, "game.entity.death", npcPayload(victim) {
                if (killer != null) {
                    put("killer", killer)
                    put("killer_uuid", killer.uuid.toString())
                }
                put("victim", victim)
                put("damage_source", event.source.msgId)
                put("death_cause", event.source.msgId)
            })
        }
        if (killer is BlankNpcEntity) {
            StateTreeBridgeService.broadcast(killer, "game.entity.kill", npcPayload(killer) {
                put("killer", killer)
                put("victim", victim)
                put("victim_uuid", victim.uuid.toString())
            })
        }
    }

    /**
     * Listens to the same join event as onEntityJoin but at default priority. Any projectile whose
     * owner is an NPC at the moment it enters the level is reported as a ranged attack, with the
     * velocity it has at spawn.
     */
    @SubscribeEvent
    fun onProjectileJoinLevel(event: EntityJoinLevelEvent) {
        if (event.level.isClientSide) return
        val projectile = event.entity as? Projectile ?: return
        val owner = projectile.owner as? BlankNpcEntity ?: return
        StateTreeBridgeService.broadcast(owner, "npc.ranged_attack", npcPayload(owner) {
            put("projectile", projectile)
            put("projectile_type", BuiltInRegistries.ENTITY_TYPE.getKey(projectile.type).toString())
            put("velocity_x", projectile.deltaMovement.x)
            put("velocity_y", projectile.deltaMovement.y)
            put("velocity_z", projectile.deltaMovement.z)
        })
    }

    /**
     * Fires once per server tick for each NPC, before the entity's own tick logic, so listeners
     * see the state from the previous tick.
     */
    @SubscribeEvent
    fun onEntityTick(event: EntityTickEvent.Pre) {
        if (event.entity.level().isClientSide) return
        val npc = event.entity as? BlankNpcEntity ?: return
        StateTreeBridgeService.broadcast(npc, "entity.tick", npcPayload(npc) {
            put("phase", "pre")
        })
    }

    /**
     * Combines npcPayload with attacker details and the flags from classifyDamage. The raw event
     * amount is reported under several keys, and resistance_applied is a constant zero.
     */
    private fun damagePayload(
        victim: BlankNpcEntity,
        attacker: Entity?,
        event: LivingIncomingDamageEvent,
    ): Map<String, Any?> {
        val flags = classifyDamage(event.source.msgId)
        // Resolves to the registry id of the attacker's main-hand item. It falls back to "unknown"
        // when the attacker is absent or is not a LivingEntity.
        val weapon = (attacker as? LivingEntity)?.mainHandItem?.item
            ?.let(BuiltInRegistries.ITEM::getKey)
            ?.toString()
            ?: "unknown"
        return npcPayload(victim) {
            if (attacker != null) {
                put("attacker", attacker)
                put("attacker_uuid", attacker.uuid.toString())
                put("attacker_type", attacker.type.toString())
            }
            put("target", victim)
            put("victim", victim)
            put("damage_amount", event.amount)
            put("damage_source", event.source.msgId)
            put("damage", event.amount)
            put("original_damage", event.amount)
            put("final_damage", event.amount)
            put("resistance_applied", 0f)
            put("source", event.source.msgId)
            put("damage_type", flags.type)
            put("is_projectile", flags.isProjectile)
            put("is_unblockable", flags.isUnblockable)
            put("is_explosion", flags.isExplosion)
            put("is_fire", flags.isFire)
            put("is_magic", flags.isMagic)
            put("clear_target", false)
            put("victim_x", victim.x)
            put("victim_y", victim.y)
            put("victim_z", victim.z)
            put("damage_timestamp", System.currentTimeMillis())
            put("is_player_victim", false)
            put("is_player_attacker", attacker is Player)
            put("has_attacker", attacker != null)
            // Distance is 0 when there is no attacker.
            put("distance", attacker?.distanceTo(victim) ?: 0f)
            put("weapon", weapon)
        }
    }

    /**
     * linkedMapOf keeps insertion order, so the base identity and position keys come first.
     * Because extra runs afterwards, it can overwrite any of them by putting the same key.
     */
    private fun npcPayload(
        npc: BlankNpcEntity,
        extra: MutableMap<String, Any?>.() -> Unit = {},
    ): Map<String, Any?> = linkedMapOf<String, Any?>(
        "entity" to npc,
        "entity_uuid" to npc.uuid.toString(),
        "entity_type" to npc.type.toString(),
        "pos_x" to npc.x,
        "pos_y" to npc.y,
        "pos_z" to npc.z,
    ).apply(extra)

    private fun broadcastInteraction(player: Player, npc: BlankNpcEntity, hand: InteractionHand) {
        // Report a player's interaction with an NPC only once per game tick.
        val key = InteractionKey(player.uuid, npc.uuid, npc.level().gameTime)
        // InteractionKey is a data class, so == compares player, NPC and tick by value. The hand
        // is not part of the key, which means an off-hand interaction in the same tick as a
        // main-hand one is also dropped.
        if (lastInteractionKey == key) return
        lastInteractionKey = key
        val handName = hand.name.lowercase()
        StateTreeBridgeService.broadcast(npc, "game.entity.interacted", npcPayload(npc) {
            put("player", player)
            put("target", npc)
            put("target_uuid", npc.uuid.toString())
            put("player_uuid", player.uuid.toString())
            put("hand", handName)
            // An empty hand reports an empty item_id instead of a registry id.
            put("item_id", player.getItemInHand(hand).let {
                if (it.isEmpty) "" else BuiltInRegistries.ITEM.getKey(it.item).toString()
            })
        })
    }

    private data class DamageFlags(
        val type: String,
        val isProjectile: Boolean,
        val isUnblockable: Boolean,
        val isExplosion: Boolean,
        val isFire: Boolean,
        val isMagic: Boolean,
    )

    /**
     * Each flag is set by a substring test on the lowercased message id, so several flags can be
     * true at once. The type, by contrast, takes the first matching branch. For example, "onFire"
     * becomes "onfire", which sets fire and gives type "fire". "arrow" sets projectile and gives
     * type "projectile". Any id containing "player" or "mob" takes that type before the other
     * flags are considered.
     */
    private fun classifyDamage(raw: String): DamageFlags {
        val id = raw.lowercase()
        val projectile = id.contains("arrow") || id.contains("thrown") || id.contains("projectile") || id.contains("trident")
        val explosion = id.contains("explosion")
        val fire = id.contains("fire") || id.contains("lava") || id.contains("onfire")
        val magic = id.contains("magic") || id.contains("wither") || id.contains("thorns")
        /**
         * Any id containing "fall" is both flagged unblockable and, if no earlier branch matches,
         * typed "fall".
         */
        val unblockable = id.contains("void") || id.contains("starve") || id.contains("drown") || id.contains("fall")
        val type = when {
            id.contains("player") -> "player"
            id.contains("mob") -> "mob"
            id.contains("npc") -> "npc"
            projectile -> "projectile"
            explosion -> "explosion"
            fire -> "fire"
            magic -> "magic"
            id.contains("fall") -> "fall"
            id.contains("drown") -> "drowning"
            id.contains("void") -> "void"
            else -> "generic"
        }
        return DamageFlags(type, projectile, unblockable, explosion, fire, magic)
    }

    /**
     * Accepts any id containing "mob" as well as exactly "player". For example, "mob" and "player"
     * are melee, while "arrow" and "playerattack" are not.
     */
    private fun isMeleeDamageSource(raw: String): Boolean {
        val id = raw.lowercase()
        return id == "mob" || id == "player" || id.contains("mob")
    }

    private data class InteractionKey(
        val playerId: UUID,
        val npcId: UUID,
        val tick: Long,
    )
}
