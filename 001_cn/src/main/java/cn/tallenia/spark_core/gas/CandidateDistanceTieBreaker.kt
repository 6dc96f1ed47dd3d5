/*
 * Wraps another comparator and, only when it reports a tie, orders the two candidates by the
 * squared distance from their entity to the target point, nearer first; both arguments are cast to
 * TargetCandidate, so other element types throw.
 */
package cn.tallenia.spark_core.gas

import net.minecraft.world.phys.Vec3

internal class CandidateDistanceTieBreaker<T : Any>(
    private val comparator: Comparator<T>,
    private val target: Vec3,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val priority = comparator.compare(a, b)
        if (priority != 0) {
            return priority
        }
        return compareValues(
            (a as HitboxWindowRuntime.TargetCandidate).entity.distanceToSqr(target),
            (b as HitboxWindowRuntime.TargetCandidate).entity.distanceToSqr(target),
        )
    }
}
