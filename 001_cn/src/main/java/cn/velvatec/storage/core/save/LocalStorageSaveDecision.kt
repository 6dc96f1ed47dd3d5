/*
 * Outcomes of a save request: begin writing now, wait behind a running write, or skip because
 * nothing changed.
 */
package cn.velvatec.storage.core.save

sealed class LocalStorageSaveDecision<out Request> {
    data class Start<out Request>(
        val request: Request,
        val version: Long
    ) : LocalStorageSaveDecision<Request>()

    data class Queued<Request>(
        val request: Request,
        val version: Long
    ) : LocalStorageSaveDecision<Request>()

    data object Skipped : LocalStorageSaveDecision<Nothing>()
}
