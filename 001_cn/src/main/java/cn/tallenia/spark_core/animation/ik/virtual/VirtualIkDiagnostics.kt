package cn.tallenia.spark_core.animation.ik.virtual

/**
 * Holds the warnings and an optional residual, and hasWarnings is true whenever any warning is
 * present.
 */
data class VirtualIkDiagnostics(
    val warnings: List<VirtualIkWarning> = emptyList(),
    val residualError: Double? = null
) {
    val hasWarnings: Boolean
        get() = warnings.isNotEmpty()
}
