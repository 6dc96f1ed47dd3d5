/*
 * Describes a trace session by id, filter and tick window, with a nullable ByteBuddy transformer
 * and a patched-class list that defaults to empty.
 */
package cn.tallenia.spark_core.debug.taint

import net.bytebuddy.agent.builder.ResettableClassFileTransformer

data class TaintTraceSession(
    val traceId: String,
    val filter: TaintFilter,
    val startTick: Int,
    val durationTicks: Int,
    val transformer: ResettableClassFileTransformer?,
    val patchedClasses: List<PatchedClass> = emptyList()
)
