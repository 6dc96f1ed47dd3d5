/*
 * Rotates a list of spine bones about their Y axis so the upper body turns toward a look direction
 * while the character moves in another direction. onUpdate advances the fade in and fade out of
 * currentBlendWeight each tick. onEvaluate reads the parameters and uses vector mode when both
 * moveDirection and lookDirection are given, otherwise the warpYaw parameter. It scales the
 * resulting degree offset by warpIntensity and the blend weight, then spreads it over the bones by
 * normalized weights. Smoothing state carries across frames, blend times cached in onEvaluate
 * drive later onUpdate calls, a teleport clears the state, and the debug methods snapshot and
 * restore it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.util.math.SpaceConversion
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import kotlin.math.abs

/**
 * ## 姿态翘曲节点
 *
 * 业务：对脊柱骨骼旋转，实现移动方向与视角方向的差异化
 * 核心响应：根据 `moveDirection` 和 `lookDirection` 计算角度差，平滑驱动脊柱扭转，实现带平滑的身体朝向旋转。
 *
 * **参数微调**:
 * - **warpIntensity (0.0 ~ 1.0)**: 整体翘曲强度，默认 1.0，0.0 为不翘曲
 * - **warpBones (String)**: 参与翘曲的骨骼名称列表，逗号分隔，默认 "spine,spine1,spine2"
 * - **blendInTime / blendOutTime (Float)**: 淡入淡出时间，单位秒，默认 0.2/0.2
 * - **rotationInterpSpeed (Float)**: 旋转插值速度系数，默认 10.0，值越大响应越快
 * - **maxRotationRate (Float)**: 最大旋转速率限制，单位度/秒，默认 180.0
 * - **directionChangeThreshold (Float)**: 方向突变阈值，单位度，超过时重置平滑，默认 120.0
 *
 * **传参方式**:
 * - `moveDirection` (Vec3): 移动方向向量，坐标系由 `directionMode` 决定，不归一化不影响结果
 * - `lookDirection` (Vec3): 视线方向向量，坐标系由 `directionMode` 决定，不归一化不影响结果
 * - `warpYaw` (Float): 直接设置期望的翘曲角度（度），作为后备方案，当方向向量缺失时生效
 */
class OrientationWarpNode : NodeInstance() {

    companion object {
        private val logger = LoggerFactory.getLogger(OrientationWarpNode::class.java)

        const val IMPL_ID = "orientation_warp"

        /**
         * Fallback values for the rotationInterpSpeed, maxRotationRate and
         * directionChangeThreshold parameters when the graph does not set them.
         */
        private const val DEFAULT_INTERP_SPEED = 10.0f
        private const val DEFAULT_MAX_ROTATION_RATE = 180.0f  // 度/秒
        private const val DIRECTION_CHANGE_THRESHOLD = 120.0f  // 度
    }

    // 混合权重状态
    private var currentBlendWeight: Float = 0.0f

    // 平滑插值状态
    private var currentWarpAngle: Float = 0.0f
    /**
     * The raw, unconverted move direction from the last successful vector evaluation, used to
     * detect sudden direction changes on the next frame.
     */
    private var previousMoveDirection: Vec3? = null
    private var previousLookDirection: Vec3? = null
    /**
     * When true, the next vector evaluation sets the angle straight to its target instead of
     * smoothing toward it.
     */
    private var isFirstUpdate: Boolean = true

    // 旧版兼容
    private var lastTargetYaw: Float? = null

    // Context 缓存
    private var cachedDeltaTime: Float = 0.05f
    /**
     * These are written by onEvaluate and read by onUpdate, so fades use the values from the
     * latest evaluation, or 0.2 s before the first one.
     */
    private var cachedBlendInTime: Float = 0.2f
    private var cachedBlendOutTime: Float = 0.2f

    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        // Cached for the smoothing in evaluateVectorMode, which has only a GraphContext. It stays
        // at 0.05 if evaluation runs before any update.
        cachedDeltaTime = context.deltaTime

        // 1. 传送边界检测
        if (context.isTeleporting) {
            // The reset sets the blend weight to 1, so the warp applies at full weight right after
            // a teleport instead of fading in.
            resetAllState()
            return
        }

        // 2. 淡出逻辑
        if (!isActive) {
            if (currentBlendWeight > 0.0f) {
                // Weight falls by deltaTime/blendOutTime per tick. With 0.2 s and a 0.05 s tick it
                // drops 0.25 per tick, from 1 to 0 in four ticks. A zero or negative time uses 10
                // per second.
                val blendOutRate = if (cachedBlendOutTime > 0) 1f / cachedBlendOutTime else 10f
                currentBlendWeight = (currentBlendWeight - context.deltaTime * blendOutRate).coerceAtLeast(0f)
            }
            return
        }

        // 3. Master Weight 检查
        val masterW = weight
        // A weight at or below 0.001 deactivates the node. The fade-in below still runs this tick,
        // and the fade-out branch takes over from the next tick.
        isActive = masterW > 0.001f

        // 4. 淡入逻辑
        if (currentBlendWeight < 1.0f) {
            val blendInRate = if (cachedBlendInTime > 0) 1f / cachedBlendInTime else 10f
            currentBlendWeight = (currentBlendWeight + context.deltaTime * blendInRate).coerceAtMost(1f)
        }
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val inputPin = getInput("inputPose")
        val inputRootMotion = inputPin.rootMotion
        // A missing pose yields an empty pose, and root motion falls back to ZERO only in this
        // branch.
        val inputPose = inputPin.pose ?: run {
            logger.warn("输入姿态为空")
            return NodeOutput(PoseData.empty(), inputRootMotion ?: RootMotionData.ZERO)
        }

        // 早期退出：权重极低时直接返回
        if (currentBlendWeight < 0.001f) {
            // The cached blend times are not refreshed on this path, so while the weight stays
            // near zero, onUpdate keeps the last values read.
            return NodeOutput(inputPose, inputRootMotion)
        }

        // 读取配置参数
        val blendInTime = getFloatParameter("blendInTime", 0.2f, context)
        val blendOutTime = getFloatParameter("blendOutTime", 0.2f, context)
        cachedBlendInTime = blendInTime
        cachedBlendOutTime = blendOutTime

        val warpIntensity = getFloatParameter("warpIntensity", 1.0f, context)

        // 解析骨骼名称
        val warpBonesStr = getStringParameter("warpBones", "spine,spine1,spine2", context)
        // Entries are trimmed and empty ones dropped, so " spine , ,spine1" gives [spine, spine1].
        val warpBones = warpBonesStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }

        if (warpIntensity < 0.001f) {
            return NodeOutput(inputPose, inputRootMotion)
        }

        val moveDirection = getVec3Parameter("moveDirection", null, context)
        val lookDirection = getVec3Parameter("lookDirection", null, context)

        // 核心翘曲计算：有方向向量时使用向量模式，否则退回 warpYaw
        val finalYawDelta = if (moveDirection != null && lookDirection != null) {
            // Vector mode is used only when both vectors are present. If just one is given, the
            // code falls back to warpYaw.
            evaluateVectorMode(moveDirection, lookDirection, context)
        } else {
            evaluateLegacyMode(context)
        }

        // 应用权重和强度
        val weightedYawDelta = finalYawDelta * warpIntensity * currentBlendWeight

        // 解析脊椎权重列表
        val spineWeightsStr = getStringParameter("spineWeights", "", context)
        // This list always has one entry per name in warpBones, which keeps the index lookup in
        // applyOrientationWarp aligned.
        val spineWeights = parseSpineWeights(spineWeightsStr, warpBones.size)

        // 应用翘曲
        val warpedPose = applyOrientationWarp(inputPose, warpBones, weightedYawDelta, spineWeights)

        return NodeOutput(warpedPose, inputRootMotion)
    }

    /**
     * 向量模式：支持坐标系选择
     */
    private fun evaluateVectorMode(
        moveDirection: Vec3,
        lookDirection: Vec3,
        context: GraphContext
    ): Float {
        // 坐标系选择，使用WarpingVectorMode枚举
        val directionMode = getEnumParameter(
            "directionMode",
            SpaceConversion.WarpingVectorMode.ACTOR_SPACE,
            context
        )

        val rotationInterpSpeed = getFloatParameter("rotationInterpSpeed", DEFAULT_INTERP_SPEED, context)
        val maxRotationRate = getFloatParameter("maxRotationRate", DEFAULT_MAX_ROTATION_RATE, context)
        val directionChangeThreshold = getFloatParameter("directionChangeThreshold", DIRECTION_CHANGE_THRESHOLD, context)

        // 1. 根据 DirectionMode 转换方向向量到组件空间
        val spaceMoveDir = SpaceConversion.warpingDirectionToComponentSpace(moveDirection, directionMode, context)
        val spaceLookDir = SpaceConversion.warpingDirectionToComponentSpace(lookDirection, directionMode, context)

        // 2. 检查空间方向向量有效性
        if (spaceMoveDir.lengthSqr() < 1e-6 || spaceLookDir.lengthSqr() < 1e-6) {
            // Degenerate vectors keep the last smoothed angle and leave the previous directions
            // and the first-update flag untouched.
            return currentWarpAngle  // 返回上次值维持稳定
        }

        // 3. 方向突变检测（对方向向量求角度差）
        previousMoveDirection?.let { prev ->
            if (prev.lengthSqr() > 1e-6) {
                // The cosine of the angle between this frame's and last frame's raw move vectors.
                // It is clamped before acos so rounding past ±1 cannot produce NaN.
                val dot = (moveDirection.x * prev.x + moveDirection.y * prev.y + moveDirection.z * prev.z) /
                        (moveDirection.length() * prev.length())
                val angleDiff = Math.toDegrees(kotlin.math.acos(dot.coerceIn(-1.0, 1.0))).toFloat()

                if (angleDiff > directionChangeThreshold) {
                    // 方向突变，重置平滑以避免剧烈扭转
                    logger.debug("方向突变检测: angleDiff={}, 重置插值状态", angleDiff)
                    // A turn sharper than the threshold, such as 150° against the default 120°,
                    // makes the next step snap to the new target instead of sweeping across.
                    isFirstUpdate = true
                }
            }
        }

        // 4. 计算扭转角度
        // 角度差 = 视线角度 - 移动角度（组件空间水平面）
        val moveYaw = kotlin.math.atan2(spaceMoveDir.z, spaceMoveDir.x)
        // Yaw is measured in the X–Z plane, so Y components are ignored. A move of (1,0,0) gives 0
        // and a look of (0,0,1) gives 90°.
        val lookYaw = kotlin.math.atan2(spaceLookDir.z, spaceLookDir.x)

        // 角度差：相对于移动方向的脊柱扭转
        // 当移动方向与视线一致时，角度差为0，不产生扭转
        val rawAngleDelta = Math.toDegrees((lookYaw - moveYaw).toDouble()).toFloat()
        // The raw difference spans (-360, 360). For example, 170° − (−170°) = 340° wraps to −20°,
        // the shorter turn.
        val targetAngle = wrapDegrees(rawAngleDelta)

        // 5. 平滑插值
        if (isFirstUpdate) {
            // 首次更新：直接设置，避免从0开始插值
            currentWarpAngle = targetAngle
            isFirstUpdate = false
        } else {
            // 使用带速率限制的平滑插值
            currentWarpAngle = interpToWithRateLimit(
                current = currentWarpAngle,
                target = targetAngle,
                deltaTime = cachedDeltaTime,
                interpSpeed = rotationInterpSpeed,
                maxRate = maxRotationRate
            )
        }

        // 6. 保存状态
        previousMoveDirection = moveDirection
        previousLookDirection = lookDirection

        // Returned in degrees. onEvaluate multiplies it by intensity and blend weight, leaving
        // currentWarpAngle itself unscaled.
        return currentWarpAngle
    }

    /**
     * 旧版模式（向后兼容）：使用 warpYaw
     */
    private fun evaluateLegacyMode(context: GraphContext): Float {
        val warpYawDeg = getFloatParameter("warpYaw", 0.0f, context)

        // 仍然应用平滑过滤以避免突变
        val smoothedYaw = lastTargetYaw?.let { last ->
            lerpAngle(last, warpYawDeg, 0.3f)  // 保守的平滑
        } ?: warpYawDeg

        lastTargetYaw = smoothedYaw

        // 转换为相对身体偏航角
        val currentBodyYaw = context.bodyYawDeg
        // The smoothed yaw is stored in absolute terms, and the body yaw is subtracted only on
        // output, so the result is relative to the current body heading.
        val yawDeltaFromBody = wrapDegrees(smoothedYaw - currentBodyYaw)

        return yawDeltaFromBody
    }

    /**
     * 带速率限制的角度插值
     * @param current 当前角度 (度)
     * @param target 目标角度 (度)
     * @param deltaTime 时间增量 (秒)
     * @param interpSpeed 插值速度系数
     * @param maxRate 最大旋转速率 (度/秒)
     * @return 新角度 (度)
     */
    private fun interpToWithRateLimit(
        current: Float,
        target: Float,
        deltaTime: Float,
        interpSpeed: Float,
        maxRate: Float
    ): Float {
        val delta = wrapDegrees(target - current)
        // Differences under 0.01° snap to the target.
        if (abs(delta) < 0.01f) return target

        // 计算插值步长
        var step = delta * (interpSpeed * deltaTime).coerceIn(0f, 1f)

        // 速率限制
        val maxStep = maxRate * deltaTime
        // The default 180°/s cap at dt 0.05 allows 9° per tick, so the 45° step above is cut to
        // 9°.
        step = step.coerceIn(-maxStep, maxStep)

        return wrapDegrees(current + step)
    }

    /**
     * 应用翘曲到骨骼
     */
    private fun applyOrientationWarp(
        inputPose: PoseData,
        warpBones: List<String>,
        totalYawDelta: Float,
        spineWeights: List<Float>
    ): PoseData {
        // A near-zero offset returns the input pose unchanged, without the metadata flags added
        // below.
        if (warpBones.isEmpty() || abs(totalYawDelta) < 0.01f) {
            return inputPose
        }

        val warpedTransforms = inputPose.boneTransforms.toMutableMap()

        // 使用外部传入的脊椎权重列表进行分配
        warpBones.forEachIndexed { index, boneName ->
            val boneTransform = warpedTransforms[boneName]
            if (boneTransform == null) {
                logger.warn("扭曲骨骼不存在: $boneName")
                // A missing bone's share of the offset is not passed to the other bones, so the
                // total applied rotation shrinks.
                return@forEachIndexed
            }

            // 使用外部权重列表，如果索引超出范围使用默认值
            val boneWeight = if (index < spineWeights.size) spineWeights[index] else (1f / warpBones.size)

            // The degree offset is converted to radians and added to rotation.y, so rotations are
            // treated as radians. A 30° total with weights 0.1 to 0.4 adds 3°, 6°, 9° and 12°.
            val boneYawDelta = Math.toRadians(totalYawDelta.toDouble() * boneWeight)

            val newRotation = Vec3(
                boneTransform.rotation.x,
                boneTransform.rotation.y + boneYawDelta,
                boneTransform.rotation.z
            )

            warpedTransforms[boneName] = KeyAnimData(
                position = boneTransform.position,
                rotation = newRotation,
                scale = boneTransform.scale
            )
        }

        // Only the listed bones change. warpYawDelta in the metadata is the weighted total in
        // degrees.
        return PoseData(
            space = inputPose.space,
            boneTransforms = warpedTransforms,
            metadata = inputPose.metadata + mapOf(
                "orientationWarped" to true,
                "warpYawDelta" to totalYawDelta
            )
        )
    }

    /**
     * 解析脊椎权重字符串
     * @param weightsStr 逗号分隔的权重字符串，如 "0.5,0.3,0.2"
     * @param boneCount 骨骼数量，用于验证权重数量是否匹配
     * @return 权重列表，总和为1.0
     */
    private fun parseSpineWeights(weightsStr: String, boneCount: Int): List<Float> {
        if (weightsStr.isBlank() || boneCount <= 0) {
            // 默认权重：离根越远权重越大（递增）
            return generateDefaultWeights(boneCount)
        }

        // Unparsable entries are dropped, so "0.5,x,0.2" for three bones yields two values and
        // falls back to the defaults below.
        val parts = weightsStr.split(",").mapNotNull { it.trim().toFloatOrNull() }
        if (parts.size != boneCount) {
            logger.warn("spineWeights 数量 (${parts.size}) 与 warpBones 数量 ($boneCount) 不匹配，使用默认权重")
            return generateDefaultWeights(boneCount)
        }

        // 归一化权重
        val sum = parts.sum()
        // Weights are scaled to sum to 1, so "2,1,1" becomes [0.5, 0.25, 0.25]. A sum of 0.01 or
        // less uses the defaults.
        return if (sum > 0.01f) parts.map { it / sum } else generateDefaultWeights(boneCount)
    }

    /**
     * 生成默认权重
     * 策略：离根越远权重越大（递增）
     */
    private fun generateDefaultWeights(boneCount: Int): List<Float> {
        if (boneCount <= 0) return emptyList()

        // 使用归一化递增序列，如 boneCount=3: [0.167, 0.333, 0.5]
        // 这样 spine2(靠近手) 权重最大，spine(靠近脚) 权重最小
        val total = (1..boneCount).sum().toFloat()
        // Entry i gets i divided by the triangular sum. For four bones, the total of 10 gives 0.1,
        // 0.2, 0.3 and 0.4.
        return (1..boneCount).map { it / total }
    }

    /**
     * 角度线性插值
     */
    private fun lerpAngle(from: Float, to: Float, alpha: Float): Float {
        val delta = wrapDegrees(to - from)
        // The result is not wrapped. evaluateLegacyMode wraps only after subtracting the body yaw.
        return from + delta * alpha
    }

    /**
     * 将角度归一化到 [-180, 180]
     */
    private fun wrapDegrees(angle: Float): Float {
        // Kotlin's % keeps the dividend's sign, so −370 gives −10. Exactly ±180 is kept, for
        // example 540 → 180 and −540 → −180.
        var yaw = angle % 360.0f
        if (yaw > 180.0f) yaw -= 360.0f
        if (yaw < -180.0f) yaw += 360.0f
        return yaw
    }

    /**
     * 重置所有状态
     */
    private fun resetAllState() {
        // Clears smoothing so the next evaluation rebuilds the angle from scratch. The cached
        // delta time and blend times are kept.
        currentBlendWeight = 1.0f
        currentWarpAngle = 0.0f
        previousMoveDirection = null
        previousLookDirection = null
        lastTargetYaw = null
        isFirstUpdate = true
    }

    // ==============================
    // 调试支持 (Debug Draw/Edit)
    // ==============================

    override fun getDebugCustomData(): Map<String, Any?> {
        // Vectors are flattened into x/y/z maps, and a missing previous direction appears as null.
        return mapOf(
            "currentWarpAngle" to currentWarpAngle,
            "blendWeight" to currentBlendWeight,
            "isFirstUpdate" to isFirstUpdate,
            "previousMoveDirection" to previousMoveDirection?.let { mapOf("x" to it.x, "y" to it.y, "z" to it.z) },
            "previousLookDirection" to previousLookDirection?.let { mapOf("x" to it.x, "y" to it.y, "z" to it.z) },
            "lastTargetYaw" to lastTargetYaw
        )
    }

    override fun saveDebugState(): Any? {
        return DebugState(
            blendWeight = currentBlendWeight,
            currentWarpAngle = currentWarpAngle,
            previousMoveDirection = previousMoveDirection,
            previousLookDirection = previousLookDirection,
            lastTargetYaw = lastTargetYaw,
            isFirstUpdate = isFirstUpdate
        )
    }

    override fun restoreDebugState(state: Any?) {
        // A state of any other type leaves the node unchanged. Restoring covers only the fields in
        // DebugState, not the cached timing values.
        val debugState = state as? DebugState ?: return
        currentBlendWeight = debugState.blendWeight
        currentWarpAngle = debugState.currentWarpAngle
        previousMoveDirection = debugState.previousMoveDirection
        previousLookDirection = debugState.previousLookDirection
        lastTargetYaw = debugState.lastTargetYaw
        isFirstUpdate = debugState.isFirstUpdate
    }

    private data class DebugState(
        val blendWeight: Float,
        val currentWarpAngle: Float,
        val previousMoveDirection: Vec3?,
        val previousLookDirection: Vec3?,
        val lastTargetYaw: Float?,
        val isFirstUpdate: Boolean
    )
}
