/*
 * Runs a level's physics and polls until its bodies reach the expected state. A crate falls onto a
 * floor while steps follow the game tick. A failing physics task restarts the world, and entity
 * ticks resume. Terrain sections are built under a falling crate and leave when demand moves away.
 * A block placed in the level gets a section body. The physics world becomes usable some time
 * after the level exists, so every test first waits for it.
 */
package cn.tallenia.spark_core.physics.level

import cn.tallenia.spark_core.event.PhysicsEntityTickEvent
import cn.tallenia.spark_core.event.PhysicsLevelTickEvent
import cn.tallenia.spark_core.physics.body.onCollideProcessed
import cn.tallenia.spark_core.physics.body.owner
import cn.tallenia.spark_core.physics.terrain.PhysicsChunkSection
import cn.tallenia.spark_core.physics.terrain.TerrainDemand
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Vector3f
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.atomic.AtomicInteger
import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB
import net.neoforged.fml.loading.StandInServer
import net.neoforged.neoforge.common.NeoForge
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PhysicsLevelTest {
    /**
     * Reads world and terrainManager until neither throws, sleeping 10 ms between tries, and fails
     * after 10 s (10_000_000_000 ns).
     */
    private fun awaitWorld(physics: PhysicsLevel) {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (runCatching { physics.world; physics.terrainManager }.isFailure) {
            check(System.nanoTime() < deadline) { "physics world never started" }
            Thread.sleep(10)
        }
    }

    /**
     * Runs step, then sleeps 5 ms, while done is false and the deadline has not passed. It never
     * fails on its own, so the asserts after it decide the outcome.
     */
    private fun until(deadlineSeconds: Long, step: () -> Unit, done: () -> Boolean) {
        val deadline = System.nanoTime() + deadlineSeconds * 1_000_000_000L
        while (!done() && System.nanoTime() < deadline) {
            step()
            Thread.sleep(5)
        }
    }

    @Test
    fun theLevelPhysicsStepsWithTheGameTickAndBodiesFollowIt() {
        val host = StandInServer(false, PrintStream(OutputStream.nullOutputStream()))
        host.start()
        try {
            host.tick()
            val physics = host.server.overworld().physicsLevel
            awaitWorld(physics)
            val ticks = AtomicInteger()
            // Counts only steps of this level, compared by identity.
            NeoForge.EVENT_BUS.addListener(PhysicsLevelTickEvent.Post::class.java) { if (it.level === physics) ticks.incrementAndGet() }
            // Static floor (mass 0) of half-extents 5, 0.5, 5 centred at y -0.5, so its top is at
            // y 0. The 0.25 half-extent crate starts 2 above it.
            val floor = PhysicsRigidBody(BoxCollisionShape(5f, 0.5f, 5f), 0f).apply { setPhysicsLocation(Vector3f(0f, -0.5f, 0f)) }
            val crate = PhysicsRigidBody(BoxCollisionShape(0.25f), 1f).apply { setPhysicsLocation(Vector3f(0f, 2f, 0f)) }
            val contacts = AtomicInteger()
            crate.onCollideProcessed { contacts.incrementAndGet() }
            // The bodies are added inside a submitted physics task rather than from the test
            // thread.
            physics.submitImmediateTask {
                physics.world.addCollisionObject(floor)
                physics.world.addCollisionObject(crate)
            }
            // Done once at least one contact happened and the crate moves slower than 0.05, within
            // 20 s.
            until(20, host::tick) { contacts.get() > 0 && crate.linearVelocity.length() < 0.05f }
            assertTrue(ticks.get() > 0, "the physics steps post their tick event")
            assertTrue(contacts.get() > 0, "the falling crate touches the floor")
            // Resting centre is about 0.25, the crate's half height above the floor top.
            assertTrue(crate.getPhysicsLocation(null).y in 0.1f..0.3f, "the crate lies on the floor")
        } finally {
            host.stop()
        }
    }

    @Test
    fun afterACrashTheRestartedPhysicsStillTicksTheJoinedEntities() {
        val host = StandInServer(false, PrintStream(OutputStream.nullOutputStream()))
        host.start()
        try {
            host.tick()
            val physics = host.server.overworld().physicsLevel
            awaitWorld(physics)
            val playerTicks = AtomicInteger()
            NeoForge.EVENT_BUS.addListener(PhysicsEntityTickEvent::class.java) { if (it.entity === host.player) playerTicks.incrementAndGet() }
            // The epoch is taken before the failing task, so a restart shows as a larger value.
            val epoch = physics.getPhysicsStepSequenceStats().worldEpoch
            physics.submitImmediateTask { throw IllegalStateException("a failing physics task") }
            until(20, host::tick) { physics.getPhysicsStepSequenceStats().worldEpoch > epoch }
            // Reset so only player ticks after the restart count.
            playerTicks.set(0)
            until(20, host::tick) { playerTicks.get() > 0 }
            assertTrue(playerTicks.get() > 0, "the player gets its physics ticks after the restart")
        } finally {
            host.stop()
        }
    }

    @Test
    fun terrainIsBuiltWhereBodiesNeedItAndCarriesThem() {
        val server = MinecraftServer()
        val ground = object : ServerLevel(server, Level.OVERWORLD) {
            // Stone fills y -2 and -1, so the stone top is at y 0.
            override fun getBlockState(pos: BlockPos): BlockState =
                if (pos.y in -2..-1) Blocks.STONE.defaultBlockState() else Blocks.AIR.defaultBlockState()
        }
        val physics = ground.physicsLevel
        awaitWorld(physics)
        // Starts above block column (0, 0).
        val crate = PhysicsRigidBody(BoxCollisionShape(0.25f), 1f).apply { setPhysicsLocation(Vector3f(0.5f, 2f, 0.5f)) }
        physics.submitImmediateTask { physics.world.addCollisionObject(crate) }
        var restingSteps = 0
        // Steps come from requestStep, not from a server tick. The resting state must hold for 5
        // checks in a row, so a slow moment during a bounce does not pass.
        until(20, physics::requestStep) {
            val resting = physics.world.pcoList.any { it.owner is PhysicsChunkSection } && crate.linearVelocity.length() < 0.05f && crate.getPhysicsLocation(null).y < 1f
            restingSteps = if (resting) restingSteps + 1 else 0
            restingSteps >= 5
        }
        val stats = physics.terrainManager.stats
        assertTrue(stats.activeSections > 0, "the sections around the crate are in the world")
        val y = crate.getPhysicsLocation(null).y
        // A centre near 0.25 means the crate lies on the stone top.
        assertTrue(y in 0.05f..0.3f, "the crate rests on the stone top at y=0, not at y=$y")

        // Demand only a box far away at (100, 50, 100); every section active so far should be
        // deactivated.
        val away = physics.terrainManager.updateTerrain(TerrainDemand.shared(listOf(AABB(100.0, 50.0, 100.0, 101.0, 51.0, 101.0))))
        assertEquals(stats.activeSections, away.deactivatedSections, "sections no box asks for leave the world")
        physics.close()
    }

    @Test
    fun aBlockSetInTheLevelIsBuiltIntoItsTerrainSection() {
        val level = MinecraftServer().overworld()
        val physics = level.physicsLevel
        awaitWorld(physics)
        // A kinematic probe asks for the terrain around it without falling.
        val probe = PhysicsRigidBody(BoxCollisionShape(0.25f), 1f).apply {
            // A kinematic body is not moved by gravity.
            isKinematic = true
            setPhysicsLocation(Vector3f(0.5f, 1.5f, 0.5f))
        }
        physics.submitImmediateTask { physics.world.addCollisionObject(probe) }
        until(20, physics::requestStep) { physics.terrainManager.stats.activeSections > 0 }
        fun terrainBodies() = physics.world.pcoList.count { it.owner is PhysicsChunkSection }
        // Sections are active, yet air-only sections add no bodies.
        assertEquals(0, terrainBodies(), "the sections around the probe hold only air")

        level.setBlock(BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState(), 3)
        until(20, physics::requestStep) { terrainBodies() > 0 }
        // The single block at (0, 0, 0) lies in one section, so one body appears.
        assertEquals(1, terrainBodies(), "the section holding the new block gets its body")
        physics.close()
    }
}
