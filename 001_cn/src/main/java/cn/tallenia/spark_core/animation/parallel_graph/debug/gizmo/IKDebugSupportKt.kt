/*
 * Casts a node instance to IKDebugSupport, returning null if it doesn't implement it.
 */
@file:JvmName("IKDebugSupportKt")

package cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo

import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

fun NodeInstance.asIKDebugSupport(): IKDebugSupport? = this as? IKDebugSupport
