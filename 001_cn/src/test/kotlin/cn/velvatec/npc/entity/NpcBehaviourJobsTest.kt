package cn.velvatec.npc.entity

import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationApi
import cn.velvatec.npc.ai.targeting.NpcTargetService
import cn.velvatec.npc.control.movement.NpcJumpService
import cn.velvatec.npc.entity.data.getNpcStateTreeBinding
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.state_tree.parser.StateTreeParser
import cn.velvatec.storage.state_tree.StateTreeStorageService
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerBinding
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FinalPoseNode
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.registry.NodeRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.SparkGraphAssetCodec
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.GameType
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.math.hypot

/**
 * NPCs on the started program (the stand-in host with one player; the host ticks the level): an
 * NPC of a faction hostile to players finds the player, its bound state tree chases it through the
 * blueprint nodes and the vanilla navigation, the combat spacing mixin stops it short, its head
 * turns to the player and its animation graph takes the tree's and the movement's parameters.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NpcBehaviourJobsTest {
    /**
     * One host per class: PER_CLASS makes one instance, so this field is built once for all tests.
     */
    private val host = StandInServer(false, PrintStream(ByteArrayOutputStream()))
    private val graphId = ResourceLocation.fromNamespaceAndPath("test", "npc_jobs")
    private val spawned = mutableListOf<BlankNpcEntity>()

    @BeforeAll
    fun start(@TempDir gameDir: Path) {
        // Set before start so the host uses the temporary game directory.
        System.setProperty("dbe.gameDir", gameDir.toString())
        host.start()
        // The node registry lives for the whole test JVM, so a node another class already
        // registered is not registered again.
        if (!NodeRegistry.isRegistered("sparkcore:final_pose")) NodeRegistry.register("sparkcore:final_pose", FinalPoseNode::class)
        // A graph holding only a final pose output, registered under graphId. Spawned NPCs bind it
        // by that id, so asset_id must match graphId.
        GraphRegistry.register(
            SparkGraphAssetCodec.decode(
                null,
                JsonParser.parseString(
                    """{"asset_type":"spark_graph","asset_id":"test:npc_jobs","ui":{},
                        "execution":[{"id":"out","type":"sparkcore:final_pose","spark_node_type":"output",
                          "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}]}]}""",
                ),
            ),
        )
        // Hostile to players: the chase test's NPC looks for the player only because it belongs to
        // this faction.
        NpcFactionService.createFaction("raiders", "Raiders", NpcFactionRelation.HOSTILE)
    }

    @AfterAll
    fun stop() {
        host.stop()
        System.clearProperty("dbe.gameDir")
    }

    /**
     * Removes each test's NPCs, so none of them targets, hits or blocks the player in the next
     * test.
     */
    @AfterEach
    fun removeNpcs() {
        spawned.forEach { it.discard() }
        spawned.clear()
    }

    /**
     * An NPC made by the spawn service, [dx], [dz] blocks from the player and facing +z, with the
     * given state trees bound before it joins the level (so the join starts them), wearing a model
     * with the test graph.
     */
    private fun spawn(dx: Double, dz: Double, faction: String?, vararg trees: ResourceLocation): BlankNpcEntity {
        val player = host.player
        val npc = BlankNpcSpawnService.create(player.level())!!
        npc.moveTo(player.x + dx, player.y, player.z + dz, 0f, 0f)
        // Sets the yaw at once, so the NPC faces +z from its first tick instead of turning there.
        NpcRotationApi.setImmediateYaw(npc, 0f)
        faction?.let { NpcFactionService.setNpcFaction(npc, it) }
        npc.getNpcStateTreeBinding().stateTrees = trees.map { it.toString() }
        assertTrue(player.level().addFreshEntity(npc))
        spawned += npc
        (npc as IEntityAnimatable<*>).modelController.setModel(ModelIndex("entity", graphId))
        assertTrue(GraphAnimControllerBinding.bindExplicitGraph(npc, graphId))
        return npc
    }

    private fun graph(npc: BlankNpcEntity): GraphAnimController =
        (npc as IEntityAnimatable<*>).animController.graphAnimController!!

    /** A state tree whose states run a stored blueprint each on entry, one blueprint per state. */
    private fun stateTree(name: String, scxml: String, blueprints: Map<String, String>): ResourceLocation {
        val treeId = ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/$name")
        blueprints.forEach { (state, json) ->
            assertTrue(StateTreeStorageService.writeGenerated("$treeId/blueprints/states/$state", json))
        }
        // REF becomes the folder written above. For example, "REF/idle" points at
        // "<treeId>/blueprints/states/idle".
        StateTreeParser.parseFromString(scxml.replace("REF", "$treeId/blueprints/states"), treeId)
        return treeId
    }

    private fun blueprint(vararg nodes: String): String {
        // Nodes are numbered n0, n1, ... and each one's exec output leads to the next; the last
        // has no outputs. Start always leads to n0, so two nodes run start → n0 → n1.
        val chain = nodes.mapIndexed { i, node ->
            val next = if (i + 1 < nodes.size) ""","outputs":{"exec":[{"nodeId":"n${i + 1}"}]}""" else ""
            """{"id":"n$i",$node$next}"""
        }
        return """{"execution":[{"id":"start","type":"dbe_npc:on_state_tree_script","outputs":{"exec":[{"nodeId":"n0"}]}},${chain.joinToString(",")}]}"""
    }

    /**
     * Returns a fragment, not a whole object: blueprint() wraps it as {"id":"nX", <fragment>}.
     */
    private fun setParameter(name: String, value: String) =
        """"type":"dbe_npc:set_animation_graph_parameter","inputs":{"name":"$name","value":"$value"}"""

    /**
     * Only x and z count, so a jump or a step in the ground does not change the distance.
     */
    private fun horizontalDistance(npc: BlankNpcEntity) = hypot(npc.x - host.player.x, npc.z - host.player.z)

    @Test
    fun `an NPC finds the player, its state tree chases it to the combat spacing and drives its graph`() {
        val tree = stateTree(
            "npc_jobs_chase",
            """
            <!-- enabled_events: npc.target, npc.target_loss, entity.attack_prepare -->
            <scxml xmlns="http://www.w3.org/2005/07/scxml" xmlns:spark="urn:spark-core:scxml" version="1.0" initial="idle">
              <state id="idle">
                <onentry><spark:script engine="mgmc_blueprint" ref="REF/idle"/></onentry>
                <transition event="npc.target" target="chase"/>
              </state>
              <state id="chase">
                <onentry><spark:script engine="mgmc_blueprint" ref="REF/chase"/></onentry>
                <transition event="entity.attack_prepare" target="attack"/>
                <transition event="npc.target_loss" target="idle"/>
              </state>
              <state id="attack">
                <onentry><spark:script engine="mgmc_blueprint" ref="REF/attack"/></onentry>
                <transition event="npc.target_loss" target="idle"/>
              </state>
            </scxml>
            """.trimIndent(),
            mapOf(
                "idle" to blueprint(setParameter("stance", "idle"), """"type":"dbe_npc:stop_movement","inputs":{}"""),
                "chase" to blueprint(setParameter("stance", "chase"), """"type":"dbe_npc:move_toward_target","inputs":{"speed_multiplier":1.0}"""),
                "attack" to blueprint(setParameter("stance", "attack"), """"type":"dbe_npc:apply_direct_damage","inputs":{"damage":2.0,"damage_type":"mob_attack"}"""),
            ),
        )
        // South-west of the player and facing south (+z): the player lies 45 degrees to its left.
        val npc = spawn(-6.0, -6.0, "raiders", tree)
        // Its melee reach goes past the 3 blocks of combat spacing, so it gets ready to attack there.
        npc.npcData.combat.meleeRange = 3.5
        val controller = graph(npc)
        // The idle state's write, made before the graph was bound, reaches it once it is there.
        host.tick()
        assertEquals("idle", controller.getGraphParameter("stance"))
        assertEquals("npc", controller.getGraphParameter("spark.locomotion.publisher"))

        // Seen from 8.5 blocks, its search score takes a few hundred ticks to reach the chase threshold.
        var ticks = 0
        // Capped at 600 ticks, so a search that never finds the player fails with the tick count
        // instead of looping forever.
        while (npc.target == null && ticks < 600) {
            host.tick()
            ticks++
        }
        assertSame(host.player, npc.target, "no target after $ticks ticks")
        host.tick()
        assertEquals("chase", controller.getGraphParameter("stance"))

        val start = horizontalDistance(npc)
        // 120 ticks are enough to close the gap from over 8 blocks down to 3.
        repeat(120) { host.tick() }
        // Both sides keep 1.5 blocks by default: it stops 3 blocks from the player, not on it.
        assertTrue(start > 8.0, "start $start")
        assertEquals(3.0, horizontalDistance(npc), 0.2)
        // The player lies at yaw -45 from the NPC (south-east): the head has turned to it, and the
        // rotation center has turned the body along the navigation path, which runs that way too.
        assertEquals(-45f, npc.yHeadRot, 2f)
        assertEquals(-45f, npc.yBodyRot, 5f)
        // Within reach, the attack prepare event moved the tree on: its attack hit the player.
        assertEquals("attack", controller.getGraphParameter("stance"))
        // Exactly the attack blueprint's damage of 2.0.
        assertEquals(host.player.maxHealth - 2f, host.player.health)

        // A creative player can't be a target: the NPC drops it, and its tree goes back to idle and stops.
        host.player.setGameMode(GameType.CREATIVE)
        // Survival is restored in finally, so later tests still have a player that can be
        // targeted.
        try {
            repeat(2) { host.tick() }
            assertNull(npc.target)
            assertEquals("idle", controller.getGraphParameter("stance"))
            assertTrue(npc.navigation.isDone)
        } finally {
            host.player.setGameMode(GameType.SURVIVAL)
        }
    }

    @Test
    fun `a queued jump leaves the ground once, lands again and reaches the graph's jump layer`() {
        val npc = spawn(4.0, 0.0, null)
        val controller = graph(npc)
        repeat(3) { host.tick() }
        assertTrue(npc.onGround())
        // The height is taken after three ticks on the ground, so the landing is compared with a
        // settled floor.
        val floor = npc.y

        assertTrue(NpcJumpService.requestJump(npc, NpcJumpService.JumpSource.STATE_TREE, NpcJumpService.JumpMode.QUEUED))
        host.tick()
        assertFalse(npc.onGround())
        assertTrue(npc.y > floor)
        assertEquals(1f, controller.getGraphParameter("isJumping"))
        // In the air a jump is refused.
        assertFalse(NpcJumpService.requestJump(npc, NpcJumpService.JumpSource.STATE_TREE, NpcJumpService.JumpMode.QUEUED))

        var peak = floor
        repeat(30) {
            host.tick()
            peak = maxOf(peak, npc.y)
        }
        assertTrue(npc.onGround())
        // It lands at the same height it left from, within 1e-6.
        assertEquals(floor, npc.y, 1e-6)
        // It has to rise more than one block, so a tiny hop does not pass.
        assertTrue(peak > floor + 1.0, "peak $peak")
    }

    @Test
    fun `an NPC hit by the player takes it as its target unless its faction is friendly to players`() {
        NpcFactionService.createFaction("villagers", "Villagers", NpcFactionRelation.FRIENDLY)
        val player = host.player
        val neutral = spawn(3.0, -3.0, null)
        val friendly = spawn(-3.0, -3.0, "villagers")
        repeat(2) { host.tick() }
        assertNull(neutral.target)
        // Both hits must land. The friendly NPC takes the damage but must still not take the
        // player as its target.
        assertTrue(neutral.hurt(player.damageSources().playerAttack(player), 1f))
        assertTrue(friendly.hurt(player.damageSources().playerAttack(player), 1f))
        repeat(3) { host.tick() }
        assertSame(player, neutral.target)
        assertNull(friendly.target)

        // Once it has dropped the player, a new hit from the same player makes it the target again.
        assertTrue(NpcTargetService.loseTarget(neutral, "test"))
        // Past the hurt cooldown; too soon for its search to find the player on its own.
        repeat(10) { host.tick() }
        assertNull(neutral.target)
        assertTrue(neutral.hurt(player.damageSources().playerAttack(player), 1f))
        repeat(3) { host.tick() }
        assertSame(player, neutral.target)
    }

    @Test
    fun `a dash from the NPC's state tree carries it forward over the move's time`() {
        val tree = stateTree(
            "npc_jobs_dash",
            """
            <scxml xmlns="http://www.w3.org/2005/07/scxml" xmlns:spark="urn:spark-core:scxml" version="1.0" initial="dash">
              <state id="dash">
                <onentry><spark:script engine="mgmc_blueprint" ref="REF/dash"/></onentry>
              </state>
            </scxml>
            """.trimIndent(),
            mapOf("dash" to blueprint(""""type":"dbe_npc:dash_entity","inputs":{"local_z":1.0,"distance":2.0,"duration_ms":100,"easing":"linear","apply_gravity":false,"check_collision":true}""")),
        )
        // Facing +z, the dash goes 2 blocks along +z; a bound tree that does not exist is passed over.
        val npc = spawn(-4.0, 3.0, null, ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_trees/missing"), tree)
        val start = npc.position()
        // The dash runs on wall-clock time (100 ms), not on ticks. So the loop ticks every 10 ms
        // until the NPC is 2 blocks along, with a 2-second limit.
        val deadline = System.currentTimeMillis() + 2000
        while (System.currentTimeMillis() < deadline && npc.z < start.z + 2.0 - 1e-3) {
            host.tick()
            Thread.sleep(10)
        }
        assertEquals(start.z + 2.0, npc.z, 1e-3)
        // Only z changes: the dash follows the NPC's +z facing.
        assertEquals(start.x, npc.x, 1e-3)
    }
}
