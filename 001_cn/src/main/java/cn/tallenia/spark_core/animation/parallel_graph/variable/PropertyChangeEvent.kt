/*
 * Change notices that each carry only the id of a provider that was added, removed or updated.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

/**
 * 属性变更事件
 */
sealed class PropertyChangeEvent {
    data class ProviderAdded(val providerId: String) : PropertyChangeEvent()
    data class ProviderRemoved(val providerId: String) : PropertyChangeEvent()
    data class ProviderUpdated(val providerId: String) : PropertyChangeEvent()
}
