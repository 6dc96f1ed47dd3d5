package cn.tallenia.spark_core.debug.taint

/**
 * 已织入的类记录，包含原始字节码
 */
data class PatchedClass(val clazz: Class<*>, val originalBytes: ByteArray)
