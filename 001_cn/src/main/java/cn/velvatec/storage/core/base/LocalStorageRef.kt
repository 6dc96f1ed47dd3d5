package cn.velvatec.storage.core.base

/**
 * 本地存储逻辑坐标。
 *
 * 这里不保存文件路径，只保存存储板块、逻辑键和资源槽位。
 *
 */
data class LocalStorageRef(
  val board: LocalStorageBoard,
  val id: String,
  val slot: String = "main",
)
