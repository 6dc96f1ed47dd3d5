/*
 * Holds the outcome of a trace request: a success flag and message, plus optional support flags,
 * matched classes and counts that default to null, zero or empty.
 */
package cn.tallenia.spark_core.debug.taint

data class TraceResult(
    val success: Boolean,
    val message: String,
    val traceId: String? = null,
    val matchedClasses: List<String> = emptyList(),
    val eventCount: Int = 0,
    val retransformSupported: Boolean? = null,
    val redefineSupported: Boolean? = null,
    val modifiableCount: Int = 0,
    val unmodifiableCount: Int = 0,
    val methodMatchCount: Int = 0,
    val transformedCount: Int = 0,
    val transformErrorCount: Int = 0,
    val transformErrors: List<String> = emptyList()
)
