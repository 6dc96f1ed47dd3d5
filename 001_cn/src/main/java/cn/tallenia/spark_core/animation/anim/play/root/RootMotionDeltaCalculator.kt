/*
 * Turns successive root-bone poses into per-frame motion deltas by keeping the previous pose, the
 * source it came from and the previous animation time. computeDelta first resets its baseline when
 * the source changes. It returns zero on the first frame and when time jumps back at a loop seam.
 * Otherwise it returns the position difference and the relative rotation. Only its own fields
 * change.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * Root Motion 帧间 delta 增量计算器。
 *
 * 本类仅负责计算，不改实体状态。
 */
class RootMotionDeltaCalculator {

    private var prevRootPose: KeyAnimData? = null
    private var lastSource: Any? = null
    /** 上一帧的 typedTime，用于检测循环接缝 */
    private var prevTypedTime: Float = 0f

    fun computeDelta(
        currentPose: KeyAnimData,
        source: Any,
        animInstance: AnimInstance? = null
    ): RootMotionData {
        // 检测 source 切换，切换时 reset 基准点
        if (source != lastSource) {
            reset()
            lastSource = source
        }

        // Without an instance the time stays 0, so a loop seam is never detected.
        val currentTypedTime = animInstance?.typedTime ?: 0f

        if (isLoopSeam(prevTypedTime, currentTypedTime)) {
            prevRootPose = currentPose
            prevTypedTime = currentTypedTime
            return RootMotionData.ZERO
        }

        // The first frame after a reset only records a baseline.
        val prev = prevRootPose ?: run {
            prevRootPose = currentPose
            prevTypedTime = currentTypedTime
            return RootMotionData.ZERO
        }

        val deltaPos = currentPose.position.subtract(prev.position)
        val deltaRot = computeDeltaRotation(prev.rotation, currentPose.rotation)
        val delta = RootMotionData(deltaPos, deltaRot, 1f, 1f)
        prevRootPose = currentPose
        prevTypedTime = currentTypedTime
        return delta
    }

    fun reset() {
        prevRootPose = null
        lastSource = null
        prevTypedTime = 0f
    }

    private fun isLoopSeam(prevTime: Float, currentTime: Float): Boolean {
        val dt = currentTime - prevTime
        // For example, going from 0.95 to 0.02 gives dt -0.93, which counts as a seam. Backward
        // jitter smaller than 0.1 is treated as normal motion.
        return dt < -0.1f
    }

    private fun computeDeltaRotation(prevRot: Vec3, currentRot: Vec3): Quaternionf {
        val prevQuat = Quaternionf().rotateZYX(
            prevRot.z.toFloat(),
            prevRot.y.toFloat(),
            prevRot.x.toFloat()
        )
        val currentQuat = Quaternionf().rotateZYX(
            currentRot.z.toFloat(),
            currentRot.y.toFloat(),
            currentRot.x.toFloat()
        )
        // premul puts current on the left, so the result is current * prev⁻¹.
        return Quaternionf(prevQuat).invert().premul(currentQuat)
    }

}
