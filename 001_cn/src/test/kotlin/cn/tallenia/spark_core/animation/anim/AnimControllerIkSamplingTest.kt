/*
 * Checks the ground sampling behind foot IK, using one host server that both tests share. The
 * start step writes a pack with two graphs. The rig graph exposes an IK environment. The legs
 * graph runs an idle clip through left and then right leg IK, and it turns on the rig pass with
 * the rig graph. The step then points dbe.gameDir at the pack and starts the host. The first test
 * places blocks and reads sampled snapshots for the player directly. The second spawns an NPC,
 * binds the legs graph and ticks the host until each foot pivot rests on its own ground.
 */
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
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerBinding
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import org.joml.Vector3f

/** The IK snapshot traces the ground under each foot of the started host's player. */
class AnimControllerIkSamplingTest {
    companion object {
        /**
         * Started once in start and stopped once in stop, so every test in the class shares this
         * host, its player and its level.
         */
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            // The temporary directory becomes the game directory, and the pack is written under it
            // before the host starts.
            val gameDir = Files.createTempDirectory("dbe-ik-sampling")
            // A pack graph: the humanoid stands, and a leg IK node on each knee chain puts its foot
            // on the ground the rig pass samples under it.
            val pack = gameDir.resolve("spark_core/ikjob")
            Files.createDirectories(pack.resolve("spark_graphs"))
            Files.writeString(pack.resolve("pack.json"), """{"id":"ikjob"}""")
            Files.writeString(
                pack.resolve("spark_graphs/rig.json"),
                """{"asset_type":"spark_graph","asset_id":"ikjob:rig","ui":{},"execution":[
                  {"id":"feet","type":"sparkcore:rigpass_ik_env","spark_node_type":"source","output_ports":[{"name":"ikEnv","data_type":"ik_env"}]},
                  {"id":"out","type":"sparkcore:rigpass_output","spark_node_type":"output",
                   "input_ports":[{"name":"ikEnv","data_type":"ik_env"}],"output_ports":[{"name":"ikEnv","data_type":"ik_env"}],
                   "inputs":{"ikEnv":{"type":"link","nodeId":"feet","socket":"ikEnv"}}}]}""",
            )
            // Builds one leg IK node linked to the node named by from. Chaining left from stand
            // and right from left applies both solves in turn to the idle pose.
            fun legIk(id: String, side: String, from: String) =
                """{"id":"$id","type":"sparkcore:leg_ik","spark_node_type":"modifier",
                   "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}],
                   "default_params":{"chain":"${side}Leg,${side}Legjnt1,${side}Foot"},
                   "inputs":{"inputPose":{"type":"link","nodeId":"$from","socket":"pose"}}}"""
            Files.writeString(
                pack.resolve("spark_graphs/legs.json"),
                """{"asset_type":"spark_graph","asset_id":"ikjob:legs","rig_pass_enabled":true,"rig_pass_graph_id":"ikjob:rig","ui":{},"execution":[
                  {"id":"stand","type":"sparkcore:clip","spark_node_type":"source",
                   "output_ports":[{"name":"pose","data_type":"pose"}],"default_params":{"animation_name":"idle"}},
                  ${legIk("left", "left", "stand")},${legIk("right", "right", "left")},
                  {"id":"out","type":"sparkcore:final_pose","spark_node_type":"output",
                   "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}],
                   "inputs":{"inputPose":{"type":"link","nodeId":"right","socket":"pose"}}}]}""",
            )
            // Set before start() so the property is already in place when the host starts up.
            System.setProperty("dbe.gameDir", gameDir.toString())
            // Host output goes into an in-memory stream that nothing reads.
            host = StandInServer(false, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    /**
     * Puts the player at the centre of block column (0, 0) with every yaw at zero, so the foot
     * offsets fall along x. It then samples the IK environment at once. The result is asserted
     * non-null.
     */
    private fun sampleAt(y: Double, model: ModelIndex): IkEnvironmentSnapshot {
        val player = host.player
        player.moveTo(0.5, y, 0.5, 0f, 0f)
        // Both the current and the previous body rotation are zeroed, so any blend between them
        // also gives 0.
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
        // Stone at y 99 has its top face at y 100, which is where the player stands.
        val floor = sampleAt(100.0, DefaultHumanoidModel.index)
        val left = floor.leftFoot!!
        // The humanoid's foot pivots sit 1 px above its soles and 1.9 px off the centre line.
        assertEquals(100.0 + 1.0 / 16, left.targetWorldPosition.y, 1e-4)
        assertEquals(1.9 / 16, kotlin.math.abs(left.targetWorldPosition.x - 0.5), 1e-4)
        assertTrue(left.isGrounded && floor.rightFoot!!.isGrounded && floor.isValid)
        assertEquals(100.0, left.worldHitPoint!!.y, 1e-6)
        // Worked numbers: the hit is at y 100 and the target at 100 + 1/16, so offsetY = 100 −
        // 100.0625 = −1/16. heightDelta is 0 because the hit lies at the entity's own y. Both feet
        // match, so the hip adjustment equals that same −1/16.
        assertEquals(-1f / 16, left.offsetY, 1e-4f)
        assertEquals(0f, left.heightDelta, 1e-4f)
        assertEquals(-1f / 16, floor.hipHeightAdjustment, 1e-4f)

        // A bottom slab in the player's own block lifts the ground to y 100.5. heightDelta becomes
        // 100.5 − 100 = 0.5, and offsetY becomes 100.5 − 100.0625 = 0.5 − 1/16.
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
        // Both blocks are cleared because the level is shared with the other test.
        level.setBlock(BlockPos(0, 100, 0), Blocks.AIR.defaultBlockState(), 3)
        level.setBlock(BlockPos(0, 99, 0), Blocks.AIR.defaultBlockState(), 3)
    }

    @Test
    fun `an NPC whose pack graph solves leg IK on the knee chains stands with each foot on its own ground`() {
        val level = host.player.level()
        // A stone floor with its top at y 100, and a bottom slab from x 10 under one foot only.
        for (x in 8..12) for (z in -2..2) level.setBlock(BlockPos(x, 99, z), Blocks.STONE.defaultBlockState(), 3)
        for (z in -1..1) level.setBlock(BlockPos(10, 100, z), Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM), 3)
        val npc = BlankNpcSpawnService.create(level)!!
        npc.moveTo(10.0, 100.0, 0.5, 0f, 0f)
        assertTrue(level.addFreshEntity(npc))
        val animatable = npc as IAnimatable<*>
        // Binding ikjob:legs also brings in the rig pass through the graph's rig_pass_graph_id,
        // and that pass supplies the sampled ground.
        assertTrue(GraphAnimControllerBinding.bindExplicitGraph(animatable, ResourceLocation.parse("ikjob:legs")))
        // Takes the bone's pivot in model space and carries it into the world through the entity's
        // world matrix at partial tick 1.
        fun foot(bone: String): Vector3f {
            val pivot = animatable.modelController.model!!.pose.getBonePose(bone).getSpaceBonePivot()
            return animatable.getWorldPositionMatrix(1f).transformPosition(Vector3f(pivot))
        }
        // A foot's ground is the slab top from x 10 on, else the floor; its pivot sits up to 1 px above.
        fun ground(foot: Vector3f) = if (foot.x >= 10f) 100.5f else 100f
        // The tolerance of 0.07 covers the 1/16 (0.0625) that a pivot sits above its sole.
        fun onItsGround(bone: String) = foot(bone).let { Math.abs(it.y - ground(it)) < 0.07f }
        // The first clip sample starts the script engine, which takes a while.
        val deadline = System.nanoTime() + 60_000_000_000L
        while (!(onItsGround("leftFoot") && onItsGround("rightFoot")) && System.nanoTime() < deadline) {
            host.tick()
            Thread.sleep(20)
        }
        // Read here only for the failure message.
        val (left, right) = foot("leftFoot") to foot("rightFoot")
        assertTrue(onItsGround("leftFoot") && onItsGround("rightFoot"), "left $left, right $right")
        // The NPC's own y stays at the floor, so the slab foot must have been raised by IK and not
        // by lifting the entity.
        assertEquals(100.0, npc.y, 1e-6)
    }
}
