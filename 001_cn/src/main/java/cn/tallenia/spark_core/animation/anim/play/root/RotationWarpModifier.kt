/*
 * Rescales each root-motion yaw step inside a time window so the body ends on a fixed target yaw,
 * with an optional per-step cap. processRotation samples the root bone's yaw now and at the window
 * end, compares that remaining clip rotation with the rotation still needed, and scales the
 * incoming delta by their ratio.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.origin.OBoneAnimation
import kotlin.math.abs

/**
 * A root motion modifier that warps rotation to match a target direction.
 */
class RotationWarpModifier(
    val startTime: Float,
    val endTime: Float,
    val targetYawDegrees: Double,
    val rootBoneName: String,
    val warpRotationTimeMultiplier: Float = 1.0f,
    val maxRotationRate: Float = 0f
) : KRootMotionModifier() {

    init {
        this.windowStartTime = startTime
        this.windowEndTime = endTime
    }

    override fun processRotation(deltaYaw: Double, currentAnimTime: Float, accumulatedBodyYaw: Double, animInstance: AnimInstance): Double {
        // Outside the window, or when the root bone is missing, the delta passes through
        // unchanged.
        if (currentAnimTime !in startTime..endTime) return deltaYaw
        
        val boneAnim = animInstance.origin.getBoneAnimation(rootBoneName) ?: return deltaYaw
        val currentRootYawLocal = getRootYawAt(boneAnim, currentAnimTime, animInstance)
        val endRootYawLocal = getRootYawAt(boneAnim, endTime, animInstance)
        
        val remainingOriginalYaw = normalizeRadians(endRootYawLocal - currentRootYawLocal)
        val targetYawRad = Math.toRadians(targetYawDegrees)
        val remainingTargetYaw = normalizeRadians(targetYawRad - accumulatedBodyYaw)

        // Guards the division below when the clip has almost no rotation left.
        if (abs(remainingOriginalYaw) < 0.001) return deltaYaw

        // Example: 1.0 rad still needed against 0.5 rad left in the clip gives ratio 2, so a 0.1
        // rad delta becomes 0.2 rad.
        var rotationRatio = remainingTargetYaw / remainingOriginalYaw
        rotationRatio *= warpRotationTimeMultiplier
        
        var warpedRotationYaw = deltaYaw * rotationRatio
        
        if (maxRotationRate > 0f) {
            val timeStep = animInstance.step
            if (timeStep > 0f) {
                // maxRotationRate is in degrees per unit of step; at 90 and step 0.05 the cap is
                // about 0.0785 rad, and the sign is kept.
                val maxRotationStep = Math.toRadians(maxRotationRate.toDouble()) * timeStep
                if (abs(warpedRotationYaw) > maxRotationStep) {
                    warpedRotationYaw = Math.copySign(maxRotationStep, warpedRotationYaw)
                }
            }
        }

        return warpedRotationYaw
    }
    
    private fun getRootYawAt(rootAnim: OBoneAnimation, time: Float, animInstance: AnimInstance): Double {
        return rootAnim.getAnimRotAt(time, animInstance).y.toDouble()
    }
    
    /**
     * Wraps into (-π, π]; for example 3π/2 becomes -π/2.
     */
    private fun normalizeRadians(angle: Double): Double {
        var a = angle
        while (a <= -Math.PI) a += 2 * Math.PI
        while (a > Math.PI) a -= 2 * Math.PI
        return a
    }
}
