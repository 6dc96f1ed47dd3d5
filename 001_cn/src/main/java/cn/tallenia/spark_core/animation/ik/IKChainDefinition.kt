/*
 * Immutable setup for one IK chain. It holds the ordered bone names, with the end effector last,
 * and joint constraints keyed by bone name. It also holds pole settings, solver limits and
 * stretching settings. Neither factory checks its inputs. fromOIKConstraint copies an
 * OIKConstraint's limits, pole, iteration count, influence and stretch flag. fromParameters adds a
 * default hinge on the second-to-last bone. The derived properties read only bonePathNames, so an
 * empty list gives null root and end bones.
 */
package cn.tallenia.spark_core.animation.ik

import au.edu.federation.utils.Vec3f
import cn.tallenia.spark_core.animation.ik.origin.OIKConstraint

/**
 * IK 链定义 - 新统一 IK 系统的配置层
 *
 * 整个 IKChainDefinition 不可变。
 *
 * 关节约束使用**命名骨骼**引用（[bonePathNames]），与 OIKConstraint（按骨骼名映射）的语义对齐。
 *
 * 语义说明：
 * - [bonePathNames]：IK 链上的骨骼名，最后一个为末端骨骼。
 * - [jointConstraints]：key 为骨骼名，value 为该骨骼的关节约束。
 */
data class IKChainDefinition(
    /** 链唯一标识 */
    val chainId: String,

    /**
     * 骨骼路径名列表。
     *
     * 段数 = bonePathNames.size。
     * bonePathNames.first() 是第一个 IK 骨骼，bonePathNames.last() 是末端骨骼。
     */
    val bonePathNames: List<String>,

    // ==================== 关节约束 ====================

    /**
     * 关节约束 map：骨骼名 → 约束。
     *
     * 未出现在 map 中的骨骼没有约束。
     */
    val jointConstraints: Map<String, JointConstraint> = emptyMap(),

    // ==================== 极向量 ====================

    /**
     * 极向量目标骨骼名，可为空。
     *
     * 对应 OIKConstraint.poleTargetBone。
     */
    val poleTargetBone: String? = null,

    /**
     * 极向量角度（度）。
     *
     * 由 OIKConstraint 创建时取 poleAngleDeg，缺省时由 poleAngleRad 换算。
     */
    val poleAngleDeg: Float? = null,

    // ==================== 求解参数 ====================

    /** 最大迭代次数 */
    val maxIterationAttempts: Int = 20,

    /** 求解距离阈值（世界单位）。到达目标该距离内视为成功。 */
    val solveDistanceThreshold: Float = 1.0f,

    /**
     * 链影响力 0~1 — IK 效果强度控制。
     *
     * 0 = 完全原动画, 1 = 完全 IK。
     */
    val influence: Float = 1.0f,

    // ==================== 选择性拉伸（Selective Stretching） ====================

    /**
     * 是否启用拉伸。
     *
     * 默认关闭。
     */
    val allowStretching: Boolean = false,

    /**
     * 拉伸激活的起始比例（距离/总长）。
     *
     * 默认 1.0。
     */
    val startStretchRatio: Float = 1.0f,

    /**
     * 拉伸的最大缩放倍率。
     *
     * 默认 1.2 = 可拉伸至 120%。
     */
    val maxStretchScale: Float = 1.2f
) {
    /** 段数 */
    val boneCount: Int get() = bonePathNames.size

    /** 链是否有效 */
    val isValid: Boolean get() = bonePathNames.size >= 2

    /** 链末端骨骼名 */
    val endEffectorBone: String? get() = bonePathNames.lastOrNull()

    /** 第一个 IK 骨骼名 */
    val rootBone: String? get() = bonePathNames.firstOrNull()

    /**
     * EMPTY has no bones, so isValid is false and both rootBone and endEffectorBone are null.
     */
    companion object {
        val EMPTY = IKChainDefinition(chainId = "", bonePathNames = emptyList())

        /**
         * 从 OIKConstraint 创建 IK 链。
         *
         * 复制命名骨骼约束、求解参数和极向量。
         */
        fun fromOIKConstraint(
            chainId: String,
            constraint: OIKConstraint,
            bonePathNames: List<String>
        ): IKChainDefinition {
            // The caller's list goes into the result as given. Constraint keys are never checked
            // against it, so a limit may name a bone that is not in the chain.
            val bonePathNamesResult = bonePathNames
            // 从 OIKConstraint 中提取命名骨骼的约束
            val jointConstraints = constraint.ikChainBoneLimits.values.mapNotNull { ikBone ->
                val jc = ikBone.toJointConstraint() ?: return@mapNotNull null
                // If two limits share a name, toMap keeps the later pair.
                ikBone.name to jc
            }.toMap()
            // The degree value wins when it is present. Otherwise radians are converted, so π/2
            // becomes 90. If both are null, the pole angle stays null.
            val poleAngleDeg = constraint.poleAngleDeg
                ?: constraint.poleAngleRad?.let { Math.toDegrees(it.toDouble()).toFloat() }

            // solveDistanceThreshold is always 1.0 here, whatever the constraint holds.
            // startStretchRatio and maxStretchScale are left at their defaults.
            return IKChainDefinition(
                chainId = chainId,
                bonePathNames = bonePathNamesResult,
                jointConstraints = jointConstraints,
                poleTargetBone = constraint.poleTargetBone,
                poleAngleDeg = poleAngleDeg,
                maxIterationAttempts = constraint.iterations,
                solveDistanceThreshold = 1.0f,
                influence = constraint.influence, // 从 OIKConstraint.influence 桥接
                allowStretching = constraint.useStretch, // 从 OIKConstraint.useStretch 桥接
                // startStretchRatio/maxStretchScale 使用默认 1.0/1.2
            )
        }

        /**
         * 从简单参数创建默认 IK 链。
         */
        fun fromParameters(
            chainId: String,
            bonePathNames: List<String>,
            poleAngleDeg: Float? = null,
            influence: Float = 1.0f,
            allowStretching: Boolean = false,
            startStretchRatio: Float = 1.0f,
            maxStretchScale: Float = 1.2f
        ): IKChainDefinition {
            // For example, with [thigh, shin, foot] the size is 3, so index 1 (shin) gets the
            // hinge. A two-bone chain is still valid but gets no constraint.
            val defaultConstraints = if (bonePathNames.size >= 3) {
                // 至少 3 个骨骼时，默认在倒数第二个骨骼添加 Hinge 约束
                // 用于控制屈膝方向
                val middleBoneName = bonePathNames[bonePathNames.size - 2]
                // The hinge turns about X and measures from Y. It allows up to 135° one way and
                // only 5° the other.
                mapOf(
                    middleBoneName to JointConstraint.Hinge(
                        rotationAxis = Vec3f(1f, 0f, 0f),
                        cwLimitDegs = 135f,
                        acwLimitDegs = 5f,
                        referenceAxis = Vec3f(0f, 1f, 0f)
                    )
                )
            } else {
                // For fewer than three names there are no constraints, and every bone is free.
                emptyMap()
            }

            // poleTargetBone stays null here. maxIterationAttempts stays 20 and the distance
            // threshold stays 1.0, taken from the constructor defaults.
            return IKChainDefinition(
                chainId = chainId,
                bonePathNames = bonePathNames,
                jointConstraints = defaultConstraints,
                poleAngleDeg = poleAngleDeg,
                influence = influence,
                allowStretching = allowStretching,
                startStretchRatio = startStretchRatio,
                maxStretchScale = maxStretchScale
            )
        }
    }
}
