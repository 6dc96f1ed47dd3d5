/*
 * Packs added, removed and live counts into a snapshot without changing them.
 */
package cn.tallenia.spark_core.physics.level

internal object PhysicsWorldLifecycle {
    fun evaluate(added: Long, removed: Long, live: Int): PhysicsWorldLifecycleSnapshot =
        PhysicsWorldLifecycleSnapshot(added, removed, live)
}
