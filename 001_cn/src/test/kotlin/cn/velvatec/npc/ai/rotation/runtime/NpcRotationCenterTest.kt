/*
 * Tests the NPC rotation runtime on a BlankNpcEntity in a server level. A look node, the yaw
 * writer and the continuous look goal each turn the NPC through ticks, and the resulting yaws are
 * written to the entity and published for sync. npcIn builds the entity type and its default
 * attributes itself. It turns AI off, so only the calls made in each test move the NPC.
 */
package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.blueprint.mgmc.nodes.npc.rotation.RotationNodeBridge
import cn.velvatec.npc.ai.goal.rotation.ContinuousLookGoal
import cn.velvatec.npc.ai.rotation.BlankNpcYawWriteDelegate
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.tallenia.spark_core.animation.rotation.EntityBodyYawWriter
import java.nio.file.Path
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.entity.ai.attributes.DefaultAttributes
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NpcRotationCenterTest {
    private fun npcIn(dir: Path): Pair<ServerLevel, BlankNpcEntity> {
        val type = EntityType.Builder.of<BlankNpcEntity>({ t, l -> BlankNpcEntity(t, l) }, MobCategory.CREATURE)
            .sized(0.6f, 1.8f).build("dbe_npc:blank_npc")
        // The LivingEntity constructor reads the default attributes for its type, so they must be
        // registered before the NPC is created.
        DefaultAttributes.put(type, BlankNpcEntity.createAttributes().build())
        val level = ServerLevel(MinecraftServer(dir), Level.OVERWORLD)
        val npc = BlankNpcEntity(type, level)
        npc.moveTo(0.5, 1.0, 0.5)
        // Goals stay out of this test; the entity's own tick still runs the rotation runtime.
        npc.isNoAi = true
        level.addFreshEntity(npc)
        return level to npc
    }

    @Test
    fun aLookNodeTurnsTheNpcAndTheFrameIsPublished(@TempDir dir: Path) {
        val (level, npc) = npcIn(dir)
        assertTrue(NpcRotationApi.setImmediateYaw(npc, 0f))
        // Owner "test" asks for yaw 90 within 4 ticks, and the request is accepted.
        assertTrue(RotationNodeBridge.lookAtAngle(npc, "test", 90f, 4).accepted)
        level.tick()
        // Head first (4 ticks), body and root in 5.
        assertEquals(22.5f, npc.yHeadRot, 1e-3f)
        assertEquals(18f, npc.yBodyRot, 1e-3f)
        repeat(4) { level.tick() }
        assertEquals(90f, npc.yHeadRot, 1e-3f)
        assertEquals(90f, npc.yBodyRot, 1e-3f)
        assertEquals(90f, npc.yRot, 1e-3f)
        // The changed frame raises rotationSyncVersion and carries body yaw 90, and snapshot
        // reports root yaw 90.
        assertTrue(npc.rotationSyncVersion > 0)
        assertEquals(90f, npc.rotationSyncBodyYaw, 1e-3f)
        assertEquals(90f, NpcRotationApi.snapshot(npc)!!.rootYaw, 1e-3f)
        // Facing yaw 90 (west, -X), the point at z -5, north of the NPC at z 0.5, is on its right.
        // After the runtime has driven the head, vanilla head turning is skipped.
        assertEquals(NpcTargetSide.RIGHT, NpcRotationApi.targetSide(npc, Vec3(0.5, 1.0, -5.0)))
        assertTrue(NpcRotationCenter.shouldSkipVanillaHeadTurn(npc))
    }

    @Test
    fun theRuntimePutsBackForeignYawsButKeepsThoseWrittenThroughTheWriter(@TempDir dir: Path) {
        val (level, npc) = npcIn(dir)
        NpcRotationApi.setImmediateYaw(npc, 10f)
        npc.yBodyRot = 50f
        level.tick()
        // A body yaw set directly on the entity is put back to the runtime's 10 on the next tick.
        assertEquals(10f, npc.yBodyRot, 1e-3f)

        // Once the delegate is registered, writeBodyAndViewYaw sets body and view yaw to -30, and
        // the runtime keeps both through a tick.
        BlankNpcYawWriteDelegate.register()
        EntityBodyYawWriter.writeBodyAndViewYaw(npc, "test", -30f)
        level.tick()
        assertEquals(-30f, npc.yBodyRot, 1e-3f)
        assertEquals(-30f, npc.yRot, 1e-3f)
    }

    @Test
    fun theContinuousLookGoalKeepsTheHeadOnWhatTheNpcStaresAt(@TempDir dir: Path) {
        val (level, npc) = npcIn(dir)
        NpcRotationApi.setImmediateYaw(npc, 0f)
        val goal = ContinuousLookGoal(npc)
        // canUse stays false until the NPC has something to stare at.
        assertFalse(goal.canUse())
        // A point due west (-X) lies at yaw 90.
        assertTrue(NpcRotationStaring.lookAtPosition(npc, Vec3(-10.0, 1.0, 0.5), "test"))
        assertTrue(goal.canUse())
        repeat(4) {
            goal.tick()
            level.tick()
        }
        // Four rounds of goal tick and level tick bring the head to 90 while the body stays at 0.
        // stopContinuousLook returns true, and the goal can no longer start.
        assertEquals(90f, npc.yHeadRot, 1e-3f)
        assertEquals(0f, npc.yBodyRot, 1e-3f)
        assertTrue(NpcRotationCenter.stopContinuousLook(npc, "test"))
        assertFalse(goal.canUse())
    }
}
