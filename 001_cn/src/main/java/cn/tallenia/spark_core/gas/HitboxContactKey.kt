/*
 * Key made of an entity id and optional scope and window ids. Data-class equality compares all
 * three.
 */
package cn.tallenia.spark_core.gas

data class HitboxContactKey(
    val entityId: Int,
    val targetScopeId: String? = null,
    val targetWindowId: String? = null
)
