/*
 * Turns server-side NeoForge events about BlankNpcEntity instances into named state tree events,
 * each sent with StateTreeBridgeService.broadcast and a map payload. Every handler returns early
 * on client-side levels, picks out the NPC involved by a cast, and builds its payload through
 * npcPayload, which seeds identity and position before a lambda adds event-specific keys.
 * Interaction events pass two filters: the deduplicator, then a last-key check in
 * broadcastInteraction. Damage events run inside IncomingDamageStateTreeBridge.withDamageContext
 * and sort the damage source id by substring matching. The singleton's only mutable state is the
 * deduplicator and lastInteractionKey.
 */
package cn.velvatec.npc.integration.state_tree

import cn.velvatec.blueprint.mgmc.wukong.IncomingDamageStateTreeBridge
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationGraphDamageEvents
import cn.tallenia.spark_core.gas.HitboxDamageFieldContext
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
import java.util.Locale
import java.util.UUID

/**
 * Bridges Minecraft engine events on NPCs into state tree events.
 *
 * Events:
 * - game.entity.spawn/despawn, npc.init
 * - npc.damaged, entity.damaged
 * - game.entity.attack, npc.melee_attack, npc.ranged_attack
 * - game.entity.death/kill
 * - entity.jump/fall, npc.knockback
 * - game.entity.interacted
 * - game.entity.tick
 */
object NpcCommonStateTreeBridge {
    /**
     * Asked by both interact handlers before they broadcast; each passes its own
     * NpcInteractionEventKind, so the deduplicator can tell the two interact event types apart.
     */
    private val interactionEventDeduplicator = NpcInteractionEventDeduplicator()
    /**
     * Holds one key only, the last interaction actually broadcast, so a repeat is dropped only
     * when no other interaction was broadcast in between.
     */
    private var lastInteractionKey: InteractionKey? = null

    // ─────────────────────────────────────────────────────────────────
    // game.entity.spawn / npc.init
    // ─────────────────────────────────────────────────────────────────
    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun onEntityJoin(event: EntityJoinLevelEvent) {
        // With LOWEST priority this runs after the other listeners of the join event; with the
        // default SubscribeEvent settings a join cancelled earlier never reaches it.
        if (event.level.isClientSide) return
        val npc = event.entity as? BlankNpcEntity ?: return
        // Both events go out on each server-side join of an NPC, spawn first and then npc.init,
        // and both carry the dimension's resource location only on spawn.
        StateTreeBridgeService.broadcast(npc, "game.entity.spawn", npcPayload(npc) {
            it["dimension_id"] = event.level.dimension().location().toString()
        })
        StateTreeBridgeService.broadcast(npc, "npc.init", npcPayload(npc) {
            it["reason"] = "spawn"
        })
    }

    // ─────────────────────────────────────────────────────────────────
    // game.entity.despawn
    // ─────────────────────────────────────────────────────────────────
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onEntityLeave(event: EntityLeaveLevelEvent) {
        // HIGHEST priority sends the despawn broadcast before other leave listeners run, while the
        // NPC is still fully in the level.
        if (event.level.isClientSide) return
        val npc = event.entity as? BlankNpcEntity ?: return
        StateTreeBridgeService.broadcast(npc, "game.entity.despawn", npcPayload(npc) {
            it["dimension_id"] = event.level.dimension().location().toString()
        })
    }

    // ─────────────────────────────────────────────────────────────────
    // game.entity.interacted
    // ─────────────────────────────────────────────────────────────────
    @SubscribeEvent
    fun onInteract(event: PlayerInteractEvent.EntityInteract) {
        // In this event, entity is the interacting player and target is the clicked entity.
        if (event.entity.level().isClientSide) return
        val npc = event.target as? BlankNpcEntity ?: return
        if (!interactionEventDeduplicator.shouldBroadcast(
                playerId = event.entity.uuid,
                npcId = npc.uuid,
                hand = event.hand.name,
                gameTick = npc.level().gameTime,
                eventKind = NpcInteractionEventKind.ENTITY,
            )
        ) {
            return
        }
        // Reached only when the deduplicator approves; broadcastInteraction still applies its own
        // per-tick key check.
        broadcastInteraction(event.entity, npc, event.hand)
    }

    /**
     * When this and onInteract both fire for the same player, NPC and game tick, the shared
     * lastInteractionKey lets only the first of them broadcast game.entity.interacted.
     */
    @SubscribeEvent
    fun onInteractSpecific(event: PlayerInteractEvent.EntityInteractSpecific) {
        if (event.entity.level().isClientSide) return
        val npc = event.target as? BlankNpcEntity ?: return
        if (!interactionEventDeduplicator.shouldBroadcast(
                playerId = event.entity.uuid,
                npcId = npc.uuid,
                hand = event.hand.name,
                gameTick = npc.level().gameTime,
                eventKind = NpcInteractionEventKind.ENTITY_SPECIFIC,
            )
        ) {
            return
        }
        broadcastInteraction(event.entity, npc, event.hand)
    }

    // ─────────────────────────────────────────────────────────────────
    // npc.damaged / entity.damaged / game.entity.attack / npc.melee_attack
    // ─────────────────────────────────────────────────────────────────
    @SubscribeEvent
    fun onIncomingDamage(event: LivingIncomingDamageEvent) {
        if (event.entity.level().isClientSide) return
        IncomingDamageStateTreeBridge.withDamageContext(event) {
            val victim = event.entity
            val attacker = event.source.entity
            // Marked for every damaged living entity, not only NPCs, before the NPC-specific
            // broadcasts below.
            AnimationGraphDamageEvents.markDamaged(victim)

            if (victim is BlankNpcEntity) {
                // Copied into a mutable map so custom_fields can be added after damagePayload
                // returns.
                val payload = damagePayload(victim, attacker, event).toMutableMap()
                payload["custom_fields"] = HitboxDamageFieldContext.currentFields(attacker, victim)
                // The same map instance is handed to both broadcasts, so npc.damaged and
                // entity.damaged carry identical keys.
                StateTreeBridgeService.broadcast(victim, "npc.damaged", payload)
                StateTreeBridgeService.broadcast(victim, "entity.damaged", payload)
            }

            // The attacker is the source's causing entity, so a projectile fired by an NPC also
            // produces game.entity.attack, with the projectile's msgId as damage_source.
            if (attacker is BlankNpcEntity) {
                StateTreeBridgeService.broadcast(attacker, "game.entity.attack", npcPayload(attacker) {
                    it["attacker"] = attacker
                    it["target"] = victim
                    it["target_uuid"] = victim.uuid.toString()
                    it["damage_amount"] = event.amount
                    it["damage_source"] = event.source.msgId
                })
                // Example: msgId "player" or "Mob" passes, "arrow" does not, so npc.melee_attack
                // is an extra event on top of game.entity.attack with the same payload.
                if (isMeleeDamageSource(event.source.msgId)) {
                    StateTreeBridgeService.broadcast(attacker, "npc.melee_attack", npcPayload(attacker) {
                        it["attacker"] = attacker
                        it["target"] = victim
                        it["target_uuid"] = victim.uuid.toString()
                        it["damage_amount"] = event.amount
                        it["damage_source"] = event.source.msgId
                    })
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // entity.jump
    // ─────────────────────────────────────────────────────────────────
    @SubscribeEvent
    fun onLivingJump(event: LivingEvent.LivingJumpEvent) {
        if (event.entity.level().isClientSide) return
        val npc = event.entity as? BlankNpcEntity ?: return
        StateTreeBridgeService.broadcast(npc, "entity.jump", npcPayload(npc) {
            // Read when the jump event fires, so it reflects the NPC's vertical motion at that
            // moment.
            it["velocity_y"] = npc.deltaMovement.y
            it["is_sprinting"] = npc.isSprinting
        })
    }

    // ─────────────────────────────────────────────────────────────────
    // entity.fall
    // ─────────────────────────────────────────────────────────────────
    @SubscribeEvent
    fun onLivingFall(event: LivingFallEvent) {
        if (event.entity.level().isClientSide) return
        val npc = event.entity as? BlankNpcEntity ?: return
        StateTreeBridgeService.broadcast(npc, "entity.fall", npcPayload(npc) {
            it["distance"] = event.distance
            it["damage_multiplier"] = event.damageMultiplier
            it["is_on_ground"] = npc.onGround()
            // Wall-clock milliseconds, not game ticks, so it keeps moving while the server is
            // paused or lagging.
            it["timestamp"] = System.currentTimeMillis()
        })
    }

    // ─────────────────────────────────────────────────────────────────
    // npc.knockback
    // ─────────────────────────────────────────────────────────────────
    @SubscribeEvent
    fun onLivingKnockBack(event: LivingKnockBackEvent) {
        if (event.entity.level().isClientSide) return
        val npc = event.entity as? BlankNpcEntity ?: return
        // Cancellation is decided by the damage bridge; the knockback broadcast below still goes
        // out for a cancelled knockback.
        if (IncomingDamageStateTreeBridge.consumeOriginalKnockbackCancellation(npc)) {
            event.isCanceled = true
        }
        // Both the current values, which earlier listeners may have changed, and the event's
        // original values are sent so state trees can compare them.
        StateTreeBridgeService.broadcast(npc, "npc.knockback", npcPayload(npc) {
            it["strength"] = event.strength
            it["ratio_x"] = event.ratioX
            it["ratio_z"] = event.ratioZ
            it["original_strength"] = event.originalStrength
            it["original_ratio_x"] = event.originalRatioX
            it["original_ratio_z"] = event.originalRatioZ
            it["timestamp"] = System.currentTimeMillis()
        })
    }

    // ─────────────────────────────────────────────────────────────────
    // game.entity.death / game.entity.kill
    // ─────────────────────────────────────────────────────────────────
    @SubscribeEvent
    fun onLivingDeath(event: LivingDeathEvent) {
        if (event.entity.level().isClientSide) return
        val victim = event.entity
        // Null when the death had no causing entity; the death payload then omits killer and
        // killer_uuid.
        val killer = event.source.entity

        // The victim may be any LivingEntity; both branches can fire, for example an NPC killing
        // itself receives death and then kill.
        if (victim is BlankNpcEntity) {
            StateTreeBridgeService.broadcast(victim, "game.entity.death", npcPayload(victim) {
                if (killer != null) {
                    it["killer"] = killer
                    it["killer_uuid"] = killer.uuid.toString()
                }
                it["victim"] = victim
                it["death_cause"] = event.source.msgId
            })
        }

        if (killer is BlankNpcEntity) {
            StateTreeBridgeService.broadcast(killer, "game.entity.kill", npcPayload(killer) {
                it["killer"] = killer
                it["victim"] = victim
                it["victim_uuid"] = victim.uuid.toString()
            })
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // npc.ranged_attack (a projectile owned by an NPC enters the level)
    // ─────────────────────────────────────────────────────────────────
    @SubscribeEvent
    fun onProjectileJoinLevel(event: EntityJoinLevelEvent) {
        if (event.level.isClientSide) return
        // Projectiles restored from saved chunks are skipped, so only newly spawned shots count as
        // ranged attacks.
        if (event.loadedFromDisk()) return
        val projectile = event.entity as? Projectile ?: return
        // Projectiles without an owner, or owned by anything but a BlankNpcEntity, are ignored.
        val owner = projectile.owner as? BlankNpcEntity ?: return

        StateTreeBridgeService.broadcast(owner, "npc.ranged_attack", npcPayload(owner) {
            it["projectile"] = projectile
            // The entity type's registry id, for example minecraft:arrow for a plain arrow.
            it["projectile_type"] = BuiltInRegistries.ENTITY_TYPE.getKey(projectile.type).toString()
            it["velocity_x"] = projectile.deltaMovement.x
            it["velocity_y"] = projectile.deltaMovement.y
            it["velocity_z"] = projectile.deltaMovement.z
        })
    }

    // ─────────────────────────────────────────────────────────────────
    // game.entity.tick
    // ─────────────────────────────────────────────────────────────────
    @SubscribeEvent
    fun onEntityTick(event: EntityTickEvent.Pre) {
        // Fires once per server tick for every loaded NPC, so listeners on game.entity.tick run at
        // tick rate.
        if (event.entity.level().isClientSide) return
        val npc = event.entity as? BlankNpcEntity ?: return
        StateTreeBridgeService.broadcast(npc, "game.entity.tick", npcPayload(npc) {
            it["phase"] = "pre"
        })
    }

    // ─────────────────────────────────────────────────────────────────
    // internals
    // ─────────────────────────────────────────────────────────────────
    private fun damagePayload(
        victim: BlankNpcEntity,
        attacker: Entity?,
        event: LivingIncomingDamageEvent,
    ): Map<String, Any?> {
        // Flags are derived from the source msgId alone, not from damage type tags.
        val flags = classifyDamage(event.source.msgId)
        // Falls back to unknown when there is no attacker or it is not a LivingEntity; an empty
        // main hand still yields the air item's id.
        val weapon = (attacker as? LivingEntity)?.mainHandItem?.item?.let {
            BuiltInRegistries.ITEM.getKey(it).toString()
        } ?: "unknown"
        // Zero when the damage has no causing entity.
        val distance = attacker?.distanceTo(victim) ?: 0.0f

        return npcPayload(victim) {
            if (attacker != null) {
                it["attacker"] = attacker
                it["attacker_uuid"] = attacker.uuid.toString()
                it["attacker_type"] = attacker.type.toString()
            }
            it["target"] = victim
            it["victim"] = victim
            // damage_amount, damage, original_damage and final_damage all hold the same
            // event.amount, and resistance_applied is fixed at zero.
            it["damage_amount"] = event.amount
            it["damage_source"] = event.source.msgId
            it["damage"] = event.amount
            it["original_damage"] = event.amount
            it["final_damage"] = event.amount
            it["resistance_applied"] = 0.0f
            it["source"] = event.source.msgId
            it["damage_type"] = flags.type
            it["is_projectile"] = flags.isProjectile
            it["is_unblockable"] = flags.isUnblockable
            it["is_explosion"] = flags.isExplosion
            it["is_fire"] = flags.isFire
            it["is_magic"] = flags.isMagic
            it["clear_target"] = false
            it["victim_x"] = victim.x
            it["victim_y"] = victim.y
            it["victim_z"] = victim.z
            it["damage_timestamp"] = System.currentTimeMillis()
            it["is_player_victim"] = false
            // Checks the causing entity, so an arrow shot by a player counts as a player attacker.
            it["is_player_attacker"] = attacker is Player
            it["has_attacker"] = attacker != null
            it["distance"] = distance
            it["weapon"] = weapon
        }
    }

    /**
     * A linked map keeps the base keys first in insertion order; the extra lambda runs afterwards
     * and can overwrite any base key.
     */
    private fun npcPayload(
        npc: BlankNpcEntity,
        extra: (MutableMap<String, Any?>) -> Unit = {},
    ): Map<String, Any?> {
        val payload = linkedMapOf<String, Any?>(
            "entity" to npc,
            "entity_uuid" to npc.uuid.toString(),
            "entity_type" to npc.type.toString(),
            "pos_x" to npc.x,
            "pos_y" to npc.y,
            "pos_z" to npc.z,
        )
        extra(payload)
        return payload
    }

    private fun broadcastInteraction(player: Player, npc: BlankNpcEntity, handValue: InteractionHand) {
        // The hand is not part of the key, so a main-hand and an off-hand interaction in the same
        // tick share one key and only the first is broadcast.
        val key = InteractionKey(player.uuid, npc.uuid, npc.level().gameTime)
        if (lastInteractionKey == key) return
        lastInteractionKey = key

        // Example: MAIN_HAND becomes main_hand.
        val hand = handValue.name.lowercase(Locale.ROOT)
        val held = player.getItemInHand(handValue)
        val itemId = if (held.isEmpty) "" else BuiltInRegistries.ITEM.getKey(held.item).toString()

        StateTreeBridgeService.broadcast(npc, "game.entity.interacted", npcPayload(npc) {
            it["player"] = player
            it["target"] = npc
            it["target_uuid"] = npc.uuid.toString()
            it["player_uuid"] = player.uuid.toString()
            it["hand"] = hand
            it["item_id"] = itemId
        })
    }

    /**
     * Every flag is computed independently on the lowercased id, while type takes the first match
     * in the when order, so one id can set several flags but names one type.
     */
    private fun classifyDamage(msgIdRaw: String): DamageFlags {
        val msgId = msgIdRaw.lowercase(Locale.ROOT)
        val isProjectile = listOf("arrow", "thrown", "projectile", "trident").any { msgId.contains(it) }
        val isExplosion = msgId.contains("explosion")
        // Example: onFire lowercases to onfire, which sets isFire; the when below reaches no
        // earlier match, so type is fire.
        val isFire = msgId.contains("fire") || msgId.contains("lava") || msgId.contains("onfire")
        val isMagic = msgId.contains("magic") || msgId.contains("wither") || msgId.contains("thorns")
        // Substring matching means fallingBlock also counts as unblockable, and its type becomes
        // fall because no earlier branch matches.
        val isUnblockable = msgId.contains("void") || msgId.contains("starve") || msgId.contains("drown") || msgId.contains("fall")

        // Example: arrow sets isProjectile and gives type projectile, but an id containing player
        // is typed player even if it also mentions a projectile.
        val type = when {
            msgId.contains("player") -> "player"
            msgId.contains("mob") -> "mob"
            msgId.contains("npc") -> "npc"
            isProjectile -> "projectile"
            isExplosion -> "explosion"
            isFire -> "fire"
            isMagic -> "magic"
            msgId.contains("fall") -> "fall"
            msgId.contains("drown") -> "drowning"
            msgId.contains("void") -> "void"
            else -> "generic"
        }

        return DamageFlags(
            type = type,
            isProjectile = isProjectile,
            isUnblockable = isUnblockable,
            isExplosion = isExplosion,
            isFire = isFire,
            isMagic = isMagic,
        )
    }

    /**
     * The contains check covers the exact mob comparison too, so any id containing mob, such as
     * mobattack after lowercasing, counts as melee.
     */
    private fun isMeleeDamageSource(msgIdRaw: String): Boolean {
        val msgId = msgIdRaw.lowercase(Locale.ROOT)
        return msgId == "mob" || msgId == "player" || msgId.contains("mob")
    }

    /**
     * type names one category, while the booleans may overlap for a single damage source.
     */
    private data class DamageFlags(
        val type: String,
        val isProjectile: Boolean,
        val isUnblockable: Boolean,
        val isExplosion: Boolean,
        val isFire: Boolean,
        val isMagic: Boolean,
    )

    /**
     * Data class equality compares all three fields, which is what the lastInteractionKey check
     * relies on.
     */
    private data class InteractionKey(
        val playerId: UUID,
        val npcId: UUID,
        val tick: Long,
    )
}
