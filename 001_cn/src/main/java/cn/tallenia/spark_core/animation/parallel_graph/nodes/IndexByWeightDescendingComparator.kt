/*
 * Sorts sample indices heaviest first by looking each one up in currentWeights.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

class IndexByWeightDescendingComparator(private val currentWeights: FloatArray) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(currentWeights[b], currentWeights[a])
}
