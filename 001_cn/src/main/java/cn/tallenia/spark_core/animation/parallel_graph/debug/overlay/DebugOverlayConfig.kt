/*
 * Immutable tuning values for the debug overlay panels and HUD, each with a default, so copy() can
 * change single fields.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.overlay

data class DebugOverlayConfig(
    val performanceWarningThresholdMs: Double = 2.0,
    val maxWeightPanelNodes: Int = 10,
    val panelBackgroundAlpha: Int = 180,
    val panelMargin: Int = 8,
    val panelPadding: Int = 6,
    val lineHeight: Int = 12,
    /** 数据过期判断阈值（毫秒） */
    val snapshotStaleThresholdMs: Long = 500L,
    /** 数据完全过期阈值（毫秒） */
    val snapshotExpiredThresholdMs: Long = 3000L,
    /** HUD 采样率 */
    val hudSamplingRate: Int = 2,
    /** 是否启用异步数据分发到 HUD */
    val hudAsyncDispatch: Boolean = true,
    /** 权重面板每行显示的节点 ID 字符数 */
    val weightPanelIdCharsPerLine: Int = 16,
) {
    companion object {
        /**
         * Shared instance built from every default.
         */
        val DEFAULT = DebugOverlayConfig()
    }
}
