/*
 * A plain value that holds a sync group name, an AnimInstance sync role and a flag for overriding
 * position when joining as leader.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance

data class EffectiveSyncGroupBinding(
    val groupName: String,
    val role: AnimInstance.SyncRole,
    val overridePositionWhenJoiningAsLeader: Boolean
)
