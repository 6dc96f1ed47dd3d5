/*
 * Wraps an earlier comparator and breaks its ties by ascending node id.
 */
package cn.tallenia.spark_core.animation.parallel_graph.instance

private class ThenByNodeIdComparator(
    private val previousComparator: Comparator<NodeInstance>
) : Comparator<NodeInstance> {
    override fun compare(a: NodeInstance, b: NodeInstance): Int {
        val cmp = previousComparator.compare(a, b)
        if (cmp != 0) return cmp
        // Nodes the earlier comparator treats as equal get a fixed order; for example, ids 2 and 5
        // put 2 first.
        return compareValues(a.id, b.id)
    }
}
