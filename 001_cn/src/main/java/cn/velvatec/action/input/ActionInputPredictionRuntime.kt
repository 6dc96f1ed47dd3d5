package cn.velvatec.action.input

import java.util.Collections
import java.util.WeakHashMap

/**
 * The action requests a client started ahead of the server for its own player, until the server's
 * copy confirms them or the request fails.
 */
object ActionInputPredictionRuntime {
    /**
     * Weak keys let an owner that is no longer referenced elsewhere drop its predictions without a
     * discard. Compound updates lock the map itself.
     */
    private val predicted: MutableMap<Any, MutableSet<String>> = Collections.synchronizedMap(WeakHashMap())

    fun record(owner: Any, requestId: String) {
        if (requestId.isBlank()) return
        synchronized(predicted) { predicted.getOrPut(owner) { linkedSetOf() } += requestId }
    }

    /**
     * True when the request was predicted here; it is forgotten either way.
     */
    fun consumeAuthoritative(owner: Any?, requestId: String): Boolean = remove(owner, requestId)

    fun discard(owner: Any?, requestId: String) {
        remove(owner, requestId)
    }

    private fun remove(owner: Any?, requestId: String): Boolean {
        owner ?: return false
        return synchronized(predicted) {
            val ids = predicted[owner] ?: return@synchronized false
            // An owner loses its entry once its last request goes, so an empty set is never kept.
            ids.remove(requestId).also { if (ids.isEmpty()) predicted.remove(owner) }
        }
    }
}
