/*
 * Orders mixer entry inputs by the wrapped comparator first, and only when it returns zero, by
 * ascending config index as the tie-break.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

internal class BlendEntryGroupIndexComparator(
    private val thisThenBy: Comparator<LayerMixerNode.EntryInput>
) : Comparator<LayerMixerNode.EntryInput> {
    override fun compare(a: LayerMixerNode.EntryInput, b: LayerMixerNode.EntryInput): Int {
        val previousCompare = thisThenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.config.index, b.config.index)
    }
}
