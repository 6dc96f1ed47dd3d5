/*
 * Picks a foot target position from up to three optional bone positions according to a
 * FootTargetSource, and moves a bone pivot by a rotated local offset. The explicit sources try
 * their own position first and then fall back in a fixed order. AUTO reads AutoHeuristics to
 * decide whether the IK position may be used directly.
 */
package cn.tallenia.spark_core.animation.footplacement

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * 纯函数逻辑：[AUTO] 与源优先级。
 */
object FootTargetResolver {

    /**
     * 解析后的脚目标；若三者皆不可用则返回 null。
     */
    fun resolve(
        ikBonePosComponent: Vec3?,
        footBonePosComponent: Vec3?,
        virtualBonePosComponent: Vec3?,
        source: FootTargetSource,
        autoHeuristics: AutoHeuristics = AutoHeuristics()
    ): Vec3? {
        return when (source) {
            // IK_BONE falls back to the virtual bone before the foot bone. The other explicit
            // sources fall back to each other and try IK last.
            FootTargetSource.IK_BONE -> ikBonePosComponent ?: virtualBonePosComponent ?: footBonePosComponent
            FootTargetSource.VIRTUAL_BONE -> virtualBonePosComponent ?: footBonePosComponent ?: ikBonePosComponent
            FootTargetSource.FOOT_BONE -> footBonePosComponent ?: virtualBonePosComponent ?: ikBonePosComponent
            FootTargetSource.AUTO -> {
                // AUTO takes IK only when both heuristic flags are false, so with default
                // heuristics a non-null IK position wins. Otherwise IK is the last resort, and
                // null comes back only when all three positions are null.
                if (ikBonePosComponent != null &&
                    !autoHeuristics.ikLooksUnanimated &&
                    !autoHeuristics.ikTargetIsChildMarker
                ) {
                    ikBonePosComponent
                } else {
                    virtualBonePosComponent ?: footBonePosComponent ?: ikBonePosComponent
                }
            }
        }
    }

    /**
     * 将骨骼局部偏移 [offsetLocal] 经骨骼旋转（若有）后加到枢轴位置 [pivotComponent] 上。
     */
    fun applyLocalOffsetToBonePivot(
        pivotComponent: Vec3,
        boneRotationComponent: Quaternionf?,
        offsetLocal: Vec3
    ): Vec3 {
        // An offset with squared length under 1e-10 counts as zero, and the pivot is returned
        // unchanged.
        if (offsetLocal.lengthSqr() < 1e-10) return pivotComponent
        val rotated = if (boneRotationComponent != null) {
            // JOML rotates v in place, at float precision. Without a rotation, the offset is added
            // as given.
            val v = Vector3f(offsetLocal.x.toFloat(), offsetLocal.y.toFloat(), offsetLocal.z.toFloat())
            boneRotationComponent.transform(v)
            Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
        } else {
            offsetLocal
        }
        return pivotComponent.add(rotated.x, rotated.y, rotated.z)
    }

    data class AutoHeuristics(
        /** IK 骨骼看起来未被动画驱动 */
        val ikLooksUnanimated: Boolean = false,
        /** 目标 IK 为子标记 */
        val ikTargetIsChildMarker: Boolean = false
    )
}
