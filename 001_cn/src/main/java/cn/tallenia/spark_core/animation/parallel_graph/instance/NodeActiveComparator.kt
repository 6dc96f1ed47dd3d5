/*
 * Sorts node instances so active ones come first; a node counts as active if it is flagged active
 * or its weight exceeds 0.0001.
 */
package cn.tallenia.spark_core.animation.parallel_graph.instance

private class NodeActiveComparator : Comparator<NodeInstance> {
    override fun compare(a: NodeInstance, b: NodeInstance): Int {
        val activeB = b.isActive || b.weight > 0.0001f
        val activeA = a.isActive || a.weight > 0.0001f
        return compareValues(activeB, activeA) // 反转：true 在前
    }
}
