/*
 * Compares mixer entry inputs by config layer only, with lower layers sorting first.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

internal class ApplyAdditiveEntriesLayerComparator : Comparator<LayerMixerNode.EntryInput> {
    override fun compare(a: LayerMixerNode.EntryInput, b: LayerMixerNode.EntryInput): Int {
        return compareValues(a.config.layer, b.config.layer)
    }
}
