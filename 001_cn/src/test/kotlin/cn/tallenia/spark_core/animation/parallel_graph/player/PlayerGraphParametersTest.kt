/*
 * Binds a one-node graph, a single final_pose output, to a server player. The tests fire
 * PlayerParallelGraphParameters.onEntityTickPre with tick events directly and read what it
 * publishes on the player's graph controller. AnimatedPlayer carries a model and its own animation
 * controllers, so the binding can attach to it. Input reaches the player through
 * PlayerInputSyncPayloadTest.receiveFor, which encodes, decodes and handles the payload the same
 * way the network does; movement is set through deltaMovement. Each test calls boundPlayer(),
 * which starts the host, and the host is stopped after every test.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

import au.edu.federation.caliko.FabrikChain3D
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.ik.IKManager
import cn.tallenia.spark_core.animation.model.ModelController
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerBinding
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FinalPoseNode
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.registry.NodeRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.SparkGraphAssetCodec
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.phys.Vec3
import net.neoforged.fml.loading.StandInServer
import net.neoforged.neoforge.event.tick.EntityTickEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.UUID

class PlayerGraphParametersTest {
    /** A server player that wears a model, as the player mixin makes every player do in the game. */
    class AnimatedPlayer(server: MinecraftServer, level: ServerLevel) :
        ServerPlayer(server, level, GameProfile(UUID.randomUUID(), "walker")), IEntityAnimatable<ServerPlayer> {
        override val animatable: ServerPlayer get() = this
        override val animController = AnimController(this)
        override val modelController = ModelController(this)
        override val ikChains = HashMap<String, FabrikChain3D>()
        override val ikManager = IKManager()
        override val ikEnvironmentSnapshot get() = animController.ikEnvironmentSnapshot
    }

    /**
     * One host per test instance, started inside boundPlayer() rather than here.
     */
    private val host = StandInServer(false, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() = host.stop()

    private fun boundPlayer(): AnimatedPlayer {
        host.start()
        // The node registry is global, so the implementation is registered only if no earlier test
        // already did so.
        if (!NodeRegistry.isRegistered("sparkcore:final_pose")) NodeRegistry.register("sparkcore:final_pose", FinalPoseNode::class)
        val graph = SparkGraphAssetCodec.decode(
            null,
            JsonParser.parseString(
                """{"asset_type":"spark_graph","asset_id":"test:player","ui":{},
                    "execution":[{"id":"out","type":"sparkcore:final_pose","spark_node_type":"output",
                      "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}]}]}"""
            ),
        )
        GraphRegistry.register(graph)
        val player = AnimatedPlayer(host.server, host.server.overworld())
        player.modelController.setModel(ModelIndex("entity", ResourceLocation.parse("test:player")))
        // Binding must report success; the tests then take graphAnimController with !!, which
        // throws if no controller was attached.
        assertTrue(GraphAnimControllerBinding.bindExplicitGraph(player, graph.id))
        return player
    }

    @Test
    fun playerGraphTakesTheSyncedInputAndTheMovement() {
        val player = boundPlayer()
        val controller = player.animController.graphAnimController!!

        // The client's input arrives as the sync payload; the movement is the player's own.
        PlayerInputSyncPayloadTest.receiveFor(PlayerInputSyncPayload(forwardImpulse = 1f, leftImpulse = 0f, isSprinting = true), player)
        player.deltaMovement = Vec3(0.0, 0.0, 0.2)
        // One pre-tick event publishes the parameters from the received input and the 0.2 movement
        // along z.
        PlayerParallelGraphParameters.onEntityTickPre(EntityTickEvent.Pre(player))

        // 1.5 is what calculateSpeedFromInput(1, 1, true) gives in the payload test.
        assertEquals(1.5f, controller.getGraphParameter("speed"))
        assertEquals(1f, controller.getGraphParameter("inputMagnitude"))
        assertEquals("player", controller.getGraphParameter("spark.locomotion.publisher"))
    }

    @Test
    fun aPlayerStandingStillHasNoLocomotionTransition() {
        val player = boundPlayer()
        val controller = player.animController.graphAnimController!!

        // Three pre-ticks with no payload received and no movement set.
        repeat(3) { PlayerParallelGraphParameters.onEntityTickPre(EntityTickEvent.Pre(player)) }

        // The flag is published as the float 0, not as false.
        assertEquals(0f, controller.getGraphParameter("locomotion_transition_active"))
    }
}
