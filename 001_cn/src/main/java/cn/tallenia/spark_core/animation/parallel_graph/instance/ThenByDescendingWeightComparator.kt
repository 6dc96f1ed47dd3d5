/*
 * Wraps an earlier comparator and breaks its ties by weight, so heavier nodes sort first.
 */
package cn.tallenia.spark_core.animation.parallel_graph.instance

private class ThenByDescendingWeightComparator(
    private val previousComparator: Comparator<NodeInstance>
) : Comparator<NodeInstance> {
    override fun compare(a: NodeInstance, b: NodeInstance): Int {
        val cmp = previousComparator.compare(a, b)
        if (cmp != 0) return cmp
        // The arguments are swapped to give descending order: weights 0.8 and 0.3 put the 0.8 node
        // first.
        return compareValues(b.weight, a.weight)
    }
}
