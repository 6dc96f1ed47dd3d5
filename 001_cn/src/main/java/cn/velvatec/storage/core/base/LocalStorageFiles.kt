/*
 * Holds one or more named file sets plus optional operation-draft and journal paths and a label;
 * construction fails on an empty set list or on repeated set names.
 */
package cn.velvatec.storage.core.base

import java.nio.file.Path

/**
 * 本地存储文件位置集合。
 *
 * 具体业务模块负责把逻辑坐标映射成这里的文件坐标。
 *
 */
data class LocalStorageFiles(
  val fileSets: List<LocalStorageFileSet>,
  val operationDraft: Path? = null,
  val journal: Path? = null,
  val label: String = "",
) {
  init {
    require(fileSets.isNotEmpty()) { "Storage files must contain at least one file set." }
    val names = fileSets.map { it.name }
    // Two sets both named "main" give a distinct-name count of 1 against a list size of 2, so
    // construction throws.
    require(names.toSet().size == fileSets.size) { "Storage file set names must be unique." }
  }

  /**
   * 单文件集构造函数，文件集名为 "main"。
   */
  constructor(
    official: Path,
    draft: Path,
    generated: Path? = null,
    temporary: Path? = null,
    operationDraft: Path? = null,
    journal: Path? = null,
    label: String = "",
  ) : this(
    fileSets = listOf(LocalStorageFileSet("main", official, draft, generated, temporary)),
    operationDraft = operationDraft,
    journal = journal,
    label = label,
  )
}
