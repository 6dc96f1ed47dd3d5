/*
 * Gathers graph load errors in one process-wide list behind its own lock: report appends one
 * entry, getAll hands out a copy, and reset empties it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.registry

import cn.tallenia.spark_core.animation.parallel_graph.serialization.ValidationError

object GraphErrorReporter {
    /**
     * Serves as the lock for every read and write, and is never handed out directly.
     */
    private val errors = mutableListOf<GraphLoadError>()

    fun reset() {
        synchronized(errors) { errors.clear() }
    }

    fun report(
        graphId: String,
        packId: String?,
        errorType: String,
        message: String,
        validationErrors: List<ValidationError> = emptyList()
    ) {
        // Conversion happens before taking the lock, so the locked section only appends; each
        // error type is stored as its enum name.
        val details = validationErrors.map { error ->
            GraphLoadErrorDetail(
                type = error.type.name,
                message = error.message,
                nodeId = error.nodeId,
                suggestion = error.suggestion
            )
        }
        synchronized(errors) {
            errors += GraphLoadError(
                graphId = graphId,
                packId = packId,
                errorType = errorType,
                message = message,
                details = details
            )
        }
    }

    /**
     * Returns a snapshot, so later reports or a reset leave it unchanged.
     */
    fun getAll(): List<GraphLoadError> = synchronized(errors) { errors.toList() }
}
