/*
 * Exposes tag, ability and active-count queries from a GasSnapshot to GraalJS scripts, with each
 * call passed straight to the snapshot.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.parallel_graph.execution.GasSnapshot

import org.graalvm.polyglot.HostAccess

/**
 * GAS 状态只读视图。
 *
 * 基于 [GasSnapshot] 向 GraalJS 开放标签与能力查询。
 */
class GasView(private val snapshot: GasSnapshot) {
    @HostAccess.Export
    fun hasTag(tagPath: String): Boolean = snapshot.hasTag(tagPath)

    @HostAccess.Export
    fun isAbilityActive(abilityId: String): Boolean = snapshot.isAbilityActive(abilityId)

    /**
     * The count is returned as a Double, so the script receives a plain number.
     */
    @HostAccess.Export
    fun activeAbilityCount(): Double = snapshot.activeAbilityCount.toDouble()
}
