package cn.velvatec.action.input

import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import com.mojang.logging.LogUtils
import org.slf4j.Logger

internal val actionInputLogger: Logger = LogUtils.getLogger()

// Runs the block only when action tracing and debug logging are both enabled.
private inline fun traceActionInput(block: () -> Unit) {
    // The debug check means the block is skipped when the logger would discard its output anyway.
    if (SparkRuntimeDiagnostics.actionTraceEnabled() && actionInputLogger.isDebugEnabled) {
        block()
    }
}
