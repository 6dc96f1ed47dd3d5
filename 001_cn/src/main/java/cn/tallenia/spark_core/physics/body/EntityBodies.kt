package cn.tallenia.spark_core.physics.body

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.physics.PhysicsHost
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Vector3f
import net.minecraft.world.entity.Entity

/** Collision margin of entity boxes in stair sweeps; small so a box can ride onto a step edge. */
const val ENTITY_STAIR_CONTACT_MARGIN = 0.005f

/**
 * Mutates this shape and returns it for chaining.
 */
fun CollisionShape.applyEntityStairContactMargin(): CollisionShape {
    margin = ENTITY_STAIR_CONTACT_MARGIN
    return this
}

/** Gives physics hosts their main body. */
object CollisionFuncApplier {
    const val BODY_NAME = "body"

    /**
     * Creates the host entity's "body" once: a box of the entity's size centred on it, upright
     * (it only turns about Y), in collision group 2 and colliding with terrain (group 1) and
     * other bodies. It joins the world on the physics thread.
     */
    fun ensureBodyForEntity(animatable: IEntityAnimatable<*>) {
        val host = animatable as? PhysicsHost ?: return
        val entity = animatable as? Entity ?: return
        // A second call is a no-op.
        if (host.allPhysicsBodies.containsKey(BODY_NAME)) return
        // The 0.05 floor keeps zero-size entities from a degenerate box: width 0 gives half-width
        // 0.05.
        val halfWidth = (entity.bbWidth / 2f).coerceAtLeast(0.05f)
        val halfHeight = (entity.bbHeight / 2f).coerceAtLeast(0.05f)
        val body = PhysicsRigidBody(BoxCollisionShape(halfWidth, halfHeight, halfWidth), 1f).apply {
            name = "entity:${entity.id}"
            owner = host
            // Zero on X and Z stops tipping; only yaw turns.
            setAngularFactor(Vector3f(0f, 1f, 0f))
            collisionGroup = PhysicsCollisionObject.COLLISION_GROUP_02
            collideWithGroups = PhysicsCollisionObject.COLLISION_GROUP_01 or PhysicsCollisionObject.COLLISION_GROUP_02
            // entity.y is the feet, so the centre is raised by half the height.
            setPhysicsLocation(Vector3f(entity.x.toFloat(), (entity.y + halfHeight).toFloat(), entity.z.toFloat()))
        }
        // Stored before the world add, so a repeat call returns at the check above.
        host.allPhysicsBodies[BODY_NAME] = body
        host.physicsLevel.submitImmediateTask {
            // The contains check stops a second add if the task runs twice.
            if (!host.physicsLevel.world.contains(body)) host.physicsLevel.world.addCollisionObject(body)
        }
    }
}
