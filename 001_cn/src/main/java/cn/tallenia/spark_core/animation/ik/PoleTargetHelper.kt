/*
 * Post-processes a chain that FABRIK has already solved, moving its joints so the bend faces a
 * pole target. The solver itself is left unchanged. applyPoleTarget sends two-bone chains to an
 * analytic law-of-cosines placement of the elbow, and longer chains to a heuristic that pushes
 * interior bones sideways off the root-to-effector axis. Both paths read and write one remembered
 * bend direction per chain in a shared synchronized weak map. This keeps the bend on the same side
 * across repeated calls for the same chain. rotateAroundAxis applies the pole angle about that
 * axis.
 */
package cn.tallenia.spark_core.animation.ik

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pole Target（极向量约束）辅助器：为已求解的 FABRIK 链施加一个“弯曲面”约束。
 *
 * 设计思路：
 * - 先由原有末端驱动算法求得末端关节位置
 * - 再按照 Pole Target 的相对位置微调关节位置，避免关节旋转“翻面”
 * - 不改动求解器本身，作为可选后处理
 *
 * `poleTarget` 与链处于同一坐标系
 */
object PoleTargetHelper {
    private val logger: Logger = LoggerFactory.getLogger(PoleTargetHelper::class.java)

    // 避免数值除零 / 向量长度过小导致的 NaN。
    private const val EPSILON = 1e-6f
    /**
     * Weak keys let an entry disappear once its chain is no longer referenced elsewhere. The
     * two-bone path stores the direction before the pole-angle rotation, while the multi-bone path
     * stores it after.
     */
    private val lastBendDirByChain = Collections.synchronizedMap(WeakHashMap<FabrikChain3D, Vec3f>())

    /**
     * 对单条独立 IK 链施加 Pole Target。
     *
     * 支持 2 骨和多骨链路：
     * - 2 骨链路：使用解析式 IK 处理（固定末端位置，余弦定律求肘部位置）
     * - 多骨链路：使用启发式中点调整方式（投影中点到链轴后加偏移）
     *
     * @param chain FABRIK 链对象
     * @param poleTarget 极向量位置（与链同坐标系）
     * @param poleAngleDegrees 绕主轴的旋转角度（度数）
     */
    fun applyPoleTarget(chain: FabrikChain3D, poleTarget: Vec3f, poleAngleDegrees: Float) {
        // A single bone has no inner joint to bend, so such chains are returned untouched.
        if (chain.numBones < 2) return

        if (chain.numBones == 2) {
            applyTwoBoneIKPoleTarget(chain, poleTarget, poleAngleDegrees)
        } else {
            applyMultiBonePoleTarget(chain, poleTarget, poleAngleDegrees)
        }
    }

    /**
     * 2 骨链路的解析式 IK：固定基座与末端位置，调整肘部使其指向极向量。
     *
     * 数学原理：
     * - 标准余弦定律求出肘部的正确位置
     * - 将极向量投影到垂直于链轴的平面上
     * - 沿投影方向放置肘部
     * - 锁存上一帧 bendDir 并保持方向连续性，避免来回翻转（Flip-Flop）
     *
     * @param chain 已求解的 2 骨链对象
     * @param poleTarget 极向量位置（与链同坐标系）
     * @param poleAngleDegrees 绕主轴的旋转角度（度数）
     */
    private fun applyTwoBoneIKPoleTarget(chain: FabrikChain3D, poleTarget: Vec3f, poleAngleDegrees: Float) {
        val bone0 = chain.getBone(0) // 上臂骨
        val bone1 = chain.getBone(1) // 下臂骨

        val rootPos = bone0.startLocation // 基座位置（肩部）
        val jointPos = bone0.endLocation // 当前肘部位置
        val effectorPos = bone1.endLocation // 当前手腕位置（末端）

        val upperLen = bone0.length() // 上臂长度
        val lowerLen = bone1.length() // 下臂长度

        // 计算基座到效应器的距离
        val rootToEffector = Vec3f(effectorPos).minus(rootPos)
        // Only the elbow moves on this path; the root and effector positions stay fixed.
        val chainLength = rootToEffector.length()

        // 边界检查：避免长度过小导致的 NaN
        if (chainLength < EPSILON) {
            if (logger.isDebugEnabled) {
                logger.debug("PoleTargetHelper: chain length too small, skip pole target (chainLength={})", chainLength)
            }
            return
        }

        // 链轴方向：单位向量
        val chainDir = Vec3f(rootToEffector).normalise()

        // 余弦定律求肘部在链轴上的投影位置
        val a = upperLen
        val b = chainLength
        val c = lowerLen
        val den = 2f * a * b
        // Gives the angle at the root between the upper bone and the chain axis. With a=3, b=5,
        // c=4: cosC=(9+25-16)/30=0.6 and sinC=0.8. Out-of-reach cases are clamped: a=1, b=5, c=1
        // gives 2.5, clamped to 1, so sinC=0 and the elbow lies on the axis.
        val cosC = if (den > EPSILON) {
            ((a * a + b * b - c * c) / den).coerceIn(-1f, 1f)
        } else {
            // b is already at least EPSILON here, so this branch only covers a near-zero upper
            // length. cosC=0 then puts the elbow perpendicular to the axis.
            0f
        }
        val sinC = sqrt((1f - cosC * cosC).coerceAtLeast(0f))

        // 计算极向量在垂直于链轴平面上的投影方向
        val rootToPole = Vec3f(poleTarget).minus(rootPos)
        // Removing the component along the axis leaves only the sideways offset of the pole, which
        // defines the bend plane.
        val poleAlongChain = chainDir * rootToPole.dot(chainDir)
        var bendDir = Vec3f(rootToPole).minus(poleAlongChain)
        val lastBendDir = lastBendDirByChain[chain]
        // 如果 bendDir 为零（poleTarget 恰好在链轴上），用 fallback
        if (bendDir.length() < EPSILON) {
            // 先尝试使用当前肘部偏离链轴的方向
            val rootToJoint = Vec3f(jointPos).minus(rootPos)
            val jointAlongChain = chainDir * rootToJoint.dot(chainDir)
            bendDir = Vec3f(rootToJoint).minus(jointAlongChain)
            if (bendDir.length() < EPSILON) {
                // 肘部也在链轴上：优先保持上一帧平面，避免方向抖动。
                if (lastBendDir != null && lastBendDir.length() >= EPSILON) {
                    bendDir = Vec3f(lastBendDir)
                } else {
                    // 没有历史平面：使用链轴与世界上方向的叉积，仍退化时取默认前向。
                    bendDir = chainDir.cross(Vec3f(0f, 1f, 0f))
                    if (bendDir.length() < EPSILON) bendDir = Vec3f(0f, 0f, 1f)
                }
                if (logger.isDebugEnabled) {
                    logger.debug(
                        "PoleTargetHelper: pole target degenerate, using fallback bendDir (chainDir={}, rootPos={}, jointPos={}, effectorPos={})",
                        chainDir,
                        rootPos,
                        jointPos,
                        effectorPos
                    )
                }
            } else if (logger.isDebugEnabled) {
                logger.debug(
                    "PoleTargetHelper: pole target on chain axis, using joint direction as bendDir (chainDir={}, rootPos={}, jointPos={}, effectorPos={})",
                    chainDir,
                    rootPos,
                    jointPos,
                    effectorPos
                )
            }
        }
        bendDir = bendDir.normalise()

        // 轴切线处方向可能反转（围绕链轴转动 poleTarget 时）。使用“来自上一帧”的单向性约束，
        // 优先保证与上一帧保持一致的平面选择。
        if (lastBendDir != null && bendDir.dot(lastBendDir) < 0f) {
            bendDir = Vec3f(bendDir).times(-1f)
        }
        // 记录旋转前的方向，下一帧以同一基准比较
        val unrotatedBendDir = Vec3f(bendDir)

        // 绕链轴旋转 bendDir（应对 poleAngleDegrees）
        if (poleAngleDegrees != 0f) {
            val angleRad = Math.toRadians(poleAngleDegrees.toDouble()).toFloat()
            bendDir = rotateAroundAxis(bendDir, chainDir, angleRad)
        }

        // 肘部位置：
        // elbow = root + bendDir*(a*sinC) + chainDir*(a*cosC)
        val newJointPos = Vec3f(rootPos).plus(chainDir * (a * cosC) + bendDir * (a * sinC))

        // 更新骨骼位置：完整的 2 骨链操作
        bone0.endLocation = newJointPos // 上臂：肩→肘（新方向）
        bone1.startLocation = newJointPos // 下臂：肘→手腕（新起点）
        lastBendDirByChain[chain] = Vec3f(unrotatedBendDir)
    }

    /**
     * 多骨链路的启发式 Pole Target：调整中间关节的位置。
     *
     * 方法：
     * 1. 计算基座到效应器的链轴方向
     * 2. 将极向量投影到垂直于链轴的平面上
     * 3. 求出中点在链轴上的自然位置
     * 4. 调整中点：始终沿投影方向偏移以实现弯曲吸引效果
     *
     * @param chain 已求解的多骨链对象
     * @param poleTarget 极向量位置（与链同坐标系）
     * @param poleAngleDegrees 绕主轴的旋转角度（度数）
     */
    private fun applyMultiBonePoleTarget(chain: FabrikChain3D, poleTarget: Vec3f, poleAngleDegrees: Float) {
        // The axis here runs from the chain's base to its effector, not from the bones' own start
        // and end locations.
        val startPos = chain.baseLocation
        val endPos = chain.effectorLocation
        val chainVec = Vec3f(endPos).minus(startPos)
        val chainLength = chainVec.length()

        // 边界检查
        if (chainLength < EPSILON) return

        val chainDirection = Vec3f(chainVec).normalise()

        // 投影极向量到垂直于链轴的平面
        val rootToPole = Vec3f(poleTarget).minus(startPos)
        val poleAlongChain = chainDirection * rootToPole.dot(chainDirection)
        var poleProjection = Vec3f(rootToPole).minus(poleAlongChain)

        // 上一帧实际使用的 bend 方向，
        // 避免在链轴切线方向等退化点位来回翻转（flip-flop）。
        val lastBendDir = lastBendDirByChain[chain]

        // 如果投影为零（poleTarget 恰好在链轴上），则保持最近一次 bend 方向，否则退化为默认前向
        if (poleProjection.length() < EPSILON) {
            // Unlike the two-bone path, there is no fallback to the current joint offset. +Z is
            // used directly, and it is not checked for being parallel to the axis.
            poleProjection = if (lastBendDir != null && lastBendDir.length() >= EPSILON) {
                Vec3f(lastBendDir)
            } else {
                Vec3f(0f, 0f, 1f)
            }
            if (logger.isDebugEnabled) {
                logger.debug(
                    "PoleTargetHelper: pole target projection degenerate, using default forward (chainDir={}, startPos={}, endPos={})",
                    chainDirection,
                    startPos,
                    endPos
                )
            }
        } else {
            poleProjection = poleProjection.normalise()
        }

        // 绕链轴旋转投影向量
        val angleRad = Math.toRadians(poleAngleDegrees.toDouble()).toFloat()
        var rotatedPole = rotateAroundAxis(poleProjection, chainDirection, angleRad)

        // 与上一帧 bend 平面对齐（符号连续性），减少过零翻转
        if (lastBendDir != null && rotatedPole.dot(lastBendDir) < 0f) {
            rotatedPole = Vec3f(rotatedPole).times(-1f)
        }

        // 调整中间骨头的中点（跳过首尾骨头）
        for (boneIndex in 1 until chain.numBones - 1) {
            val bone = chain.getBone(boneIndex)
            val boneStart = bone.startLocation
            val boneEnd = bone.endLocation
            val boneLength = bone.length()

            val boneDirection = Vec3f(boneEnd).minus(boneStart)
            val boneMidpoint = Vec3f(boneStart).plus(boneDirection * 0.5f)

            // 计算中点在链轴上的自然位置
            val startToBoneMid = Vec3f(boneMidpoint).minus(startPos)
            val distanceAlongChain = startToBoneMid.dot(chainDirection)
            val projectionOnChain = Vec3f(startPos).plus(chainDirection * distanceAlongChain)

            // 始终沿投影方向偏移：形成“弯曲增强”的关节走线
            val bendFactor = 0.5f * boneLength
            val newBoneMidpoint = Vec3f(projectionOnChain).plus(rotatedPole * bendFactor)

            // 平移骨头使其中点到达新位置
            val offset = Vec3f(newBoneMidpoint).minus(boneMidpoint)
            bone.startLocation = Vec3f(boneStart).plus(offset)
            bone.endLocation = Vec3f(boneEnd).plus(offset)
            // 同步相邻骨头的共享关节，保持链路连续
            chain.getBone(boneIndex - 1).endLocation = Vec3f(bone.startLocation)
            chain.getBone(boneIndex + 1).startLocation = Vec3f(bone.endLocation)
        }

        // The rotated, sign-corrected direction is stored and compared against on the next call.
        lastBendDirByChain[chain] = Vec3f(rotatedPole)
    }

    /**
     * 围绕给定轴旋转一个向量。
     *
     * 使用 Rodrigues 旋转公式：
     * v_rot = v·cos(θ) + (k × v)·sin(θ) + k·(k·v)·(1−cos(θ))
     * 其中 k = 旋转轴单位向量，θ = 旋转角度（弧度）
     *
     * @param vector 要旋转的向量
     * @param axis 旋转轴（应为单位向量）
     * @param angleRadians 旋转角度（弧度）
     * @return 旋转后的向量
     */
    private fun rotateAroundAxis(vector: Vec3f, axis: Vec3f, angleRadians: Float): Vec3f {
        // The axis is assumed to be unit length, otherwise term3 is scaled wrongly. Example:
        // rotating (1,0,0) about (0,1,0) by 90 degrees gives term1=0, term2=(0,0,-1) and term3=0,
        // so the result is (0,0,-1).
        val cosAngle = cos(angleRadians)
        val sinAngle = sin(angleRadians)

        // Rodrigues 旋转公式
        val term1 = Vec3f(vector).times(cosAngle)
        val term2 = Vec3f(axis).cross(vector).times(sinAngle)
        val term3 = Vec3f(axis).times(axis.dot(vector) * (1 - cosAngle))

        return Vec3f(term1).plus(term2).plus(term3)
    }
}
