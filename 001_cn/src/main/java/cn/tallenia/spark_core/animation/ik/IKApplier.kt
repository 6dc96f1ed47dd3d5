/*
 * Moves IK results into bone poses in both directions: it loads a pose into a Caliko FABRIK chain
 * before solving, and writes the solved result back as a pose afterwards. syncChainFromPose sets
 * the chain's base and each bone's start and end from the pose's pivot positions. Those come from
 * IKSpaceSolver component transforms, or else from model pivot plus position offset. After the
 * solve, applyIKResultToPoseData reads the chain bones' start and end locations. It turns each
 * segment direction into a quaternion correction on the bone's Euler rotation and blends by
 * influence, using a dedicated per-bone path for two-bone chains. applySolvedPivotsToLocalPose
 * instead takes a plain list of solved pivots, builds component-space target matrices and hands
 * them to ComponentSpacePoseApplier. The object's only state is its logger and a constant axis.
 */
package cn.tallenia.spark_core.animation.ik

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.sqrt

/**
 * IK求解结果应用与同步。
 *
 * ## 写回契约
 * - [applySolvedPivotsToLocalPose]：pivot 空间 → component 空间 → 逐骨写回 local pose
 * - [applyIKResultToPoseData]：Caliko IK 求解结果写回
 * - [syncChainFromPose]：将 PoseData 同步到 IK Chain 状态
 *
 * ## Two-bone IK 路径
 * [applyTwoBoneIKResult] 中三槽 IK 链（root/mid/end）直接逐骨写回 local KeyAnimData，
 * **未**调用 [ComponentSpacePoseApplier.apply]。
 */
object IKApplier {
    /**
     * Used only by the LOCAL-space guard in applySolvedPivotsToLocalPose.
     */
    private val logger: Logger = LoggerFactory.getLogger(IKApplier::class.java)

    /**
     * 参考轴 (0, 1, 0)。
     */
    private val REF_AXIS = Vector3f(0f, 1f, 0f)

    /**
     * 将 solvedPivots（pivot 空间）通过 component 空间写回为 local PoseData。
     *
     * 算法：
     * 1. [IKSpaceSolver.computeChainGlobalTransforms] 计算链骨组的 component 空间绝对 transform（JOML）
     * 2. 构造组件 target：位置用 solvedPivots；rotation 用 solvedPivots 方向推导 → [ComponentBoneTarget]
     * 3. [ComponentSpacePoseApplier.apply] 写回
     *
     * space guard：pose 必须是 LOCAL 空间，否则 warn 返回（不修改）。
     *
     * @param inputPose 原始 PoseData（LOCAL 空间）
     * @param bonePathNames 链骨骼名列表（只处理前 min(bonePathNames.size, solvedPivots.size) 个）
     * @param solvedPivots caliko 求解后的 pivot 列表（正顺序，pivot 空间）
     * @param model 骨骼模型
     * @param influence 影响量 [0, 1]
     * @param applyPositions 是否应用关节位置（false 时 pivotPosition 保持原始）
     * @return result PoseData；
     *   影响量≤0、列表为空或 space 错误时返回 inputPose
     */
    fun applySolvedPivotsToLocalPose(
        inputPose: PoseData,
        bonePathNames: List<String>,
        solvedPivots: List<Vec3>,
        model: OModel,
        influence: Float,
        applyPositions: Boolean = true
    ): PoseData {
        // Out-of-range influence is clamped first, so 1.5 behaves as 1 and -0.2 becomes 0, which
        // returns inputPose unchanged.
        val clampedInfluence = influence.coerceIn(0f, 1f)
        if (clampedInfluence <= 0f || bonePathNames.isEmpty() || solvedPivots.isEmpty()) {
            return inputPose
        }

        // space guard：required LOCAL
        if (inputPose.space != PoseSpace.LOCAL) {
            // A non-LOCAL pose is not converted; the warning is logged and the caller gets its
            // input back.
            logger.warn(
                "[IKApplier] solved-pivot writeback expected LOCAL pose, got {}; bones={}",
                inputPose.space,
                bonePathNames
            )
            return inputPose
        }

        // Extra names or pivots are ignored: 4 names and 3 pivots give count 3, and the fourth
        // bone gets no target.
        val count = min(bonePathNames.size, solvedPivots.size)
        if (count <= 0) return inputPose

        // Truncating keeps index i aligned across boneNames, componentTransforms and solvedPivots.
        val boneNames = bonePathNames.take(count)

        // 1. 计算链骨组的 component 空间绝对 transform（JOML）
        val (componentTransforms, _) = IKSpaceSolver.computeChainGlobalTransforms(inputPose, boneNames, model)

        // 2. 构建 component 空间 targets
        val componentTargets = mutableListOf<ComponentBoneTarget>()
        // A bone missing from the model, or one with no component transform, is skipped and
        // contributes no target.
        for (i in 0 until count) {
            val boneName = boneNames[i]
            val bone = model.getBone(boneName) ?: continue
            val originalComp = componentTransforms.getOrNull(i) ?: continue

            // 目标 component pivot 位置（pivot 空间 solvedPivots）
            val solvedPivot = if (applyPositions) solvedPivots[i] else originalComp.pivotPosition

            // 构建目标 component 矩阵：
            // 位置 = solvedPivot；rotation = IK 方向推导
            val targetComponentWorld: Matrix4f? = if (i < count - 1) {
                // The new direction is the solved segment from this pivot to the next. For
                // example, pivots (0,0,0) and (0,2,0) give (0,2,0). This direction comes from
                // solvedPivots even when applyPositions is false, so the rotation still follows
                // the solve while the position stays original.
                val nextPivot = solvedPivots.getOrNull(i + 1)
                val newDir = nextPivot?.subtract(solvedPivots[i])
                // A squared length of 1e-12 or less, meaning a segment shorter than 1e-6, counts
                // as no direction and falls back to a position-only target.
                if (newDir != null && newDir.lengthSqr() > 1e-12) {
                    // originalDir is null when the next bone has no component transform; the
                    // builder receives it as null.
                    val originalDir = componentTransforms.getOrNull(i + 1)?.let {
                        it.pivotPosition.subtract(originalComp.pivotPosition)
                    }
                    IKSpaceSolver.buildTargetMatrixFromPositionAndDeltaDirection(
                        targetPivotPos = solvedPivot,
                        originalDirection = originalDir,
                        targetDirection = newDir,
                        originalWorld = originalComp.worldMatrix,
                        bone = bone
                    )
                } else {
                    // 无方向信息：仅位移，rotation 保持原始
                    IKSpaceSolver.buildTargetMatrixFromPosition(
                        targetPivotPos = solvedPivot,
                        originalWorld = originalComp.worldMatrix,
                        bone = bone
                    )
                }
            } else {
                // 末端点：仅位置
                if (applyPositions) {
                    // The last bone has no following pivot, so only its position can change. When
                    // applyPositions is false it gets no target at all.
                    IKSpaceSolver.buildTargetMatrixFromPosition(
                        targetPivotPos = solvedPivot,
                        originalWorld = originalComp.worldMatrix,
                        bone = bone
                    )
                } else null
            }

            // A null target can only come from the end bone with applyPositions false.
            if (targetComponentWorld != null) {
                componentTargets += ComponentBoneTarget(
                    boneName = boneName,
                    worldMatrix = targetComponentWorld
                )
            }
        }

        // 3. 委托 ComponentSpacePoseApplier
        return ComponentSpacePoseApplier.apply(
            inputPose = inputPose,
            targets = componentTargets,
            alpha = clampedInfluence,
            model = model,
            applyPositions = applyPositions
        )
    }

    /**
     * 将IK求解结果应用到PoseData中。
     * 
     * IK求解后pivot会移动，需要重新计算骨骼的旋转：
     * 使用骨骼的pivot到子骨骼pivot的方向，求出从bind pose方向到求解后方向的旋转增量，
     * 并叠加到原始旋转上。
     * 
     * @param inputPose 输入的PoseData
     * @param chain 已执行IK求解的链
     * @param definition IK链定义
     * @param model 骨骼模型
     * @return 应用IK结果后的PoseData
     */
    fun applyIKResultToPoseData(
        inputPose: PoseData,
        chain: FabrikChain3D,
        definition: IKChainDefinition,
        model: OModel
    ): PoseData {
        // Influence comes from the chain definition and is clamped to [0, 1]; zero influence or an
        // empty chain returns the input as is.
        val influence = definition.influence.coerceIn(0f, 1f)
        if (influence <= 0f || chain.numBones == 0) {
            return inputPose
        }
        
        // Writes go into a new map, so the input pose's own map is not modified.
        val newTransforms = inputPose.boneTransforms.toMutableMap()
        val bonePathNames = definition.bonePathNames
        
        // 两骨骼链走专用路径：逐骨写回旋转与位置偏移
        if (chain.numBones == 2 && bonePathNames.size >= 3) {
            // The two-bone path needs at least three names. It returns its own result, so the map
            // built above is not used in that case.
            return applyTwoBoneIKResult(inputPose, chain, definition, model, influence)
        }
        
        // 通用路径：使用从bind pose到solved direction的四元数旋转
        val bindPoseDirections = computeBindPoseDirections(bonePathNames, model)
        
        // General path: each solved chain bone is matched to the pose by its name. Unnamed bones,
        // and bones whose names are not in bonePathNames, are skipped.
        for (i in 0 until chain.numBones) {
            val bone = chain.getBone(i)
            val boneName = bone.name ?: continue
            
            // 检查骨骼名是否在我们的骨骼名列表中
            if (!bonePathNames.contains(boneName)) continue
            
            // Unlike the two-bone path, a bone absent from the input pose gets no new entry here.
            val originalTransform = newTransforms[boneName] ?: continue
            
            // 从IK链中获取求解后的pivot位置
            val startPos = bone.startLocation
            val endPos = bone.endLocation
            
            // The solved direction runs from the FABRIK bone's start to its end; segments whose
            // squared length is 1e-8 or less are skipped.
            val solvedDir = computeNormalizedDirection(
                startPos.x.toDouble(), startPos.y.toDouble(), startPos.z.toDouble(),
                endPos.x.toDouble(), endPos.y.toDouble(), endPos.z.toDouble()
            ) ?: continue
            
            // The last name in the path has no bind-pose direction entry, so such a bone keeps its
            // original rotation.
            val bindPoseDir = bindPoseDirections[boneName]
            
            val newRotationVec = if (bindPoseDir != null) {
                // 从bind pose方向到solved方向的四元数旋转
                computeRotationFromBindPoseQuaternion(bindPoseDir, solvedDir, originalTransform.rotation)
            } else {
                originalTransform.rotation
            }
            
            // At full influence the correction is used directly. Otherwise it is slerped, so 0.5
            // gives the orientation halfway between the original and corrected rotations.
            val finalRotation = if (influence >= 1.0f) {
                newRotationVec
            } else {
                lerpRotation(originalTransform.rotation, newRotationVec, influence.toDouble())
            }
            
            // Only rotation changes in the general path; position offsets are left as they were.
            newTransforms[boneName] = originalTransform.copy(rotation = finalRotation)
        }
        
        return inputPose.copy(boneTransforms = newTransforms)
    }
    
    /**
     * 对于两骨骼链（如肩膀链、腿部链），逐骨计算每个骨骼的旋转与位置偏移。
     * 
     * 骨骼链结构：
     *   bonePathNames[0] = 根骨骼（如 LeftShoulder）
     *   bonePathNames[1] = 中间骨骼（如 LeftArm）
     *   bonePathNames[2] = 末端骨骼（如 LeftForeArm）
     * 
     * FABRIK解析后我们有三个关键pivot位置：
     *   rootPos（第一个骨骼的startLocation）
     *   midPos（第一个骨骼的endLocation = 第二个骨骼的startLocation）
     *   endPos（第二个骨骼的endLocation）
     * 
     * 方法：
     *   根骨骼的新旋转由bind pose方向(midPivot - rootPivot)到(midPos - rootPos)的旋转增量得到
     *   中间骨骼的新旋转由bind pose方向(endPivot - midPivot)到(endPos - midPos)的旋转增量得到
     * 
     * 旋转通过四元数 slerp 插值、位置通过线性插值按影响量混合。
     */
    private fun applyTwoBoneIKResult(
        inputPose: PoseData,
        chain: FabrikChain3D,
        definition: IKChainDefinition,
        model: OModel,
        influence: Float
    ): PoseData {
        // Map copy; the input pose's own map stays unmodified.
        val newTransforms = inputPose.boneTransforms.toMutableMap()
        val bonePathNames = definition.bonePathNames
        
        // Only the first three names are used; any further names are ignored.
        val rootBoneName = bonePathNames.getOrNull(0) ?: return inputPose
        val midBoneName = bonePathNames.getOrNull(1) ?: return inputPose
        val endBoneName = bonePathNames.getOrNull(2) ?: return inputPose
        
        // If any of the three bones is missing from the model, the whole two-bone write-back is
        // abandoned and the input is returned.
        val rootBone = model.getBone(rootBoneName) ?: return inputPose
        val midBone = model.getBone(midBoneName) ?: return inputPose
        val endBone = model.getBone(endBoneName) ?: return inputPose
        
        // A bone absent from the pose starts from a default-constructed KeyAnimData and is still
        // written into the result.
        val rootTransform = newTransforms[rootBoneName] ?: KeyAnimData()
        val midTransform = newTransforms[midBoneName] ?: KeyAnimData()
        val endTransform = newTransforms[endBoneName] ?: KeyAnimData()
        
        // 从IK链获取求解后的pivot位置
        val ikBone0 = chain.getBone(0)
        val ikBone1 = chain.getBone(1)
        // The mid position is read from bone 0's end rather than bone 1's start.
        val rootPos = ikBone0.startLocation // IK求解后的根pivot位置
        val midPos = ikBone0.endLocation    // IK求解后的中间pivot位置
        val endPos = ikBone1.endLocation    // IK求解后的末端pivot位置
        
        // === 根骨骼旋转计算 ===
        // 原始方向：根骨骼pivot → 中间骨骼pivot
        val rootOrigDir = computeNormalizedDirection(
            rootBone.pivot.x, rootBone.pivot.y, rootBone.pivot.z,
            midBone.pivot.x, midBone.pivot.y, midBone.pivot.z
        )
        // 新方向：根骨骼优化后pivot → 中间骨骼优化后pivot
        val rootNewDir = computeNormalizedDirection(
            rootPos.x.toDouble(), rootPos.y.toDouble(), rootPos.z.toDouble(),
            midPos.x.toDouble(), midPos.y.toDouble(), midPos.z.toDouble()
        )
        
        // If either direction is degenerate (squared length 1e-8 or less), the rotation is kept
        // unchanged.
        val rootNewRotation = if (rootOrigDir != null && rootNewDir != null) {
            computeRotationFromBindPoseQuaternion(rootOrigDir, rootNewDir, rootTransform.rotation)
        } else {
            rootTransform.rotation
        }
        
        // 更新根骨骼位置偏移（如果pivot移动了）
        val rootNewPosition = Vec3(
            rootPos.x - rootBone.pivot.x,
            rootPos.y - rootBone.pivot.y,
            rootPos.z - rootBone.pivot.z
        )
        
        // Rotations blend by quaternion slerp, while positions blend linearly from the current
        // offset toward the new one.
        val rootFinalRotation = if (influence >= 1.0f) rootNewRotation else lerpRotation(rootTransform.rotation, rootNewRotation, influence.toDouble())
        val rootFinalPosition = if (influence >= 1.0f) rootNewPosition else rootTransform.position.lerp(rootNewPosition, influence.toDouble())
        newTransforms[rootBoneName] = rootTransform.copy(
            rotation = rootFinalRotation,
            position = rootFinalPosition
        )
        
        // === 中间骨骼旋转计算 ===
        // 原始方向：中间骨骼pivot → 末端骨骼pivot
        val midOrigDir = computeNormalizedDirection(
            midBone.pivot.x, midBone.pivot.y, midBone.pivot.z,
            endBone.pivot.x, endBone.pivot.y, endBone.pivot.z
        )
        // 新方向：中间骨骼优化后pivot → 末端骨骼优化后pivot
        val midNewDir = computeNormalizedDirection(
            midPos.x.toDouble(), midPos.y.toDouble(), midPos.z.toDouble(),
            endPos.x.toDouble(), endPos.y.toDouble(), endPos.z.toDouble()
        )
        
        // The mid correction applies on top of the mid bone's own current rotation, independently
        // of the root correction computed above.
        val midNewRotation = if (midOrigDir != null && midNewDir != null) {
            computeRotationFromBindPoseQuaternion(midOrigDir, midNewDir, midTransform.rotation)
        } else {
            midTransform.rotation
        }
        
        // Same pivot-relative offset as the root bone.
        val midNewPosition = Vec3(
            midPos.x - midBone.pivot.x,
            midPos.y - midBone.pivot.y,
            midPos.z - midBone.pivot.z
        )
        
        val midFinalRotation = if (influence >= 1.0f) midNewRotation else lerpRotation(midTransform.rotation, midNewRotation, influence.toDouble())
        val midFinalPosition = if (influence >= 1.0f) midNewPosition else midTransform.position.lerp(midNewPosition, influence.toDouble())
        // The mid bone is written after the root bone. Both writes go to separate keys, so the
        // order does not affect the values.
        newTransforms[midBoneName] = midTransform.copy(
            rotation = midFinalRotation,
            position = midFinalPosition
        )
        
        // === 末端骨骼位置更新 ===
        val endNewPosition = Vec3(
            endPos.x - endBone.pivot.x,
            endPos.y - endBone.pivot.y,
            endPos.z - endBone.pivot.z
        )
        // Same influence blend as above, applied to position only.
        val endFinalPosition = if (influence >= 1.0f) endNewPosition else endTransform.position.lerp(endNewPosition, influence.toDouble())
        newTransforms[endBoneName] = endTransform.copy(
            position = endFinalPosition
        )
        
        return inputPose.copy(boneTransforms = newTransforms)
    }
    
    /**
     * 计算骨骼链在bind pose中每个相邻骨骼对的方向向量。
     * 
     * 对于bonePath[i]，方向 = bonePath[i+1].pivot - bonePath[i].pivot
     * 末端骨骼没有方向条目。
     */
    private fun computeBindPoseDirections(
        bonePathNames: List<String>,
        model: OModel
    ): Map<String, Vec3> {
        // Keyed by the "from" bone. A name that appears twice in the path is overwritten by its
        // later occurrence.
        val directions = mutableMapOf<String, Vec3>()
        
        // Paths of size 0 or 1 give an empty range and therefore an empty map.
        for (i in 0 until bonePathNames.size - 1) {
            val fromName = bonePathNames[i]
            val toName = bonePathNames[i + 1]
            
            // Pairs with either bone missing from the model get no entry, and that bone keeps its
            // rotation in the general path.
            val fromBone = model.getBone(fromName) ?: continue
            val toBone = model.getBone(toName) ?: continue
            
            val dir = computeNormalizedDirection(
                fromBone.pivot.x, fromBone.pivot.y, fromBone.pivot.z,
                toBone.pivot.x, toBone.pivot.y, toBone.pivot.z
            )
            
            if (dir != null) {
                directions[fromName] = dir
            }
        }
        
        return directions
    }
    
    /**
     * 计算归一化方向向量；长度过小时返回 null
     */
    private fun computeNormalizedDirection(
        fromX: Double, fromY: Double, fromZ: Double,
        toX: Double, toY: Double, toZ: Double
    ): Vec3? {
        // Example: from (0,0,0) to (3,4,0) gives a squared length of 25 and a length of 5, so the
        // result is (0.6,0.8,0).
        val dx = toX - fromX
        val dy = toY - fromY
        val dz = toZ - fromZ
        val lenSq = dx * dx + dy * dy + dz * dz
        // The cutoff is on squared length, so segments of length 1e-4 or less yield null.
        if (lenSq <= 1e-8) return null
        
        val len = sqrt(lenSq)
        return Vec3(dx / len, dy / len, dz / len)
    }
    
    /**
     * 从bind pose方向到求解后方向的四元数旋转来计算新的rotation。
     * 
     * 核心思路：
     * 1. 计算从bindDir到solvedDir的四元数旋转增量（即rotationTo）
     * 2. 将这个增量应用于原始rotation的四元数表示
     * 3. 从结果四元数提取欧拉角
     * 
     * 与纯欧拉角差分方法的区别：
     * - 纯欧拉角差分：只修改yaw和pitch，不修正roll
     * - 四元数方法：完整保留原始姿态的旋转关系，仅叠加方向修正分量
     * 
     * @param bindDir bind pose中从当前骨骼到下一骨骼的归一化方向
     * @param solvedDir IK求解后的归一化方向
     * @param originalRotation 骨骼原始旋转
     */
    private fun computeRotationFromBindPoseQuaternion(
        bindDir: Vec3,
        solvedDir: Vec3,
        originalRotation: Vec3
    ): Vec3 {
        // Renormalized after the narrowing to float so rotationTo receives unit vectors.
        val bindDirF = Vector3f(bindDir.x.toFloat(), bindDir.y.toFloat(), bindDir.z.toFloat()).normalize()
        val solvedDirF = Vector3f(solvedDir.x.toFloat(), solvedDir.y.toFloat(), solvedDir.z.toFloat()).normalize()
        
        // rotationTo gives the shortest-arc rotation that carries bindDirF onto solvedDirF.
        val correctionQuat = Quaternionf().rotationTo(bindDirF, solvedDirF)
        
        // 构建原始旋转四元数（旋转顺序是ZYX）
        // rotateZYX(z, y, x)
        val origQuat = Quaternionf().rotateZYX(
            originalRotation.z.toFloat(),
            originalRotation.y.toFloat(),
            originalRotation.x.toFloat()
        )
        
        // The product is correction times original, so a vector is rotated by the original
        // rotation first and then by the direction correction.
        val resultQuat = Quaternionf(correctionQuat).mul(origQuat)
        
        // 提取欧拉角（返回x=pitch, y=yaw, z=roll）
        return quaternionToEulerZYX(resultQuat)
    }
    
    /**
     * 从四元数提取ZYX欧拉角
     * 返回: Vec3(x=pitch, y=yaw, z=roll)
     */
    private fun quaternionToEulerZYX(q: Quaternionf): Vec3 {
        // getEulerAnglesZYX is the inverse of rotateZYX. The returned angles describe the same
        // orientation but may differ numerically from the input angles.
        val euler = Vector3f()
        q.getEulerAnglesZYX(euler)
        return Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
    }
    
    /**
     * 从bind pose方向的欧拉角到求解后方向的欧拉角的差分计算新的rotation。
     * 
     * @deprecated 使用四元数版本（computeRotationFromBindPoseQuaternion）替代，
     *             此版本仅在原始rotation上叠加yaw和pitch差分
     */
    @Suppress("unused")
    @Deprecated("使用四元数版本", ReplaceWith("computeRotationFromBindPoseQuaternion(bindDir, solvedDir, originalRotation)"))
    private fun computeRotationFromBindPose(
        bindDir: Vec3,
        solvedDir: Vec3,
        originalRotation: Vec3
    ): Vec3 {
        // 计算bind pose下的yaw和pitch
        val bindYaw = atan2(bindDir.x, bindDir.z)
        // Yaw is atan2(x, z) and pitch is minus atan2(y, horizontal length). For example, (0,0,1)
        // gives yaw 0 and pitch 0, and (0,1,0) gives pitch -π/2.
        val bindPitchXZ = sqrt(bindDir.x * bindDir.x + bindDir.z * bindDir.z)
        val bindPitch = -atan2(bindDir.y, bindPitchXZ)
        
        // 计算solved方向的yaw和pitch
        val solvedYaw = atan2(solvedDir.x, solvedDir.z)
        val solvedPitchXZ = sqrt(solvedDir.x * solvedDir.x + solvedDir.z * solvedDir.z)
        val solvedPitch = -atan2(solvedDir.y, solvedPitchXZ)
        
        // 计算yaw和pitch的差分
        val yawDelta = solvedYaw - bindYaw
        // Both deltas are simply added to the original angles, and roll is carried through
        // untouched.
        val pitchDelta = solvedPitch - bindPitch
        
        // 在原始rotation上叠加差分
        return Vec3(
            originalRotation.x + pitchDelta,
            originalRotation.y + yawDelta,
            originalRotation.z
        )
    }
    
    /**
     * 根据求解后的方向计算绝对rotation角度
     */
    @Suppress("unused")
    private fun computeAbsoluteRotation(solvedDir: Vec3, originalRoll: Double): Vec3 {
        // Yaw: 绕Y轴旋转 (left-right)
        val yaw = atan2(solvedDir.x, solvedDir.z)
        
        // Pitch: 绕X轴旋转 (up-down)
        val pitchXZ = sqrt(solvedDir.x * solvedDir.x + solvedDir.z * solvedDir.z)
        // Example: a direction of (1,0,0) gives yaw π/2 and pitch 0; the roll is supplied by the
        // caller.
        val pitch = -atan2(solvedDir.y, pitchXZ)
        
        return Vec3(pitch, yaw, originalRoll)
    }
    
    /**
     * 插值两个欧拉角 (pitch=X, yaw=Y, roll=Z)。
     * 使用四元数 slerp 进行插值。
     */
    private fun lerpRotation(from: Vec3, to: Vec3, t: Double): Vec3 {
        // Both endpoints go through the same ZYX quaternion construction used in
        // computeRotationFromBindPoseQuaternion, so the blend is on orientations rather than on
        // raw angles.
        val fromQuat = Quaternionf().rotateZYX(from.z.toFloat(), from.y.toFloat(), from.x.toFloat())
        val toQuat = Quaternionf().rotateZYX(to.z.toFloat(), to.y.toFloat(), to.x.toFloat())
        val resultQuat = Quaternionf()
        // t is the clamped influence: 0 returns from and 1 returns to, as orientations.
        fromQuat.slerp(toQuat, t.toFloat(), resultQuat)
        val euler = Vector3f()
        resultQuat.getEulerAnglesZYX(euler)
        return Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
    }
    
    /**
     * 同步PoseData到IK Chain，创建IK求解前的初始状态。
     *
     * 有 model 且 pose 为 LOCAL 时，使用 [IKSpaceSolver.computeChainGlobalTransforms] 得到的
     * pivot 位置初始化链；否则使用骨骼 pivot 加位置偏移的降级路径。
     *
     * @param chain IK Chain
     * @param pose PoseData
     * @param bonePathNames IK链骨骼路径
     * @param model 骨骼模型（可选，用于计算绝对位置）
     */
    fun syncChainFromPose(
        chain: FabrikChain3D,
        pose: PoseData,
        bonePathNames: List<String>,
        model: OModel? = null
    ) {
        // 优先使用 IKSpaceSolver.computeChainGlobalTransforms 的 component 位置初始化链
        if (chain.numBones != 0 && bonePathNames.isNotEmpty()) {
            // The primary path needs both a model and a LOCAL pose; anything else drops to the
            // fallback below.
            if (model != null && pose.space == PoseSpace.LOCAL) {
                val (componentTransforms, _) = IKSpaceSolver.computeChainGlobalTransforms(pose, bonePathNames, model)
                // Every path bone must have a component transform; a single missing one sends the
                // whole sync to the fallback.
                if (componentTransforms.all { it != null }) {
                    val pivots = componentTransforms.map { it!!.pivotPosition }
                    // base
                    pivots.firstOrNull()?.let { p -> chain.baseLocation = Vec3f(p.x.toFloat(), p.y.toFloat(), p.z.toFloat()) } ?: return
                    // segments
                    val jointCount = minOf(chain.numBones, pivots.size - 1)
                    for (i in 0 until jointCount) {
                        val start = pivots[i]
                        val end = pivots[i + 1]
                        val fabBone = chain.getBone(i)
                        fabBone.startLocation = Vec3f(start.x.toFloat(), start.y.toFloat(), start.z.toFloat())
                        fabBone.endLocation = Vec3f(end.x.toFloat(), end.y.toFloat(), end.z.toFloat())
                    }
                    // Returns here so the fallback does not overwrite the locations just set.
                    return
                }
            }
        }

        // === 降级路径：无 model / 非 LOCAL pose / 存在缺失的 transform ===
        if (chain.numBones == 0 || bonePathNames.isEmpty()) return

        // The fallback uses the model pivot plus the position offset and ignores parent rotations.
        val rootName = bonePathNames.firstOrNull() ?: return
        // If the root bone is absent from the pose, the chain is left entirely unchanged.
        val rootWorldPos = getAbsolutePosition(pose, model, rootName) ?: return
        chain.baseLocation = rootWorldPos

        // Same segment count rule as the primary path: one bone fewer than there are names.
        val jointCount = minOf(chain.numBones, bonePathNames.size - 1)
        for (i in 0 until jointCount) {
            val startName = bonePathNames.getOrNull(i) ?: continue
            val endName = bonePathNames.getOrNull(i + 1) ?: continue
            // If a segment's start or end bone is missing from the pose, only that chain bone
            // keeps its old locations.
            val start = getAbsolutePosition(pose, model, startName) ?: continue
            val end = getAbsolutePosition(pose, model, endName) ?: continue

            val fabBone = chain.getBone(i)
            fabBone.startLocation = start
            fabBone.endLocation = end
        }
    }

    /**
     * Returns the model pivot plus the pose position offset. For example, pivot (0,10,0) plus
     * offset (0,-1,1) gives (0,9,1). It returns null when the bone is absent from the pose.
     */
    private fun getAbsolutePosition(
        pose: PoseData,
        model: OModel?,
        boneName: String
    ): Vec3f? {
        val keyData = pose.getBoneTransform(boneName) ?: return null
        val bone = model?.getBone(boneName)
        if (bone != null) {
            return Vec3f(
                (bone.pivot.x + keyData.position.x).toFloat(),
                (bone.pivot.y + keyData.position.y).toFloat(),
                (bone.pivot.z + keyData.position.z).toFloat()
            )
        } else {
            // Without a model bone, the raw position offset is used as the absolute position.
            return Vec3f(keyData.position.x.toFloat(), keyData.position.y.toFloat(), keyData.position.z.toFloat())
        }
    }
}
