package cn.velvatec.storage.core.base

import java.time.Instant

/**
 * 本地存储文件状态快照。
 *
 */
data class LocalStorageFilesStatus(
  val officialExists: Boolean,
  val draftExists: Boolean,
  val generatedExists: Boolean,
  val temporaryExists: Boolean,
  val operationDraftExists: Boolean,
  val officialModifiedAt: Instant?,
  val draftModifiedAt: Instant?,
  val files: List<LocalStorageFileSetStatus> = emptyList(),
)
