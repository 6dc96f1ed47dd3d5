/*
 * Gathers schema errors from all callers into one shared list, with every access synchronized on
 * that list.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

object VariableSchemaReporter {
    private val errors = mutableListOf<VariableSchemaError>()

    fun reset() {
        synchronized(errors) {
            errors.clear()
        }
    }

    fun addAll(newErrors: Collection<VariableSchemaError>) {
        if (newErrors.isEmpty()) return
        synchronized(errors) {
            errors.addAll(newErrors)
        }
    }

    /**
     * Returns a copy, so errors added later do not change a list already returned.
     */
    fun getAll(): List<VariableSchemaError> = synchronized(errors) {
        errors.toList()
    }
}
