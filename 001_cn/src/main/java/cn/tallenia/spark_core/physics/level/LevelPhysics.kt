package cn.tallenia.spark_core.physics.level

import cn.tallenia.spark_core.physics.PhysicsHost
import cn.tallenia.spark_core.physics.body.CollisionFuncApplier
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.level.LevelEvent
import net.neoforged.neoforge.event.tick.LevelTickEvent

/**
 * Weak keys drop a level's physics once the level itself is collected. The unload hook closes and
 * removes it earlier.
 */
private val PHYSICS_LEVELS: MutableMap<Level, PhysicsLevel> = Collections.synchronizedMap(WeakHashMap())

/**
 * The level's physics, made and started on first use (returned once its world is built): a server
 * level gets a [ServerPhysicsLevel], any other a [ClientPhysicsLevel].
 */
val Level.physicsLevel: PhysicsLevel
    get() = PHYSICS_LEVELS.getOrPut(this) {
        val physics = if (this is ServerLevel) ServerPhysicsLevel(this) else ClientPhysicsLevel(this)
        val built = CountDownLatch(1)
        physics.start { built.countDown() }
        // The calling thread blocks here until start's callback counts down, that is, until the
        // world is built.
        built.await()
        physics
    }

/**
 * Joins the levels' physics to the game: each level tick requests one physics step, joining
 * entities are registered for physics ticks, a block set in a level reaches its terrain, and an
 * unloaded level's physics is closed. Register on NeoForge.EVENT_BUS.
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
        // Reads the map directly, so a leaving entity never creates physics for its level.
        val physics = PHYSICS_LEVELS[event.level] ?: return
        physics.unregisterEntityPhysicsTick(event.entity)
        // The entity's main body leaves the physics world with it.
        val body = (event.entity as? PhysicsHost)?.allPhysicsBodies?.remove(CollisionFuncApplier.BODY_NAME) ?: return
        // The body may already be out of the world by the time this task runs.
        physics.submitImmediateTask { if (physics.world.contains(body)) physics.world.removeCollisionObject(body) }
    }

    /** Called when [level] sets a block; a level whose physics was never made is left alone. */
    @JvmStatic
    fun onBlockChanged(level: Level, pos: BlockPos) {
        // gameTime is read on the calling thread, at the moment the block is set.
        PHYSICS_LEVELS[level]?.onBlockChanged(pos, level.gameTime)
    }

    /**
     * Removing before close means a later lookup builds fresh physics rather than returning a
     * closed one. Unload events whose level is not a Level are ignored.
     */
    @SubscribeEvent
    fun onLevelUnload(event: LevelEvent.Unload) {
        (event.level as? Level)?.let { PHYSICS_LEVELS.remove(it) }?.close()
    }
}
