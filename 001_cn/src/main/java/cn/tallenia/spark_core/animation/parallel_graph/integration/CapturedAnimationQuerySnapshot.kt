/*
 * Records a physics query view together with the generation and published sequence it had at
 * capture time. The guarded ray view uses isCurrent to refuse work once the live view has moved
 * on.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.physics.query.PhysicsQueryView

data class CapturedAnimationQuerySnapshot(
    val view: PhysicsQueryView,
    val generation: Long,
    val publishedPhysicsSequence: Long,
) {
    /** 只允许射线查询的空间查询视图。 */
    val guardedRayView: PhysicsQueryView = CapturedAnimationRayQueryView(this)

    /**
     * A zero or negative captured value always fails; a captured generation 5 and sequence 12 also
     * fail once the view reports sequence 13.
     */
    fun isCurrent(): Boolean {
        return view.isReady &&
            generation > 0L &&
            publishedPhysicsSequence > 0L &&
            view.generation == generation &&
            view.publishedPhysicsSequence == publishedPhysicsSequence
    }
}
