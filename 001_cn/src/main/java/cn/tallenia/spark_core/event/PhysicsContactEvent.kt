package cn.tallenia.spark_core.event

import cn.tallenia.spark_core.physics.body.ManifoldPoint
import com.jme3.bullet.collision.PhysicsCollisionObject
import net.neoforged.bus.api.Event

/**
 * Contact events between two physics bodies.
 */
sealed class PhysicsContactEvent(
    val pcoA: PhysicsCollisionObject,
    val pcoB: PhysicsCollisionObject
) : Event() {

    /** A contact point of the two bodies was processed in a physics step. */
    class Process(
        pcoA: PhysicsCollisionObject,
        pcoB: PhysicsCollisionObject,
        val pointA: ManifoldPoint,
        val pointB: ManifoldPoint,
        val manifoldPointId: Long
    ) : PhysicsContactEvent(pcoA, pcoB)
}
