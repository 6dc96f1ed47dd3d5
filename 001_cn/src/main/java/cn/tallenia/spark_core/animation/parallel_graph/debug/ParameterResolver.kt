package cn.tallenia.spark_core.animation.parallel_graph.debug

/**
 * 参数解析器接口
 * 
 * 按键解析参数值，并提供带默认值的类型化访问
 */
interface ParameterResolver {
    /**
     * 获取泛型参数值
     * 
     * @param key 参数键
     * @return 参数值（泛型类型）
     */
    fun getParameter(key: String): Any?
    
    /**
     * 获取浮点型参数
     * 
     * @param key 参数键
     * @param default 默认值
     * @return 参数值（浮点型）
     */
    fun getFloatParameter(key: String, default: Float): Float {
        // Non-numeric values, including numeric strings, fall back to the default, as does a
        // missing key.
        return when (val value = getParameter(key)) {
            is Float -> value
            is Double -> value.toFloat()
            is Int -> value.toFloat()
            is Number -> value.toFloat()
            else -> default
        }
    }
    
    /**
     * 获取整型参数
     * 
     * @param key 参数键
     * @param default 默认值
     * @return 参数值（整型）
     */
    fun getIntParameter(key: String, default: Int): Int {
        // Fractional values are truncated toward zero, e.g. 2.9 gives 2; a Long too large for Int
        // wraps.
        return when (val value = getParameter(key)) {
            is Int -> value
            is Long -> value.toInt()
            is Float -> value.toInt()
            is Double -> value.toInt()
            is Number -> value.toInt()
            else -> default
        }
    }
    
    /**
     * 获取布尔型参数
     * 
     * @param key 参数键
     * @param default 默认值
     * @return 参数值（布尔型）
     */
    fun getBooleanParameter(key: String, default: Boolean): Boolean {
        // Any nonzero number is true, e.g. 0.5 gives true; only the string "true" in any case is
        // true, and "1" is false.
        return when (val value = getParameter(key)) {
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            is String -> value.lowercase() == "true"
            else -> default
        }
    }
    
    /**
     * 获取字符串型参数
     * 
     * @param key 参数键
     * @param default 默认值
     * @return 参数值（字符串型）
     */
    fun getStringParameter(key: String, default: String): String {
        // Any non-null value is stringified, so this never falls back unless the key resolves to
        // null.
        return getParameter(key)?.toString() ?: default
    }
    
    /**
     * 获取所有参数
     * 
     * @return 所有参数的映射
     */
    fun getAllParameters(): Map<String, Any>
}
