/*
 * Maps each entity id to at most one previewed asset in a concurrent map, so a later setPreview
 * for the same entity replaces the earlier entry.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

import java.util.concurrent.ConcurrentHashMap

/**
 * 预览状态注册表
 *
 * 用于跟踪哪个实体正在预览哪个资源
 *
 * **线程安全**
 * 使用 ConcurrentHashMap 实现无锁线程安全
 */
object PreviewStateRegistry {
    /**
     * 预览状态数据类
     * 不可变，线程安全
     */
    private data class PreviewState(
        val assetType: String,
        val assetId: String
    )

    private val states = ConcurrentHashMap<Int, PreviewState>()

    /**
     * 设置预览状态
     * 只有当参数都有效时才会设置
     */
    fun setPreview(entityId: Int, assetType: String, assetId: String) {
        /**
         * Negative ids or blank strings are ignored, leaving any existing entry as it was.
         */
        if (entityId < 0 || assetType.isBlank() || assetId.isBlank()) return
        states[entityId] = PreviewState(assetType.trim().uppercase(), assetId)
    }

    /**
     * 清除预览状态
     */
    fun clearPreview(entityId: Int) {
        states.remove(entityId)
    }

    /**
     * 检查实体是否正在预览任何资源
     */
    fun isPreviewActive(entityId: Int): Boolean = states.containsKey(entityId)

    /**
     * 检查实体是否正在预览特定资源
     */
    fun isPreviewing(entityId: Int, assetType: String, assetId: String): Boolean {
        val state = states[entityId] ?: return false
        // The type is normalized as in setPreview, so " anim" matches a stored "ANIM", while the
        // id must match exactly and case-sensitively.
        return state.assetType == assetType.trim().uppercase() &&
                state.assetId == assetId
    }
}
