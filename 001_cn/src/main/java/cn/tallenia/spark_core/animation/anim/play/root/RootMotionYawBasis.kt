/*
 * Chooses the yaw, in degrees wrapped by Mth.wrapDegrees, that root motion is measured against,
 * and reports which input supplied it. When planar root motion is active, players and yaw-owning
 * policies may take it from a graph parameter; otherwise view or body yaw is used.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import net.minecraft.util.Mth

object RootMotionYawBasis {

    private const val ROOT_MOTION_BODY_YAW_PARAM = "root_motion_body_yaw"

    data class Resolved(
        val yawDeg: Float,
        val source: String,
        val fromGraph: Boolean
    )

    fun resolve(
        config: RootMotionConfig,
        isPlayer: Boolean,
        viewYawDeg: Float,
        bodyYawDeg: Float,
        graphParameter: (String) -> Any?
    ): Resolved {
        /**
         * Planar means root motion is applied and the x or z axis is enabled; a y-only mask counts
         * as not planar.
         */
        val appliesPlanarTranslation = config.runtimePolicy.appliesRootMotion && (config.axisMask.x || config.axisMask.z)
        if (!appliesPlanarTranslation) {
            return if (isPlayer) {
                Resolved(Mth.wrapDegrees(viewYawDeg), "entity_view_yaw", false)
            } else {
                Resolved(Mth.wrapDegrees(bodyYawDeg), "entity_body_yaw", false)
            }
        }
        if (isPlayer || config.runtimePolicy.ownsYawRotation) {
            val graphYaw = readFiniteFloat(graphParameter(ROOT_MOTION_BODY_YAW_PARAM))
            if (graphYaw != null) {
                return Resolved(Mth.wrapDegrees(graphYaw), ROOT_MOTION_BODY_YAW_PARAM, true)
            }
        }
        return Resolved(Mth.wrapDegrees(bodyYawDeg), "entity_body_yaw", false)
    }

    /**
     * Accepts any Number or a numeric String; NaN, infinities and unparseable text give null.
     */
    private fun readFiniteFloat(value: Any?): Float? {
        val float = when (value) {
            is Float -> value
            is Double -> value.toFloat()
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }
        return float?.takeIf { it.isFinite() }
    }
}
