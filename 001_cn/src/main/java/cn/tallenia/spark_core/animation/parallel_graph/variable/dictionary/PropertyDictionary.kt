package cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary

/**
 * 变量字典接口 —— 提供预定义的条目集合。
 */
interface PropertyDictionary {
    /** 字典唯一标识 */
    val id: String

    /** 字典中所有可用条目 */
    val entries: List<String>

    /** 刷新字典条目（从数据源重新收集） */
    fun refresh()
}
