/*
 * Orders mixer entry inputs by the wrapped comparator first, and only when it reports a tie, by
 * ascending config index.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

internal class ApplyAdditiveEntriesIndexComparator(
    private val thisThenBy: Comparator<LayerMixerNode.EntryInput>
) : Comparator<LayerMixerNode.EntryInput> {
    override fun compare(a: LayerMixerNode.EntryInput, b: LayerMixerNode.EntryInput): Int {
        val previousCompare = thisThenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.config.index, b.config.index)
    }
}
