/*
 * Builds small animation graphs in code, checks them against a three-bone leg model, registers
 * them and binds them to a mob in a live overworld. It then ticks the mob's animation controller
 * and reads back graph parameters, node outputs and the final pose. graph() turns a node map and
 * "from.port -> to.port" strings into a ParallelGraphDefinition, and run() binds that graph and
 * ticks it; the assertions read names such as spark.stair_probe.target_ground. The step path test
 * skips the graph and calls LevelGraphWorldQueryService directly. start() must run first: it fills
 * the lateinit level, lays the blocks and registers the LEGS assets that mob() and graph() look
 * up.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.ik.IKManager
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.ModelController
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.definition.ConnectionDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.NodeDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParameterDef
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParameterType
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortReference
import cn.tallenia.spark_core.animation.parallel_graph.execution.PredictIkStepPathRequest
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerBinding
import cn.tallenia.spark_core.animation.parallel_graph.integration.LevelGraphWorldQueryService
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphValidationException
import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphValidator
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.entity.PathfinderMob
import net.minecraft.world.entity.ai.attributes.DefaultAttributes
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * The stair probe and predict-IK nodes ask the world through the query service their controller
 * hands them; here a mob stands in the host's level on a stone floor (top at y 64) in front of a
 * row of bottom slabs from z 1 to 5 (a 0.5 step whose riser is at z 1), facing it (+Z).
 */
class GraphWorldQueryJobsTest {

    /**
     * Implements IEntityAnimatable on the entity itself so the graph binding finds its controllers
     * on the mob; every instance gets its own controllers and an empty IK chain map.
     */
    class TestMob(type: EntityType<TestMob>, level: Level) : PathfinderMob(type, level), IEntityAnimatable<TestMob> {
        override val animatable: TestMob get() = this
        override val animController = AnimController(this)
        override val modelController = ModelController(this)
        override val ikChains = HashMap<String, FabrikChain3D>()
        override val ikManager = IKManager()
        /**
         * A getter, so it always returns whatever snapshot the AnimController holds when it is
         * read.
         */
        override val ikEnvironmentSnapshot get() = animController.ikEnvironmentSnapshot

        companion object {
            /**
             * Built once with a 0.6 by 1.8 box; its default attributes are put in place here so
             * that constructing a TestMob of this type finds them.
             */
            val TYPE: EntityType<TestMob> = EntityType.Builder.of(::TestMob, MobCategory.MISC).sized(0.6f, 1.8f).build("query_mob").also {
                DefaultAttributes.put(it, Mob.createMobAttributes().build())
            }
        }
    }

    /**
     * Server output goes into an in-memory stream that nothing reads, keeping the test log quiet;
     * start() and stop() run around each test.
     */
    private val server = StandInServer(false, PrintStream(ByteArrayOutputStream()))
    private lateinit var level: Level

    @BeforeEach
    fun start() {
        server.start()
        level = server.server.overworld()
        // Stone at y 63, so the floor top is y 64, over x -1..1 and z -2..6.
        for (x in -1..1) for (z in -2..6) level.setBlockAndUpdate(BlockPos(x, 63, z), Blocks.STONE.defaultBlockState())
        // Slabs only in column x 0, the column the mob stands in, placed at z 1 through z 4.
        for (z in 1..4) level.setBlockAndUpdate(BlockPos(0, 64, z), Blocks.STONE_SLAB.defaultBlockState())
        // Must come after the level setup and before any mob() or graph() call, both of which use
        // LEGS.
        registerAssets()
    }

    @AfterEach
    fun stop() = server.stop()

    /**
     * The defaults put the feet on the floor top in the middle of column x 0, 0.5 before the
     * riser; ground contact is set directly.
     */
    private fun mob(y: Double = 64.0, z: Double = 0.5): TestMob = TestMob(TestMob.TYPE, level).apply {
        setPos(0.5, y, z)
        setOnGround(true)
        modelController.setModel(LEGS)
    }

    /**
     * Numbers stay JSON numbers; anything else, including parameter references such as "$anchor",
     * becomes a JSON string.
     */
    private fun param(value: Any): Dynamic<JsonElement> = Dynamic(
        JsonOps.INSTANCE,
        if (value is Number) JsonPrimitive(value) else JsonPrimitive(value.toString()),
    )

    /**
     * Registers a graph of [nodes] (id to implId and parameters) with [links] "from.port -> to.port";
     * the pose of [output] is the graph's, [vectors] are its vector parameters.
     */
    private fun graph(
        name: String,
        nodes: Map<String, Pair<String, Map<String, Any>>>,
        links: List<String>,
        output: String,
        vectors: List<String> = emptyList(),
    ): ResourceLocation {
        val id = ResourceLocation.fromNamespaceAndPath("world_query_test", name)
        // Each link needs one "->" with "node.port" on both sides, or the destructuring and index
        // lookups throw; "intent.result -> probe.motion" gives ConnectionDefinition("intent",
        // "result", "probe", "motion").
        val connections = links.map { link ->
            val (from, to) = link.split("->").map { it.trim().split(".") }
            ConnectionDefinition(from[0], from[1], to[0], to[1])
        }
        // Ports come from the links alone: a node gets an ANY input for each link ending at it and
        // an ANY output for each link leaving it, and only the output node also gets the POSE
        // "pose" port named by outputPort; every node is typed SOURCE.
        val definition = ParallelGraphDefinition(
            id = id,
            nodes = nodes.map { (nodeId, node) ->
                NodeDefinition(
                    id = nodeId,
                    type = NodeType.SOURCE,
                    implId = node.first,
                    inputPorts = connections.filter { it.targetNode == nodeId }.map { PortDefinition(it.targetPort, DataType.ANY) },
                    outputPorts = connections.filter { it.sourceNode == nodeId }.map { PortDefinition(it.sourcePort, DataType.ANY) } +
                        listOfNotNull(PortDefinition("pose", DataType.POSE).takeIf { nodeId == output }),
                    defaultParams = node.second.mapValues { param(it.value) },
                )
            },
            connections = connections,
            outputPort = PortReference(output, "pose"),
            parameters = vectors.associateWith { ParameterDef(ParameterType.VECTOR3) },
        )
        // A validation failure fails the test, showing the validator's error list for a
        // GraphValidationException and the exception itself otherwise.
        runCatching { GraphValidator.validateWithModel(definition, OModel.getOrEmpty(LEGS)) }
            .exceptionOrNull()?.let { fail<Unit>("invalid graph: ${(it as? GraphValidationException)?.errors ?: it}") }
        GraphRegistry.register(definition)
        return id
    }

    /** Binds the graph to the mob the way the game does and runs [ticks] animation ticks. */
    private fun run(mob: TestMob, graphId: ResourceLocation, ticks: Int, parameters: Map<String, Any> = emptyMap()): GraphAnimController {
        // Binding must succeed for the controller below to exist, and the !! throws if it does
        // not. Parameters are set after binding and before the first tick, so every tick sees
        // them.
        assertTrue(GraphAnimControllerBinding.bindExplicitGraph(mob, graphId))
        val controller = mob.animController.graphAnimController!!
        parameters.forEach { (name, value) -> controller.setGraphParameter(name, value) }
        repeat(ticks) { mob.animController.physTick() }
        return controller
    }

    /** Movement in, the stair probe on it, and a standing leg. */
    private val probeNodes = mapOf(
        "motion" to ("sparkcore:read_entity_motion" to emptyMap<String, Any>()),
        "intent" to ("sparkcore:move_intent_resolver" to emptyMap()),
        "probe" to ("sparkcore:stair_probe" to emptyMap()),
        "stand" to ("sparkcore:clip" to mapOf("animationName" to "stand")),
    )
    /**
     * The stand clip takes no links and only supplies the output pose.
     */
    private val probeLinks = listOf("motion.snapshot -> intent.snapshot", "intent.result -> probe.motion")
    /**
     * Full forward raw input, passed to run() in the probe tests as a float graph parameter.
     */
    private val walking = mapOf<String, Any>("spark.predict_ik.raw_input_forward" to 1f)

    @Test
    fun `stair probe finds the step ahead in the level, and neither a wall nor level ground counts as one`() {
        val id = graph("stair_probe", probeNodes, probeLinks, "stand")
        val controller = run(mob(), id, 3, walking)
        val target = controller.getGraphParameter("spark.stair_probe.target_ground") as Vec3
        // The target's y is the slab top, 64 + 0.5, and its z lies between the riser at 1.0 and
        // 0.8 ahead of the feet.
        assertEquals(64.5, target.y, 1.0E-6)
        assertTrue(target.z in 1.0..1.3, "target $target")
        // The riser is 0.5 ahead of the feet.
        assertEquals(0.5, (controller.getGraphParameter("spark.stair_probe.edge_distance") as Number).toDouble(), 0.02)

        // A full block is higher than the 0.6 max step: a wall, not a step.
        for (z in 1..4) level.setBlockAndUpdate(BlockPos(0, 64, z), Blocks.STONE.defaultBlockState())
        // The same registered graph is bound again to a fresh mob, so only the blocks differ from
        // the first case.
        assertNull(run(mob(), id, 3, walking).getGraphParameter("spark.stair_probe.target_ground"))
        // Nothing ahead but the floor.
        for (z in 1..4) level.removeBlock(BlockPos(0, 64, z), false)
        assertNull(run(mob(), id, 3, walking).getGraphParameter("spark.stair_probe.target_ground"))
    }

    @Test
    fun `stair probe finds a step down through the ground probe`() {
        val id = graph("stair_descent", probeNodes, probeLinks, "stand")
        // Standing on the slab near its end at z 5, facing +Z; the floor beyond is 0.5 lower.
        val controller = run(mob(64.5, 4.5), id, 3, walking)
        val target = controller.getGraphParameter("spark.stair_probe.target_ground") as Vec3
        assertEquals(64.0, target.y, 1.0E-6)
        assertTrue(target.z > 5.0, "target $target")
    }

    @Test
    fun `support profile node splits the ground ahead into the floor and the step`() {
        // The profile node has no links: its anchor and direction are "$" references to the two
        // vector parameters named in the last argument, whose values run() sets.
        val id = graph(
            "support_profile",
            mapOf(
                "profile" to ("sparkcore:predict_ik_support_profile" to mapOf("anchor_ground" to "\$anchor", "forward_dir_world" to "\$forward")),
                "stand" to ("sparkcore:clip" to mapOf("animationName" to "stand")),
            ),
            emptyList(),
            "stand",
            listOf("anchor", "forward"),
        )
        // Anchor on the floor top 0.5 before the riser, direction straight along +Z toward the
        // slabs.
        val controller = run(mob(), id, 2, mapOf("anchor" to Vec3(0.5, 64.0, 0.5), "forward" to Vec3(0.0, 0.0, 1.0)))
        @Suppress("UNCHECKED_CAST")
        val profile = UpdateNodeSupport.readAny(controller.graphInstance!!.getNode("profile")!!.cachedOutput) as Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val supports = profile["supports"] as List<Map<String, Any?>>
        // Exactly two supports, in order along the direction: the floor at 64 first, then the slab
        // top at 64.5.
        assertEquals(2, supports.size, "supports $supports")
        assertEquals(64.0, supports[0]["support_y"] as Double, 1.0E-6)
        assertEquals(64.5, supports[1]["support_y"] as Double, 1.0E-6)
        // The floor runs up to the riser 0.5 ahead, the step from there to the 1.3 probe length.
        assertEquals(0.5, supports[0]["end_s"] as Double, 0.081)
        assertEquals(0.5, supports[1]["start_s"] as Double, 0.081)
        assertEquals(1.3, supports[1]["end_s"] as Double, 1.0E-6)
    }

    @Test
    fun `step path lifts the foot over the riser onto the step and picks the raised landing itself`() {
        // Queries the level through the service alone, with no graph; the anchor and launch point
        // are the floor top 0.5 before the riser.
        val service = LevelGraphWorldQueryService(mob())
        val anchor = Vec3(0.5, 64.0, 0.5)
        val request = PredictIkStepPathRequest(anchorGround = anchor, launchWorld = anchor, forwardDirWorld = Vec3(0.0, 0.0, 1.0))
        // With a target the path ends exactly at it, and its points carry t from 0 at the first to
        // 1 at the last.
        val path = service.buildPredictIkStepPath(request.copy(targetGround = Vec3(0.5, 64.5, 1.3)))!!
        assertEquals(Vec3(0.5, 64.5, 1.3), path.points.last().pointWorld)
        assertEquals(0f, path.points.first().t)
        assertEquals(1f, path.points.last().t)
        // At the riser the foot is above the step top.
        val atRiser = path.points.first { it.pointWorld.z >= 1.0 }.pointWorld
        assertTrue(atRiser.y > 64.5, "at riser $atRiser")
        // Without a target the landing is just onto the step.
        val landing = service.buildPredictIkStepPath(request)!!.endGround
        assertEquals(64.5, landing.y, 1.0E-6)
        assertTrue(landing.z in 1.0..1.3, "landing $landing")
        // A wall above the step height in the way: no path.
        level.setBlockAndUpdate(BlockPos(0, 65, 1), Blocks.STONE.defaultBlockState())
        assertNull(service.buildPredictIkStepPath(request.copy(targetGround = Vec3(0.5, 64.5, 1.3))))
    }

    @Test
    fun `leg IK puts the foot on the step the stair probe found`() {
        // Adds a leg IK node to the probe graph. Its world-space target is the probe's target
        // ground parameter, listed among the vector parameters so that the graph declares it, and
        // its input pose comes from the stand clip.
        val id = graph(
            "leg_on_step",
            probeNodes + mapOf(
                "ik" to (
                    "sparkcore:leg_ik" to mapOf(
                        "chain" to "left_thigh,left_calf,left_foot",
                        "targetPosition" to "\$spark.stair_probe.target_ground",
                        "effectorSpace" to "world",
                    )
                    ),
            ),
            probeLinks + "stand.pose -> ik.inputPose",
            "ik",
            listOf("spark.stair_probe.target_ground"),
        )
        val controller = run(mob(), id, 6, walking)
        val pose = controller.lastPose!!
        // Walks the LEGS bone hierarchy for the controller's last pose, given an empty mutable
        // map, to get the foot's global transform; !! throws if none is returned.
        val foot = IKSpaceSolver.computeGlobalTransform(pose, "left_foot", OModel.getOrEmpty(LEGS), mutableMapOf())!!.pivotPosition
        // The step top is 0.5 above the feet.
        assertEquals(0.5, foot.y, 0.02)
    }

    companion object {
        /**
         * The model and the animation set registered below share this one index, which mob() sets
         * as the model.
         */
        private val LEGS = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("world_query_test", "legs"))

        /**
         * Writes into the global ORIGINS maps, so each start() overwrites the same LEGS entries.
         */
        private fun registerAssets() {
            // A leg of three bones, 0.75 block long, the knee a little forward.
            OModel.ORIGINS[LEGS] = OModel.parse(
                """{"minecraft:geometry":[{"bones":[
                  {"name":"root","pivot":[0,0,0]},
                  {"name":"left_thigh","parent":"root","pivot":[2,12,0]},
                  {"name":"left_calf","parent":"left_thigh","pivot":[2,6,-1]},
                  {"name":"left_foot","parent":"left_calf","pivot":[2,0,0]}
                ]}]}"""
            )
            // The stand clip keys only a zero rotation on the thigh and loops for one second, so
            // it leaves the leg in its rest pose.
            OAnimationSet.ORIGINS[LEGS] = OAnimationSet.parse(
                """{"animations":{"stand":{"animation_length":1.0,"loop":true,"bones":{"left_thigh":{"rotation":{"0.0":[0,0,0]}}}}}}"""
            )
        }
    }
}
