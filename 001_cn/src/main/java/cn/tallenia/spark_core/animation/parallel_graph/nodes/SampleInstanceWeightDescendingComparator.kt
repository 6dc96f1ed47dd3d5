/*
 * Orders weighted sample instances by weight, heaviest first; equal weights compare as zero.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

class SampleInstanceWeightDescendingComparator : Comparator<BlendSpacePlayerNode.WeightedSampleInstance> {
    override fun compare(a: BlendSpacePlayerNode.WeightedSampleInstance, b: BlendSpacePlayerNode.WeightedSampleInstance): Int =
        compareValues(b.weight, a.weight)
}
