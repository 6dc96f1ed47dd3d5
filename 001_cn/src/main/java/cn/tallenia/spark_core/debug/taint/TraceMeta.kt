package cn.tallenia.spark_core.debug.taint

/**
 * Trace 元数据
 *
 * @property classPattern 类名模式
 * @property methodPattern 方法名模式
 * @property condition 条件表达式（可为空）
 */
data class TraceMeta(
    val classPattern: String,
    val methodPattern: String,
    val condition: String?
)
