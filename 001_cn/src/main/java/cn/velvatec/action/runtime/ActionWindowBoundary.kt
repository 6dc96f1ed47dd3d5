/*
 * Pairs a time and a boundary kind with its ActionWindow.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionWindow

data class ActionWindowBoundary(
    val time: Double,
    val kind: ActionWindowBoundaryKind,
    val window: ActionWindow,
)
