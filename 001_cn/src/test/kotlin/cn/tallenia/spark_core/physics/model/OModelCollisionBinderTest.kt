/*
 * Checks that a mob bound to a graph whose metadata sets model_collision_enabled gets physics
 * bodies for its model bones. Those bodies are owned by the mob, named with the "omodel:" prefix,
 * and follow it. CollisionMob supplies the animation, model and IK members IEntityAnimatable asks
 * for. The test registers the output node type and the graph, sets the model, binds the graph, and
 * adds the mob to the level. It then ticks the server until the bodies are near the mob, and again
 * after moving it.
 */
package cn.tallenia.spark_core.physics.model

import au.edu.federation.caliko.FabrikChain3D
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.ik.IKManager
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.model.ModelController
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerBinding
import cn.tallenia.spark_core.animation.parallel_graph.nodes.FinalPoseNode
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.tallenia.spark_core.animation.parallel_graph.registry.NodeRegistry
import cn.tallenia.spark_core.animation.parallel_graph.serialization.SparkGraphAssetCodec
import cn.tallenia.spark_core.physics.body.name
import cn.tallenia.spark_core.physics.body.owner
import cn.tallenia.spark_core.physics.level.physicsLevel
import com.google.gson.JsonParser
import java.io.OutputStream
import java.io.PrintStream
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.entity.PathfinderMob
import net.minecraft.world.entity.ai.attributes.DefaultAttributes
import net.minecraft.world.level.Level
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A humanoid-modelled mob, animated like the NPCs. */
class CollisionMob(type: EntityType<CollisionMob>, level: Level) : PathfinderMob(type, level), IEntityAnimatable<CollisionMob> {
    override val animatable: CollisionMob get() = this
    override val animController = AnimController(this)
    override val modelController = ModelController(this)
    override val ikChains = HashMap<String, FabrikChain3D>()
    override val ikManager = IKManager()
    /**
     * A getter, so each read returns the animation controller's current snapshot.
     */
    override val ikEnvironmentSnapshot get() = animController.ikEnvironmentSnapshot
    override val defaultModelIndex get() = DefaultHumanoidModel.index

    companion object {
        /**
         * Built once per JVM; default mob attributes are registered for the type, since a living
         * entity looks its attributes up by type.
         */
        val TYPE: EntityType<CollisionMob> = EntityType.Builder.of(::CollisionMob, MobCategory.MISC).build("test:collision_mob").also {
            DefaultAttributes.put(it, Mob.createMobAttributes().build())
        }
    }
}

class OModelCollisionBinderTest {
    /**
     * A graph with only a final_pose output node; the collision flag is the string "true" in its
     * metadata.
     */
    private val graph = SparkGraphAssetCodec.decode(
        null,
        JsonParser.parseString(
            """{"asset_type":"spark_graph","asset_id":"test:collision","metadata":{"model_collision_enabled":"true"},
                "execution":[{"id":"out","type":"sparkcore:final_pose","spark_node_type":"output",
                  "input_ports":[{"name":"inputPose","data_type":"pose"}],"output_ports":[{"name":"pose","data_type":"pose"}]}],
                "ui":{}}"""
        ),
    )

    @Test
    fun anEntityWhoseGraphEnablesModelCollisionGetsBoneBodiesThatFollowIt() {
        val server = StandInServer(false, PrintStream(OutputStream.nullOutputStream()))
        server.start()
        try {
            // Registers the node type only when absent, since the registry may already hold it
            // from other tests.
            if (!NodeRegistry.isRegistered("sparkcore:final_pose")) NodeRegistry.register("sparkcore:final_pose", FinalPoseNode::class)
            GraphRegistry.register(graph)
            val level = server.server.overworld()
            val mob = CollisionMob(CollisionMob.TYPE, level).apply { setPos(2.0, 0.0, 0.0) }
            // The model is set before the graph is bound.
            mob.modelController.setModel(mob.defaultModelIndex)
            assertTrue(GraphAnimControllerBinding.bindExplicitGraph(mob, graph.id))
            level.addFreshEntity(mob)

            val physics = level.physicsLevel
            // Bone bodies are found by owner identity and name prefix.
            fun boneBodies() = physics.world.pcoList.filter { it.owner === mob && it.name.startsWith("omodel:") }
            // The non-empty check matters because all on an empty list is true.
            fun bodiesNear(x: Double) = boneBodies().isNotEmpty() && boneBodies().all { Math.abs(it.getPhysicsLocation(null).x - x) < 2.0 }
            // One 20 s deadline covers both waits below.
            val deadline = System.nanoTime() + 20_000_000_000L
            while (!bodiesNear(2.0) && System.nanoTime() < deadline) server.tick()
            assertTrue(bodiesNear(2.0), "the model's bones have bodies at the mob")

            // Moves the mob 28 blocks along x; the same bodies must now lie within 2 blocks of x
            // 30.
            mob.setPos(30.0, 0.0, 0.0)
            while (!bodiesNear(30.0) && System.nanoTime() < deadline) server.tick()
            assertTrue(bodiesNear(30.0), "the bodies follow the mob each physics step")
        } finally {
            server.stop()
        }
    }
}
