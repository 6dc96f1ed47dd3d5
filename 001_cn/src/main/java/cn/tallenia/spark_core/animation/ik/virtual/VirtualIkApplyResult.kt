/*
 * Bundles the output pose, its diagnostics and an optional trace, which early failure returns
 * leave null.
 */
package cn.tallenia.spark_core.animation.ik.virtual

import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData

data class VirtualIkApplyResult(
    val pose: PoseData,
    val diagnostics: VirtualIkDiagnostics,
    val trace: VirtualIkTrace? = null
)
