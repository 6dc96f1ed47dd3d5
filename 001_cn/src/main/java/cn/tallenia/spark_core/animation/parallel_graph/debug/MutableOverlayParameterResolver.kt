/*
 * Layers a concurrent map of overrides on top of a delegate resolver. Single reads check the
 * overlay first and fall back to the delegate, while getAllParameters merges both. Writes and
 * removals only touch the overlay, never the delegate.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

import java.util.concurrent.ConcurrentHashMap

/**
 * 支持可写覆盖层的参数解析器。
 *
 * 读取参数时优先查找覆盖层（overlay），若覆盖层中不存在则回退到原始解析器。
 *
 * @param delegate 原始参数解析器
 */
class MutableOverlayParameterResolver(
    private val delegate: ParameterResolver
) : ParameterResolver {

    /** 覆盖层参数，优先级高于 delegate */
    private val overlayStore = ConcurrentHashMap<String, Any>()

    /**
     * ConcurrentHashMap rejects null values, so an overlay entry can never be used to mask a key
     * with null.
     */
    override fun getParameter(key: String): Any? {
        // 优先从覆盖层读取
        overlayStore[key]?.let { return it }
        // 回退到原始解析器
        return delegate.getParameter(key)
    }

    override fun getAllParameters(): Map<String, Any> {
        return buildMap {
            putAll(delegate.getAllParameters())
            // Overlay entries are put last, so for a key present in both maps the overlay value
            // replaces the delegate's.
            putAll(overlayStore)
        }
    }

    /**
     * 设置覆盖层参数值，立即生效
     */
    fun setOverlay(key: String, value: Any) {
        overlayStore[key] = value
    }

    /**
     * 移除覆盖层参数，回退到原始值
     */
    fun removeOverlay(key: String) {
        overlayStore.remove(key)
    }

    /**
     * 清空所有覆盖层参数
     */
    fun clearOverlays() {
        overlayStore.clear()
    }

    /**
     * 获取当前所有覆盖层参数的副本
     */
    fun getOverlays(): Map<String, Any> = overlayStore.toMap()

    /**
     * 是否存在任何覆盖层参数
     */
    fun hasOverlays(): Boolean = overlayStore.isNotEmpty()
}
