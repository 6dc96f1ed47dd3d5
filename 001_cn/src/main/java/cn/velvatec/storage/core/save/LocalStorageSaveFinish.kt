/*
 * Outcomes of finishing a write; Completed may carry the queued request to start next, while
 * Failed and Ignored carry nothing.
 */
package cn.velvatec.storage.core.save

sealed class LocalStorageSaveFinish<out Request> {
    data class Completed<Request>(
        val stale: Boolean,
        val next: LocalStorageSaveDecision.Start<Request>? = null
    ) : LocalStorageSaveFinish<Request>()

    data object Failed : LocalStorageSaveFinish<Nothing>()

    data object Ignored : LocalStorageSaveFinish<Nothing>()
}
