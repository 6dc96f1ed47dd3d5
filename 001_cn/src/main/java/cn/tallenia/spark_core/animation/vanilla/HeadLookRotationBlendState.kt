/*
 * Tracks a head-look blend weight across ticks so that frames can interpolate it, then blends a
 * view rotation with an animation rotation by that weight. Call update once per tick with the new
 * weight: it moves the current weight into the previous slot. Call sample each frame with
 * partialTick to interpolate between those two stored weights. Both methods pass the result
 * through resolve, which blends the two rotations as quaternions and converts back to an Euler
 * rotation relative to a reference rotation. reset returns the state to uninitialized.
 */
package cn.tallenia.spark_core.animation.vanilla

import net.minecraft.world.phys.Vec3
import kotlin.ranges.coerceIn

internal class HeadLookRotationBlendState {
    private var initialized = false
    private var previousAnimationWeight = 0f
    private var currentAnimationWeight = 0f

    fun update(
        viewRotation: Vec3,
        animationRotation: Vec3,
        animationWeight: Float,
        referenceRotation: Vec3,
    ): Vec3 {
        val resolvedWeight = HeadLookRotationBlend.sanitizeWeight(animationWeight)
        // The first update sets previous and current to the same weight, so sampling does not ramp
        // up from 0 on the first tick.
        if (!initialized) {
            initialized = true
            previousAnimationWeight = resolvedWeight
            currentAnimationWeight = resolvedWeight
        } else {
            previousAnimationWeight = currentAnimationWeight
            currentAnimationWeight = resolvedWeight
        }

        return resolve(
            viewRotation = viewRotation,
            animationRotation = animationRotation,
            animationWeight = resolvedWeight,
            referenceRotation = referenceRotation,
        )
    }

    fun sample(
        viewRotation: Vec3,
        animationRotation: Vec3,
        animationWeight: Float,
        referenceRotation: Vec3,
        partialTick: Float,
    ): Vec3 {
        // Once initialized, the animationWeight argument is ignored here and only the stored tick
        // weights are used; before that, the sanitized argument is used directly.
        val resolvedWeight = if (initialized) {
            // A NaN or infinite partialTick falls back to 1, which gives the current weight; for
            // example, previous 0.2, current 0.6 and alpha 0.5 give 0.4.
            val alpha = partialTick.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 1f
            previousAnimationWeight + (currentAnimationWeight - previousAnimationWeight) * alpha
        } else {
            HeadLookRotationBlend.sanitizeWeight(animationWeight)
        }

        return resolve(
            viewRotation = viewRotation,
            animationRotation = animationRotation,
            animationWeight = resolvedWeight,
            referenceRotation = referenceRotation,
        )
    }

    fun reset() {
        initialized = false
        previousAnimationWeight = 0f
        currentAnimationWeight = 0f
    }

    private fun resolve(
        viewRotation: Vec3,
        animationRotation: Vec3,
        animationWeight: Float,
        referenceRotation: Vec3,
    ): Vec3 {
        val blendedRotation = HeadLookRotationBlend.blendQuaternion(
            viewRotation = viewRotation,
            animationRotation = animationRotation,
            animationWeight = animationWeight,
        )
        // The Euler result is chosen relative to referenceRotation, since a quaternion maps back
        // to more than one Euler triple.
        return HeadLookRotationBlend.closestEquivalentEuler(blendedRotation, referenceRotation)
    }
}
