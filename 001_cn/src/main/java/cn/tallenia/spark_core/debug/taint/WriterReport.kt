/*
 * Serializable record of a module, caller, nullable value and time offset.
 */
package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.Serializable

@Serializable
data class WriterReport(
    val module: String,
    val caller: String,
    val value: String?,
    val timeOffset: String
)
