/*
 * Read-only query surface returning QueryHit lists for ray, sweep and contact tests, plus a
 * shape-preparation hook. isReady needs both counters above zero, so generation 3 with sequence 0
 * is not ready.
 */
package cn.tallenia.spark_core.physics.query

import com.jme3.math.Transform
import com.jme3.math.Vector3f

interface PhysicsQueryView {
    val generation: Long
    val publishedPhysicsSequence: Long
    val isReady: Boolean get() = generation > 0L && publishedPhysicsSequence > 0L

    fun rayTest(from: Vector3f, to: Vector3f): List<QueryHit>
    fun sweepTest(shape: CollisionShapeRef, from: Transform, to: Transform): List<QueryHit>
    fun contactTest(query: QueryShape): List<QueryHit>
    fun prepareShape(shape: CollisionShapeRef): Boolean
}
