/*
 * Checks that PhysicsQuerySnapshot answers ray and sweep queries from the bodies handed to its
 * last publish call, not from their live state. Also checks that the shape codec turns a collision
 * shape into a description and back. Bullet natives are loaded once before all tests, since the
 * bodies need them.
 */
package cn.tallenia.spark_core.physics.query

import cn.tallenia.spark_core.physics.body.owner
import cn.tallenia.spark_core.physics.level.PhysicsNativeCapabilities
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Quaternion
import com.jme3.math.Transform
import com.jme3.math.Vector3f
import net.minecraft.server.MinecraftServer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.level.Level
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** An entity owning a body, so hits can name it. */
class QueryTarget(level: Level) : Entity(TYPE, level) {
    companion object {
        val TYPE: EntityType<QueryTarget> = EntityType.Builder.of<QueryTarget>({ _, level -> QueryTarget(level) }, MobCategory.MISC).build("test:query_target")
    }
}

class PhysicsQuerySnapshotTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun loadNatives() {
            assertTrue(PhysicsNativeCapabilities.ensureLoaded(), "Bullet natives load from the class path")
        }
    }

    private val level = MinecraftServer().overworld()

    /**
     * A static (mass 0) unit box centred at the given point, with an optional owning entity.
     */
    private fun box(x: Float, y: Float, z: Float, ownerEntity: Entity?) = PhysicsRigidBody(BoxCollisionShape(0.5f), 0f).apply {
        setPhysicsLocation(Vector3f(x, y, z))
        owner = ownerEntity
    }

    @Test
    fun rayAndSweepQueriesAnswerFromThePublishedState() {
        val target = QueryTarget(level)
        val near = box(0f, 0f, 0f, target)
        val far = box(0f, -5f, 0f, null)
        val snapshot = PhysicsQuerySnapshot()
        assertFalse(snapshot.isReady)
        // The second argument grows by one with each publish.
        snapshot.publish(listOf(near, far), 1)
        assertTrue(snapshot.isReady)

        // The ray runs from y 10 to y -10 through both boxes.
        val hits = snapshot.rayTest(Vector3f(0f, 10f, 0f), Vector3f(0f, -10f, 0f))
        assertEquals(2, hits.size)
        assertEquals(target.id, hits.first().ownerEntityId)
        // The near box's top face is at 0.5, so the first hit is 10 - 0.5 = 9.5 along the ray,
        // with an upward normal.
        assertEquals(9.5, hits.first().distance, 1e-3)
        assertEquals(1.0f, hits.first().normal.y, 1e-3f)

        // Moving a live body shows only after the next publish.
        near.setPhysicsLocation(Vector3f(10f, 0f, 0f))
        // Still 2 hits: the snapshot keeps the positions from the last publish.
        assertEquals(2, snapshot.rayTest(Vector3f(0f, 10f, 0f), Vector3f(0f, -10f, 0f)).size)
        snapshot.publish(listOf(near, far), 2)
        // After republishing, only the far box remains, and it has no owner, so the id is null.
        assertEquals(listOf<Int?>(null), snapshot.rayTest(Vector3f(0f, 10f, 0f), Vector3f(0f, -10f, 0f)).map { it.ownerEntityId })

        val sphere = SphereShapeRef(0.25f)
        // A shape not yet known returns false and is expected to be ready after the next publish.
        assertFalse(snapshot.prepareShape(sphere), "a new query shape is built at the next publish")
        snapshot.publish(listOf(near, far), 3)
        assertTrue(snapshot.prepareShape(sphere))
        val swept = snapshot.sweepTest(sphere, Transform(Vector3f(0f, 10f, 0f), Quaternion()), Transform(Vector3f(0f, -10f, 0f), Quaternion()))
        // Only the far box is hit, since the near one now sits at x 10.
        assertEquals(1, swept.size)
        snapshot.close()
    }

    @Test
    fun shapesRoundTripThroughTheirDescriptions() {
        val box = BoxCollisionShape(Vector3f(1f, 2f, 3f)).apply { margin = 0.01f }
        // The description keeps the half extents; creating a shape from it and describing it again
        // must give an equal description.
        val ref = PhysicsQueryShapeCodec.describe(box) as BoxShapeRef
        assertEquals(Float3(1f, 2f, 3f), ref.halfExtents)
        assertEquals(ref, PhysicsQueryShapeCodec.describe(PhysicsQueryShapeCodec.create(ref)!!))
    }
}
