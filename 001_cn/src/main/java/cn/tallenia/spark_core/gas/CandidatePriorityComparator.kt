/*
 * Orders candidates by object-type priority, highest first because b is compared before a, so
 * collision boxes come first.
 */
package cn.tallenia.spark_core.gas

internal class CandidatePriorityComparator<T : Any> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as HitboxWindowRuntime.TargetCandidate).objectType.priority,
        (a as HitboxWindowRuntime.TargetCandidate).objectType.priority,
    )
}
