/*
 * Callback for dictionary change events; as a fun interface, it accepts lambdas.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary

/**
 * 字典变化监听器
 */
fun interface DictionaryChangeListener {
    fun onDictionaryChange(event: DictionaryChangeEvent)
}
