package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.model.ModelIndex
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.SlabBlock
import net.minecraft.world.level.block.state.properties.SlabType
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** The IK snapshot traces the ground under each foot of the started host's player. */
class AnimControllerIkSamplingTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-ik-sampling").toString())
            host = StandInServer(false, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    private fun sampleAt(y: Double, model: ModelIndex): IkEnvironmentSnapshot {
        val player = host.player
        player.moveTo(0.5, y, 0.5, 0f, 0f)
        player.yBodyRot = 0f
        player.yBodyRotO = 0f
        val animatable = player as IAnimatable<*>
        animatable.modelController.setModel(model)
        return animatable.animController.sampleIkEnvironmentNow(true)!!
    }

    @Test
    fun `each foot bone finds the ground below it, a step under it and nothing beyond the trace`() {
        val level = host.player.level()
        level.setBlock(BlockPos(0, 99, 0), Blocks.STONE.defaultBlockState(), 3)
        val floor = sampleAt(100.0, DefaultHumanoidModel.index)
        val left = floor.leftFoot!!
        // The humanoid's foot pivots sit 1 px above its soles and 1.9 px off the centre line.
        assertEquals(100.0 + 1.0 / 16, left.targetWorldPosition.y, 1e-4)
        assertEquals(1.9 / 16, kotlin.math.abs(left.targetWorldPosition.x - 0.5), 1e-4)
        assertTrue(left.isGrounded && floor.rightFoot!!.isGrounded && floor.isValid)
        assertEquals(100.0, left.worldHitPoint!!.y, 1e-6)
        assertEquals(-1f / 16, left.offsetY, 1e-4f)
        assertEquals(0f, left.heightDelta, 1e-4f)
        assertEquals(-1f / 16, floor.hipHeightAdjustment, 1e-4f)

        level.setBlock(BlockPos(0, 100, 0), Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM), 3)
        val step = sampleAt(100.0, DefaultHumanoidModel.index)
        assertEquals(0.5f, step.leftFoot!!.heightDelta, 1e-4f)
        assertEquals(0.5f - 1f / 16, step.rightFoot!!.offsetY, 1e-4f)
        assertTrue(step.leftFoot!!.blockHitIsTopFace)

        // Beyond the trace down, a foot is airborne, and a model without foot bones traces under
        // the entity's feet beside its centre line.
        val air = sampleAt(103.0, ModelIndex("entity", ResourceLocation.parse("test:boneless")))
        val airLeft = air.leftFoot!!
        assertFalse(airLeft.isGrounded)
        assertEquals(null, airLeft.worldHitPoint)
        assertEquals(0f, airLeft.offsetY)
        assertEquals(0f, air.hipHeightAdjustment)
        assertEquals(103.0 - 1.0, airLeft.traceEnd!!.y, 1e-6)
        assertEquals(103.0, airLeft.targetWorldPosition.y, 1e-6)
        assertEquals(1.9 / 16, kotlin.math.abs(airLeft.targetWorldPosition.x - 0.5), 1e-4)
        level.setBlock(BlockPos(0, 100, 0), Blocks.AIR.defaultBlockState(), 3)
        level.setBlock(BlockPos(0, 99, 0), Blocks.AIR.defaultBlockState(), 3)
    }
}
