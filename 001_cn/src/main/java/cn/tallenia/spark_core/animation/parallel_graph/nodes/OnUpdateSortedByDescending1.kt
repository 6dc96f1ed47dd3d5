package cn.tallenia.spark_core.animation.parallel_graph.nodes

class OnUpdateSortedByDescending1(private val currentWeights: FloatArray) : Comparator<Int> {
    /**
     * Arguments are swapped, so indices sort by currentWeights, highest weight first.
     */
    override fun compare(a: Int, b: Int): Int = compareValues(currentWeights[b], currentWeights[a])
}
