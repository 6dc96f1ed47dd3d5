package cn.tallenia.spark_core.physics.level

import java.util.Collections
import java.util.WeakHashMap
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.level.LevelEvent
import net.neoforged.neoforge.event.tick.LevelTickEvent

private val PHYSICS_LEVELS: MutableMap<Level, PhysicsLevel> = Collections.synchronizedMap(WeakHashMap())

/**
 * The level's physics, made and started on first use: a server level gets a [ServerPhysicsLevel],
 * any other a [ClientPhysicsLevel].
 */
val Level.physicsLevel: PhysicsLevel
    get() = PHYSICS_LEVELS.getOrPut(this) {
        val physics = if (this is ServerLevel) ServerPhysicsLevel(this) else ClientPhysicsLevel(this)
        physics.also { it.start() }
    }

/**
 * Joins the levels' physics to the game: each level tick requests one physics step, joining
 * entities are registered for physics ticks, and an unloaded level's physics is closed. Register
 * on NeoForge.EVENT_BUS.
 */
object PhysicsLevelHooks {
    @SubscribeEvent
    fun onLevelTick(event: LevelTickEvent.Post) {
        event.level.physicsLevel.requestStep()
    }

    @SubscribeEvent
    fun onEntityJoin(event: EntityJoinLevelEvent) {
        event.level.physicsLevel.registerBuiltInEntityPhysicsTick(event.entity)
    }

    @SubscribeEvent
    fun onEntityLeave(event: EntityLeaveLevelEvent) {
        PHYSICS_LEVELS[event.level]?.unregisterEntityPhysicsTick(event.entity)
    }

    @SubscribeEvent
    fun onLevelUnload(event: LevelEvent.Unload) {
        (event.level as? Level)?.let { PHYSICS_LEVELS.remove(it) }?.close()
    }
}
