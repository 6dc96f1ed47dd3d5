package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 覆盖参数解析器（不可变）
 * 
 * 包装原始解析器，对指定参数返回覆盖值
 * 
 * @property delegate 原始解析器
 * @property overlays 覆盖值映射
 */
class OverlayParameterResolver(
    val delegate: ParameterResolver,
    val overlays: Map<String, Any>
) : ParameterResolver {
    
    /**
     * An overlay always wins over the delegate; a key absent from overlays falls through to the
     * delegate.
     */
    override fun getParameter(key: String): Any? {
        return overlays[key] ?: delegate.getParameter(key)
    }
    
    override fun getAllParameters(): Map<String, Any> {
        return buildMap {
            // Delegate values go in first so that overlays written after them replace entries with
            // the same key.
            putAll(delegate.getAllParameters())
            putAll(overlays)
        }
    }
    
    /**
     * 创建新的覆盖解析器（添加单个覆盖）
     * 
     * @param key 参数名
     * @param value 覆盖值
     * @return 新的覆盖解析器
     */
    fun withOverlay(key: String, value: Any): OverlayParameterResolver {
        // Returns a new resolver and leaves this one unchanged; an existing key is replaced.
        return OverlayParameterResolver(delegate, overlays + (key to value))
    }
    
    /**
     * 创建新的覆盖解析器（移除单个覆盖）
     * 
     * @param key 参数名
     * @return 新的覆盖解析器
     */
    fun withoutOverlay(key: String): OverlayParameterResolver {
        return OverlayParameterResolver(delegate, overlays - key)
    }
}
