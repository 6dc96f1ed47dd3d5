/*
 * Snapshot of which of a set's four files exist, with official and draft modification times.
 */
package cn.velvatec.storage.core.base

import java.time.Instant

data class LocalStorageFileSetStatus(
    val name: String,
    val officialExists: Boolean,
    val draftExists: Boolean,
    val generatedExists: Boolean,
    val temporaryExists: Boolean,
    val officialModifiedAt: Instant?,
    val draftModifiedAt: Instant?
)
