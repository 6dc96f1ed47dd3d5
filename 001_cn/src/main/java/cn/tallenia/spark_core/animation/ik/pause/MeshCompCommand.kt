/*
 * Defines the closed set of commands for a mesh-component layer as immutable data classes,
 * covering a target Y offset, hold ticks, an authoritative lock, activation, clearing and a hard
 * reset. Because the interface is sealed, a `when` over a command can be exhaustive without an
 * else branch. The types carry only data and apply nothing themselves.
 */
package cn.tallenia.spark_core.animation.ik.pause

/**
 * 中间层命令。
 */
sealed interface MeshCompCommand {
    /**
     * Every variant must supply this, since none gives it a default.
     */
    val reason: String
    /**
     * Also required everywhere; defaulted fields precede it in several variants, so callers that
     * skip those defaults must pass this and reason by name.
     */
    val sourceTag: String

    /** 目标 Y 偏移请求。offset=0.0 表示回到 0。 */
    data class SetTargetOffset(
        val offsetY: Double,
        val snapCurrent: Boolean = false,
        val followSpeedOverride: Double? = null,
        override val reason: String,
        override val sourceTag: String
    ) : MeshCompCommand

    /** 设置 hold ticks；mergeMax 为 true 时与现有值取最大。 */
    data class SetHoldTicks(
        val holdTicks: Int,
        val mergeMax: Boolean = true,
        override val reason: String,
        override val sourceTag: String
    ) : MeshCompCommand

    /** 设置权威锁定 */
    data class SetAuthoritativeLock(
        val locked: Boolean,
        override val reason: String,
        override val sourceTag: String
    ) : MeshCompCommand

    /** 激活/暂停 */
    data class SetActive(
        val active: Boolean,
        override val reason: String,
        override val sourceTag: String
    ) : MeshCompCommand

    /** 清理状态，可选清理 offset / lock */
    data class Clear(
        val clearOffset: Boolean = false,
        val clearLock: Boolean = false,
        override val reason: String,
        override val sourceTag: String
    ) : MeshCompCommand

    /** 硬复位整个组件 */
    data class HardReset(
        override val reason: String,
        override val sourceTag: String
    ) : MeshCompCommand
}
