/*
 * Orders TargetCandidates by the squared distance from their entity to a fixed point, nearest
 * first; each compare casts both arguments to TargetCandidate.
 */
package cn.tallenia.spark_core.gas

import net.minecraft.world.phys.Vec3

internal class TargetDistanceComparator<T : Any>(private val target: Vec3) : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as HitboxWindowRuntime.TargetCandidate).entity.distanceToSqr(target),
        (b as HitboxWindowRuntime.TargetCandidate).entity.distanceToSqr(target),
    )
}
