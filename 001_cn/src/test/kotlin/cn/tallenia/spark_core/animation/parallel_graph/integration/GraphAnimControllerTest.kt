/*
 * Integration tests that bind parallel graphs to a live test mob on a StandInServer. Graphs are
 * decoded from JSON with SparkGraphAssetCodec, put into GraphRegistry, bound with
 * GraphAnimControllerBinding, and driven by AnimController.physTick, by game ticks, or by the
 * level physics thread. Assertions cover the controller's server and client roles, networked
 * parameters, pack scripts reading parameters, state-machine root motion, catch-up timing,
 * adaptive cadence, refusal of component-space poses, yaw ownership, graph switching and
 * root-motion override paths. The node and graph registries are global, so node types are
 * registered only when absent. Each test starts the server itself and the AfterEach hook stops it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import au.edu.federation.caliko.FabrikChain3D
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.anim.origin.AnimIndex
import cn.tallenia.spark_core.animation.anim.AnimMode
import cn.tallenia.spark_core.animation.ik.IKManager
import cn.tallenia.spark_core.animation.model.ModelController
import cn.tallenia.spark_core.animation.model.ModelIndex
import net.minecraft.resources.ResourceLocation
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.data.PathData
import cn.tallenia.spark_core.animation.parallel_graph.data.PathPointData
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FinalPoseNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.RootMotionOverrideOutputNode
import cn.tallenia.spark_core.animation.parallel_graph.registry.NodeRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.SparkGraphAssetCodec
import com.google.gson.JsonParser
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.DefaultAttributes
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.entity.PathfinderMob
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import cn.tallenia.spark_core.pack.SparkPackResourceLoader
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.parallel_graph.registry.ParallelGraphBuiltinNodes
import cn.tallenia.spark_core.event.PhysicsLevelTickEvent
import cn.tallenia.spark_core.physics.level.physicsLevel
import net.neoforged.neoforge.common.NeoForge
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.io.PrintStream

class GraphAnimControllerTest {

    /**
     * A PathfinderMob that carries its own anim and model controllers, IK manager and chain map,
     * so it can be bound to a graph like any animated entity.
     */
    class TestMob(type: EntityType<TestMob>, level: Level) : PathfinderMob(type, level), IEntityAnimatable<TestMob> {
        override val animatable: TestMob get() = this
        override val animController = AnimController(this)
        override val modelController = ModelController(this)
        override val ikChains = HashMap<String, FabrikChain3D>()
        override val ikManager = IKManager()
        /**
         * A getter rather than a stored value, so it always returns the controller's current
         * snapshot.
         */
        override val ikEnvironmentSnapshot get() = animController.ikEnvironmentSnapshot

        companion object {
            /**
             * Built once per JVM in the companion object. Its attributes are put into
             * DefaultAttributes so that constructing a living entity of this type finds an
             * attribute set for it.
             */
            val TYPE: EntityType<TestMob> = EntityType.Builder.of(::TestMob, MobCategory.MISC).build("test_mob").also {
                DefaultAttributes.put(it, Mob.createMobAttributes().build())
            }
        }
    }

    /**
     * Server console output goes into a byte buffer that nothing reads.
     */
    private val server = StandInServer(false, PrintStream(ByteArrayOutputStream()))

    @AfterEach
    fun stop() = server.stop()

    /**
     * A minimal graph with a single final_pose output and no input link. speed is declared
     * networked and local_only is not, which is the difference the networking test checks.
     */
    private val graph = SparkGraphAssetCodec.decode(
        null,
        JsonParser.parseString(
            """{"asset_type":"spark_graph","asset_id":"test:idle",
                "parameters":{"speed":{"type":"float","default":0.0,"networked":true},"local_only":{"type":"float","default":0.0}},
                "execution":[{"id":"out","type":"sparkcore:final_pose","spark_node_type":"output",
                  "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}]}],
                "ui":{}}"""
        ),
    )

    /**
     * The node type and the graph are registered before the mob exists; the model is set before
     * binding, and binding must report success.
     */
    private fun boundMob(): TestMob {
        if (!NodeRegistry.isRegistered("sparkcore:final_pose")) NodeRegistry.register("sparkcore:final_pose", FinalPoseNode::class)
        GraphRegistry.register(graph)
        val mob = TestMob(TestMob.TYPE, server.server.overworld())
        mob.modelController.setModel(ModelIndex("entity", ResourceLocation.parse("test:mob")))
        assertTrue(GraphAnimControllerBinding.bindExplicitGraph(mob, graph.id))
        return mob
    }

    @Test
    fun boundEntityIsAnimatedEachTickAndSendsItsNetworkedParameters() {
        server.start()
        val mob = boundMob()
        // On the server this controller has to be the server variant, and binding switches the
        // anim mode to the parallel graph.
        val controller = mob.animController.graphAnimController
        assertTrue(controller is ServerGraphAnimController)
        assertEquals(AnimMode.PARALLEL_GRAPH, mob.animController.mode)
        // The registry tracks which controllers use a graph id, and this controller must appear
        // for this graph.
        assertTrue(controller in GraphAnimControllerRegistry.getAllUsing(graph.id))

        controller!!.setGraphParameter("speed", 0.75f)
        controller.setGraphParameter("local_only", 1f)
        // Two ticks evaluate the graph. Afterwards a pose exists, and only speed, which is
        // declared networked, shows up in the networked parameters along with the value that was
        // set.
        mob.animController.physTick()
        mob.animController.physTick()

        assertNotNull(controller.lastPose)
        assertEquals(0.75f, controller.networkedParameters["speed"])
        assertFalse("local_only" in controller.networkedParameters)
    }

    @Test
    fun anExportedPackScriptReadsAGraphParameterThroughParam(@TempDir root: Path) {
        val script = root.resolve("scripttest/scripts/speed.js")
        Files.createDirectories(script.parent)
        Files.writeString(root.resolve("scripttest/pack.json"), """{"id":"scripttest"}""")
        Files.writeString(script, "// @export\nreturn { double_speed: param(\"speed\") * 2 };")
        // The root property is needed only while the server starts. It is cleared in finally even
        // if startup throws, so later tests do not load this temp pack.
        System.setProperty(SparkPackResourceLoader.ROOT_PROPERTY, root.toString())
        try { server.start() } finally { System.clearProperty(SparkPackResourceLoader.ROOT_PROPERTY) }
        val mob = boundMob()
        mob.animController.graphAnimController!!.setGraphParameter("speed", 0.75f)
        mob.animController.physTick()
        // 0.75 * 2 = 1.5. One physTick is enough for the script result to show up as a graph
        // parameter, and it is read back as a Double.
        assertEquals(1.5, mob.animController.graphAnimController!!.getGraphParameter("double_speed"))
    }

    @Test
    fun aStateMachineTransitionToAClipWithoutPlanarMotionKeepsTheEntityMoving() {
        server.start()
        // Registers the built-in node types this graph uses, such as clip, state_machine and
        // root_motion.
        ParallelGraphBuiltinNodes.registerAll()
        // The machine starts in walk and moves to idle once the stop parameter rises above 0.5. It
        // takes root motion from the target state, and the node's transition_time is 0.5 s.
        val machine = """{"id":"m","entry_state_id":"walk","states":[{"id":"walk","pose_port_name":"walk","is_entry":true},{"id":"idle","pose_port_name":"idle"}],
            "transitions":[{"id":"stop","from_state_id":"walk","to_state_id":"idle","root_motion_source":"to_state",
              "rule":{"type":"param_comparison","param_name":"stop","op":">","threshold":0.5}}]}"""
        // The walk and idle clips feed the state machine's ports of the same names; sm feeds the
        // root_motion node, and that node feeds out.
        val smGraph = SparkGraphAssetCodec.decode(null, JsonParser.parseString(
            """{"asset_type":"spark_graph","asset_id":"test:walk_stop","parameters":{"stop":{"type":"float","default":0.0}},
                "execution":[
                  {"id":"walk","type":"sparkcore:clip","spark_node_type":"source","output_ports":[{"name":"pose","data_type":"pose"}],"default_params":{"animation_name":"walk","loop":true}},
                  {"id":"idle","type":"sparkcore:clip","spark_node_type":"source","output_ports":[{"name":"pose","data_type":"pose"}],"default_params":{"animation_name":"idle","loop":true}},
                  {"id":"sm","type":"sparkcore:state_machine","spark_node_type":"source","default_params":{"machine":$machine,"transition_time":0.5},
                   "input_ports":[{"name":"walk","data_type":"pose"},{"name":"idle","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}],
                   "inputs":{"walk":{"type":"link","nodeId":"walk","socket":"pose"},"idle":{"type":"link","nodeId":"idle","socket":"pose"}}},
                  {"id":"rm","type":"sparkcore:root_motion","spark_node_type":"source","input_ports":[{"name":"inputPose","data_type":"pose"}],
                   "output_ports":[{"name":"pose","data_type":"pose"}],"inputs":{"inputPose":{"type":"link","nodeId":"sm","socket":"pose"}}},
                  {"id":"out","type":"sparkcore:final_pose","spark_node_type":"output","input_ports":[{"name":"inputPose","data_type":"pose"}],
                   "output_ports":[{"name":"pose","data_type":"pose"}],"inputs":{"inputPose":{"type":"link","nodeId":"rm","socket":"pose"}}}],
                "ui":{}}"""))
        GraphRegistry.register(smGraph)
        val mob = TestMob(TestMob.TYPE, server.server.overworld())
        mob.modelController.setModel(DefaultHumanoidModel.index)
        assertTrue(GraphAnimControllerBinding.bindExplicitGraph(mob, smGraph.id))
        // Six ticks let the walk run before stop is raised.
        repeat(6) { mob.animController.physTick() }
        mob.animController.graphAnimController!!.setGraphParameter("stop", 1f)
        // The start position is taken right after stop is raised, so the three ticks that follow
        // cover the first part of the fade.
        val start = mob.position()
        repeat(3) { mob.animController.physTick() }
        // Idle has no root track, so the walk fading out over 0.5 s carries the entity: 0.1 + 0.09 + 0.08.
        assertEquals(0.27, mob.position().z - start.z, 0.005)
    }

    @Test
    fun afterALongPhysicsStepAnimationTimeCatchesUpWithTheGameTicksThatPassed() {
        server.start()
        val level = server.server.overworld()
        val mob = TestMob(TestMob.TYPE, level).apply { modelController.setModel(DefaultHumanoidModel.index) }
        // Plays the walk clip directly on the controller, without any graph, and keeps its handle
        // so the clip time can be read.
        val walk = mob.animController.play(AnimIndex(DefaultHumanoidModel.index, "walk"))!!
        mob.animController.physTick()
        val before = walk.typedTime
        // The physics step took three game ticks: the next animation ticks step 2 frames of 1/60 s for each 1 until caught up.
        repeat(3) { level.tick() }
        // The difference of 0.1 s equals six frames of 1/60 s, all measured across this one
        // physTick after the three level ticks.
        mob.animController.physTick()
        assertEquals(0.1f, walk.typedTime - before, 1e-4f)
    }

    @Test
    fun afterLatePhysicsStepsTheAnimationStaysWithinAFrameOfGameTime() {
        server.start()
        ParallelGraphBuiltinNodes.registerAll()
        // A looping walk clip wired straight into out, so both mobs show nothing but the walk
        // pose.
        val walkGraph = SparkGraphAssetCodec.decode(null, JsonParser.parseString(
            """{"asset_type":"spark_graph","asset_id":"test:walk_loop","execution":[
                  {"id":"walk","type":"sparkcore:clip","spark_node_type":"source","output_ports":[{"name":"pose","data_type":"pose"}],"default_params":{"animation_name":"walk","loop":true}},
                  {"id":"out","type":"sparkcore:final_pose","spark_node_type":"output","input_ports":[{"name":"inputPose","data_type":"pose"}],
                   "output_ports":[{"name":"pose","data_type":"pose"}],"inputs":{"inputPose":{"type":"link","nodeId":"walk","socket":"pose"}}}],
                "ui":{}}"""))
        GraphRegistry.register(walkGraph)
        val level = server.server.overworld()
        val physics = level.physicsLevel
        // Polls the physics step counters every millisecond until every requested step has
        // completed, or until 10 s (10_000_000_000 ns) have passed, so no check runs while a step
        // is still under way.
        fun awaitSteps() {
            val deadline = System.nanoTime() + 10_000_000_000L
            while (physics.getPhysicsStepSequenceStats().let { it.lastCompletedRequestSequence < it.nextRequestSequence } && System.nanoTime() < deadline) Thread.sleep(1)
        }
        awaitSteps()
        // One walker is stepped by the level's physics; the other, ticked by hand once a game tick, keeps game time.
        val (stepped, reference) = List(2) {
            TestMob(TestMob.TYPE, level).apply { modelController.setModel(DefaultHumanoidModel.index) }
                .also { assertTrue(GraphAnimControllerBinding.bindExplicitGraph(it, walkGraph.id)) }
        }
        // Only this mob is added to the physics level's built-in entity tick; reference is
        // advanced by hand in tick().
        physics.registerBuiltInEntityPhysicsTick(stepped)
        // A handshake with the physics thread. When holdNext is set, the next Pre event for this
        // level releases held and then blocks on release, which lets the test run another game
        // tick while that step waits.
        val held = Semaphore(0)
        val release = Semaphore(0)
        val holdNext = AtomicBoolean()
        NeoForge.EVENT_BUS.addListener(PhysicsLevelTickEvent.Pre::class.java) {
            // compareAndSet holds only one step for each set, and the identity check leaves the
            // physics of other levels alone.
            if (it.level === physics && holdNext.compareAndSet(true, false)) { held.release(); release.acquire() }
        }
        // The reference mob gets exactly one physTick per server tick, which keeps it in step with
        // game time.
        fun tick() = server.tick().also { reference.animController.physTick() }
        // i % 3 == 1 is true at i = 1, 4, 7 and 10, so four of the twelve rounds have a late step.
        repeat(12) { i ->
            if (i % 3 == 1) {
                // This step starts late, after the next game tick (which then gets its own step).
                holdNext.set(true)
                // Order matters here: tick, wait until the step is parked in Pre, tick again, and
                // only then let the parked step go, so it starts after the following game tick.
                tick()
                held.acquire()
                tick()
                release.release()
            } else {
                tick()
            }
            // Each round waits for all requested steps, so the next round starts with nothing in
            // flight.
            awaitSteps()
        }
        // The local X rotation of the rightLeg bone, in radians, compared with a tolerance of 2
        // degrees.
        fun leg(mob: TestMob) = mob.modelController.model!!.pose.getBonePose("rightLeg").getLocalRotation().x
        // One 1/60 s frame of the walk turns the leg by 2 degrees.
        assertEquals(leg(reference), leg(stepped), Math.toRadians(2.0))
    }

    @Test
    fun withAdaptiveCadenceAFarIdleNpcsGraphRunsEverySecondOrThirdTickWhileAFightingOnesRunsEachTick() {
        // The property is set before the server starts and the mobs are bound, and it is cleared
        // in finally so other tests run without it.
        System.setProperty("spark.animation.npc_graph_adaptive_cadence", "true")
        try {
            server.start()
            // Both mobs stand at x 100, the same distance for the cadence tier; the position is
            // set after binding.
            val (idle, fighting) = List(2) { boundMob().apply { setPos(100.0, 0.0, 0.0) } }
            // A positive hurtTime is the only difference between the two mobs, and it is what
            // makes this one count as fighting here.
            fighting.hurtTime = 10
            // Each mob gets a one-element counter that a script output callback bumps while adding
            // no outputs. The test counts those calls as graph evaluations.
            val evaluations = listOf(idle, fighting).map { mob ->
                IntArray(1).also { n -> mob.animController.graphAnimController!!.registerScriptOutputCallback { n[0]++; emptyMap() } }
            }
            // Twelve rounds, each with one server tick and one physTick per mob. Running every 3rd
            // or every 2nd tick gives 4 or 6 runs for the idle mob, and the accepted range goes up
            // to 7.
            repeat(12) {
                server.tick()
                idle.animController.physTick()
                fighting.animController.physTick()
            }
            // Every 2nd or 3rd tick, by its distance tier and where the game ticks fall.
            assertTrue(evaluations[0][0] in 4..7, "idle evaluations ${evaluations[0][0]}")
            assertEquals(12, evaluations[1][0])
        } finally {
            System.clearProperty("spark.animation.npc_graph_adaptive_cadence")
        }
    }

    @Test
    fun aComponentSpaceGraphPoseIsRefusedAndTheModelKeepsItsLastPose() {
        server.start()
        ParallelGraphBuiltinNodes.registerAll()
        // The convert node reads its space from the space parameter through a $space reference.
        // ${'$'} puts a literal dollar sign into the Kotlin raw string.
        val spaceGraph = SparkGraphAssetCodec.decode(null, JsonParser.parseString(
            """{"asset_type":"spark_graph","asset_id":"test:walk_space","parameters":{"space":{"type":"string","default":"local"}},
                "execution":[
                  {"id":"walk","type":"sparkcore:clip","spark_node_type":"source","output_ports":[{"name":"pose","data_type":"pose"}],"default_params":{"animation_name":"walk","loop":true}},
                  {"id":"convert","type":"sparkcore:pose_space_convert","spark_node_type":"source","default_params":{"space":"${'$'}space"},
                   "input_ports":[{"name":"pose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}],"inputs":{"pose":{"type":"link","nodeId":"walk","socket":"pose"}}},
                  {"id":"out","type":"sparkcore:final_pose","spark_node_type":"output","input_ports":[{"name":"inputPose","data_type":"pose"}],
                   "output_ports":[{"name":"pose","data_type":"pose"}],"inputs":{"inputPose":{"type":"link","nodeId":"convert","socket":"pose"}}}],
                "ui":{}}"""))
        GraphRegistry.register(spaceGraph)
        val mob = TestMob(TestMob.TYPE, server.server.overworld())
        mob.modelController.setModel(DefaultHumanoidModel.index)
        assertTrue(GraphAnimControllerBinding.bindExplicitGraph(mob, spaceGraph.id))
        // The bone pose object is kept and read again later, so the check compares that same bone
        // before and after the switch.
        val leg = mob.modelController.model!!.pose.getBonePose("rightLeg")
        // Four ticks in local space put a real walk pose on the leg.
        repeat(4) { mob.animController.physTick() }
        val shown = leg.getLocalRotation().x
        // Switching to component space makes convert emit a component-space pose. That pose must
        // be refused, leaving the leg rotation unchanged to within 1e-9.
        mob.animController.graphAnimController!!.setGraphParameter("space", "component")
        repeat(3) { mob.animController.physTick() }
        assertEquals(shown, leg.getLocalRotation().x, 1e-9)
    }

    @Test
    fun rootMotionThatOwnsYawMovesAlongTheGraphsRootMotionBodyYaw() {
        server.start()
        ParallelGraphBuiltinNodes.registerAll()
        // The yaw parameter defaults to 90, and the root_motion node has axis_yaw set, which the
        // test name ties to root motion owning yaw.
        val yawGraph = SparkGraphAssetCodec.decode(null, JsonParser.parseString(
            """{"asset_type":"spark_graph","asset_id":"test:walk_yaw","parameters":{"root_motion_body_yaw":{"type":"float","default":90.0}},
                "execution":[
                  {"id":"walk","type":"sparkcore:clip","spark_node_type":"source","output_ports":[{"name":"pose","data_type":"pose"}],"default_params":{"animation_name":"walk","loop":true}},
                  {"id":"rm","type":"sparkcore:root_motion","spark_node_type":"source","default_params":{"axis_yaw":true},"input_ports":[{"name":"inputPose","data_type":"pose"}],
                   "output_ports":[{"name":"pose","data_type":"pose"}],"inputs":{"inputPose":{"type":"link","nodeId":"walk","socket":"pose"}}},
                  {"id":"out","type":"sparkcore:final_pose","spark_node_type":"output","input_ports":[{"name":"inputPose","data_type":"pose"}],
                   "output_ports":[{"name":"pose","data_type":"pose"}],"inputs":{"inputPose":{"type":"link","nodeId":"rm","socket":"pose"}}}],
                "ui":{}}"""))
        GraphRegistry.register(yawGraph)
        val mob = TestMob(TestMob.TYPE, server.server.overworld())
        mob.modelController.setModel(DefaultHumanoidModel.index)
        assertTrue(GraphAnimControllerBinding.bindExplicitGraph(mob, yawGraph.id))
        // Set explicitly even though it is also the declared default.
        mob.animController.graphAnimController!!.setGraphParameter("root_motion_body_yaw", 90f)
        repeat(6) { mob.animController.physTick() }
        // The body still faces yaw 0 (+z); the walk goes along the graph's yaw 90 (-x) instead.
        assertTrue(mob.position().x < -0.3 && Math.abs(mob.position().z) < 1e-3, "moved to ${mob.position()}")
    }

    @Test
    fun clientControllerTakesTheSyncedParametersAndSwitchesToTheSyncedGraph() {
        server.start()
        if (!NodeRegistry.isRegistered("sparkcore:final_pose")) NodeRegistry.register("sparkcore:final_pose", FinalPoseNode::class)
        GraphRegistry.register(graph)
        val mob = TestMob(TestMob.TYPE, server.server.overworld())
        mob.modelController.setModel(ModelIndex("entity", ResourceLocation.parse("test:mob")))
        // A client controller built straight on the anim controller, without binding. The sync
        // message alone has to create the graph instance and store the parameter.
        val client = ClientGraphAnimController(mob.animController)

        client.handleAnimGraphSync(graph.id, mapOf("speed" to 0.5f))

        assertEquals(graph.id, client.graphInstance?.definition?.id)
        assertEquals(0.5f, client.getGraphParameter("speed"))
    }

    @Test
    fun aModelChangeSwitchesTheGraphToTheOneOfTheNewModel() {
        server.start()
        // boundMob binds test:idle; a second graph and a second model are then registered, and the
        // model is bound to that graph.
        val mob = boundMob()
        val other = SparkGraphAssetCodec.decode(
            null,
            JsonParser.parseString(
                """{"asset_type":"spark_graph","asset_id":"test:other",
                    "execution":[{"id":"out","type":"sparkcore:final_pose","spark_node_type":"output",
                      "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}]}],
                    "ui":{}}"""
            ),
        )
        GraphRegistry.register(other)
        val otherModel = ModelIndex("entity", ResourceLocation.parse("test:other_mob"))
        GraphRegistry.bindModel(otherModel, other.id)

        // Changing the model alone has to make the controller switch to the graph bound to the new
        // model.
        mob.modelController.setModel(otherModel)

        assertEquals(other.id, mob.animController.graphAnimController?.graphInstance?.definition?.id)
    }

    @Test
    fun persistentParametersOutliveAGraphSwitchWhileOthersAreCleared() {
        server.start()
        val controller = boundMob().animController.graphAnimController!!
        // A persistent parameter and an ordinary one are both set before switching to the same
        // graph id.
        controller.setPersistentGraphParameter("spark.locomotion.head_look_enabled", false)
        controller.setGraphParameter("speed", 1f)
        // Switching to the current graph still counts as a switch. The persistent flag survives,
        // the ordinary speed reads null afterwards, and an unregistered id makes switchGraph
        // return false.
        assertTrue(controller.switchGraph(graph.id))
        assertEquals(false, controller.getGraphParameter("spark.locomotion.head_look_enabled"))
        assertEquals(null, controller.getGraphParameter("speed"))
        assertFalse(controller.switchGraph(net.minecraft.resources.ResourceLocation.parse("test:missing")))
    }

    @Test
    fun rootMotionOverridePathIsTakenOverOnceAndEndedByAClear() {
        server.start()
        // The override output node is registered only if it is missing, as the final_pose node is
        // below.
        if (!NodeRegistry.isRegistered("sparkcore:root_motion_override_output")) {
            NodeRegistry.register("sparkcore:root_motion_override_output", RootMotionOverrideOutputNode::class)
        }
        val takeoverGraph = SparkGraphAssetCodec.decode(
            null,
            JsonParser.parseString(
                """{"asset_type":"spark_graph","asset_id":"test:takeover",
                    "parameters":{"test.path":{"type":"string"},"test.enabled":{"type":"boolean"}},
                    "execution":[{"id":"out","type":"sparkcore:final_pose","spark_node_type":"output",
                      "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}]},
                      {"id":"rm_out","type":"sparkcore:root_motion_override_output","spark_node_type":"output",
                      "output_ports":[{"name":"active","data_type":"boolean"}],
                      "default_params":{"path":"${'$'}test.path","enabled":"${'$'}test.enabled","source":"test"}}],
                    "ui":{}}"""
            ),
        )
        if (!NodeRegistry.isRegistered("sparkcore:final_pose")) NodeRegistry.register("sparkcore:final_pose", FinalPoseNode::class)
        GraphRegistry.register(takeoverGraph)
        val mob = TestMob(TestMob.TYPE, server.server.overworld())
        mob.modelController.setModel(ModelIndex("entity", ResourceLocation.parse("test:mob")))
        assertTrue(GraphAnimControllerBinding.bindExplicitGraph(mob, takeoverGraph.id))
        val controller = mob.animController.graphAnimController!!
        // A two-point path at height 100 that runs one block along z from the given start, with a
        // duration of 0.25 s in its metadata.
        fun path(z: Double) = PathData(
            points = listOf(PathPointData(0f, Vec3(0.0, 100.0, z)), PathPointData(1f, Vec3(0.0, 100.0, z + 1.0))),
            metadata = mapOf("duration_seconds" to 0.25),
        )
        // Reads the takeover flag that the controller publishes back as a graph parameter.
        fun takeoverActive() = controller.getGraphParameter("spark.stair_path.takeover.active")

        controller.setGraphParameter("test.path", path(0.0))
        controller.setGraphParameter("test.enabled", true)
        // Two ticks are enough for both the stair-path takeover flag and the command override flag
        // to turn true.
        repeat(2) { mob.animController.physTick() }
        assertEquals(true, takeoverActive())
        assertEquals(true, controller.getGraphParameter("spark.command.root_motion_override.active"))
        // The path is done after 0.25 s; the graph still sends it, but it is not taken over again.
        repeat(10) { mob.animController.physTick() }
        assertEquals(false, takeoverActive())

        // A path that starts at z 1 instead of z 0 is taken over again even though the earlier
        // path has finished.
        controller.setGraphParameter("test.path", path(1.0))
        repeat(2) { mob.animController.physTick() }
        assertEquals(true, takeoverActive())
        // Setting enabled to false ends the takeover within two ticks.
        controller.setGraphParameter("test.enabled", false)
        repeat(2) { mob.animController.physTick() }
        assertEquals(false, takeoverActive())
    }
}
