/*
 * Builds small registered graphs from lists of nodes and "from.port -> to.port" links, runs each
 * one for a stand-alone animatable, and checks bone rotations of the last pose. graph() turns each
 * test Node into a SOURCE node definition, wraps its params as JSON values and registers the graph
 * under the nodes_test namespace. run() sets the model, lets a test prepare the animatable,
 * switches a fresh controller to the graph, sets parameters and ticks at 0.05 s. registerAssets
 * must run first, because it registers the node implementations and the animations and geometry
 * that the graphs name.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.anim.FootHitInfo
import cn.tallenia.spark_core.animation.anim.IkEnvironmentSnapshot
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.ik.IKManager
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.ModelController
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceSample
import cn.tallenia.spark_core.animation.parallel_graph.definition.ConnectionDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.NodeDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortReference
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.registry.NodeRegistry
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Each kind of node runs inside a graph the way the game runs one: the graph is registered, a
 * [GraphAnimController] switches to it and ticks it, and the pose it produced is read back.
 */
class GraphNodeJobsTest {

    /**
     * An animatable with no level, no IK chains and no environment snapshot of its own, with
     * identity world and capsule matrices, and with root motion dropped. A pose therefore depends
     * only on the graph, the model and the ticks.
     */
    private class TestAnimatable : IAnimatable<Any> {
        override val animatable: Any get() = this
        override val animController = AnimController(this)
        override val modelController = ModelController(this)
        override val defaultModelIndex = MODEL
        override val animLevel: Level? = null
        override val ikChains: Map<String, FabrikChain3D> = emptyMap()
        override val ikManager = IKManager()
        override val ikEnvironmentSnapshot: IkEnvironmentSnapshot? = null
        override fun getWorldPositionMatrix(partialTicks: Number) = Matrix4f()
        override fun getCapsuleWorldPositionMatrix(partialTicks: Number) = Matrix4f()
        override fun applyRootMotion(deltaPos: Vec3, deltaYaw: Double, blendWeight: Double) {}
    }

    /**
     * A node as the tests write it; graph() makes every one a SOURCE node whatever its implId.
     */
    private class Node(val id: String, val implId: String, val params: Map<String, Any> = emptyMap())

    /**
     * Numbers and Booleans become JSON primitives of their own kind. Anything else, including
     * "$name" parameter references, the state machine's JSON text and a Vec3, is passed as its
     * string form.
     */
    private fun param(value: Any): Dynamic<JsonElement> = Dynamic(
        JsonOps.INSTANCE,
        when (value) {
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        },
    )

    /** Builds and registers a graph; [links] are "from.port -> to.port", the output is [output].pose. */
    private fun graph(
        name: String,
        nodes: List<Node>,
        links: List<String>,
        output: String,
        blendSpaces: List<BlendSpaceDefinition> = emptyList(),
    ): ResourceLocation {
        // All graphs share the nodes_test namespace, so each test gives its graph its own path.
        val id = ResourceLocation.fromNamespaceAndPath("nodes_test", name)
        GraphRegistry.register(
            ParallelGraphDefinition(
                id = id,
                nodes = nodes.map { node ->
                    NodeDefinition(
                        id = node.id,
                        type = NodeType.SOURCE,
                        implId = node.implId,
                        defaultParams = node.params.mapValues { (_, v) -> param(v) },
                    )
                },
                connections = links.map { link ->
                    val (from, to) = link.split("->").map { it.trim().split(".") }
                    // "a.pose -> blend.poseA" splits on "->" into "a.pose" and "blend.poseA", then
                    // on "." into node "a", port "pose" and node "blend", port "poseA"; a link
                    // without "->" fails when destructured.
                    ConnectionDefinition(from[0], from[1], to[0], to[1])
                },
                outputPort = PortReference(output, "pose"),
                blendSpaces = blendSpaces,
            )
        )
        // The returned id is what run() hands to switchGraph.
        return id
    }

    /**
     * Returns the controller as well as the pose, so a test can reach a node inside the running
     * graph instance.
     */
    private fun run(
        graphId: ResourceLocation,
        ticks: Int,
        parameters: Map<String, Any> = emptyMap(),
        model: ModelIndex = MODEL,
        prepare: (TestAnimatable) -> Unit = {},
    ): Pair<GraphAnimController, PoseData?> {
        val animatable = TestAnimatable()
        // The model is set, and prepare applied, before the controller is built and switched, so
        // the first tick already sees both.
        animatable.modelController.setModel(model)
        prepare(animatable)
        val controller = GraphAnimController(animatable.animController)
        // The test stops here unless the controller accepts the registered graph.
        assertTrue(controller.switchGraph(graphId))
        // Parameters are set after the switch and before the first tick, so rules and "$name"
        // references read them from the first tick on.
        parameters.forEach { (k, v) -> controller.setGraphParameter(k, v) }
        // Each tick advances 0.05 s, so n ticks reach n × 0.05 s; for example, 8 ticks make 0.4 s.
        repeat(ticks) { controller.tick(0.05f) }
        return controller to controller.lastPose
    }

    /** The bone's x rotation in degrees (poses carry radians). */
    private fun PoseData?.rotX(bone: String): Double = Math.toDegrees(this?.boneTransforms?.get(bone)?.rotation?.x ?: Double.NaN)

    @Test
    fun `clip plays its animation in time, loops, and follows play speed`() {
        // swing turns the arm from 0 degrees at 0 s to 90 at 1 s, so the expected angle is 90
        // times the clip time.
        val normal = graph("clip", listOf(Node("clip", "sparkcore:clip", mapOf("animationName" to "swing", "loop" to true))), emptyList(), "clip")
        // 8 ticks of 0.05 s reach 0.4 s of a 1 s swing from 0 to 90 degrees.
        assertEquals(36.0, run(normal, 8).second.rotX("arm"), 1.0)
        // 24 ticks reach 1.2 s, which a looping clip wraps to 0.2 s.
        assertEquals(18.0, run(normal, 24).second.rotX("arm"), 1.0)
        // play_speed 2.0 doubles the rate: 8 ticks cover 0.8 s of clip, giving 72 degrees, still
        // inside the 1 s length.
        val fast = graph("clip_fast", listOf(Node("clip", "sparkcore:clip", mapOf("animationName" to "swing", "play_speed" to 2.0))), emptyList(), "clip")
        assertEquals(72.0, run(fast, 8).second.rotX("arm"), 1.0)
    }

    @Test
    fun `a fixed sample holds the clip at its time and sync-group followers keep the leader's phase`() {
        // Without fixedSampleTime, 12 ticks (0.6 s) would give 54 degrees; held at 0.5 s the arm
        // stays at 45.
        val fixed = graph("clip_fixed", listOf(Node("clip", "sparkcore:clip", mapOf("animationName" to "swing", "fixedSampleTime" to 0.5))), emptyList(), "clip")
        assertEquals(45.0, run(fixed, 12).second.rotX("arm"), 1.0)
        // The 2 s follower is pulled to the 1 s leader's phase, 0.4 of the way through (within the one
        // tick it moves after being aligned); on its own it would be only 0.2 of the way.
        val synced = graph(
            "clip_sync",
            listOf(
                Node("lead", "sparkcore:clip", mapOf("animationName" to "swing", "sync_group" to "loco", "sync_method" to "SYNC_GROUP")),
                Node("follow", "sparkcore:clip", mapOf("animationName" to "swing_slow", "sync_group" to "loco", "sync_method" to "SYNC_GROUP", "sync_role" to "ALWAYS_FOLLOWER")),
                Node("mix", "sparkcore:layer_mixer", mapOf("entry_count" to 1, "entry0_mask" to "leg")),
            ),
            listOf("lead.pose -> mix.base", "follow.pose -> mix.entry0"),
            "mix",
        )
        // The arm comes from the leader through the mixer's base, because the mask covers only
        // leg. The leg comes from the 2 s follower at phase 0.4, that is 0.8 s of 90 degrees over
        // 2 s, giving 36 degrees, where 0.2 on its own would give 18.
        val pose = run(synced, 8).second
        assertEquals(36.0, pose.rotX("arm"), 1.5)
        // The wider tolerance allows for one 0.05 s tick of the 2 s clip, 2.25 degrees, after
        // alignment.
        assertEquals(36.0, pose.rotX("leg"), 3.0)
    }

    @Test
    fun `blend mixes its two inputs by weight`() {
        // The blend's alpha reads the graph parameter mix through the "$mix" reference.
        val id = graph(
            "blend",
            listOf(
                Node("a", "sparkcore:clip", mapOf("animationName" to "rest")),
                Node("b", "sparkcore:clip", mapOf("animationName" to "raised")),
                Node("blend", "sparkcore:blend_2", mapOf("alpha" to "\$mix")),
            ),
            listOf("a.pose -> blend.poseA", "b.pose -> blend.poseB"),
            "blend",
        )
        // rest holds the arm at 0 and raised at 90; alpha 0.25 weighs raised by a quarter: 0.75 ×
        // 0 + 0.25 × 90 = 22.5.
        assertEquals(22.5, run(id, 4, mapOf("mix" to 0.25f)).second.rotX("arm"), 1.0)
    }

    @Test
    fun `blend space weighs its samples by the axis parameter`() {
        // Two samples span the axis: rest at x = 0 and raised at x = 100.
        val space = BlendSpaceDefinition(
            id = "walk",
            samples = listOf(BlendSpaceSample(x = 0f, sampleIndex = 0, animation = "rest"), BlendSpaceSample(x = 100f, sampleIndex = 1, animation = "raised")),
        )
        val id = graph("blend_space", listOf(Node("bs", "sparkcore:blend_space_player", mapOf("blendSpaceId" to "walk", "x" to "\$speed"))), emptyList(), "bs", listOf(space))
        // x = 25 on the 0..100 axis weighs rest 0.75 and raised 0.25.
        val pose = run(id, 4, mapOf("speed" to 25f)).second
        // The arm: 0.75 × 0 + 0.25 × 90 = 22.5.
        assertEquals(22.5, pose.rotX("arm"), 1.0)
        // The leg: 0.75 × 10 + 0.25 × (−10) = 5.
        assertEquals(5.0, pose.rotX("leg"), 1.0)
        // At x = 100 only raised counts, so the arm reaches its full 90.
        assertEquals(90.0, run(id, 4, mapOf("speed" to 100f)).second.rotX("arm"), 1.0)
    }

    @Test
    fun `layer mixer takes masked bones from the entry and the rest from the base`() {
        val id = graph(
            "mixer",
            listOf(
                Node("base", "sparkcore:clip", mapOf("animationName" to "rest")),
                Node("entry", "sparkcore:clip", mapOf("animationName" to "raised")),
                Node("mixer", "sparkcore:layer_mixer", mapOf("entry_count" to 1, "entry0_mask" to "arm")),
            ),
            listOf("base.pose -> mixer.base", "entry.pose -> mixer.entry0"),
            "mixer",
        )
        // arm is in entry0's mask, so it takes raised's 90; leg is outside it, so it keeps rest's
        // 10.
        val pose = run(id, 10).second
        assertEquals(90.0, pose.rotX("arm"), 1.0)
        assertEquals(10.0, pose.rotX("leg"), 1.0)
    }

    @Test
    fun `state machine moves to the next state when its rule passes and blends over the transition`() {
        // idle is the entry state; go moves to raise once parameter go exceeds 0.5, with a
        // transition_time of 0.2 s, that is 4 ticks.
        val machine = """{"id":"m","entry_state_id":"idle",
            "states":[{"id":"idle","pose_port_name":"idle","is_entry":true},{"id":"raise","pose_port_name":"raise","on_enter_events":[{"id":"raised"}]}],
            "transitions":[{"id":"go","from_state_id":"idle","to_state_id":"raise","rule":{"type":"param_comparison","param_name":"go","op":">","threshold":0.5}}]}"""
        val id = graph(
            "machine",
            listOf(
                Node("idle", "sparkcore:clip", mapOf("animationName" to "rest")),
                Node("raise", "sparkcore:clip", mapOf("animationName" to "raised")),
                Node("sm", "sparkcore:state_machine", mapOf("machine" to machine, "transition_time" to 0.2)),
            ),
            listOf("idle.pose -> sm.idle", "raise.pose -> sm.raise"),
            "sm",
        )
        // Without a go parameter the machine stays in idle, so the arm holds rest's 0.
        assertEquals(0.0, run(id, 4).second.rotX("arm"), 1.0)
        // 8 ticks make 0.4 s, longer than the 0.2 s fade, so the arm is fully raised at 90.
        val (controller, pose) = run(id, 8, mapOf("go" to 1f))
        assertEquals(90.0, pose.rotX("arm"), 1.0)
        val node = controller.graphInstance!!.getNode("sm") as StateMachineNode
        // Only the suffix is checked, so the current state id may carry more text in front of
        // "raise".
        assertTrue(node.buildDebugSnapshot(false).currentStateId!!.endsWith("raise"))
    }

    @Test
    fun `a state machine passing a conduit fades in from the state it left`() {
        // via is a conduit with no pose port, and its transition on has no rule, so once go
        // passes, the machine runs through via to raise. The fade must start from idle's pose, not
        // from a missing one.
        val machine = """{"id":"m","entry_state_id":"idle",
            "states":[{"id":"idle","pose_port_name":"idle","is_entry":true},{"id":"via","is_conduit":true},{"id":"raise","pose_port_name":"raise"}],
            "transitions":[{"id":"go","from_state_id":"idle","to_state_id":"via","rule":{"type":"param_comparison","param_name":"go","op":">","threshold":0.5}},
              {"id":"on","from_state_id":"via","to_state_id":"raise"}]}"""
        val id = graph(
            "machine_conduit",
            listOf(
                Node("idle", "sparkcore:clip", mapOf("animationName" to "rest")),
                Node("raise", "sparkcore:clip", mapOf("animationName" to "raised")),
                Node("sm", "sparkcore:state_machine", mapOf("machine" to machine, "transition_time" to 0.2)),
            ),
            listOf("idle.pose -> sm.idle", "raise.pose -> sm.raise"),
            "sm",
        )
        // One tick into the 0.2 s fade the arm is a quarter of the way from rest (0) to raised (90).
        assertEquals(22.5, run(id, 2, mapOf("go" to 1f)).second.rotX("arm"), 1.0)
    }

    @Test
    fun `look-at turns the bone's look axis onto the target, also straight above it`() {
        // maxAngleDeg 180 keeps any angle limit from stopping the turn. target is a Vec3
        // parameter, and root sits at the model origin.
        val id = graph(
            "look_at",
            listOf(
                Node("clip", "sparkcore:clip", mapOf("animationName" to "stand")),
                Node("look", "sparkcore:look_at", mapOf("boneName" to "root", "targetPosition" to "\$target", "maxAngleDeg" to 180)),
            ),
            listOf("clip.pose -> look.inputPose"),
            "look",
        )
        // The pose's angles are turned as the model turns a bone, in Z-Y-X order.
        fun lookMiss(target: Vec3): Double {
            // A missing pose or root bone gives NaN, which fails the check below.
            val rotation = run(id, 2, mapOf("target" to target), LEGS).second?.boneTransforms?.get("root")?.rotation ?: Vec3(Double.NaN, 0.0, 0.0)
            // The look axis is +Z; it is turned by the pose's z, y and x angles as the model would
            // turn the bone.
            val look = Quaternionf().rotateZYX(rotation.z.toFloat(), rotation.y.toFloat(), rotation.x.toFloat()).transform(Vector3f(0f, 0f, 1f))
            // Both directions are unit vectors, so a distance of 0 means the bone points straight
            // at the target.
            return look.distance(target.toVector3f().normalize()).toDouble()
        }
        // A target off every axis, up, sideways and forward at once.
        assertEquals(0.0, lookMiss(Vec3(4.0, 4.0, 4.0)), 1e-3)
        // A target straight above the root, on the +Y axis, must be met as exactly as the diagonal
        // one.
        assertEquals(0.0, lookMiss(Vec3(0.0, 4.0, 0.0)), 1e-3)
    }

    @Test
    fun `leg IK puts the foot on the ground the IK environment found`() {
        val id = graph(
            "leg_ik",
            listOf(
                Node("stand", "sparkcore:clip", mapOf("animationName" to "stand")),
                Node("ik", "sparkcore:leg_ik", mapOf("chain" to "left_thigh,left_calf,left_foot")),
            ),
            listOf("stand.pose -> ik.inputPose"),
            "ik",
        )
        // The controller's IK environment (what its ground sampling hands the graph) finds the
        // ground under the left foot on a step 0.25 block above the foot's rest height.
        val ground = Vec3(0.125, 0.25, 0.0)
        val hit = FootHitInfo(true, ground, ground, ground, 0.25f, Vec3(0.0, 1.0, 0.0), 0f, 0.25f)
        // IkEnvironmentSnapshot(hit, null) gives the hit to the left foot only. It is set on the
        // animController before the graph controller exists.
        val pose = run(id, 10, model = LEGS) { it.animController.ikEnvironmentSnapshot = IkEnvironmentSnapshot(hit, null) }.second!!
        // The LEGS geometry and a fresh map give the foot's pivot position in model space after
        // the pose.
        val foot = IKSpaceSolver.computeGlobalTransform(pose, "left_foot", OModel.getOrEmpty(LEGS), mutableMapOf())!!.pivotPosition
        // The foot's rest pivot is at y 0; IK must lift it to within 0.02 of the 0.25 ground.
        assertEquals(0.25, foot.y, 0.02)
    }

    @Test
    fun `a pose taken to component space and back keeps each bone's own rotation`() {
        // The pose goes to component space and back to local. The foot must come back to its own
        // 30 degrees, not the 10 + 20 + 30 = 60 of the whole chain.
        val id = graph(
            "space_round_trip",
            listOf(
                Node("bend", "sparkcore:clip", mapOf("animationName" to "bend")),
                Node("component", "sparkcore:pose_space_convert", mapOf("to" to "component")),
                Node("local", "sparkcore:pose_space_convert", mapOf("to" to "local")),
            ),
            listOf("bend.pose -> component.pose", "component.pose -> local.pose"),
            "local",
        )
        // The foot sits below the calf and the thigh, which turn 20 and 10 degrees of their own.
        assertEquals(30.0, run(id, 2, model = LEGS).second.rotX("left_foot"), 1.0)
    }

    @Test
    fun `IK gives a right foot named right_leg the ground found for the right foot, as a left foot gets the left one`() {
        // Builds "ik_left" or "ik_right" from the chain's first word, runs the ik node on that
        // chain, and returns the world height of the chain's last bone.
        fun footY(chain: String, model: ModelIndex, env: IkEnvironmentSnapshot): Double {
            val id = graph(
                "ik_" + chain.substringBefore('_'),
                listOf(
                    Node("stand", "sparkcore:clip", mapOf("animationName" to "stand")),
                    Node("ik", "sparkcore:ik", mapOf("chain" to chain)),
                ),
                listOf("stand.pose -> ik.inputPose"),
                "ik",
            )
            val pose = run(id, 10, model = model) { it.animController.ikEnvironmentSnapshot = env }.second!!
            // substringAfterLast(',') picks the last bone of the chain, left_foot or right_leg.
            return IKSpaceSolver.computeGlobalTransform(pose, chain.substringAfterLast(','), OModel.getOrEmpty(model), mutableMapOf())!!.pivotPosition.y
        }
        // Ground 0.25 block above the foot's rest height, found once for the left foot and once for the right.
        val ground = Vec3(0.125, 0.25, 0.0)
        val hit = FootHitInfo(true, ground, ground, ground, 0.25f, Vec3(0.0, 1.0, 0.0), 0f, 0.25f)
        // LEGS with the hit in the first slot of the snapshot.
        val left = footY("left_thigh,left_calf,left_foot", LEGS, IkEnvironmentSnapshot(hit, null))
        // RIGHT_LEG with the hit in the second slot; right_leg ends the chain even though it is
        // not named foot.
        val right = footY("right_thigh,right_calf,right_leg", RIGHT_LEG, IkEnvironmentSnapshot(null, hit))
        // Rest height is 0, so a value over 0.1 shows the left foot was lifted rather than both
        // feet staying at rest.
        assertTrue(left > 0.1, "left foot at $left")
        // Both legs have identical pivots, so equal heights show the right chain got the
        // right-side hit.
        assertEquals(left, right, 1e-6)
    }

    companion object {
        private val RIGHT_LEG = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("nodes_test", "right_leg"))
        private val LEGS = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("nodes_test", "legs"))
        private val MODEL = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("nodes_test", "biped"))

        @JvmStatic
        @BeforeAll
        fun registerAssets() {
            // runCatching drops any exception from register, so one failing registration does not
            // stop the others or the asset setup.
            mapOf(
                "sparkcore:clip" to ClipNode::class,
                "sparkcore:blend_2" to Blend2Node::class,
                "sparkcore:blend_space_player" to BlendSpacePlayerNode::class,
                "sparkcore:layer_mixer" to LayerMixerNode::class,
                "sparkcore:state_machine" to StateMachineNode::class,
                "sparkcore:leg_ik" to LegIKNode::class,
                "sparkcore:pose_space_convert" to PoseSpaceConvertNode::class,
                "sparkcore:look_at" to LookAtNode::class,
                "sparkcore:ik" to IKNode::class,
            ).forEach { (implId, nodeClass) -> runCatching { NodeRegistry.register(implId, nodeClass) } }
            // Animations for MODEL. rest and raised are single-key holds, with the arm at 0 and 90
            // and the leg at 10 and −10. swing and swing_slow reach 90 degrees at 1 s and 2 s.
            OAnimationSet.ORIGINS[MODEL] = OAnimationSet.parse(
                """{"animations":{
                  "swing":{"animation_length":1.0,"loop":true,"bones":{"arm":{"rotation":{"0.0":[0,0,0],"1.0":[90,0,0]}}}},
                  "swing_slow":{"animation_length":2.0,"loop":true,"bones":{"leg":{"rotation":{"0.0":[0,0,0],"2.0":[90,0,0]}}}},
                  "rest":{"animation_length":1.0,"loop":true,"bones":{"arm":{"rotation":{"0.0":[0,0,0]}},"leg":{"rotation":{"0.0":[10,0,0]}}}},
                  "raised":{"animation_length":1.0,"loop":true,"bones":{"arm":{"rotation":{"0.0":[90,0,0]}},"leg":{"rotation":{"0.0":[-10,0,0]}}}}
                }}"""
            )
            // A leg of three bones, 0.75 block long, the knee a little forward.
            OModel.ORIGINS[LEGS] = OModel.parse(
                """{"minecraft:geometry":[{"bones":[
                  {"name":"root","pivot":[0,0,0]},
                  {"name":"left_thigh","parent":"root","pivot":[2,12,0]},
                  {"name":"left_calf","parent":"left_thigh","pivot":[2,6,-1]},
                  {"name":"left_foot","parent":"left_calf","pivot":[2,0,0]}
                ]}]}"""
            )
            // stand keeps the thigh at 0; bend turns the thigh, calf and foot 10, 20 and 30
            // degrees each in their own space.
            OAnimationSet.ORIGINS[LEGS] = OAnimationSet.parse(
                """{"animations":{"stand":{"animation_length":1.0,"loop":true,"bones":{"left_thigh":{"rotation":{"0.0":[0,0,0]}}}},
                  "bend":{"animation_length":1.0,"loop":true,"bones":{"left_thigh":{"rotation":{"0.0":[10,0,0]}},
                  "left_calf":{"rotation":{"0.0":[20,0,0]}},"left_foot":{"rotation":{"0.0":[30,0,0]}}}}}}"""
            )
            // The same leg on the right, its lowest bone named right_leg.
            OModel.ORIGINS[RIGHT_LEG] = OModel.parse(
                """{"minecraft:geometry":[{"bones":[
                  {"name":"root","pivot":[0,0,0]},
                  {"name":"right_thigh","parent":"root","pivot":[2,12,0]},
                  {"name":"right_calf","parent":"right_thigh","pivot":[2,6,-1]},
                  {"name":"right_leg","parent":"right_calf","pivot":[2,0,0]}
                ]}]}"""
            )
            // RIGHT_LEG only needs stand, the one clip the IK test plays on it.
            OAnimationSet.ORIGINS[RIGHT_LEG] = OAnimationSet.parse(
                """{"animations":{"stand":{"animation_length":1.0,"loop":true,"bones":{"right_thigh":{"rotation":{"0.0":[0,0,0]}}}}}}"""
            )
        }
    }
}
