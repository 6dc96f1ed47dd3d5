/*
 * Turns server-side player events into named state-tree broadcasts, each carrying a map payload.
 * Every handler drops client-side calls and non-player entities, starts from the shared player
 * fields built by playerPayload, adds fields for its event, and passes the result to
 * StateTreeBridgeService.broadcast. Order matters at the edges of a session. Login starts the
 * player's saved trees before anything is broadcast, and logout broadcasts before the player's
 * tree manager is removed. Each pre-tick first settles any lost target lock, and damage payloads
 * get coarse category flags from substrings of the damage message id.
 */
package cn.velvatec.npc.integration.state_tree

import cn.velvatec.blueprint.mgmc.wukong.IncomingDamageStateTreeBridge
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.camera.PlayerTargetLockControl
import cn.velvatec.npc.player.PlayerStateTreeBindingService
import cn.velvatec.state_tree.core.StateTreeBridgeService
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.state_tree.pack.StateTreeDefinitionLoader
import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationGraphDamageEvents
import cn.tallenia.spark_core.gas.HitboxDamageFieldContext
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.projectile.Projectile
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent
import net.neoforged.neoforge.event.entity.living.LivingEvent
import net.neoforged.neoforge.event.entity.living.LivingFallEvent
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent
import java.util.Locale

/**
 * Holds no mutable state of its own. Everything it reads or changes lives in the bridge, registry
 * and lock services it calls.
 */
object PlayerCommonStateTreeBridge {
    /**
     * Name of the event sent from processTargetLockLoss when the lock control reports that the
     * locked target was lost.
     */
    private const val TARGET_LOCK_LOST_EVENT = "player.target_lock_lost"

    /**
     * LOWEST priority runs this after higher-priority listeners of the login event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun onPlayerLoggedIn(event: PlayerEvent.PlayerLoggedInEvent) {
        val player = event.entity as? ServerPlayer ?: return
        // Only the logical server starts trees or broadcasts. A client-side call returns at once,
        // and the other handlers use the same guard.
        if (player.level().isClientSide) return
        // The trees bound from the player editor are kept with the player and run again from its login.
        PlayerStateTreeBindingService.savedStateTrees(player)
            .mapNotNull { raw -> runCatching { StateTreeDefinitionLoader.resolveExistingTree(raw) }.getOrNull() }
            .forEach { StateTreeBridgeService.start(player, it, "player_editor:$it") }
        // Saved entries whose resolution throws or returns null were dropped above without a
        // message. Because the trees are started first, they are already running when this spawn
        // broadcast and the login broadcast after it go out.
        StateTreeBridgeService.broadcast(player, "game.entity.spawn", playerPayload(player) {
            put("dimension_id", player.level().dimension().location().toString())
            put("reason", "login")
        })
        StateTreeBridgeService.broadcast(player, "player.login", playerPayload(player) {
            put("dimension_id", player.level().dimension().location().toString())
        })
    }

    /**
     * HIGHEST priority runs this before lower-priority listeners of the logout event, while the
     * player's trees and lock still exist.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onPlayerLoggedOut(event: PlayerEvent.PlayerLoggedOutEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        // Both logout broadcasts must come before the registry removal at the end of this method,
        // or the trees would never see them.
        StateTreeBridgeService.broadcast(player, "player.logout", playerPayload(player) {
            put("dimension_id", player.level().dimension().location().toString())
        })
        StateTreeBridgeService.broadcast(player, "game.entity.despawn", playerPayload(player) {
            put("dimension_id", player.level().dimension().location().toString())
            put("reason", "logout")
        })
        // The target lock is dropped on logout so no lock outlives the session.
        PlayerTargetLockControl.discard(player)
        // The player's trees stop with it; its next login starts them on the new player.
        StateTreeManagerRegistry.remove(player.uuid, true)
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun onPlayerRespawn(event: PlayerEvent.PlayerRespawnEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        // The flag comes from the respawn event and tells trees whether the respawn follows
        // leaving the End rather than a death.
        StateTreeBridgeService.broadcast(player, "player.respawn", playerPayload(player) {
            put("end_conquered", event.isEndConquered)
        })
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun onPlayerChangedDimension(event: PlayerEvent.PlayerChangedDimensionEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        StateTreeBridgeService.broadcast(player, "player.dimension_changed", playerPayload(player) {
            put("from_dimension_id", event.from.location().toString())
            put("to_dimension_id", event.to.location().toString())
        })
    }

    @SubscribeEvent
    fun onInteract(event: PlayerInteractEvent.EntityInteract) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        val target = event.target
        // The hand enum name is lowercased, so MAIN_HAND is sent as "main_hand".
        val hand = event.hand.name.lowercase(Locale.ROOT)
        val held = player.getItemInHand(event.hand)
        // An empty hand gives an empty item_id instead of a registry key.
        val itemId = if (held.isEmpty) "" else BuiltInRegistries.ITEM.getKey(held.item).toString()
        StateTreeBridgeService.broadcast(player, "game.entity.interact", playerPayload(player) {
            put("player", player)
            put("target", target)
            put("target_uuid", target.uuid.toString())
            put("target_type", entityTypeId(target))
            put("hand", hand)
            put("item_id", itemId)
        })
    }

    @SubscribeEvent
    fun onIncomingDamage(event: LivingIncomingDamageEvent) {
        if (event.entity.level().isClientSide) return
        // The whole damage handling runs inside the block passed to withDamageContext.
        IncomingDamageStateTreeBridge.withDamageContext(event) {
            val victim = event.entity
            // This is null for damage with no causing entity. In that case only the victim side
            // below can fire, and the victim payload leaves out the attacker keys.
            val attacker = event.source.entity
            // Every damaged living entity is marked, not only players.
            AnimationGraphDamageEvents.markDamaged(victim)

            if (victim is ServerPlayer) {
                // The payload is copied into a mutable map so the hitbox fields can be added
                // without changing what damagePayload built.
                val payload = damagePayload(victim, attacker, event)
                    .toMutableMap()
                    .also { it["custom_fields"] = HitboxDamageFieldContext.currentFields(attacker, victim) }
                // The same map instance is sent under both event names.
                StateTreeBridgeService.broadcast(victim, "player.damaged", payload)
                StateTreeBridgeService.broadcast(victim, "entity.damaged", payload)
            }
            // Both branches can fire for one hit. When a player hits a player, the victim gets
            // player.damaged and entity.damaged, and the attacker gets game.entity.attack.
            if (attacker is ServerPlayer) {
                StateTreeBridgeService.broadcast(attacker, "game.entity.attack", playerPayload(attacker) {
                    put("attacker", attacker)
                    put("target", victim)
                    put("target_uuid", victim.uuid.toString())
                    put("target_type", entityTypeId(victim))
                    put("damage_amount", event.amount)
                    put("damage_source", event.source.msgId)
                })
            }
        }
    }

    @SubscribeEvent
    fun onLivingJump(event: LivingEvent.LivingJumpEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        StateTreeBridgeService.broadcast(player, "entity.jump", playerPayload(player) {
            put("velocity_y", player.deltaMovement.y)
            put("is_sprinting", player.isSprinting)
        })
    }

    @SubscribeEvent
    fun onLivingFall(event: LivingFallEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        StateTreeBridgeService.broadcast(player, "entity.fall", playerPayload(player) {
            put("distance", event.distance)
            put("damage_multiplier", event.damageMultiplier)
            put("is_on_ground", player.onGround())
            // Wall-clock milliseconds, not game ticks.
            put("timestamp", System.currentTimeMillis())
        })
    }

    @SubscribeEvent
    fun onLivingKnockBack(event: LivingKnockBackEvent) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        // The knockback is cancelled only when the damage bridge has a pending cancellation for
        // this player, and that call takes it up. The broadcast below is sent either way and still
        // carries the event's values.
        if (IncomingDamageStateTreeBridge.consumeOriginalKnockbackCancellation(player)) {
            event.isCanceled = true
        }
        StateTreeBridgeService.broadcast(player, "player.knockback", playerPayload(player) {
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
        if (event.entity.level().isClientSide) return
        val victim = event.entity
        // This is null for deaths with no causing entity. Then the killer keys are left out and no
        // kill event is sent.
        val killer = event.source.entity

        if (victim is ServerPlayer) {
            StateTreeBridgeService.broadcast(victim, "player.dead", playerPayload(victim) {
                if (killer != null) {
                    put("killer", killer)
                    put("killer_uuid", killer.uuid.toString())
                    put("killer_type", entityTypeId(killer))
                }
                put("victim", victim)
                put("death_cause", event.source.msgId)
            })
            StateTreeBridgeService.broadcast(victim, "game.entity.death", playerPayload(victim) {
                put("death_cause", event.source.msgId)
            })
        }
        if (killer is ServerPlayer) {
            StateTreeBridgeService.broadcast(killer, "game.entity.kill", playerPayload(killer) {
                put("killer", killer)
                put("victim", victim)
                put("victim_uuid", victim.uuid.toString())
                put("victim_type", entityTypeId(victim))
            })
        }
    }

    @SubscribeEvent
    fun onProjectileJoinLevel(event: EntityJoinLevelEvent) {
        if (event.level.isClientSide) return
        // Projectiles reloaded with their chunk are skipped, so only newly added projectiles count
        // as ranged attacks.
        if (event.loadedFromDisk()) return
        val projectile = event.entity as? Projectile ?: return
        // A projectile with no owner, or one owned by a non-player, produces nothing.
        val player = projectile.owner as? ServerPlayer ?: return
        StateTreeBridgeService.broadcast(player, "player.ranged_attack", playerPayload(player) {
            put("projectile", projectile)
            put("projectile_type", entityTypeId(projectile))
            put("velocity_x", projectile.deltaMovement.x)
            put("velocity_y", projectile.deltaMovement.y)
            put("velocity_z", projectile.deltaMovement.z)
        })
    }

    @SubscribeEvent
    fun onEntityTick(event: EntityTickEvent.Pre) {
        val player = event.entity as? ServerPlayer ?: return
        if (player.level().isClientSide) return
        // A lock loss is handled before the tick broadcast, so trees see the loss event earlier in
        // the same tick.
        processTargetLockLoss(player)
        StateTreeBridgeService.broadcast(player, "game.entity.tick", playerPayload(player) {
            put("phase", "pre")
        })
    }

    private fun processTargetLockLoss(player: ServerPlayer) {
        // A null result means no loss is pending, and the method returns without broadcasting.
        val loss = PlayerTargetLockControl.pollTargetLoss(player) ?: return
        // The delivery result returned by broadcast is only used in the warning below.
        val delivered = StateTreeBridgeService.broadcast(player, TARGET_LOCK_LOST_EVENT, playerPayload(player) {
            put("target_uuid", loss.targetUuid.toString())
            put("reason", loss.reason)
            put("distance", loss.distance)
            put("max_distance", loss.maxDistance)
        })
        // If a tree reacted to the loss event by unlocking, nothing more happens. Otherwise the
        // lock is still active, so a warning is logged and the lock is released here.
        if (!PlayerTargetLockControl.hasActiveLock(player)) return
        DbeNpc.LOGGER.warn(
            "[CameraLock] target loss cleanup fallback: player={}, reason={}, eventDelivered={}",
            player.name.string,
            loss.reason,
            delivered,
        )
        // Nothing released the lock in response to the event, so release it here.
        PlayerTargetLockControl.unlock(player)
    }

    private fun damagePayload(
        victim: ServerPlayer,
        attacker: Entity?,
        event: LivingIncomingDamageEvent,
    ): Map<String, Any?> {
        val msgId = event.source.msgId
        val flags = classifyDamage(msgId)
        // For a living attacker this is the registry key of its main-hand item. For a non-living
        // attacker or no attacker it is "unknown".
        val weapon = (attacker as? LivingEntity)?.let { BuiltInRegistries.ITEM.getKey(it.mainHandItem.item).toString() } ?: "unknown"
        // Without an attacker the distance is 0.
        val distance = attacker?.distanceTo(victim) ?: 0f
        return playerPayload(victim) {
            if (attacker != null) {
                put("attacker", attacker)
                put("attacker_uuid", attacker.uuid.toString())
                put("attacker_type", entityTypeId(attacker))
            }
            put("target", victim)
            put("victim", victim)
            put("damage_amount", event.amount)
            put("damage_source", event.source.msgId)
            // damage_amount, damage, original_damage and final_damage all hold event.amount as it
            // stands when this handler runs, and resistance_applied is always 0.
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
            put("is_player_victim", true)
            // has_attacker and is_player_attacker let trees branch without null-checking the
            // attacker entry, which is absent when there is no attacker.
            put("is_player_attacker", attacker is ServerPlayer)
            put("has_attacker", attacker != null)
            put("distance", distance)
            put("weapon", weapon)
        }
    }

    /**
     * The category label and boolean flags that classifyDamage derives from one damage message id.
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
     * The base keys go in first and the caller's extra block runs last. Any key it repeats, such
     * as "player" in the interact and attack payloads, replaces the earlier value, and the
     * LinkedHashMap keeps the insertion order of the keys.
     */
    private fun playerPayload(player: ServerPlayer, extra: MutableMap<String, Any?>.() -> Unit = {}): Map<String, Any?> = linkedMapOf<String, Any?>().apply {
        put("entity", player)
        put("player", player)
        put("entity_uuid", player.uuid.toString())
        put("player_uuid", player.uuid.toString())
        put("entity_type", entityTypeId(player))
        put("player_name", player.gameProfile.name)
        put("pos_x", player.x)
        put("pos_y", player.y)
        put("pos_z", player.z)
        extra()
    }

    /**
     * The registry key of the entity's type, such as "minecraft:player".
     */
    private fun entityTypeId(entity: Entity): String = BuiltInRegistries.ENTITY_TYPE.getKey(entity.type).toString()

    /**
     * Matching is by substring of the lowercased id, so several flags can be true at once. For
     * example, "inFire" becomes "infire" and sets only isFire, while an id containing both "fire"
     * and "magic" sets both flags.
     */
    private fun classifyDamage(msgIdRaw: String): DamageFlags {
        val id = msgIdRaw.lowercase(Locale.ROOT)
        val isProjectile = listOf("arrow", "thrown", "projectile", "trident").any { id.contains(it) }
        val isExplosion = id.contains("explosion")
        val isFire = id.contains("fire") || id.contains("lava") || id.contains("onfire")
        val isMagic = id.contains("magic") || id.contains("wither") || id.contains("thorns")
        // Ids containing "fall" are flagged unblockable and also get the type "fall" below, unless
        // an earlier type branch matches first.
        val isUnblockable = id.contains("void") || id.contains("starve") || id.contains("drown") || id.contains("fall")
        // The first matching branch wins. An id containing both "player" and "arrow" gets the type
        // "player" even though isProjectile is true, and any id matching none of the branches gets
        // "generic".
        val type = when {
            id.contains("player") -> "player"
            id.contains("mob") -> "mob"
            id.contains("npc") -> "npc"
            isProjectile -> "projectile"
            isExplosion -> "explosion"
            isFire -> "fire"
            isMagic -> "magic"
            id.contains("fall") -> "fall"
            id.contains("drown") -> "drowning"
            id.contains("void") -> "void"
            else -> "generic"
        }
        return DamageFlags(type, isProjectile, isUnblockable, isExplosion, isFire, isMagic)
    }
}
