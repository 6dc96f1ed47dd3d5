/*
 * Turns one bone of an incoming pose toward a target point, and passes the rest of the pose and
 * the root motion through unchanged. onEvaluate reads the parameters, converts the target into
 * component space and takes the direction from the bone's component-space position. It then builds
 * a rotation through computeTargetRotation, solveLookAtRotation and applyAngleLimit. That rotation
 * may be eased toward over frames by slerpWithMaxAngle, which uses the step stored by onUpdate and
 * the rotation kept in currentRotation from the last evaluation. The result is blended with the
 * input rotation by alpha and written back as Euler radians.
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
import org.joml.Matrix3f
import org.joml.Quaternionf
import org.joml.Vector3d
import org.joml.Vector3f
import org.slf4j.LoggerFactory
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * LookAtNode - 注视节点
 *
 * 节点语义：
 * - 接收一个输入 Pose，将目标骨骼的旋转方向朝向 targetPosition
 * - 该注视方向会写入目标骨骼的 Rotation（欧拉角，单位：弧度）
 * - 其他骨骼保持不变
 * - RootMotion 直接透传输入节点的输出
 *
 * 输入：
 * - inputPose：输入 Pose
 *
 * 输出：
 * - outputPose：应用注视后的 Pose
 * - rootMotion：不变，原样传递给输出
 *
 * 关键参数（当前签名）：
 * - boneName：要朝向目标的骨骼名（例如 "head"）
 * - targetPosition：目标位置，支持 Vec3 / Vector3f / Vector3d / Map{x,y,z} / List[x,y,z]
 * - targetSpace：目标位置空间（world / component_model / component_bone）
 * - lookAxis：上游骨骼朝向轴（局部空间，默认 (0,0,1)）
 * - upAxis：上游骨骼上向量轴（局部空间，默认 (0,1,0)）
 * - rotationMode：旋转模式（yaw_only / pitch_yaw / full）
 * - maxAngleDeg：最大旋转角度（度）
 * - interpSpeed：插值速度（度/秒，0=瞬间完成）
 * - alpha：最终混合权重（0~1，0=完全使用原输入，1=完全注视）
 *
 */
class LookAtNode : NodeInstance() {

    // 注视更新状态：保存当前帧的注视旋转（用于平滑过渡）
    private var currentRotation: Quaternionf? = null
    // 保存上一帧的时间步长（用于平滑过渡计算）
    private var lastDeltaTime: Float = 1f / 20f // 默认 0.05 秒


    /**
     * onInitialize and onActivate both drop the kept rotation, so the first evaluation afterwards
     * skips easing and lands directly on the target.
     */
    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        // 初始化注视状态
        currentRotation = null
    }

    /**
     * lastDeltaTime keeps 0.05 s until the first update arrives, and onEvaluate reads whatever the
     * latest update stored.
     */
    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        // 保存当前帧的时间步长，供 onEvaluate 使用
        lastDeltaTime = context.deltaTime
    }

    override fun onActivate() {
        super.onActivate()
        // 激活时重置注视状态
        currentRotation = null
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // 读取输入 Pose
        val input = getInputOrNull("inputPose")
        // Without an input pose there is nothing to modify, so an empty pose with zero root motion
        // is returned instead of a pass-through.
        val inputPose = input?.pose ?: run {
            logger.warn("LookAtNode '{}' 输入端口 'inputPose' 为空，返回空姿态", id)
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }

        // RootMotion：直接透传输入节点的输出
        val inputRootMotion = input.rootMotion

        // 读取参数
        val boneName = getStringParameter("boneName", "", context)
        // An empty string is the default, so an unset boneName leaves the pose and root motion as
        // they came in.
        if (boneName.isEmpty()) {
            logger.warn("LookAtNode '{}' boneName 为空，直接透传", id)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        // 解析 targetPosition（支持 Vec3 / Vector3f / Vector3d / Map{x,y,z} / List[x,y,z]）
        val targetPosition = parseVec3Parameter("targetPosition", null, context)
        // targetPosition has a null default, so a value that is absent or unreadable (see
        // parseVec3Parameter) leaves the pose untouched.
        if (targetPosition == null) {
            logger.debug("LookAtNode '{}' targetPosition 为空，直接透传", id)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        // 读取其他参数
        val targetSpaceStr = getStringParameter("targetSpace", "world", context)
        val targetSpace = SpaceConversion.IkVectorSpace.fromString(targetSpaceStr)

        // Both defaults are non-null, and parseVec3Parameter returns either a parsed vector or the
        // default, so these !! never throw.
        val lookAxis = parseVec3Parameter("lookAxis", Vec3(0.0, 0.0, 1.0), context)!!
        val upAxis = parseVec3Parameter("upAxis", Vec3(0.0, 1.0, 0.0), context)!!

        val rotationModeStr = getStringParameter("rotationMode", "pitch_yaw", context)
        val rotationMode = RotationMode.fromString(rotationModeStr)

        // maxAngleDeg and interpSpeed are raised to at least 0 and alpha is clamped into 0..1. A
        // maxAngleDeg of 0 makes applyAngleLimit shrink any rotation over 1e-5 rad to identity,
        // and an interpSpeed of 0 turns easing off.
        val maxAngleDeg = getFloatParameter("maxAngleDeg", 90.0f, context).coerceAtLeast(0.0f)
        val interpSpeed = getFloatParameter("interpSpeed", 0.0f, context).coerceAtLeast(0.0f)
        val alpha = getFloatParameter("alpha", 1.0f, context).coerceIn(0.0f, 1.0f)

        // 如果 alpha 为 0，直接返回输入 Pose（无注视）
        if (alpha <= 0.0f) {
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        // 获取模型
        val model = context.modelController.model?.origin ?: run {
            logger.warn("LookAtNode '{}' 无法获取模型，直接透传", id)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        // 读取目标骨骼的输入姿态
        val originalTransform = inputPose.getBoneTransform(boneName) ?: KeyAnimData()

        // 第一步：转换目标位置到组件空间（COMPONENT_MODEL）
        val targetComponentPos = SpaceConversion.positionToComponentSpace(
            position = targetPosition,
            sourceSpace = targetSpace,
            animatable = context.animatable,
            pose = inputPose,
            model = model,
            referenceBone = boneName
        )

        // 第二步：转换骨骼 Pose 到组件空间，获取骨骼在组件空间中的位置
        val inputPoseComponent = inputPose.toComponentSpace(model)
        // The bone position comes from the component-space copy of the pose, but the rotation is
        // read from and written into the input pose's own transform. A missing bone falls back to
        // a default KeyAnimData in both places.
        val boneTransformComponent = inputPoseComponent.getBoneTransform(boneName) ?: KeyAnimData()
        val bonePosComponent = boneTransformComponent.position

        // 第三步：计算从骨骼到目标的方向向量
        val toTarget = targetComponentPos.subtract(bonePosComponent)
        // A squared length under 1e-8 means a distance under 1e-4, which is too short to give a
        // direction. The pose passes through and currentRotation is left as it was.
        if (toTarget.lengthSqr() < 1e-8) {
            // 目标位于骨骼原点，无法确定方向
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        val targetDir = toTarget.normalize()

        // 第四步：计算目标旋转（直接使用组件空间的目标方向）
        val targetRotation = computeTargetRotation(
            targetDir, lookAxis, upAxis, rotationMode, originalTransform.rotation, maxAngleDeg
        )

        // 应用插值（如果启用）
        val interpolatedRotation = if (interpSpeed > 0.0f && currentRotation != null) {
            // 使用保存的时间步长进行平滑过渡
            val maxDeltaAngle = (interpSpeed * lastDeltaTime * DEG_TO_RAD).toFloat()
            // Example: interpSpeed 180 deg/s with a step of 0.05 s gives 9°, about 0.157 rad, as
            // the most the kept rotation may turn this frame. With no kept rotation yet, the
            // target is used directly.
            slerpWithMaxAngle(currentRotation!!, targetRotation, maxDeltaAngle)
        } else {
            targetRotation
        }

        // 更新当前旋转
        currentRotation = interpolatedRotation

        // 应用 alpha 权重：插值原始旋转和目标旋转
        val finalRotation = if (alpha >= 1.0f) {
            // currentRotation holds the eased rotation from before the alpha blend, so next
            // frame's easing continues from the full look-at rotation and not from the blended
            // one.
            quaternionToEuler(interpolatedRotation)
        } else {
            // 将原始旋转转换为四元数
            val originalQuat = eulerToQuaternion(originalTransform.rotation)
            // 在四元数空间中插值
            val blendedQuat = Quaternionf()
            // The blend runs in quaternion space from the input bone rotation: alpha 0.5 lands
            // halfway along the arc between the two. Alpha 0 never reaches here because of the
            // early return.
            originalQuat.slerp(interpolatedRotation, alpha, blendedQuat)
            quaternionToEuler(blendedQuat)
        }

        // copy replaces only rotation, so the position and other fields of the bone transform are
        // kept, and withBoneTransform changes just this one bone.
        val modifiedTransform = originalTransform.copy(rotation = finalRotation)
        val finalPose = inputPose.withBoneTransform(boneName, modifiedTransform)

        // 返回结果：输出更新后的 Pose，RootMotion 保持不变
        return NodeOutput.fromPoseWithRootMotionSource(finalPose, inputRootMotion, input)
    }

    /**
     * 计算目标旋转（用于插值）
     */
    private fun computeTargetRotation(
        targetDir: Vec3,
        lookAxis: Vec3,
        upAxis: Vec3,
        rotationMode: RotationMode,
        originalRotation: Vec3,
        maxAngleDeg: Float
    ): Quaternionf {
        // 目标方向（组件空间）
        val targetDirInBoneSpace = Vector3f(targetDir.x.toFloat(), targetDir.y.toFloat(), targetDir.z.toFloat())

        // 转换轴向量
        val lookAxisF = Vector3f(lookAxis.x.toFloat(), lookAxis.y.toFloat(), lookAxis.z.toFloat()).normalize()
        val upAxisF = Vector3f(upAxis.x.toFloat(), upAxis.y.toFloat(), upAxis.z.toFloat()).normalize()

        // 根据旋转模式限制旋转轴
        val restrictedDir = when (rotationMode) {
            // YAW_ONLY drops the component-space Y part: (0.6, 0.8, 0) becomes (0.6, 0, 0), which
            // normalizes to (1, 0, 0).
            RotationMode.YAW_ONLY -> {
                // 仅 Yaw：忽略 Y 分量，只在 XZ 平面旋转
                Vector3f(targetDirInBoneSpace.x, 0.0f, targetDirInBoneSpace.z)
            }
            RotationMode.PITCH_YAW, RotationMode.FULL -> {
                // 完整旋转
                targetDirInBoneSpace
            }
        }

        // In YAW_ONLY, a target straight above or below leaves nothing in the XZ plane. The input
        // rotation is then returned as a quaternion, and the angle limit is not applied.
        if (restrictedDir.lengthSquared() < 1e-6f) {
            // 受限后方向为零，返回原始旋转
            return eulerToQuaternion(originalRotation)
        }

        restrictedDir.normalize()

        // 计算目标旋转四元数
        val targetRotation = solveLookAtRotation(
            lookAxisF, upAxisF, restrictedDir, rotationMode
        )

        // 应用角度限制
        return applyAngleLimit(targetRotation, maxAngleDeg)
    }

    /**
     * 求解注视旋转：将 lookAxis 对齐到 targetDir
     */
    private fun solveLookAtRotation(
        lookAxis: Vector3f,
        upAxis: Vector3f,
        targetDir: Vector3f,
        rotationMode: RotationMode
    ): Quaternionf {
        // The reference frame is right = up × forward, then up recomputed as forward × right, so
        // upAxis need not be exactly perpendicular to lookAxis. The defaults (0,0,1) and (0,1,0)
        // give right (1,0,0) and up (0,1,0), the identity frame.
        val forward = Vector3f(lookAxis).normalize()
        val right = Vector3f(upAxis).cross(forward).normalize()
        val upAdjusted = Vector3f(forward).cross(right).normalize()

        if (right.lengthSquared() < 1e-6f) {
            // 轴向量平行
            return Quaternionf().rotationTo(lookAxis, targetDir)
        }

        val targetForward = Vector3f(targetDir).normalize()

        // 根据旋转模式构建目标坐标系
        val targetRight: Vector3f
        val targetUp: Vector3f

        when (rotationMode) {
            RotationMode.YAW_ONLY -> {
                // 仅 Yaw：以 world up 作为 yaw 轴
                // 使用 world up 来确定 right 向量
                val worldUp = Vector3f(0.0f, 1.0f, 0.0f)
                targetRight = Vector3f(worldUp).cross(targetForward)
                if (targetRight.lengthSquared() < 1e-6f) {
                    // 目标方向几乎平行于 up，使用默认 up
                    val defaultUp = Vector3f(upAxis)
                    targetRight.set(defaultUp).cross(targetForward).normalize()
                } else {
                    targetRight.normalize()
                }
            }
            // Using the fixed world up keeps the target frame upright. For example, forward
            // (1,0,0) gives right = (0,1,0)×(1,0,0) = (0,0,-1) and up = forward × right = (0,1,0),
            // which is a 90° turn about Y from the default frame.
            RotationMode.PITCH_YAW -> {
                // Pitch + Yaw：始终向上
                val worldUp = Vector3f(0.0f, 1.0f, 0.0f)
                targetRight = Vector3f(worldUp).cross(targetForward)
                if (targetRight.lengthSquared() < 1e-6f) {
                    // 目标方向平行于 up，使用默认 up
                    val defaultUp = Vector3f(upAxis)
                    targetRight.set(defaultUp).cross(targetForward)
                } else {
                    targetRight.normalize()
                }
            }
            // FULL builds the frame from upAxis instead of world up; with the default upAxis
            // (0,1,0) this produces the same frame as PITCH_YAW.
            RotationMode.FULL -> {
                // 完整旋转：使用参考 up
                val defaultUp = Vector3f(upAxis)
                targetRight = Vector3f(defaultUp).cross(targetForward)
            }
        }

        // 确保 right 向量有效
        if (targetRight.lengthSquared() < 1e-6f) {
            // 如果 right 退化，回退到简单旋转
            return Quaternionf().rotationTo(lookAxis, targetDir)
        }

        // targetRight is normalized here because the PITCH_YAW fallback and the FULL branch leave
        // it unnormalized.
        targetRight.normalize()
        targetUp = Vector3f(targetForward).cross(targetRight).normalize()

        // 从两个坐标系构建旋转矩阵
        // 参考坐标系（lookAxis 坐标系）
        val refMatrix = Matrix3f(
            right.x, right.y, right.z,
            upAdjusted.x, upAdjusted.y, upAdjusted.z,
            forward.x, forward.y, forward.z
        )

        // 目标坐标系（targetDir 坐标系）
        val targetMatrix = Matrix3f(
            targetRight.x, targetRight.y, targetRight.z,
            targetUp.x, targetUp.y, targetUp.z,
            targetForward.x, targetForward.y, targetForward.z
        )

        // 计算从 ref 到 target 的旋转：R_target * R_ref^(-1)
        val refMatrixInv = Matrix3f(refMatrix).invert()
        // JOML's nine-float Matrix3f constructor fills columns, so each matrix has right, up and
        // forward as its columns. targetMatrix times the inverse of refMatrix maps each reference
        // axis onto the matching target axis, which carries lookAxis onto targetDir. With the
        // identity reference, the result is targetMatrix itself.
        val rotationMatrix = Matrix3f(targetMatrix).mul(refMatrixInv)

        val q = Quaternionf()
        // setFromNormalized expects an orthonormal matrix, which these frames give because they
        // are built from unit cross products. normalize then removes rounding drift.
        q.setFromNormalized(rotationMatrix)
        q.normalize()

        return q
    }

    /**
     * 应用角度限制
     */
    private fun applyAngleLimit(rotation: Quaternionf, maxAngleDeg: Float): Quaternionf {
        // This reads the rotation angle from w alone, as 2·acos(w). A negative w is flipped first,
        // so the angle is the shorter way round, at most π.
        val q = if (rotation.w < 0.0f) Quaternionf(-rotation.x, -rotation.y, -rotation.z, -rotation.w) else rotation
        val angle = 2.0f * Math.acos(q.w.coerceIn(-1.0f, 1.0f).toDouble()).toFloat()
        val maxAngleRad = (maxAngleDeg * DEG_TO_RAD).toFloat()

        // Example: a 120° rotation with maxAngleDeg 90 keeps its axis and is rebuilt at 90°,
        // giving w = cos 45° ≈ 0.707. A rotation under the limit or under 1e-5 rad is returned as
        // the same object, not a copy.
        if (angle <= maxAngleRad || angle <= 1e-5f) {
            return rotation
        }

        // 提取旋转轴
        val axis = Vector3f(q.x, q.y, q.z)
        if (axis.lengthSquared() <= 1e-6f) {
            return rotation
        }
        axis.normalize()

        // 重新构造限制后的四元数
        val halfAngle = maxAngleRad * 0.5f
        // The rebuilt quaternion uses the axis of the sign-flipped q, and because maxAngleRad <
        // angle ≤ π here, its w is always positive.
        return Quaternionf(
            axis.x * sin(halfAngle),
            axis.y * sin(halfAngle),
            axis.z * sin(halfAngle),
            // 四元数 w 分量为 cos(angle/2)，半角为 maxAngleRad*0.5
            cos(halfAngle)
        )
    }

    /**
     * 使用最大角度限制的球面线性插值（slerp）
     */
    private fun slerpWithMaxAngle(from: Quaternionf, to: Quaternionf, maxDeltaRad: Float): Quaternionf {
        // 计算角度差
        val dot = (from.x * to.x + from.y * to.y + from.z * to.z + from.w * to.w).coerceIn(-1.0f, 1.0f)
        // Taking the absolute dot treats q and -q as the same orientation, so angle is the shorter
        // arc between them, from 0 to π.
        val angle = 2.0f * Math.acos(dot.absoluteValue.toDouble()).toFloat()

        // 如果角度差小于最大角度或接近0，直接使用目标旋转
        if (angle <= maxDeltaRad || angle < 1e-5f) {
            // A new quaternion is returned, so the value kept in currentRotation is never the same
            // object as the target passed in.
            return Quaternionf(to)
        }

        // 计算插值因子：确保不超过最大角度
        val t = maxDeltaRad / angle

        // 进行球面线性插值
        val result = Quaternionf()
        // t is the fraction of the arc that fits in one step: an arc of 0.6 rad with a 0.157 rad
        // step gives t ≈ 0.26, so the gap closes on about the fourth frame.
        from.slerp(to, t, result)
        return result
    }

    /**
     * 将欧拉角（弧度，ZYX顺序）转换为四元数
     */
    private fun eulerToQuaternion(euler: Vec3): Quaternionf {
        // The angles are read in the pose's Z-Y-X order, rotateZYX(z, y, x), the order
        // quaternionToEuler writes back. Both the alpha blend and the "no direction" fallback go
        // through this function.
        return Quaternionf().rotateZYX(euler.z.toFloat(), euler.y.toFloat(), euler.x.toFloat())
    }

    /**
     * 将四元数转换为欧拉角（弧度，ZYX顺序）
     */
    private fun quaternionToEuler(q: Quaternionf): Vec3 {
        // 计算 X 轴旋转（pitch）
        val sinr_cosp = 2.0 * (q.w * q.x + q.y * q.z)
        val cosr_cosp = 1.0 - 2.0 * (q.x * q.x + q.y * q.y)
        // These formulas undo the Z-Y-X product built by eulerToQuaternion, so x, y and z come
        // back in the same Vec3 slots they were read from.
        val x = atan2(sinr_cosp, cosr_cosp)

        // 计算 Y 轴旋转（yaw）
        val sinp = 2.0 * (q.w * q.y - q.z * q.x)
        // Rounding can push sinp slightly past ±1. At that pole the middle angle is set to ±π/2,
        // which avoids a NaN from asin.
        val y = if (sinp.absoluteValue >= 1.0) {
            // Gimbal lock：使用 ±90 度
            Math.copySign(Math.PI / 2.0, sinp)
        } else {
            kotlin.math.asin(sinp)
        }

        // 计算 Z 轴旋转（roll）
        val siny_cosp = 2.0 * (q.w * q.z + q.x * q.y)
        val cosy_cosp = 1.0 - 2.0 * (q.y * q.y + q.z * q.z)
        val z = atan2(siny_cosp, cosy_cosp)

        return Vec3(x, y, z)
    }

    /**
     * 解析 Vec3 参数（保持默认值并尽力解析）
     */
    private fun parseVec3Parameter(name: String, defaultValue: Vec3?, context: GraphContext): Vec3? {
        // An absent parameter gives the default, so targetPosition yields null and the two axes
        // get their fixed vectors.
        val raw = getParameter(name, context) ?: return defaultValue

        return when (raw) {
            is Vec3 -> raw
            is Vector3f -> Vec3(raw.x.toDouble(), raw.y.toDouble(), raw.z.toDouble())
            is Vector3d -> Vec3(raw.x, raw.y, raw.z)
            is List<*> -> {
                // Only the first three items are read and any extra items are ignored. Each must
                // already be a Number: [1, 2.5, 3] gives (1.0, 2.5, 3.0), while a string such as
                // "1" makes the whole vector fall back to the default.
                if (raw.size >= 3) {
                    val x = (raw[0] as? Number)?.toDouble() ?: return defaultValue
                    val y = (raw[1] as? Number)?.toDouble() ?: return defaultValue
                    val z = (raw[2] as? Number)?.toDouble() ?: return defaultValue
                    Vec3(x, y, z)
                } else {
                    defaultValue
                }
            }
            is Map<*, *> -> {
                // 先取小写键，缺失时取大写键
                val x = (raw["x"] as? Number)?.toDouble() ?: (raw["X"] as? Number)?.toDouble() ?: return defaultValue
                // As with lists, a component that is missing or not a Number under either key
                // returns the default for the whole vector.
                val y = (raw["y"] as? Number)?.toDouble() ?: (raw["Y"] as? Number)?.toDouble() ?: return defaultValue
                val z = (raw["z"] as? Number)?.toDouble() ?: (raw["Z"] as? Number)?.toDouble() ?: return defaultValue
                Vec3(x, y, z)
            }
            else -> defaultValue
        }
    }

    /**
     * Reports the kept easing rotation as x, y, z, w (null when none exists yet), together with
     * the last step length.
     */
    override fun getDebugCustomData(): Map<String, Any?> {
        val rotation = currentRotation?.let { q ->
            mapOf(
                "x" to q.x,
                "y" to q.y,
                "z" to q.z,
                "w" to q.w
            )
        }
        return mapOf(
            "hasRotation" to (currentRotation != null),
            "currentRotation" to rotation,
            "lastDeltaTime" to lastDeltaTime
        )
    }

    /**
     * The array holds x, y, z, w in that order, which restoreDebugState reads back; with no kept
     * rotation the saved state is null.
     */
    override fun saveDebugState(): Any? {
        return currentRotation?.let { floatArrayOf(it.x, it.y, it.z, it.w) }
    }

    override fun restoreDebugState(state: Any?) {
        val arr = state as? FloatArray
        // Anything other than a FloatArray of at least four values clears the kept rotation, so
        // the next evaluation jumps straight to its target.
        currentRotation = if (arr != null && arr.size >= 4) {
            Quaternionf(arr[0], arr[1], arr[2], arr[3])
        } else {
            null
        }
    }

    companion object {
        const val IMPL_ID = "sparkcore:look_at"
        private val logger = LoggerFactory.getLogger(LookAtNode::class.java)
        /**
         * DEG_TO_RAD is a Double, so products with it are converted back to Float at each call
         * site.
         */
        private const val DEG_TO_RAD = Math.PI / 180.0
        private const val RAD_TO_DEG = 180.0 / Math.PI
    }

    /**
     * 旋转模式
     */
    enum class RotationMode {
        YAW_ONLY,    // 仅允许 Yaw（水平旋转）
        PITCH_YAW,   // 允许 Pitch + Yaw（立体旋转，但始终向上）
        FULL;        // 完整旋转（包括 Roll）

        companion object {
            /**
             * 从参数字符串解析旋转模式
             */
            fun fromString(s: String): RotationMode {
                // Matching is case-insensitive through lowercase, so "FULL" and "full" both select
                // FULL. Any unknown text gives PITCH_YAW, the same as the parameter's default.
                return when (s.lowercase()) {
                    "yaw_only" -> YAW_ONLY
                    "pitch_yaw" -> PITCH_YAW
                    "full" -> FULL
                    else -> PITCH_YAW // 默认模式
                }
            }
        }
    }
}
