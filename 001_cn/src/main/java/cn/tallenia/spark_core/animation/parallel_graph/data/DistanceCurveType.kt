/*
 * Lists the two kinds of distance curve and parses a type from text.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

/**
 * 距离曲线类型
 * 
 * - LINEAR_TRANSLATION: 平移速度匹配
 * 
 * - ANGULAR_ROTATION: 角度匹配
 */
enum class DistanceCurveType {
    /**
     * 平移速度匹配
     */
    LINEAR_TRANSLATION,
    
    /**
     * 角度匹配
     */
    ANGULAR_ROTATION;
    
    companion object {
        fun fromString(str: String): DistanceCurveType {
            // Matching ignores case and accepts short or full names. Any other text falls back to
            // LINEAR_TRANSLATION instead of throwing.
            return when (str.uppercase()) {
                "LINEAR", "LINEAR_TRANSLATION" -> LINEAR_TRANSLATION
                "ANGULAR", "ANGULAR_ROTATION" -> ANGULAR_ROTATION
                else -> LINEAR_TRANSLATION  // 默认使用平移曲线
            }
        }
    }
}
