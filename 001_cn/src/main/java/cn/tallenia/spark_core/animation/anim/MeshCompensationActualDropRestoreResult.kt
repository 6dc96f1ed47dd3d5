/*
 * Stores the offset and target offset before and after a restore; changed is true once applied
 * restore or target movement exceeds 1e-6.
 */
package cn.tallenia.spark_core.animation.anim

import kotlin.math.abs

internal data class MeshCompensationActualDropRestoreResult(
    val beforeOffsetY: Double,
    val afterOffsetY: Double,
    val beforeTargetOffsetY: Double,
    val afterTargetOffsetY: Double,
    val appliedRestoreY: Double,
) {
    val changed: Boolean
        get() = appliedRestoreY > 1e-6 ||
            abs(afterTargetOffsetY - beforeTargetOffsetY) > 1e-6
}
