package cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary

/**
 * 字典变化事件
 */
sealed class DictionaryChangeEvent {
    /**
     * 字典内容已更新
     */
    data class DictionaryUpdated(val dictionaryId: String) : DictionaryChangeEvent()
    
    /**
     * 新字典已添加
     */
    data class DictionaryAdded(val dictionaryId: String) : DictionaryChangeEvent()
    
    /**
     * 字典已移除
     */
    data class DictionaryRemoved(val dictionaryId: String) : DictionaryChangeEvent()
}
