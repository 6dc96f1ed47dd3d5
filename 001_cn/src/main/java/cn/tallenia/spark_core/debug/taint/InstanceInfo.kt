package cn.tallenia.spark_core.debug.taint

/**
 * 实例元信息
 */
data class InstanceInfo(
    val hashCode: String,           // 污点跟踪系统生成的 hashCode
    val javaHashCode: String = hashCode,  // Java 原生 hashCode
    val className: String,
    val toString: String,           // toString() 结果
    val identity: String = "",      // 实例 identity
    val classLoader: String = ""    // classloader 信息
)
