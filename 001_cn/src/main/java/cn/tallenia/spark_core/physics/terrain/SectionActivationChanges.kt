/*
 * Counts sections activated and deactivated by one applied change.
 */
package cn.tallenia.spark_core.physics.terrain

/**
 * 地形段集合一次变化应用后的结果。
 */
data class SectionActivationChanges(
    val activatedSections: Int,
    val deactivatedSections: Int
) {
    /**
     * Zero means the change altered nothing.
     */
    val totalChanges: Int get() = activatedSections + deactivatedSections
}
