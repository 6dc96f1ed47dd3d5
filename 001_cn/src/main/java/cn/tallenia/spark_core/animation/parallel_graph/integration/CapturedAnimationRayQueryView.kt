/*
 * Wraps a captured snapshot as a PhysicsQueryView that allows only ray tests, and only while the
 * snapshot is current. Readiness and the two counters are read through the snapshot. Each time a
 * ray test is refused, an invalidation is recorded in the diagnostics before an
 * IllegalStateException is thrown.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.physics.query.CollisionShapeRef
import cn.tallenia.spark_core.physics.query.PhysicsQueryView
import cn.tallenia.spark_core.physics.query.QueryHit
import cn.tallenia.spark_core.physics.query.QueryShape
import com.jme3.math.Transform
import com.jme3.math.Vector3f

internal class CapturedAnimationRayQueryView(
    private val captured: CapturedAnimationQuerySnapshot,
) : PhysicsQueryView {

    override val isReady: Boolean
        get() = captured.isCurrent()

    override val generation: Long
        get() = captured.generation

    override val publishedPhysicsSequence: Long
        get() = captured.publishedPhysicsSequence

    /**
     * Currency is checked both before and after the delegated query. The second check catches a
     * view that advanced while the ray was being cast; in that case the hits are thrown away
     * rather than returned.
     */
    override fun rayTest(from: Vector3f, to: Vector3f): List<QueryHit> {
        if (!captured.isCurrent()) {
            AnimationRayQueryBroadcastDiagnostics.recordRayQueryInvalidated()
            error("captured physics query snapshot is stale before ray query")
        }
        val hits = captured.view.rayTest(from, to)
        if (!captured.isCurrent()) {
            AnimationRayQueryBroadcastDiagnostics.recordRayQueryInvalidated()
            error("captured physics query snapshot changed during ray query")
        }
        return hits
    }

    /**
     * Sweep, contact and shape preparation always throw, whatever the arguments.
     */
    override fun sweepTest(shape: CollisionShapeRef, from: Transform, to: Transform): List<QueryHit> {
        error("captured animation query view only supports ray queries")
    }

    override fun contactTest(query: QueryShape): List<QueryHit> {
        error("captured animation query view only supports ray queries")
    }

    override fun prepareShape(shape: CollisionShapeRef): Boolean {
        error("captured animation query view only supports ray queries")
    }
}
