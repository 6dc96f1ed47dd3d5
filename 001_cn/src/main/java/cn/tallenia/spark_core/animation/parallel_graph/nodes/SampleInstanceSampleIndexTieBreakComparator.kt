/*
 * Wraps another instance comparator and breaks its ties by ascending sampleIndex, so instances
 * that thenBy ranks equal get a fixed order.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

class SampleInstanceSampleIndexTieBreakComparator(private val thenBy: Comparator<BlendSpacePlayerNode.WeightedSampleInstance>) : Comparator<BlendSpacePlayerNode.WeightedSampleInstance> {
    override fun compare(a: BlendSpacePlayerNode.WeightedSampleInstance, b: BlendSpacePlayerNode.WeightedSampleInstance): Int {
        val previousCompare = thenBy.compare(a, b)
        // Only a zero result from thenBy falls through to sampleIndex.
        return if (previousCompare != 0) previousCompare else compareValues(a.sampleIndex, b.sampleIndex)
    }
}
