/*
 * Runs inverse kinematics on a bone chain inside the pose graph. onInitialize reads the chain bone
 * names and stretch settings and stores three things in fields: the chain definition, an optional
 * virtual rig profile and a FABRIK chain. onEvaluate reads those fields, so it passes the input
 * through until initialization has produced a valid definition. For each evaluation it resolves a
 * target from a direct parameter, from the foot data in ikEnv or from a debug override, and scales
 * the influence. It then solves with virtual IK, with the FABRIK chain, or with the built-in
 * two-bone solver, tried in that order, and converts the pose to component space and back where
 * needed.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.anim.play.root.WarpTarget
import cn.tallenia.spark_core.animation.ik.CalikoStructureBuilder
import cn.tallenia.spark_core.animation.ik.IKApplier
import cn.tallenia.spark_core.animation.ik.IKChainDefinition
import cn.tallenia.spark_core.animation.ik.IkSolveDebugBridge
import cn.tallenia.spark_core.animation.ik.IkSolveDebugSample
import cn.tallenia.spark_core.animation.ik.IkTargetDebugBridge
import cn.tallenia.spark_core.animation.ik.virtual.VirtualIkApplier
import cn.tallenia.spark_core.animation.ik.virtual.VirtualIkRigProfile
import cn.tallenia.spark_core.animation.ik.virtual.VirtualIkRigProfileParser
import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.rotation.Foot
import cn.tallenia.spark_core.util.math.SpaceConversion
import cn.tallenia.spark_core.util.math.SpaceConversion.IkVectorSpace

import kotlin.math.atan2
import kotlin.math.sqrt

import net.minecraft.world.phys.Vec3

import org.joml.Quaternionf
import org.joml.Vector3d
import org.joml.Vector3f
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * IK 求解节点。
 *
 * 输入 Pose 通常在 Model Space，内部会转换到 Component Space 做骨骼变换，
 * 最终再转回 Model Space 输出。
 */
class IKNode : NodeInstance(), IKDebugSupport {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(IKNode::class.java)
        const val IMPL_ID = "sparkcore:ik"
    }

    // IK 链定义
    private var chainDefinition: IKChainDefinition? = null

    // Caliko FABRIK 链
    private var calikoChain: FabrikChain3D? = null

    // virtual IK-Rig profile（chain.virtualIk 启用时使用）。
    private var virtualRigProfile: VirtualIkRigProfile? = null

    /**
     * Read only by getDebugCustomData, where a null value is reported as a null entry rather than
     * an x/y/z map.
     */
    private var lastTargetPosition: Vec3? = null

    /**
     * A key counts only if it is declared in definition.defaultParams, and the primary spelling
     * wins over the alias. A value supplied at runtime under an undeclared key is never seen,
     * because every wrapper below returns its default or null without querying.
     */
    private fun pickParamKey(primary: String, alias: String): String? {
        val defaults = definition.defaultParams
        return when {
            defaults.containsKey(primary) -> primary
            defaults.containsKey(alias) -> alias
            else -> null
        }
    }

    /**
     * The typed wrappers all follow this shape: find the declared key first, then read through the
     * base getter with the caller's default.
     */
    private fun getStringParam(primary: String, alias: String, defaultValue: String, context: GraphContext): String {
        val key = pickParamKey(primary, alias) ?: return defaultValue
        return getStringParameter(key, defaultValue, context)
    }

    private fun getBoolParam(primary: String, alias: String, defaultValue: Boolean, context: GraphContext): Boolean {
        val key = pickParamKey(primary, alias) ?: return defaultValue
        return getBooleanParameter(key, defaultValue, context)
    }

    private fun getFloatParam(primary: String, alias: String, defaultValue: Float, context: GraphContext): Float {
        val key = pickParamKey(primary, alias) ?: return defaultValue
        return getFloatParameter(key, defaultValue, context)
    }

    private fun getAnyParam(primary: String, alias: String, context: GraphContext): Any? {
        val key = pickParamKey(primary, alias) ?: return null
        return getParameter(key, context)
    }

    /**
     * Accepts a number or a numeric string, so "45" gives 45f, while "abc" or a value of any other
     * type gives null.
     */
    private fun getOptionalFloatParam(primary: String, alias: String, context: GraphContext): Float? {
        val key = pickParamKey(primary, alias) ?: return null
        val raw = getParameter(key, context) ?: return null
        return when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            else -> null
        }
    }

    /**
     * Trims the value and maps an empty result to null, so "  " gives null and " foot_l " gives
     * "foot_l".
     */
    private fun getOptionalStringParam(primary: String, alias: String, context: GraphContext): String? {
        val key = pickParamKey(primary, alias) ?: return null
        return getParameter(key, context)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Passes null as the default, so an undeclared or unset key yields null, which lets the caller
     * try the next spelling.
     */
    private fun getOptionalVec3Param(primary: String, alias: String, context: GraphContext): Vec3? {
        val key = pickParamKey(primary, alias) ?: return null
        return getVec3Parameter(key, null, context)
    }

    /**
     * 初始化 Caliko IK 链。
     */
    override fun onInitialize(context: GraphContext) {
        // Runs the base initialization before any parameter is read.
        super.onInitialize(context)

        // 解析参数
        val chainBoneNames = parseChainParameter(context)

        // Returns before any field is set, so the definition, profile and chain all stay null and
        // every later evaluation passes the input pose through.
        if (chainBoneNames.size < 2) {
            logger.warn("IKNode '{}' 的 chain 配置不足（需要至少 2 个骨骼），当前: {}", id, chainBoneNames)
            return
        }

        // 若业务侧未显式给 chain_id，则默认以起始骨命名链。
        val defaultChainId = chainBoneNames.firstOrNull().orEmpty()
        // Without an explicit id, a chain such as [thigh, calf, foot] gets the chain id "thigh".
        val chainId = getStringParam(
            "chain_id",
            "chainId",
            defaultChainId,
            context
        )
        val allowStretching = getBoolParam(
            "allowStretching",
            "allow_stretching",
            false,
            context
        )
        // Values below 1.0 are raised to 1.0, so 0.8 becomes 1.0. Both stretch paths require a
        // scale above 1.0, so such a value turns stretching off.
        val maxStretchScale = getFloatParam(
            "maxStretchScale",
            "max_stretch_scale",
            1.2f,
            context
        ).coerceAtLeast(1.0f)
        // The default of 1.0 keeps stretching off even when allowStretching is true, because both
        // stretch paths need a ratio below 1.0.
        val startStretchRatio = getFloatParam(
            "startStretchRatio",
            "start_stretch_ratio",
            1.0f,
            context
        ).coerceAtLeast(0.0f)

        // 从 ModelController 直接获取 model
        val model = context.modelController.model

        // 1. 构建 IK 链定义
        if (model != null) {
            // The model-backed path and the fallback below pass the same three stretch settings,
            // so stretching behaves the same whichever path built the definition.
            chainDefinition = IKNodeUtils.loadOrBuildDefinition(
                chainId,
                chainBoneNames,
                model,
                null,
                allowStretching = allowStretching,
                startStretchRatio = startStretchRatio,
                maxStretchScale = maxStretchScale
            )
        } else {
            // 只有在完全无法获取模型时才回退
            chainDefinition = IKChainDefinition.fromParameters(
                chainId,
                chainBoneNames,
                allowStretching = allowStretching,
                startStretchRatio = startStretchRatio,
                maxStretchScale = maxStretchScale
            )
        }

        // 2. 解析虚拟 IK-Rig 配置
        val virtualRigRaw = getAnyParam("virtualRig", "virtual_rig", context)
        // When this flag is off, the profile is expected to come back null and evaluation uses the
        // FABRIK or two-bone path.
        val virtualIkEnabled = getBoolParam("virtualIk", "virtual_ik", false, context)
        // A non-null profile sends every evaluation through virtual IK, which bypasses the FABRIK
        // chain even when one is built.
        virtualRigProfile = VirtualIkRigProfileParser.resolve(
            enabled = virtualIkEnabled,
            raw = virtualRigRaw,
            chainId = chainId,
            bonePathNames = chainBoneNames
        )
        // The warning fires only when the flag is on and no profile came back, and evaluation then
        // continues on the non-virtual paths.
        if (virtualIkEnabled && virtualRigProfile == null) {
            logger.warn("IKNode '{}' 启用了 virtual IK，但骨骼链或配置无效", id)
        }

        // 3. 构建 Caliko FABRIK 链
        if (model != null && chainDefinition != null) {
            // The chain is built only when a model exists at initialization. If the model appears
            // later, evaluation has no chain and uses the two-bone solver with the definition
            // built by fromParameters.
            calikoChain = buildCalikoChain(chainDefinition!!, model, context.animatable)
            if (calikoChain != null) {
                logger.debug("IKNode '{}' 初始化完成，骨骼链 = {}", id, chainBoneNames)
            } else {
                logger.warn("IKNode '{}' 无法构建 Caliko 链", id)
            }
        }
    }

    /**
     * 求解 IK 链，调整骨骼到目标位置。
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // A missing input returns an empty pose with zero root motion instead of a passthrough,
        // because there is nothing to pass through.
        val inputSource = getInputOrNull("inputPose")
        val inputPose = inputSource?.pose
        if (inputSource == null || inputPose == null) {
            logger.warn("IKNode '{}' 输入端口 'inputPose' 为空，返回空姿态", id)
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }
        // The incoming root motion is forwarded unchanged on every return path below.
        val inputRootMotion = inputSource.rootMotion

        // 从 ModelController 直接获取 model
        val model = context.modelController.model
            ?: run {
                logger.warn("IKNode '{}' 无法获取 ModelInstance，直接透传输入", id)
                return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, inputSource)
            }

        // The fields are copied into locals so that a single evaluation sees one consistent set of
        // values and the null checks can narrow them.
        val definition = chainDefinition
        val chain = calikoChain
        val virtualProfile = virtualRigProfile

        // 未初始化或无效链：安全透传，避免抛异常打断动画阶段。
        if (definition == null || !definition.isValid) {
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, inputSource)
        }

        // 1. 解析目标位置
        val resolvedTarget = resolveTargetPosition(context, definition)
        // A debug override takes precedence over the resolved target, and a null result means no
        // IK is done for this evaluation.
        val targetPos = applyDebugOverrideIfNeeded(resolvedTarget, context) ?: run {
            // 没有目标时透传
            logger.debug("IKNode '{}' 无法解析 targetPosition，直接透传", id)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, inputSource)
        }

        val baseInfluence = definition.influence
        val runtimeInfluence = resolveInfluence(context, definition)
        // The base and runtime weights multiply. For example, base 0.8 times runtime 0.5 gives
        // 0.4. A product of zero returns before any solving is done.
        val effectiveInfluence = (baseInfluence * runtimeInfluence).coerceIn(0f, 1f)
        if (effectiveInfluence <= 0f) {
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, inputSource)
        }

        // 对当前评估使用有效权重，不污染缓存中的基础定义。
        val evalDefinition = if (effectiveInfluence == baseInfluence) {
            // When the weights leave the influence unchanged, for example 1.0 times 1.0, the
            // cached definition is reused without a copy.
            definition
        } else {
            definition.copy(influence = effectiveInfluence)
        }

        // 2. 仅当存在可用虚拟链配置时走 virtual IK
        if (virtualProfile != null) {
            // The virtual path receives the raw input pose rather than the component-space copy,
            // and its resulting pose is returned as it is.
            val virtualResult = VirtualIkApplier.solveAndApply(
                inputPose = inputPose,
                model = model.origin,
                profile = virtualProfile,
                target = targetPos,
                influence = effectiveInfluence
            )

            // Warnings are logged at debug level only, as a list of their codes, and they never
            // stop the result from being returned.
            if (virtualResult.diagnostics.hasWarnings) {
                logger.debug("IKNode '{}' virtual IK warnings: {}", id, virtualResult.diagnostics.warnings.joinToString { it.code })
            }

            // A debug sample is recorded only when the solver returned a trace.
            virtualResult.trace?.let { trace ->
                IkSolveDebugBridge.record(
                    IkSolveDebugSample(
                        nodeId = id,
                        chainId = definition.chainId,
                        animatable = context.animatable,
                        base = trace.base,
                        jointBefore = trace.jointBefore,
                        effectorBefore = trace.effectorBefore,
                        target = targetPos,
                        processedTarget = trace.processedTarget,
                        jointAfterSolve = trace.jointAfterSolve,
                        effectorAfterSolve = trace.effectorAfterSolve,
                        jointAfterPole = trace.jointAfterSolve,
                        effectorAfterPole = trace.effectorAfterSolve,
                        poleTarget = trace.poleTarget
                    )
                )
            }

            return NodeOutput.fromPoseWithRootMotionSource(virtualResult.pose, inputRootMotion, inputSource)
        }

        // Converts only when the pose is not already in component space, which avoids a second
        // conversion.
        val componentPose = if (inputPose.space == PoseSpace.COMPONENT) {
            inputPose
        } else {
            inputPose.toComponentSpace(model.origin)
        }

        // The FABRIK chain is preferred. The two-bone solver is used only when no chain could be
        // built.
        if (chain != null) {
            return evaluateWithCaliko(
                context = context,
                inputPose = inputPose,
                componentPose = componentPose,
                chain = chain,
                definition = evalDefinition,
                targetPos = targetPos,
                model = model,
                inputRootMotion = inputRootMotion,
                inputSource = inputSource
            )
        }

        return evaluateWithTwoBoneIK(
            componentPose = componentPose,
            definition = evalDefinition,
            targetPos = targetPos,
            model = model,
            inputRootMotion = inputRootMotion,
            inputSource = inputSource,
            influence = effectiveInfluence
        )
    }

    /**
     * 使用 Caliko FABRIK 进行 IK 求解。
     */
    private fun evaluateWithCaliko(
        context: GraphContext,
        inputPose: PoseData,
        componentPose: PoseData,
        chain: FabrikChain3D,
        definition: IKChainDefinition,
        targetPos: Vec3,
        model: ModelInstance,
        inputRootMotion: RootMotionData?,
        inputSource: NodeOutput?
    ): NodeOutput {
        // 从输入 Pose 同步骨骼状态到 Caliko 链
        IKApplier.syncChainFromPose(chain, inputPose, definition.bonePathNames, model.origin)

        // 处理延伸逻辑
        val adjustedTarget = applyStretchingControl(chain, targetPos, definition)

        // 执行求解到目标位置（同时设置目标并求解）
        val targetVec3f = Vec3f(
            adjustedTarget.x.toFloat(),
            adjustedTarget.y.toFloat(),
            adjustedTarget.z.toFloat()
        )
        // The chain is first synced from the input pose so that solving starts from the current
        // animation. It is solved toward the stretch-limited target, the pole adjustment runs on
        // the solved joints, and only then are the joints written back into the component pose.
        chain.solveForTarget(targetVec3f)

        // When both are set, poleTarget overrides jointTarget.
        val jointTarget = getOptionalVec3Param("poleTarget", "pole_target", context)
            ?: getOptionalVec3Param("jointTarget", "joint_target", context)
        // The space defaults to component, and the string is mapped through
        // IkVectorSpace.fromString.
        val jointTargetSpaceRaw = getStringParam(
            "jointTargetSpace",
            "joint_target_space",
            "component",
            context
        )
        val jointTargetSpace = IkVectorSpace.fromString(jointTargetSpaceRaw)
        val jointTargetReferenceBone = getOptionalStringParam(
            "jointTargetReferenceBone",
            "joint_target_reference_bone",
            context
        )
        val poleTargetBone = getOptionalStringParam(
            "poleTargetBone",
            "pole_target_bone",
            context
        )
        val poleAngleDeg = getOptionalFloatParam(
            "poleAngleDeg",
            "pole_angle_deg",
            context
        )
        // poleTargetBone takes precedence over jointTargetReferenceBone as the reference bone.
        // This call runs after solveForTarget so that it acts on the solved joint positions.
        IKNodeUtils.applyPoleTargetIfNeeded(
            context = context,
            chain = chain,
            definition = definition,
            inputPose = inputPose,
            poleTargetParam = jointTarget,
            jointTargetSpace = jointTargetSpace,
            poleAngleDegParam = poleAngleDeg,
            jointTargetReferenceBone = poleTargetBone ?: jointTargetReferenceBone
        )

        // 应用 IK 结果到 Pose
        val updatedComponentPose = IKApplier.applyIKResultToPoseData(
            componentPose,
            chain,
            definition,
            model.origin
        )

        // 转回 Model Space
        val finalPose = updatedComponentPose.toLocalSpace(model.origin)

        // The component-space result is converted back to local space before output, matching the
        // other solve paths.
        return NodeOutput.fromPoseWithRootMotionSource(finalPose, inputRootMotion, inputSource)
    }

    /**
     * Keeps the target within reach of the chain base along the same direction. With a chain
     * length of 2.0 and stretching off, a target 3.0 away moves to 1.9999. With ratio 0.8 and
     * scale 1.2, stretching starts at 1.6 and ends at 2.4, so a target at 3.0 becomes 2.4 and a
     * target at 2.0 stays where it is.
     */
    private fun applyStretchingControl(
        chain: FabrikChain3D,
        targetPos: Vec3,
        definition: IKChainDefinition
    ): Vec3 {
        val chainLength = chain.chainLength.toDouble()
        // A chain of near-zero length cannot limit anything, so the target is returned unchanged.
        if (chainLength < 0.00001) {
            return targetPos
        }

        val baseLocation = chain.baseLocation
        val base = Vec3(baseLocation.x.toDouble(), baseLocation.y.toDouble(), baseLocation.z.toDouble())
        val delta = targetPos.subtract(base)
        val distance = delta.length()
        // A target sitting on the base has no direction to scale along, so it is returned as it
        // is.
        if (distance < 0.00001) {
            return targetPos
        }

        val allowStretching = definition.allowStretching
        val startRatio = definition.startStretchRatio.toDouble()
        val maxScale = definition.maxStretchScale.toDouble()
        val desiredDistance = if (allowStretching && startRatio < 1.0 && maxScale > 1.0) {
            val stretchStart = (chainLength * startRatio).coerceAtLeast(0.0001)
            val maxDistance = chainLength * maxScale
            if (distance <= stretchStart) {
                distance.coerceAtMost(chainLength - 0.0001)
            } else {
                distance.coerceIn(stretchStart, maxDistance)
            }
        } else {
            distance.coerceAtMost(chainLength - 0.0001)
        }

        // When the change is under about 1e-4, the original object is returned, so a target within
        // reach is not rebuilt with rounding error.
        if ((desiredDistance - distance) * (desiredDistance - distance) < 1.0e-8) {
            return targetPos
        }

        val direction = delta.normalize()
        return base.add(direction.scale(desiredDistance))
    }

    /**
     * 使用 Two-Bone IK 作为 Caliko 初始化失败时的回退方案。
     */
    private fun evaluateWithTwoBoneIK(
        componentPose: PoseData,
        definition: IKChainDefinition,
        targetPos: Vec3,
        model: ModelInstance,
        inputRootMotion: RootMotionData?,
        inputSource: NodeOutput?,
        influence: Float
    ): NodeOutput {
        // The weight is clamped again here because this method blends by it directly.
        val alpha = influence.coerceIn(0f, 1f)
        if (alpha <= 0f) {
            return NodeOutput.fromPoseWithRootMotionSource(
                componentPose.toLocalSpace(model.origin),
                inputRootMotion,
                inputSource
            )
        }

        val modifiedBones = componentPose.boneTransforms.toMutableMap()
        val bones = definition.bonePathNames
        // Only the first three names are used, as root, middle and end. Any further bones in the
        // chain are left as they are.
        if (bones.size < 3) {
            logger.warn("IKNode '{}' Two-Bone IK 需要至少 3 个骨骼，当前: {}", id, bones.size)
            return NodeOutput.fromPoseWithRootMotionSource(
                componentPose.toLocalSpace(model.origin),
                inputRootMotion,
                inputSource
            )
        }

        val rootName = bones[0]
        val midName = bones[1]
        val endName = bones[2]

        // A bone missing from the pose is treated as a default KeyAnimData, so its position comes
        // from that default.
        val rootTransform = modifiedBones[rootName] ?: KeyAnimData()
        val midTransform = modifiedBones[midName] ?: KeyAnimData()
        val endTransform = modifiedBones[endName] ?: KeyAnimData()

        val rootPos = rootTransform.position
        val midPos = midTransform.position
        val endPos = endTransform.position

        // The bone lengths are measured from the current component-space positions, not taken from
        // the definition.
        val upperLen = midPos.subtract(rootPos).length()
        val lowerLen = endPos.subtract(midPos).length()

        if (upperLen < 0.00001 || lowerLen < 0.00001) {
            logger.warn("IKNode '{}' 骨骼长度过短 (upper={}, lower={})，直接透传", id, upperLen, lowerLen)
            return NodeOutput.fromPoseWithRootMotionSource(
                componentPose.toLocalSpace(model.origin),
                inputRootMotion,
                inputSource
            )
        }

        val fullSolution = solveTwoBoneIK(
            rootPos = rootPos,
            midPos = midPos,
            endPos = endPos,
            targetPos = targetPos,
            upperLen = upperLen,
            lowerLen = lowerLen,
            rootTransform = rootTransform,
            midTransform = midTransform,
            allowStretching = definition.allowStretching,
            startStretchRatio = definition.startStretchRatio.toDouble(),
            maxStretchScale = definition.maxStretchScale.toDouble()
        )
        // A null solution, which happens when the target sits on the root, returns the pose
        // unchanged.
        if (fullSolution == null) {
            return NodeOutput.fromPoseWithRootMotionSource(
                componentPose.toLocalSpace(model.origin),
                inputRootMotion,
                inputSource
            )
        }

        // At full weight the solved values are used directly. Below full weight, rotations are
        // blended by quaternion slerp and positions by a linear blend, so an alpha of 0.5 places
        // the middle joint halfway between its old and solved positions.
        val blendedRootRot = if (alpha >= 1f) {
            fullSolution.rootRotation
        } else {
            lerpRotation(rootTransform.rotation, fullSolution.rootRotation, alpha.toDouble())
        }
        val blendedMidPos = if (alpha >= 1f) {
            fullSolution.midPosition
        } else {
            midTransform.position.lerp(fullSolution.midPosition, alpha.toDouble())
        }
        val blendedMidRot = if (alpha >= 1f) {
            fullSolution.midRotation
        } else {
            lerpRotation(midTransform.rotation, fullSolution.midRotation, alpha.toDouble())
        }
        val blendedEndPos = if (alpha >= 1f) {
            fullSolution.endPosition
        } else {
            endTransform.position.lerp(fullSolution.endPosition, alpha.toDouble())
        }

        // The root gets only a new rotation, and the end gets only a new position, so the end bone
        // keeps its own rotation.
        modifiedBones[rootName] = rootTransform.copy(rotation = blendedRootRot)
        modifiedBones[midName] = midTransform.copy(
            position = blendedMidPos,
            rotation = blendedMidRot
        )
        modifiedBones[endName] = endTransform.copy(position = blendedEndPos)

        // The result is marked as COMPONENT space and keeps the input metadata, so toLocalSpace
        // converts it correctly.
        val modifiedComponentPose = PoseData(
            space = PoseSpace.COMPONENT,
            boneTransforms = modifiedBones,
            metadata = componentPose.metadata
        )

        return NodeOutput.fromPoseWithRootMotionSource(
            modifiedComponentPose.toLocalSpace(model.origin),
            inputRootMotion,
            inputSource
        )
    }

    /**
     * 解析 IK 目标位置（环境空间）。
     */
    private fun resolveTargetPosition(context: GraphContext, definition: IKChainDefinition): Vec3? {
        // The effector space applies only to the generic direct-target forms below. WarpTarget and
        // the foot data do not use it.
        val effectorSpaceRaw = getStringParam(
            "effectorSpace",
            "effector_space",
            "component",
            context
        )
        val effectorSpace = IkVectorSpace.fromString(effectorSpaceRaw)
        // An empty string becomes null, so the conversion falls back to the chain's end effector
        // bone.
        val effectorReferenceBone = getStringParam(
            "effectorReferenceBone",
            "effector_reference_bone",
            "",
            context
        ).takeIf { it.isNotEmpty() }

        // A direct target takes priority, and the foot data in ikEnv is consulted only when this
        // yields no vector.
        val directTargetRaw = getAnyParam("targetPosition", "target_position", context)
        if (directTargetRaw != null) {
            val directVec3 = when (directTargetRaw) {
                is Vec3 -> directTargetRaw

                is Vector3f -> Vec3(directTargetRaw.x.toDouble(), directTargetRaw.y.toDouble(), directTargetRaw.z.toDouble())
                is Vector3d -> Vec3(directTargetRaw.x, directTargetRaw.y, directTargetRaw.z)
                is List<*> -> {
                    if (directTargetRaw.size >= 3) {
                        // A non-number element returns null from the whole method, which skips the
                        // foot fallback. A Map with a missing axis instead yields null here and
                        // falls through to the foot data.
                        val x = (directTargetRaw[0] as? Number)?.toDouble() ?: return null
                        val y = (directTargetRaw[1] as? Number)?.toDouble() ?: return null
                        val z = (directTargetRaw[2] as? Number)?.toDouble() ?: return null
                        Vec3(x, y, z)
                    } else {
                        null
                    }
                }

                is Map<*, *> -> {
                    // A lowercase key wins over an uppercase one, so {x:1, X:2} reads x as 1.
                    val x = (directTargetRaw["x"] as? Number)?.toDouble() ?: (directTargetRaw["X"] as? Number)?.toDouble()
                    val y = (directTargetRaw["y"] as? Number)?.toDouble() ?: (directTargetRaw["Y"] as? Number)?.toDouble()
                    val z = (directTargetRaw["z"] as? Number)?.toDouble() ?: (directTargetRaw["Z"] as? Number)?.toDouble()
                    if (x != null && y != null && z != null) Vec3(x, y, z) else null
                }

                is WarpTarget -> {
                    // The cached world position wins over the static one. This is always treated
                    // as WORLD and returned directly, without the input pose or any reference
                    // bone. If neither position is set, the foot data is tried instead.
                    val worldPos = directTargetRaw.cachedWorldPosition ?: directTargetRaw.staticPosition
                    if (worldPos != null) {
                        val model = context.modelController.model
                        return SpaceConversion.positionToComponentSpace(
                            worldPos,
                            IkVectorSpace.WORLD,
                            context.animatable,
                            null,
                            model?.origin
                        )
                    }
                    null
                }

                else -> null
            }

            // Converted from the configured space, relative to the input pose and the reference
            // bone, or to the end effector bone when no reference bone is given.
            if (directVec3 != null) {
                val model = context.modelController.model
                val inputPose = getInputOrNull("inputPose")?.pose
                return SpaceConversion.positionToComponentSpace(
                    directVec3,
                    effectorSpace,
                    context.animatable,
                    inputPose,
                    model?.origin,
                    effectorReferenceBone ?: definition.endEffectorBone
                )
            }
        }

        // The foot fallback needs both ikEnv and an end effector bone name, and either one missing
        // means there is no target.
        val envInfo = context.ikEnv ?: return null
        val endEffectorBone = definition.endEffectorBone ?: return null
        // Left is checked first, so a name that matches both sides is treated as left; only "_l"
        // in a name holding "right" (such as right_leg) does not count as left.
        val isLeft = endEffectorBone.contains("left", ignoreCase = true) ||
            (endEffectorBone.contains("_l") && !endEffectorBone.contains("right", ignoreCase = true))
        // The "_r" test is case-sensitive, while the "right" test is not.
        val isRight = endEffectorBone.contains("right", ignoreCase = true) || endEffectorBone.contains("_r")
        // A bone name that matches neither side gives no target.
        val footInfo = when {
            isLeft -> envInfo.leftFoot
            isRight -> envInfo.rightFoot
            else -> null
        } ?: return null

        val disableIkInAir = getBoolParam(
            "disableIkInAir",
            "disable_ik_in_air",
            false,
            context
        )
        // An airborne foot still gets a target unless disableIkInAir is set.
        if (!footInfo.isGrounded && disableIkInAir) {
            return null
        }

        // Only a grounded foot is raised by offsetY. For example, base y 0.3 with offsetY 0.05
        // gives 0.35, while an airborne foot uses the base position as it is.
        val basePos = footInfo.targetComponentPosition
        return if (footInfo.isGrounded) {
            Vec3(basePos.x, basePos.y + footInfo.offsetY, basePos.z)
        } else {
            basePos
        }
    }

    /**
     * 如果调试系统中有覆盖的目标位置，则返回覆盖值；否则返回解析的原始目标位置。
     */
    private fun applyDebugOverrideIfNeeded(resolvedTarget: Vec3?, context: GraphContext): Vec3? {
        // The override is taken as a world position and converted to component space without a
        // reference bone.
        val debugOverride = context.animController.getIKDebugOverride(id)
        val finalTarget = if (debugOverride != null) {
            val inputSource = getInputOrNull("inputPose")
            val inputPose = inputSource?.pose
            val model = context.modelController.model
            SpaceConversion.positionToComponentSpace(
                debugOverride,
                IkVectorSpace.WORLD,
                context.animatable,
                inputPose,
                model?.origin
            )
        } else {
            resolvedTarget
        }
        // The bridge is updated only on the client side and only when a target exists. An override
        // is returned even when the resolved target was null.
        if (finalTarget != null && context.animatable.animLevel?.isClientSide == true) {
            IkTargetDebugBridge.update(id, finalTarget, context.animatable)
        }
        return finalTarget
    }

    /**
     * 解析链参数。
     */
    private fun parseChainParameter(context: GraphContext): List<String> {
        // A string such as "thigh, calf ,foot,," gives [thigh, calf, foot]. List entries are
        // converted to strings and blank ones dropped, but they are not trimmed.
        val chainParam = getParameter("chain", context)
        return when {
            chainParam is List<*> -> chainParam.mapNotNull { it?.toString()?.takeIf { str -> str.isNotBlank() } }
            chainParam is String -> chainParam.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }
    }

    /**
     * 解析浮点参数。
     */
    private fun parseFloatParameter(name: String, defaultValue: Float, context: GraphContext): Float {
        // Reads the literal name with no alias lookup. A thrown exception or an unparsable string
        // yields the default.
        return try {
            when (val value = getParameter(name, context)) {
                is Number -> value.toFloat()
                is String -> value.toFloatOrNull() ?: defaultValue
                else -> defaultValue
            }
        } catch (e: Exception) {
            defaultValue
        }
    }

    /**
     * 解析布尔参数。
     */
    private fun parseBooleanParameter(name: String, defaultValue: Boolean, context: GraphContext): Boolean {
        // Only "true" or "yes", in any case, give true, and every other string gives false rather
        // than the default. Numbers go through toInt, so 0.5 counts as false and 2 as true.
        return try {
            when (val value = getParameter(name, context)) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> value.equals("true", ignoreCase = true) || value.equals("yes", ignoreCase = true)
                else -> defaultValue
            }
        } catch (e: Exception) {
            defaultValue
        }
    }

    /**
     * 从 IKChainDefinition 构建 Caliko FABRIK 链。
     */
    private fun buildCalikoChain(
        definition: IKChainDefinition,
        model: ModelInstance,
        animatable: IAnimatable<*>
    ): FabrikChain3D? {
        // Fewer than two bones cannot form a FABRIK chain.
        if (definition.bonePathNames.size < 2) {
            return null
        }

        // 从骨骼路径构建链
        val caliko = CalikoStructureBuilder.buildChainFromPath(
            animatable,
            definition.chainId,
            definition.bonePathNames,
            model.origin,
            definition.jointConstraints
        )

        // The iteration limit and solve distance threshold come from the definition and are set on
        // the built chain before it is returned.
        if (caliko != null) {
            caliko.setMaxIterationAttempts(definition.maxIterationAttempts)
            caliko.setSolveDistanceThreshold(definition.solveDistanceThreshold)
            return caliko
        }

        return null
    }

    /**
     * Positions are in component space, and the rotations are Euler angles in the (pitch, yaw,
     * roll) order produced by directionToEuler.
     */
    private data class TwoBoneIkSolution(
        val midPosition: Vec3,
        val endPosition: Vec3,
        val rootRotation: Vec3,
        val midRotation: Vec3
    )

    /**
     * 使用 Two-Bone IK 算法计算关节角度。
     *
     * 核心逻辑：计算中间节点（手肘/膝盖）的新位置，使末端到达目标。
     * - allowStretching=false: 固定骨骼长度，目标距离超过总长度时拉直
     * - allowStretching=true: 允许骨骼拉伸，根据 maxStretchScale 限制最大拉伸
     *
     * 延伸控制：
     * - startStretchRatio < 1.0 且 maxStretchScale > 1.0 时，才启用延伸逻辑
     * - 当目标距离超过 totalLength * startStretchRatio 时开始拉伸
     * - 最大拉伸长度 = totalLength * maxStretchScale
     */
    private fun solveTwoBoneIK(
        rootPos: Vec3,
        midPos: Vec3,
        endPos: Vec3,
        targetPos: Vec3,
        upperLen: Double,
        lowerLen: Double,
        rootTransform: KeyAnimData,
        midTransform: KeyAnimData,
        allowStretching: Boolean,
        startStretchRatio: Double,
        maxStretchScale: Double
    ): TwoBoneIkSolution? {
        // 到目标的向量
        val toTarget = targetPos.subtract(rootPos)
        val targetDist = toTarget.length()
        /**
         * A target at the root has no direction, so there is nothing to solve.
         */
        if (targetDist < 0.00001) {
            return null
        }

        // 原始总长度
        val originalTotalLen = upperLen + lowerLen

        // 计算有效的骨骼长度和目标距离
        val effectiveTargetDist: Double
        val safeUpperLen: Double
        val safeLowerLen: Double

        /**
         * Both limits must be active. Otherwise the target distance is clamped to just inside full
         * reach, so lengths of 1 and 1 with a target 3 away give 1.9999 and the limb stays
         * slightly bent.
         */
        if (allowStretching && startStretchRatio < 1.0 && maxStretchScale > 1.0) {
            // 启用延伸逻辑
            // 延伸起始长度 = 原始总长度 * startStretchRatio
            // 当目标距离 <= startStretchLen 时，使用原始长度
            // 当目标距离 > startStretchLen 时，开始拉伸，最大到 originalTotalLen * maxStretchScale
            val startStretchLen = (originalTotalLen * startStretchRatio).coerceAtLeast(0.0001)

            if (targetDist > startStretchLen) {
                // 需要拉伸
                val maxStretchedLen = originalTotalLen * maxStretchScale
                effectiveTargetDist = targetDist.coerceIn(startStretchLen, maxStretchedLen)
                // Both bones scale by the same factor so their length ratio is kept. Example:
                // upper 1.0, lower 1.0, target 2.2 within the limit gives factor 1.1 and bone
                // lengths of 1.1 each. The factor is at least 1, so a target short of full reach
                // bends the limb at its own lengths.
                val stretchFactor = (effectiveTargetDist / originalTotalLen).coerceAtLeast(1.0)
                safeUpperLen = upperLen * stretchFactor
                safeLowerLen = lowerLen * stretchFactor
            } else {
                // 不需要拉伸，按原始长度工作
                effectiveTargetDist = targetDist.coerceIn(0.0001, originalTotalLen - 0.0001)
                safeUpperLen = upperLen
                safeLowerLen = lowerLen
            }
        } else {
            // 不允许拉伸，固定长度
            effectiveTargetDist = targetDist.coerceIn(0.0001, originalTotalLen - 0.0001)
            safeUpperLen = upperLen
            safeLowerLen = lowerLen
        }

        // 目标方向（归一化）
        val targetDir = toTarget.normalize()

        // 计算 IK 平面法线
        // 使用当前骨骼弯曲方向来确定平面，避免手肘/膝盖扭转
        var planeNormal = midPos.subtract(rootPos).cross(endPos.subtract(midPos))
        /**
         * The bend plane comes from the current bend, so the knee or elbow keeps bending the way
         * it already does. When the bones are straight, world up is crossed with the target
         * direction, or world X when the target points straight up.
         */
        if (planeNormal.lengthSqr() < 0.000001) {
            // 骨骼共线，选择任意垂直方向
            planeNormal = targetDir.cross(Vec3(0.0, 1.0, 0.0))
            if (planeNormal.lengthSqr() < 0.000001) {
                planeNormal = targetDir.cross(Vec3(1.0, 0.0, 0.0))
            }
        }
        planeNormal = planeNormal.normalize()

        // 计算垂直于目标方向的弯曲方向
        var bendDir = planeNormal.cross(targetDir)
        /**
         * The guard covers a plane normal that ends up parallel to the target direction.
         */
        if (bendDir.lengthSqr() < 0.000001) {
            bendDir = planeNormal.cross(Vec3(0.0, 1.0, 0.0))
        }
        bendDir = bendDir.normalize()

        // 余弦定理计算角度
        // cos(A) = (b² + c² - a²) / (2bc)，其中 A 是上骨与基线之间的角度
        val cosAngle = (safeUpperLen * safeUpperLen + effectiveTargetDist * effectiveTargetDist - safeLowerLen * safeLowerLen) /
                (2 * safeUpperLen * effectiveTargetDist)

        // 计算中间关节的新位置
        val dist = safeUpperLen * cosAngle.coerceIn(-1.0, 1.0)
        /**
         * With upper and lower lengths of 1 and a target distance of 1, the cosine is (1+1-1)/2 =
         * 0.5, dist is 0.5 and height is sqrt(0.75) ≈ 0.866, which is the offset of the middle
         * joint from the root-to-target line.
         */
        val height = sqrt((safeUpperLen * safeUpperLen - dist * dist).coerceAtLeast(0.0))

        /**
         * The end is placed on the straight line at the effective distance, so a clamped target
         * leaves the end short of the requested point.
         */
        val newMidPos = rootPos.add(targetDir.scale(dist)).add(bendDir.scale(height))
        val newEndPos = rootPos.add(targetDir.scale(effectiveTargetDist))

        /**
         * Each bone's rotation is derived only from its new direction, and each keeps its existing
         * roll.
         */
        val rootRot = directionToEuler(newMidPos.subtract(rootPos), rootTransform)
        val midRot = directionToEuler(newEndPos.subtract(newMidPos), midTransform)

        return TwoBoneIkSolution(
            midPosition = newMidPos,
            endPosition = newEndPos,
            rootRotation = rootRot,
            midRotation = midRot
        )
    }

    /**
     * 将方向向量转换为欧拉角。
     */
    private fun directionToEuler(vector: Vec3, existing: KeyAnimData): Vec3 {
        // A zero-length direction gives zero pitch and yaw, because atan2(0, 0) is 0.
        val dir = if (vector.lengthSqr() < 1.0e-8) {
            Vec3.ZERO
        } else {
            vector.normalize()
        }

        // Yaw is measured in the XZ plane from the X axis, and pitch is the elevation above that
        // plane. For example, (0, 1, 0) gives pitch π/2 and yaw 0.
        val yaw = atan2(dir.z, dir.x)
        val pitch = atan2(dir.y, sqrt(dir.x * dir.x + dir.z * dir.z))
        val roll = existing.rotation.z
        return Vec3(pitch, yaw, roll)
    }

    /**
     * 插值两个欧拉角（用于混合）。
     */
    private fun lerpRotation(a: Vec3, b: Vec3, t: Double): Vec3 {
        // 转换为四元数插值
        val qa = Quaternionf().rotateZYX(a.z.toFloat(), a.y.toFloat(), a.x.toFloat())
        // Both sides are built with the same ZYX order (z, then y, then x) that getEulerAnglesZYX
        // reads back, so the returned Vec3 keeps the x, y and z slots of its inputs.
        val qb = Quaternionf().rotateZYX(b.z.toFloat(), b.y.toFloat(), b.x.toFloat())
        val result = Quaternionf(qa).slerp(qb, t.toFloat())
        val euler = Vector3f()
        result.getEulerAnglesZYX(euler)
        return Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
    }

    /**
     * 解析 IK 权重。
     */
    private fun resolveInfluence(context: GraphContext, definition: IKChainDefinition): Float {
        // A declared influence parameter replaces the foot curve entirely and is clamped to the
        // range 0 to 1.
        val key = pickParamKey("influence", "influence")
        if (key != null) {
            return getFloatParameter(key, 1f, context).coerceIn(0f, 1f)
        }

        // With no declared parameter and no matching curve, the weight defaults to 1.
        val curveWeight = resolveFootIkCurve(context, definition.endEffectorBone)
        return (curveWeight ?: 1f).coerceIn(0f, 1f)
    }

    private fun resolveFootIkCurve(context: GraphContext, endEffectorBone: String?): Float? {
        // A bone name without a side gives no curve. A side whose curve is absent from
        // context.curves also gives null, which the caller turns into 1.
        val foot = resolveFootSideFromBoneName(endEffectorBone) ?: return null
        val curveName = when (foot) {
            Foot.LEFT -> "spark_foot_ik_left"
            Foot.RIGHT -> "spark_foot_ik_right"
        }
        return context.curves[curveName]
    }

    private fun resolveFootSideFromBoneName(boneName: String?): Foot? {
        val name = boneName?.lowercase() ?: return null
        return when {
            // The name is lowercased first, so both checks ignore case; left is checked before
            // right, and "_l" in a name holding "right" (such as right_leg) does not count as left.
            name.contains("left") || (name.contains("_l") && !name.contains("right")) -> Foot.LEFT
            name.contains("right") || name.contains("_r") -> Foot.RIGHT
            else -> null
        }
    }

    /**
     * 提供调试数据。
     */
    override fun getDebugCustomData(): Map<String, Any?> {
        // Without a definition, the defaults are an empty id, 0 bones, not valid, zero influence
        // and no stretching.
        val def = chainDefinition
        return mapOf(
            "chainId" to (def?.chainId ?: ""),
            "boneCount" to (def?.bonePathNames?.size ?: 0),
            "isValid" to (def?.isValid ?: false),
            "hasCalikoChain" to (calikoChain != null),
            "influence" to (def?.influence ?: 0f),
            "allowStretching" to (def?.allowStretching ?: false),
            "lastTargetPosition" to lastTargetPosition?.let { mapOf("x" to it.x, "y" to it.y, "z" to it.z) }
        )
    }

}
