/*
 * Holds one tick's conflict over a field: every writer, the winning writer and a severity,
 * serializable with kotlinx.serialization.
 */
package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.Serializable

/**
 * 污染冲突：多个模块在同一 tick 内写同一目标字段时产生
 */
@Serializable
data class TaintConflict(
    val tick: Int,
    val targetHash: String,
    val fieldName: String,
    val writers: List<TaintWriter>,
    val winner: TaintWriter,
    val severity: ConflictSeverity,
) {
    /** 人类可读描述 */
    fun getDescription(): String = buildString {
        append("Tick $tick: ")
        // The count is writers.size, which may include the winner.
        append("${writers.size} 个模块修改了 $fieldName")
        append("，${winner.module} 的值 ${winner.value} 最终生效")
    }
}
