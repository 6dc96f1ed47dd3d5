/*
 * Drives ParallelGraphInstance directly with a three-node graph: a step source, a relay modifier
 * and a final_pose output, with test node classes registered in the global NodeRegistry. Each test
 * wraps a minimal IAnimatable in a GraphContext and runs update, then executeUpdatePass, then
 * evaluateOutputWithRootMotion on a TaskExecutor backed by Dispatchers.Unconfined. The test nodes
 * append their ids to one list in the companion object, so evaluation order can be asserted, and
 * that list must be cleared before each pass. A cyclic wiring is checked to fail at construction.
 */
package cn.tallenia.spark_core.animation.parallel_graph.instance

import au.edu.federation.caliko.FabrikChain3D
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.anim.IkEnvironmentSnapshot
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.ik.IKManager
import cn.tallenia.spark_core.animation.model.ModelController
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugHook
import cn.tallenia.spark_core.animation.parallel_graph.definition.ConnectionDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.NodeDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortReference
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FinalPoseNode
import cn.tallenia.spark_core.animation.parallel_graph.registry.NodeRegistry
import cn.tallenia.spark_core.animation.parallel_graph.scheduler.GraphSchedulingException
import cn.tallenia.spark_core.animation.parallel_graph.scheduler.TaskExecutor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.minecraft.resources.ResourceLocation
import net.minecraft.util.RandomSource
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class ParallelGraphInstanceTest {

    /** What the entity mixins give an entity in the game: its anim and model controllers. */
    private class Animatable : IAnimatable<Animatable> {
        /**
         * Returns the object itself, so the controllers and the graph see the same entity.
         */
        override val animatable: Animatable get() = this
        /**
         * lazy delays building each controller until its first use, so the controller is never
         * handed this while the object is still being constructed.
         */
        override val animController: AnimController by lazy { AnimController(this) }
        override val modelController: ModelController by lazy { ModelController(this) }
        override val defaultModelIndex = ModelIndex("entity", ResourceLocation.parse("graphtest:dummy"))
        /**
         * No level, IK chains or environment snapshot are provided; the matrices are identity and
         * applyRootMotion does nothing, so root motion is only inspected in the returned output.
         */
        override val animLevel: Level? = null
        override val ikChains: Map<String, FabrikChain3D> = emptyMap()
        override val ikManager = IKManager()
        override val ikEnvironmentSnapshot: IkEnvironmentSnapshot? = null
        override fun getWorldPositionMatrix(partialTicks: Number) = Matrix4f()
        override fun getCapsuleWorldPositionMatrix(partialTicks: Number) = Matrix4f()
        override fun applyRootMotion(deltaPos: Vec3, deltaYaw: Double, blendWeight: Double) {}
    }

    /** A pose source: bone "body" turned by the graph parameter "angle", one step of root motion. */
    class StepNode : NodeInstance() {
        /**
         * Takes angle as any Number and falls back to 0.0 when it is missing or not numeric. Bone
         * body gets that value as its Y rotation, and the root motion is a fixed 0.25 along z with
         * an identity rotation.
         */
        override fun onEvaluate(context: GraphContext): NodeOutput {
            // The list lives in the companion object, so every node instance in every test appends
            // to the same list.
            evaluated += id
            val angle = (context.getGraphParameter("angle") as? Number)?.toDouble() ?: 0.0
            return NodeOutput.fromPose(
                PoseData(boneTransforms = mapOf("body" to KeyAnimData(rotation = Vec3(0.0, angle, 0.0)))),
                RootMotionData(Vec3(0.0, 0.0, 0.25), Quaternionf()),
            )
        }
    }

    /** Passes its input on; marks the evaluation order. */
    class RelayNode : NodeInstance() {
        override fun onEvaluate(context: GraphContext): NodeOutput {
            evaluated += id
            // Hands back the upstream output object, pose and root motion together, so whatever
            // step produced reaches out through relay.
            return getInput("inputPose")
        }
    }

    companion object {
        /**
         * A plain mutable list; with Dispatchers.Unconfined the node work in these tests starts on
         * the calling thread.
         */
        val evaluated = mutableListOf<String>()

        @JvmStatic
        @BeforeAll
        fun registerNodes() {
            // The registry is process-wide and other test classes register the same final_pose
            // key, so each type is registered only when it is not already there.
            if (!NodeRegistry.isRegistered("graphtest:step")) NodeRegistry.register("graphtest:step", StepNode::class)
            if (!NodeRegistry.isRegistered("graphtest:relay")) NodeRegistry.register("graphtest:relay", RelayNode::class)
            if (!NodeRegistry.isRegistered("sparkcore:final_pose")) NodeRegistry.register("sparkcore:final_pose", FinalPoseNode::class)
        }
    }

    /**
     * The three nodes are fixed and each caller supplies the connections, so the same nodes can
     * form a chain or a cycle; the graph result is read from out.pose.
     */
    private fun definition(vararg connections: ConnectionDefinition) = ParallelGraphDefinition(
        id = ResourceLocation.parse("graphtest:walk"),
        nodes = listOf(
            NodeDefinition("step", NodeType.SOURCE, "graphtest:step"),
            NodeDefinition("relay", NodeType.MODIFIER, "graphtest:relay"),
            NodeDefinition("out", NodeType.OUTPUT, "sparkcore:final_pose"),
        ),
        connections = connections.toList(),
        outputPort = PortReference("out", "pose"),
    )

    /**
     * The seeded random source makes runs repeatable; the body yaw is fixed at 0 degrees.
     */
    private fun context(animatable: Animatable, definition: ParallelGraphDefinition, parameters: Map<String, Any>) = GraphContext(
        animatable = animatable,
        animController = animatable.animController,
        modelController = animatable.modelController,
        graphDefinition = definition,
        randomSource = RandomSource.create(1L),
        bodyYawDeg = 0f,
        graphParameters = parameters,
    )

    @Test
    fun `each tick the graph is updated and evaluated in dependency order to a pose and root motion`() {
        // Connections are listed downstream first, so the step, relay order must come from the
        // dependencies and not from the list order.
        val definition = definition(
            ConnectionDefinition("relay", "pose", "out", "inputPose"),
            ConnectionDefinition("step", "pose", "relay", "inputPose"),
        )
        val animatable = Animatable()
        // The instance is given this map and setParameter writes into it. Each tick a new
        // GraphContext is built over the same map, which is how StepNode sees the value set for
        // that tick.
        val parameters = mutableMapOf<String, Any?>()
        val instance = ParallelGraphInstance(definition, context(animatable, definition, emptyMap()), TaskExecutor(Dispatchers.Unconfined), parameters)
        repeat(2) { tick ->
            instance.setParameter("angle", 0.5 * (tick + 1))
            // The cast is needed because the map is typed with nullable values while GraphContext
            // takes non-null ones.
            @Suppress("UNCHECKED_CAST")
            val context = context(animatable, definition, parameters as Map<String, Any>)
            evaluated.clear()
            // Each tick follows the same order: update, then executeUpdatePass, then evaluation.
            instance.update(UpdateContext(deltaTime = 0.05f, graphContext = context))
            instance.executeUpdatePass(UpdateContext(deltaTime = 0.05f, graphContext = context))
            // Evaluation suspends, hence runBlocking. With uploadRootMotion false, the root motion
            // is read straight from the returned output.
            val output = runBlocking { instance.evaluateOutputWithRootMotion(context, uploadRootMotion = false) }
            // FinalPoseNode does not write to evaluated, so the list holds only step then relay,
            // even though out also runs.
            assertEquals(listOf("step", "relay"), evaluated)
            assertEquals(0.5 * (tick + 1), output.pose!!.getBoneTransform("body")!!.rotation.y, 1e-9)
            // z is 0.25 on both ticks, so the output carries one evaluation's root motion, not a
            // running total.
            assertEquals(0.25, output.rootMotion!!.translation.z, 1e-9)
        }
        assertEquals(1.0, instance.getParameter("angle"))
    }

    @Test
    fun `a debug hook on the graph is told of each node the evaluation ran`() {
        val definition = definition(
            ConnectionDefinition("relay", "pose", "out", "inputPose"),
            ConnectionDefinition("step", "pose", "relay", "inputPose"),
        )
        val animatable = Animatable()
        val instance = ParallelGraphInstance(definition, context(animatable, definition, emptyMap()), TaskExecutor(Dispatchers.Unconfined), mutableMapOf())
        val ended = mutableListOf<String>()
        // Only onNodeEvaluateEnd records anything; the other callbacks are left empty.
        instance.debugHook = object : DebugHook {
            override fun onUpdateStart(instance: ParallelGraphInstance, context: UpdateContext) {}
            override fun onUpdateEnd(instance: ParallelGraphInstance, activeNodes: List<NodeInstance>, nodeWeights: Map<String, Float>, duration: Long) {}
            override fun onEvaluateStart(instance: ParallelGraphInstance, context: GraphContext) {}
            override fun onEvaluateEnd(instance: ParallelGraphInstance, finalPose: PoseData, rootMotion: RootMotionData?, duration: Long) {}
            override fun onNodeEvaluateEnd(instance: ParallelGraphInstance, nodeId: String, duration: Long) {
                ended += nodeId
            }
        }
        val context = context(animatable, definition, emptyMap())
        instance.update(UpdateContext(deltaTime = 0.05f, graphContext = context))
        instance.executeUpdatePass(UpdateContext(deltaTime = 0.05f, graphContext = context))
        runBlocking { instance.evaluateOutputWithRootMotion(context, uploadRootMotion = false) }
        // Unlike the evaluated list, the hook also reports the output node, so three ids arrive in
        // dependency order.
        assertEquals(listOf("step", "relay", "out"), ended)
    }

    @Test
    fun `a cyclic graph is refused when the instance is built`() {
        // relay feeds step and step feeds relay, which forms a cycle; relay also still feeds out.
        val definition = definition(
            ConnectionDefinition("relay", "pose", "out", "inputPose"),
            ConnectionDefinition("relay", "pose", "step", "inputPose"),
            ConnectionDefinition("step", "pose", "relay", "inputPose"),
        )
        val animatable = Animatable()
        // The cycle has to be rejected inside the constructor, before any update or evaluation
        // runs.
        assertThrows(GraphSchedulingException::class.java) {
            ParallelGraphInstance(definition, context(animatable, definition, emptyMap()), TaskExecutor(Dispatchers.Unconfined), mutableMapOf())
        }
    }
}
