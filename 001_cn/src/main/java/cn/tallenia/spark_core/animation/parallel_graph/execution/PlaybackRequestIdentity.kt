/*
 * Keys a playback request by source and sequence, valid only with a non-blank source and a
 * sequence above zero.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

data class PlaybackRequestIdentity(
    val source: String,
    val sequence: Long
) {

    val valid: Boolean
        get() = source.trim().isNotEmpty() && sequence > 0L

    fun normalizedOrNull(): PlaybackRequestIdentity? {
        if (!valid) return null
        val normalizedSource = source.trim()
        // Returns this same instance when the source is already trimmed; otherwise returns a
        // trimmed copy, e.g. " a " becomes "a".
        return if (normalizedSource == source) {
            this
        } else {
            copy(source = normalizedSource)
        }
    }
}
