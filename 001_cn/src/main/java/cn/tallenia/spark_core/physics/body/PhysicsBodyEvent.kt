package cn.tallenia.spark_core.physics.body

import cn.tallenia.spark_core.util.Subscription
import cn.tallenia.spark_core.util.onEvent
import com.jme3.bullet.collision.PhysicsCollisionObject

/** Events triggered on one body (see [cn.tallenia.spark_core.util.triggerEvent]). */
sealed class PhysicsBodyEvent {
    /** Once per game tick, before the body's state is refreshed. */
    data object Tick : PhysicsBodyEvent()

    /**
     * Carries no data.
     */
    class AddToWorld : PhysicsBodyEvent()

    sealed class PhysicsTick : PhysicsBodyEvent() {
        /**
         * attach places bodies on this event, before the step.
         */
        class Pre : PhysicsTick()
        class Post : PhysicsTick()
    }

    sealed class Collide : PhysicsBodyEvent() {
        /** A contact of [o1] (this body) with [o2], each with its side of the point. */
        class Processed(
            val o1: PhysicsCollisionObject,
            val o2: PhysicsCollisionObject,
            val o1Point: ManifoldPoint,
            val o2Point: ManifoldPoint,
        ) : Collide()
    }
}

/**
 * Points in the event are valid only inside the listener.
 */
fun PhysicsCollisionObject.onCollideProcessed(listener: (PhysicsBodyEvent.Collide.Processed) -> Unit): Subscription =
    onEvent(PhysicsBodyEvent.Collide.Processed::class.java, listener)
