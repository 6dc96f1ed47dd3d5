/*
 * Chooses which root motion a state-machine transition applies, based on the transition's
 * configured source. select only drops the fallback flag from selectWithFallback. FROM_STATE and
 * TO_STATE go through selectDirected, which may swap in the blended root and then sets
 * fallbackToBlend to true. BLEND and NONE return fixed results with the flag false, NONE giving
 * RootMotionData.ZERO.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.definition.TransitionRootMotionSource
import net.minecraft.world.phys.Vec3

internal object StateMachineRootMotionPolicy {
    /**
     * The threshold is compared against a squared planar length, so it equals a planar distance of
     * 0.001; for example, a translation of x 0.0005 and z 0.0005 gives 5e-7, which counts as zero.
     */
    private const val NEAR_ZERO_SQ = 1.0e-6

    data class Selection(
        val rootMotion: RootMotionData,
        val fallbackToBlend: Boolean
    )

    fun select(
        source: TransitionRootMotionSource,
        fromRoot: RootMotionData?,
        toRoot: RootMotionData?,
        blendedRoot: RootMotionData
    ): RootMotionData {
        return selectWithFallback(source, fromRoot, toRoot, blendedRoot).rootMotion
    }

    fun selectWithFallback(
        source: TransitionRootMotionSource,
        fromRoot: RootMotionData?,
        toRoot: RootMotionData?,
        blendedRoot: RootMotionData
    ): Selection {
        return when (source) {
            TransitionRootMotionSource.FROM_STATE -> selectDirected(fromRoot, blendedRoot)
            TransitionRootMotionSource.TO_STATE -> selectDirected(toRoot, blendedRoot)
            TransitionRootMotionSource.BLEND -> Selection(blendedRoot, false)
            TransitionRootMotionSource.NONE -> Selection(RootMotionData.ZERO, false)
        }
    }

    // Falls back to the blended root when the requested one is missing, or has no planar motion while the blend does.
    private fun selectDirected(requestedRoot: RootMotionData?, blendedRoot: RootMotionData): Selection {
        if (requestedRoot == null) {
            return Selection(blendedRoot, true)
        }
        val requestedIsZero = requestedRoot.planarLengthSq <= NEAR_ZERO_SQ
        val blendedHasMotion = blendedRoot.planarLengthSq > NEAR_ZERO_SQ
        return if (requestedIsZero && blendedHasMotion) {
            Selection(blendedRoot, true)
        } else {
            Selection(requestedRoot, false)
        }
    }

    /**
     * The y component is ignored, so a requested root that only moves vertically counts as zero
     * and is replaced when the blend moves horizontally.
     */
    private val RootMotionData.planarLengthSq: Double
        get() = translation.x * translation.x + translation.z * translation.z
}
