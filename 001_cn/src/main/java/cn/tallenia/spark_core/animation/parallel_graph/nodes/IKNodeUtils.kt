/*
 * Shared helpers for IK nodes. The first resolves an IK chain definition from a constraint found
 * by name, then from a constraint at a path under the model's namespace, and finally from default
 * parameters. The second resolves a pole target point and a pole angle and passes both to
 * PoleTargetHelper for a Caliko FABRIK chain. The pole helper falls back to the definition's
 * poleAngleDeg and poleTargetBone. When either value cannot be found, it returns without changing
 * the chain.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f

import cn.tallenia.spark_core.animation.ik.IKChainDefinition
import cn.tallenia.spark_core.animation.ik.PoleTargetHelper
import cn.tallenia.spark_core.animation.ik.origin.OIKConstraint
import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.util.math.SpaceConversion

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3

import org.slf4j.LoggerFactory

/**
 * IK 节点共用辅助方法
 */
object IKNodeUtils {

    /**
     * Used only for debug messages that trace which source supplied a definition or a pole target.
     */
    private val logger = LoggerFactory.getLogger(IKNodeUtils::class.java)

    /**
     * 加载或构建 IK 定义（统一实现）
     *
     * 优先级：
     * 1. OIKConstraint.findByName(chainId) — 按名称在已注册约束中搜索
     * 2. ResourceLocation.tryBuild(modelId.namespace, "ik_constraints/$chainId") — 用相同 namespace 构造
     * 3. IKChainDefinition.fromParameters(...) — 默认参数兜底
     */
    fun loadOrBuildDefinition(
        chainId: String,
        chainBones: List<String>,
        model: ModelInstance,
        influenceOverride: Float? = null,
        allowStretching: Boolean = false,
        startStretchRatio: Float = 1.0f,
        maxStretchScale: Float = 1.2f
    ): IKChainDefinition {
        // 优先按名称查找
        val findByName = OIKConstraint.findByName(chainId)
        // The name lookup runs before the path lookup, so a constraint found by name shadows one
        // at the model's ik_constraints path.
        if (findByName != null) {
            logger.debug("按名称 '{}' 找到 IK 约束", chainId)
            val def = IKChainDefinition.fromOIKConstraint(chainId, findByName, chainBones)
            // Influence keeps the constraint's value unless an override is given. The three
            // stretching settings are always replaced by the arguments, so the constraint's own
            // stretching values are dropped even when the caller passes only the defaults false,
            // 1.0 and 1.2.
            return def
                .copy(
                    influence = influenceOverride ?: def.influence,
                    allowStretching = allowStretching,
                    startStretchRatio = startStretchRatio,
                    maxStretchScale = maxStretchScale
                )
        }

        // 用 chainId 加载约束（从 model namespace 构造 ResourceLocation）
        val modelId = model.index.location
        // The path is built under the model's own namespace, so a chainId only finds constraints
        // registered with that model's namespace.
        // A chainId that is no resource path (a bone name such as leftFoot) names no constraint there.
        val resId = ResourceLocation.tryBuild(modelId.namespace, "ik_constraints/$chainId")
        // tryBuild yields null for an invalid resource location, and the let then skips the lookup
        // so the code falls through to defaults.
        val constraint = resId?.let(OIKConstraint::get)
        // A constraint with an empty name is treated as not found.
        if (constraint != null && constraint.constraintName.isNotEmpty()) {
            logger.debug("按路径 '{}' 加载 IK 定义", resId)
            val def = IKChainDefinition.fromOIKConstraint(chainId, constraint, chainBones)
            return def
                .copy(
                    influence = influenceOverride ?: def.influence,
                    allowStretching = allowStretching,
                    startStretchRatio = startStretchRatio,
                    maxStretchScale = maxStretchScale
                )
        }

        // 默认参数
        logger.debug("未找到约束 '{}'，使用默认参数", chainId)
        // On the default path, influence falls back to 1.0 when no override is given.
        return IKChainDefinition.fromParameters(
            chainId = chainId,
            bonePathNames = chainBones,
            influence = influenceOverride ?: 1.0f,
            allowStretching = allowStretching,
            startStretchRatio = startStretchRatio,
            maxStretchScale = maxStretchScale
        )
    }

    /**
     * 应用极向量
     */
    fun applyPoleTargetIfNeeded(
        context: GraphContext,
        chain: FabrikChain3D,
        definition: IKChainDefinition,
        inputPose: PoseData? = null,
        poleTargetParam: Vec3? = null,
        jointTargetSpace: SpaceConversion.IkVectorSpace = SpaceConversion.IkVectorSpace.COMPONENT,
        poleAngleDegParam: Float? = null,
        jointTargetReferenceBone: String? = null
    ) {
        // The angle comes from the argument, else from the definition. With neither, nothing is
        // applied and the chain is left unchanged.
        val poleAngleDeg = poleAngleDegParam ?: definition.poleAngleDeg ?: run {
            logger.debug(
                "IK pole target skipped: missing poleAngleDeg (chainId={}, poleTargetParam={}, referenceBone={})",
                definition.chainId,
                poleTargetParam,
                jointTargetReferenceBone ?: definition.poleTargetBone
            )
            return
        }

        val model = context.modelController.model
        // An explicit reference bone overrides the definition's pole target bone. It serves both
        // as the space-conversion reference and as the bone whose position becomes the target.
        val referenceBone = jointTargetReferenceBone ?: definition.poleTargetBone
        // The first matching branch wins, in this order: an explicit point, the reference bone
        // under the input pose, then its bind pivot. Each branch yields null when its data is
        // missing.
        val poleTarget = when {
            // An explicit point is converted from jointTargetSpace into component space, and its
            // double components are narrowed to a Vec3f for Caliko.
            poleTargetParam != null -> SpaceConversion.positionToComponentSpace(
                poleTargetParam,
                jointTargetSpace,
                context.animatable,
                inputPose,
                model?.origin,
                referenceBone,
            ).let { vec -> Vec3f(vec.x.toFloat(), vec.y.toFloat(), vec.z.toFloat()) }

            // This branch requires an input pose. Without one, the next branch uses bind data
            // only.
            referenceBone != null && model != null && inputPose != null -> {
                val inputOrigin = model.origin.getBone(referenceBone)
                val inputTransform = inputPose.getBoneTransform(referenceBone)
                if (inputOrigin != null && inputTransform != null) {
                    // A zero offset in BONE space relative to referenceBone is converted here, so
                    // the target is that bone's own point taken through the input pose rather than
                    // any offset from it.
                    val target = SpaceConversion.positionToComponentSpace(
                        Vec3.ZERO,
                        SpaceConversion.IkVectorSpace.BONE,
                        context.animatable,
                        inputPose,
                        model.origin,
                        referenceBone,
                    )
                    Vec3f(target.x.toFloat(), target.y.toFloat(), target.z.toFloat())
                } else {
                    // When the bone has no origin entry or no pose transform, the code falls back
                    // to the pivot from the model's bone pose, then to the origin bone's pivot.
                    model.pose.bonePoses[referenceBone]?.let { bonePose ->
                        val bindPivot = bonePose.getSpaceBonePivot()
                        Vec3f(bindPivot.x, bindPivot.y, bindPivot.z)
                    }
                        ?: model.origin.getBone(referenceBone)?.pivot?.let { pivot ->
                            Vec3f(pivot.x.toFloat(), pivot.y.toFloat(), pivot.z.toFloat())
                        }
                }
            }

            // Without an input pose only these two pivots are tried, in the same order as the
            // fallback above.
            referenceBone != null && model != null -> model.pose.bonePoses[referenceBone]?.let { bonePose ->
                val bindPivot = bonePose.getSpaceBonePivot()
                Vec3f(bindPivot.x, bindPivot.y, bindPivot.z)
            } ?: model.origin.getBone(referenceBone)?.pivot?.let { pivot ->
                Vec3f(pivot.x.toFloat(), pivot.y.toFloat(), pivot.z.toFloat())
            }

            else -> null
        } ?: run {
            logger.debug(
                "IK pole target skipped: no pole target resolved (chainId={}, poleTargetParam={}, referenceBone={}, space={})",
                definition.chainId,
                poleTargetParam,
                referenceBone,
                jointTargetSpace,
            )
            // Without a target no pole constraint is applied, and the method returns without an
            // error.
            return
        }

        logger.debug(
            "IK pole target apply: chainId={}, poleTarget={}, poleAngleDeg={}, referenceBone={}, space={}",
            definition.chainId,
            poleTarget,
            poleAngleDeg,
            referenceBone,
            jointTargetSpace,
        )

        // This call is reached only when both an angle and a target have been resolved.
        PoleTargetHelper.applyPoleTarget(
            chain = chain,
            poleTarget = poleTarget,
            poleAngleDegrees = poleAngleDeg
        )
    }
}
