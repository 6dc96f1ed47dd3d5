/*
 * Turns one frame's root-motion delta into a world-space position delta, a yaw delta and an
 * effective weight. transform multiplies the weights, takes yaw from the delta's quaternion and
 * lets the animation instance's active modifiers rewrite the delta. It then applies the axis mask,
 * flips X and Z into Minecraft local axes and rotates by the body yaw about the vertical axis.
 * Every transform call overwrites lastDebugInfo, which getDebugInfo returns. step builds a delta
 * from a key pose and hands it to transform.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class RootMotionAccumulator {
    
    /**
     * Snapshot of the intermediate values from the latest transform call; the all-zero default is
     * stored whenever the weight comes out as zero.
     */
    data class DebugInfo(
        val inputDeltaPos: Vec3 = Vec3.ZERO,
        val inputDeltaYaw: Double = 0.0,
        val rawWorldDeltaPos: Vec3 = Vec3.ZERO,
        val warpedLocalDeltaPos: Vec3 = Vec3.ZERO,
        val warpedLocalDeltaYaw: Double = 0.0,
        val worldDeltaPos: Vec3 = Vec3.ZERO,
        val worldDeltaYaw: Double = 0.0,
        val weight: Double = 0.0
    )
    
    private var lastDebugInfo = DebugInfo()
    
    fun reset() {}
    
    fun getDebugInfo(): DebugInfo = lastDebugInfo
    
    /**
     * 直接接收 RootMotionData，无需从 KeyAnimData 提取并重新组装
     */
    fun transform(
        deltaLocal: RootMotionData,
        axisMask: AxisMask,
        blendWeight: Double,
        rotationScale: Double,
        bodyYawRad: Double,
        animInstance: AnimInstance? = null,
        currentAccumulatedBodyYaw: Double = bodyYawRad,
        useLocalSpace: Boolean = false
    ): Triple<Vec3, Double, Double> {
        // The caller's weight and the delta's own weight multiply and are clamped, so 0.8 and 0.5
        // give 0.4 while 2.0 and 1.0 give 1.0; a result of zero or below returns a zero delta at
        // once.
        val weight = (blendWeight * deltaLocal.blendWeight).coerceIn(0.0, 1.0)
        if (weight <= 0.0) {
            lastDebugInfo = DebugInfo()
            return Triple(Vec3.ZERO, 0.0, 0.0)
        }

        var deltaPosLocal = deltaLocal.translation
        var deltaYawLocal = extractYawFromQuaternion(deltaLocal.rotation)
        
        val inputDeltaPos = deltaPosLocal
        val inputDeltaYaw = deltaYawLocal

        // 计算原始世界坐标位移（应用 axisMask 后的第一步，未做动画扭曲）
        val rawFilteredLocal = Vec3(
            if (axisMask.x) inputDeltaPos.x else 0.0,
            if (axisMask.y) inputDeltaPos.y else 0.0,
            if (axisMask.z) inputDeltaPos.z else 0.0
        )
        val rawCorrectedLocal = convertDccLocalToMinecraftLocal(rawFilteredLocal)
        // 旋转到世界轴
        val rawWorldDeltaPos = rotateXZ(rawCorrectedLocal, bodyYawRad)

        // Set as soon as any active modifier runs, so that rotationScale is skipped and the
        // modifier's yaw is used exactly as it was produced.
        var isRotationWarped = false

        if (animInstance != null && animInstance.rootMotionModifiers.isNotEmpty()) {
            val time = animInstance.typedTime
            // Modifiers run in list order, each one taking the previous one's output; non-ACTIVE
            // modifiers are skipped, FullRootMotionModifier may replace both position and yaw, and
            // any other modifier changes only yaw.
            for (mod in animInstance.rootMotionModifiers) {
                if (mod.state != RootMotionModifierState.ACTIVE) continue
                if (mod is FullRootMotionModifier) {
                    val result = mod.processRootMotion(
                        deltaPosLocal,
                        deltaYawLocal,
                        time,
                        currentAccumulatedBodyYaw,
                        animInstance
                    )
                    deltaPosLocal = result.first
                    deltaYawLocal = result.second
                    isRotationWarped = true
                } else {
                    deltaYawLocal = mod.processRotation(deltaYawLocal, time, currentAccumulatedBodyYaw, animInstance)
                    isRotationWarped = true
                }
            }
        }

        if (!isRotationWarped) {
            deltaYawLocal *= rotationScale
        }

        val filteredLocal = Vec3(
            if (axisMask.x) deltaPosLocal.x else 0.0,
            if (axisMask.y) deltaPosLocal.y else 0.0,
            if (axisMask.z) deltaPosLocal.z else 0.0
        )
        // Yaw is kept only when axisMask.yaw is set; the weight is returned alongside the deltas
        // but is not multiplied into them here.
        val filteredYaw = if (axisMask.yaw) deltaYawLocal else 0.0

        val correctedLocal = convertDccLocalToMinecraftLocal(filteredLocal)
        // With bodyYawRad = π/2, a corrected local vector (0, 0, 1) becomes (-1, 0, 0): rx = 0·0 −
        // 1·1 = −1 and rz = 0·1 + 1·0 = 0.
        val worldDelta = rotateXZ(correctedLocal, bodyYawRad)
        
        lastDebugInfo = DebugInfo(
            inputDeltaPos = inputDeltaPos,
            inputDeltaYaw = inputDeltaYaw,
            rawWorldDeltaPos = rawWorldDeltaPos,
            warpedLocalDeltaPos = deltaPosLocal,
            warpedLocalDeltaYaw = deltaYawLocal,
            worldDeltaPos = worldDelta,
            worldDeltaYaw = filteredYaw,
            weight = weight
        )
        return Triple(worldDelta, filteredYaw, weight)
    }
    
    private fun extractYawFromQuaternion(q: Quaternionf): Double {
        // For a pure rotation about Y by θ, with y = sin(θ/2) and w = cos(θ/2), the two terms
        // reduce to sin θ and cos θ, so atan2 returns θ in the range (−π, π].
        val siny_cosp = 2.0 * (q.w * q.y + q.x * q.z)
        val cosy_cosp = 1.0 - 2.0 * (q.y * q.y + q.z * q.z)
        return atan2(siny_cosp, cosy_cosp)
    }

    /**
     * 从 KeyAnimData 组装 RootMotionData 后交给 transform()
     * @deprecated 使用 transform() 代替，新语义下 Δ 计算已在 ClipNode 层完成
     */
    @Deprecated("使用 transform() 代替，新语义下 Δ 计算已在 ClipNode 层完成")
    fun step(
        currentPose: KeyAnimData,
        axisMask: AxisMask,
        blendWeight: Double,
        rotationScale: Double,
        bodyYawRad: Double,
        animInstance: AnimInstance? = null,
        currentAccumulatedBodyYaw: Double = bodyYawRad
    ): Triple<Vec3, Double, Double> {
        // The pose's position is used as the delta as it is, and its Euler angles become a
        // quaternion applied in X, Y, Z order.
        val posVec = currentPose.position
        val rotQ = Quaternionf().rotateXYZ(
            currentPose.rotation.x.toFloat(),
            currentPose.rotation.y.toFloat(),
            currentPose.rotation.z.toFloat()
        )
        val deltaData = RootMotionData(posVec, rotQ, 1.0f, 1.0f)
        return transform(deltaData, axisMask, blendWeight, rotationScale, bodyYawRad, animInstance, currentAccumulatedBodyYaw, false)
    }

    /**
     * A standard 2D rotation in the XZ plane; the Y component is left unchanged.
     */
    private fun rotateXZ(v: Vec3, yawRad: Double): Vec3 {
        val cosY = cos(yawRad)
        val sinY = sin(yawRad)
        val rx = v.x * cosY - v.z * sinY
        val rz = v.x * sinY + v.z * cosY
        return Vec3(rx, v.y, rz)
    }

    /**
     * Negating X and Z is the same as a half turn about the vertical axis, and it is applied
     * before the body-yaw rotation.
     */
    private fun convertDccLocalToMinecraftLocal(v: Vec3): Vec3 {
        // DCC 局部坐标转 Minecraft 局部坐标：翻转 X 与 Z
        return Vec3(-v.x, v.y, -v.z)
    }

    private fun normalizeRadians(a: Double): Double {
        var x = a
        while (x <= -PI) x += 2.0 * PI
        while (x > PI) x -= 2.0 * PI
        return x
    }
}
