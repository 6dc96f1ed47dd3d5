package cn.velvatec.action.runtime

import java.util.UUID

/**
 * 只读的 notify graph 快照。
 *
 * @property activeWindowIds 活动 window 集合。
 * @property cachedSessionCount 缓存的 session 数量。
 */
data class ActionNotifyGraphRuntimeSnapshot(
    val activeWindowIds: Set<UUID>,
    val cachedSessionCount: Int,
)
