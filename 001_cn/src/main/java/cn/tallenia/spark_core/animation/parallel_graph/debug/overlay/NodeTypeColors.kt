/*
 * Int colour constants for drawing graph nodes, state-machine highlights and predict-IK states.
 * Each hex literal is converted with toInt() because values this large are Long literals in
 * Kotlin.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.overlay

/**
 * 节点类型颜色定义。
 */
object NodeTypeColors {
    const val SOURCE: Int = 0xFF10B981.toInt()
    const val BLEND: Int = 0xFF3B82F6.toInt()
    const val MODIFIER: Int = 0xFFF59E0B.toInt()
    const val OUTPUT: Int = 0xFFEF4444.toInt()
    const val SUBGRAPH: Int = 0xFF8B5CF6.toInt()
    const val WARNING: Int = 0xFFFF4444.toInt()
    const val NORMAL: Int = 0xFFFFFFFF.toInt()

    // 状态机高亮色
    const val STATE_HIGHLIGHT: Int = 0xFF00ff88.toInt()
    const val TRANSITION: Int = 0xFFAAAAFF.toInt()

    // 预测IK节点配色
    const val PREDICT_IK_LEFT: Int = 0xFF34D399.toInt()   // 绿色 - LEFT
    const val PREDICT_IK_RIGHT: Int = 0xFF60A5FA.toInt()  // 蓝色 - RIGHT
    /**
     * END and DETECT share one value, as do WAIT and MODIFIER, and START and NORMAL, so those
     * states look alike on screen.
     */
    const val PREDICT_IK_END: Int = 0xFFFFD166.toInt()     // 黄色 - END
    const val PREDICT_IK_DETECT: Int = 0xFFFFD166.toInt()  // 黄色 - DETECT_TRIGGER
    const val PREDICT_IK_START: Int = 0xFFFFFFFF.toInt()   // 白色 - START
    const val PREDICT_IK_PREALIGN: Int = 0xFFA78BFA.toInt() // 紫色 - PREALIGN
    const val PREDICT_IK_WAIT: Int = 0xFFF59E0B.toInt()    // 黄色 - WAIT_TO_START/WAIT_END
    const val PREDICT_IK_INACTIVE: Int = 0xFF94A3B8.toInt() // 灰色 - INACTIVE
    const val PREDICT_IK_LOCK_TARGET: Int = 0xFF22D3EE.toInt() // 青色 - LOCK_TARGET
}
