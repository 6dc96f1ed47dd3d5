/*
 * A graph node that bends a bone chain toward a target position with one of two solvers: a FABRIK
 * chain built with Caliko, or a virtual rig profile. onInitialize reads the chain bones, solver
 * limits, joint constraints and virtual rig settings once and stores them in three fields that
 * every evaluation reads. onEvaluate takes the input pose, resolves the target into component
 * space, lets a debug override replace it, and scales influence by a parameter or a foot curve. It
 * then runs the virtual solver if a profile exists, otherwise Caliko; when an earlier piece is
 * missing, the input pose and its root motion pass through unchanged.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f

import cn.tallenia.spark_core.animation.anim.play.root.WarpTarget
import cn.tallenia.spark_core.animation.ik.CalikoStructureBuilder
import cn.tallenia.spark_core.animation.ik.IKApplier
import cn.tallenia.spark_core.animation.ik.IKChainDefinition
import cn.tallenia.spark_core.animation.ik.IkSolveDebugBridge
import cn.tallenia.spark_core.animation.ik.IkSolveDebugSample
import cn.tallenia.spark_core.animation.ik.IkTargetDebugBridge
import cn.tallenia.spark_core.animation.ik.JointConstraint
import cn.tallenia.spark_core.animation.ik.virtual.VirtualIkApplier
import cn.tallenia.spark_core.animation.ik.virtual.VirtualIkRigProfile
import cn.tallenia.spark_core.animation.ik.virtual.VirtualIkRigProfileParser
import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.rotation.Foot
import cn.tallenia.spark_core.util.math.SpaceConversion

import java.util.Locale

import net.minecraft.world.phys.Vec3

import org.joml.Vector3d
import org.joml.Vector3f
import org.slf4j.LoggerFactory

/**
 * Implements IKDebugSupport only through getDebugCustomData, which reports these fields with zero
 * or empty fallbacks.
 */
class FabrikIKNode : NodeInstance(), IKDebugSupport {
    /**
     * Set only in onInitialize; stays null when the chain parameter names fewer than two bones,
     * and onEvaluate then passes the input through.
     */
    private var chainDefinition: IKChainDefinition? = null
    /**
     * Built in onInitialize only if a model is present at that time; nothing in this class builds
     * it later.
     */
    private var calikoChain: FabrikChain3D? = null
    /**
     * Non-null only when virtual IK is enabled and VirtualIkRigProfileParser accepts the rig; when
     * set, it takes precedence over the Caliko chain.
     */
    private var virtualRigProfile: VirtualIkRigProfile? = null

    companion object {
        private val logger = LoggerFactory.getLogger(FabrikIKNode::class.java)
        const val IMPL_ID = "sparkcore:fabrik_ik"
    }

    /**
     * Only keys declared in the node definition's defaultParams are read; the primary name wins
     * when both are declared. If neither is declared, the helpers below return their default
     * without consulting the context.
     */
    private fun pickParamKey(primary: String, alias: String): String? =
        when {
            definition.defaultParams.containsKey(primary) -> primary
            definition.defaultParams.containsKey(alias) -> alias
            else -> null
        }

    private fun getStringParam(primary: String, alias: String, default: String, context: GraphContext): String =
        pickParamKey(primary, alias)?.let { getStringParameter(it, default, context) } ?: default

    private fun getFloatParam(primary: String, alias: String, default: Float, context: GraphContext): Float =
        pickParamKey(primary, alias)?.let { getFloatParameter(it, default, context) } ?: default

    private fun getBoolParam(primary: String, alias: String, default: Boolean, context: GraphContext): Boolean =
        pickParamKey(primary, alias)?.let { getBooleanParameter(it, default, context) } ?: default

    private fun getIntParam(primary: String, alias: String, default: Int, context: GraphContext): Int =
        pickParamKey(primary, alias)?.let { getIntParameter(it, default, context) } ?: default

    private fun getAnyParam(primary: String, alias: String, context: GraphContext): Any? =
        pickParamKey(primary, alias)?.let { getParameter(it, context) }

    /**
     * Accepts numbers or numeric strings: "12.5" gives 12.5f, while "abc" or any other type gives
     * null, so an unparsable value counts as absent.
     */
    private fun getOptionalFloatParam(primary: String, alias: String, context: GraphContext): Float? =
        pickParamKey(primary, alias)?.let { key ->
            when (val value = getParameter(key, context)) {
                is Number -> value.toFloat()
                is String -> value.toFloatOrNull()
                else -> null
            }
        }

    /**
     * Blank or whitespace-only values become null, so the alias fallback chained at the call site
     * still gets a chance.
     */
    private fun getOptionalStringParam(primary: String, alias: String, context: GraphContext): String? =
        pickParamKey(primary, alias)?.let { key ->
            getParameter(key, context)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        }

    private fun getOptionalVec3Param(primary: String, alias: String, context: GraphContext): Vec3? =
        pickParamKey(primary, alias)?.let { key ->
            getVec3Parameter(key, null, context)
        }

    /**
     * Runs once before evaluation; every parameter read here is fixed for the node's lifetime, so
     * later parameter changes do not rebuild the chain or the profile.
     */
    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        val boneNames = parseChainParameter(context)
        // Returning here leaves all three fields null.
        if (boneNames.size < 2) {
            logger.warn("FabrikIKNode '$id' 的 chain 配置不足（需要至少 2 个骨骼），当前: $boneNames")
            return
        }

        // With no chain id configured, the first bone name is used, e.g. chain "thigh,shin,foot"
        // gives chain id "thigh".
        val chainId = getStringParam("chain_id", "chainId", boneNames.firstOrNull() ?: "", context)
        val solveDistanceThreshold = getFloatParam("solveDistanceThreshold", "solve_distance_threshold", 1.0f, context)
        val maxIterations = getIntParam("maxIterationAttempts", "max_iteration_attempts", 20, context)
        val jointConstraints = parseJointConstraints(context)

        chainDefinition = IKChainDefinition(
            chainId = chainId,
            bonePathNames = boneNames,
            jointConstraints = jointConstraints,
            maxIterationAttempts = maxIterations,
            solveDistanceThreshold = solveDistanceThreshold
        )
        // The raw rig value is handed to the parser as is; the parser receives the bone list too,
        // so the profile is tied to this chain.
        val virtualRig = getAnyParam("virtualRig", "virtual_rig", context)
        val virtualIkEnabled = getBoolParam("virtualIk", "virtual_ik", false, context)
        virtualRigProfile = VirtualIkRigProfileParser.resolve(
            enabled = virtualIkEnabled,
            raw = virtualRig,
            chainId = chainId,
            bonePathNames = boneNames
        )
        // Enabled but unresolved only logs a warning; evaluation then falls back to the Caliko
        // chain if one is built.
        if (virtualIkEnabled && virtualRigProfile == null) {
            logger.warn("FabrikIKNode '$id' 启用了 virtual IK，但骨骼链或配置无效")
        }

        // Without a model there is no bind pose to build from, so only the virtual profile can be
        // used.
        val model = context.modelController.model ?: return
        if (chainDefinition == null) return
        calikoChain = CalikoStructureBuilder.buildChainFromPath(
            animatable = context.animatable,
            chainId = chainId,
            chainBones = boneNames,
            bindPose = model.origin,
            jointConstraints = jointConstraints
        )?.apply {
            // The iteration limit and distance threshold are copied onto the built chain here,
            // because the builder call above is not given them.
            maxIterationAttempts = maxIterations
            this.solveDistanceThreshold = solveDistanceThreshold
        }

        if (calikoChain != null) {
            logger.debug("FabrikIKNode '$id' 初始化完成，骨骼链 = $boneNames")
        } else {
            logger.warn("FabrikIKNode '$id' 无法构建 Caliko 链")
        }
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = getInputOrNull("inputPose")
        val inputPose = input?.pose
        // A missing input yields an empty pose with zero root motion, unlike later failures, which
        // pass the input through.
        if (input == null || inputPose == null) {
            logger.warn("FabrikIKNode '$id' 输入端口 'inputPose' 为空，返回空姿态")
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }
        val inputRootMotion = input.rootMotion

        val model = context.modelController.model ?: run {
            logger.warn("FabrikIKNode '$id' 无法获取 ModelInstance，直接透传输入")
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }
        val baseDef = chainDefinition ?: return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        val virtualProfile = virtualRigProfile
        val chainSolver = calikoChain
        // Proceeds only with a valid definition and at least one solver; either solver alone is
        // enough.
        if (!baseDef.isValid || (chainSolver == null && virtualProfile == null)) return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)

        val resolvedTarget = resolveTargetPosition(context, baseDef, inputPose)

        // A null target, whether unresolvable or missing, ends evaluation with a pass-through,
        // unless a debug override supplies one.
        val targetPos = applyDebugOverrideIfNeeded(resolvedTarget, context, inputPose, model.origin) ?: run {
            logger.debug("FabrikIKNode '$id' 无法解析 targetPosition，直接透传")
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        val resolvedInfluence = resolveInfluence(context, baseDef)
        val baseInfluence = baseDef.influence
        // Worked example: base 0.8 and resolved 0.5 give 0.4; base 1 and a foot curve of 1.3
        // (clamped to 1 earlier) give 1. A product of 0 skips solving entirely.
        val influence = (baseInfluence * resolvedInfluence).coerceIn(0f, 1f)
        if (influence <= 0f) return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        // The definition is copied only when influence changed, so the common full-influence case
        // reuses the stored definition.
        val def = if (influence == baseInfluence) baseDef else baseDef.copy(influence = influence)

        // The virtual path returns here, so the Caliko chain, the pole parameters and the
        // local-space conversion below are not used.
        if (virtualProfile != null) {
            val virtualResult = VirtualIkApplier.solveAndApply(
                inputPose = inputPose,
                model = model.origin,
                profile = virtualProfile,
                target = targetPos,
                influence = influence
            )
            // Warnings are only logged at debug level and do not stop the solved pose from being
            // returned.
            if (virtualResult.diagnostics.hasWarnings) {
                logger.debug("FabrikIKNode '$id' virtual IK warnings: ${virtualResult.diagnostics.warnings.joinToString { it.code }}")
            }
            val trace = virtualResult.trace
            // A debug sample is recorded only when the virtual solver returns a trace.
            if (trace != null) {
                IkSolveDebugBridge.record(
                    IkSolveDebugSample(
                        nodeId = id,
                        chainId = def.chainId,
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
            return NodeOutput.fromPoseWithRootMotionSource(virtualResult.pose, inputRootMotion, input)
        }

        // Reaching here without a Caliko chain is possible only if the virtual profile was also
        // null, which the check above already excludes.
        val activeSolver = chainSolver ?: return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        // The result is applied onto a component-space pose, so a local-space input is converted
        // with the model's bind data first.
        val poseInComponentSpace = if (inputPose.space == PoseSpace.COMPONENT) inputPose else inputPose.toComponentSpace(model.origin)
        return evaluateWithFabrik(context, inputPose, poseInComponentSpace, activeSolver, def, targetPos, model, inputRootMotion, input)
    }

    /**
     * Order matters: the chain is synced to the current pose, solved, pole-adjusted, then written
     * back; each step works on the chain state left by the previous one.
     */
    private fun evaluateWithFabrik(
        context: GraphContext, inputPose: PoseData, componentPose: PoseData,
        chain: FabrikChain3D, definition: IKChainDefinition,
        targetPos: Vec3, model: ModelInstance,
        inputRootMotion: RootMotionData?, inputSource: NodeOutput?
    ): NodeOutput {
        // Syncing uses the original input pose and the bind model, so the solver starts from this
        // frame's pose rather than the previous solve.
        IKApplier.syncChainFromPose(chain, inputPose, definition.bonePathNames, model.origin)
        chain.solveForTarget(Vec3f(targetPos.x.toFloat(), targetPos.y.toFloat(), targetPos.z.toFloat()))
        // jointTarget is preferred; poleTarget is read only when jointTarget is absent or not
        // declared.
        val poleTarget = getOptionalVec3Param("jointTarget", "joint_target", context)
            ?: getOptionalVec3Param("poleTarget", "pole_target", context)
        // Pole target space defaults to component, matching the space targetPos is already in.
        val poleSpace = SpaceConversion.IkVectorSpace.fromString(
            getStringParam("jointTargetSpace", "joint_target_space", "component", context)
        )
        // The pole angle and the reference bone are optional; passing null lets IKNodeUtils decide
        // whether any pole step runs.
        val poleAngle = getOptionalFloatParam("poleAngleDeg", "pole_angle_deg", context)
        val poleRefBone = getOptionalStringParam("poleTargetBone", "pole_target_bone", context)
            ?: getOptionalStringParam("jointTargetReferenceBone", "joint_target_reference_bone", context)

        IKNodeUtils.applyPoleTargetIfNeeded(
            context = context,
            chain = chain,
            definition = definition,
            inputPose = inputPose,
            poleTargetParam = poleTarget,
            jointTargetSpace = poleSpace,
            poleAngleDegParam = poleAngle,
            jointTargetReferenceBone = poleRefBone
        )

        // Joint results are written onto the component-space copy, not the input pose.
        val resultPose = IKApplier.applyIKResultToPoseData(componentPose, chain, definition, model.origin)
        // 转换 fabrik 的结果回localSpace
        val finalPose = resultPose.toLocalSpace(model.origin)
        return NodeOutput.fromPoseWithRootMotionSource(finalPose, inputRootMotion, inputSource)
    }

    /**
     * Returns a component-space position or null; null means no usable targetPosition parameter.
     */
    private fun resolveTargetPosition(context: GraphContext, definition: IKChainDefinition, inputPose: PoseData): Vec3? {
        val effectorSpace = SpaceConversion.IkVectorSpace.fromString(
            getStringParam("effectorSpace", "effector_space", "component", context)
        )
        val effectorReferenceBone = getStringParam("effectorReferenceBone", "effector_reference_bone", "", context)
            .takeIf { it.isNotEmpty() }
        // An absent or undeclared targetPosition returns null immediately, before any parsing.
        val raw = getAnyParam("targetPosition", "target_position", context) ?: return null

        // Accepted forms: Vec3, JOML vectors, a list of at least three numbers, a map with x/y/z
        // keys, or a WarpTarget; anything else yields null.
        val pos = when (raw) {
            is Vec3 -> raw
            is Vector3f -> Vec3(raw.x.toDouble(), raw.y.toDouble(), raw.z.toDouble())
            is Vector3d -> Vec3(raw.x, raw.y, raw.z)
            is List<*> -> {
                // Only the first three entries are used; e.g. [1, 2, 3, 4] gives (1, 2, 3), while
                // [1, "a", 3] makes the whole method return null.
                if (raw.size >= 3) {
                    val x = (raw[0] as? Number)?.toDouble() ?: return null
                    val y = (raw[1] as? Number)?.toDouble() ?: return null
                    val z = (raw[2] as? Number)?.toDouble() ?: return null
                    Vec3(x, y, z)
                } else {
                    null
                }
            }
            is Map<*, *> -> {
                // Lowercase keys are checked before uppercase ones, so {x: 1, X: 2} uses 1.
                val map = raw as Map<String, Any?>
                val x = (map["x"] as? Number ?: map["X"] as? Number)?.toDouble()
                val y = (map["y"] as? Number ?: map["Y"] as? Number)?.toDouble()
                val z = (map["z"] as? Number ?: map["Z"] as? Number)?.toDouble()
                if (x != null && y != null && z != null) Vec3(x, y, z) else null
            }
            is WarpTarget -> {
                // WarpTarget 使用 SpaceConversion 的统一入口转换到 component space
                val worldPos = raw.cachedWorldPosition ?: raw.staticPosition ?: return null
                // The WarpTarget branch returns directly: its position is always treated as world
                // space, and effectorSpace and the reference bone are ignored.
                val model = context.modelController.model
                return SpaceConversion.positionToComponentSpace(
                    position = worldPos,
                    sourceSpace = SpaceConversion.IkVectorSpace.WORLD,
                    animatable = context.animatable,
                    pose = inputPose,
                    model = model?.origin
                )
            }
            else -> null
        } ?: return null

        val model = context.modelController.model
        // Other forms are converted from effectorSpace, using the configured reference bone or,
        // when none is set, the chain's end effector bone.
        return SpaceConversion.positionToComponentSpace(
            position = pos,
            sourceSpace = effectorSpace,
            animatable = context.animatable,
            pose = inputPose,
            model = model?.origin,
            referenceBone = effectorReferenceBone ?: definition.endEffectorBone
        )
    }

    /**
     * A string is split on commas and trimmed, e.g. "thigh, shin,,foot" gives [thigh, shin, foot];
     * list entries drop nulls and blanks but are not trimmed.
     */
    private fun parseChainParameter(context: GraphContext): List<String> {
        val rawChain = getParameter("chain", context)
        return when (rawChain) {
            is List<*> -> rawChain.mapNotNull { it?.toString()?.takeIf { s -> s.isNotBlank() } }
            is String -> rawChain.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }
    }

    /**
     * An explicitly declared influence parameter overrides the foot curve entirely; with neither
     * available the result is 1.
     */
    private fun resolveInfluence(context: GraphContext, definition: IKChainDefinition): Float {
        pickParamKey("influence", "influence")?.let { key ->
            return getFloatParameter(key, 1f, context).coerceIn(0f, 1f)
        }
        return resolveFootIkCurve(context, definition.endEffectorBone)?.coerceIn(0f, 1f) ?: 1f
    }

    /**
     * Returns the curve value as stored, or null if the end bone has no foot side or the curve is
     * absent from the context.
     */
    private fun resolveFootIkCurve(context: GraphContext, endBoneName: String?): Float? {
        val foot = resolveFootSideFromBoneName(endBoneName) ?: return null
        val curveKey = when (foot) {
            Foot.LEFT -> "spark_foot_ik_left"
            Foot.RIGHT -> "spark_foot_ik_right"
        }
        val raw = context.curves[curveKey]
        return raw
    }

    private fun resolveFootSideFromBoneName(boneName: String?): Foot? {
        if (boneName == null) return null
        val lower = boneName.lowercase(Locale.ROOT)
        return when {
            // Substring match on the lowercased name: "left" or "_l" gives LEFT, checked before
            // RIGHT, so a name holding both markers resolves to LEFT, except "_l" in a name holding
            // "right" (such as right_leg); a name with neither gives null and no curve is read.
            lower.contains("left") || (lower.contains("_l") && !lower.contains("right")) -> Foot.LEFT
            // A name with "right" or "_r" and none of the LEFT markers, such as foot_r, resolves
            // here.
            lower.contains("right") || lower.contains("_r") -> Foot.RIGHT
            else -> null
        }
    }

    /**
     * An override from the animation controller is treated as a world position and replaces the
     * resolved target, even when that target was null.
     */
    private fun applyDebugOverrideIfNeeded(
        resolvedTarget: Vec3?,
        context: GraphContext,
        inputPose: PoseData,
        model: OModel
    ): Vec3? {
        val override = context.animController.getIKDebugOverride(id)
        val target = if (override != null) {
            SpaceConversion.positionToComponentSpace(
                position = override,
                sourceSpace = SpaceConversion.IkVectorSpace.WORLD,
                animatable = context.animatable,
                pose = inputPose,
                model = model
            )
        } else {
            resolvedTarget
        }

        // The target debug bridge is updated only on the client side and only for a non-null
        // target.
        if (target != null && context.animatable.animLevel?.isClientSide == true) {
            IkTargetDebugBridge.update(id, target, context.animatable)
        }

        return target
    }

    /**
     * Entries are keyed by bone name; anything that is not a map of settings, or has a type other
     * than hinge or ballsocket, is skipped silently.
     */
    private fun parseJointConstraints(context: GraphContext): Map<String, JointConstraint> {
        val rawConstraints = getParameter("jointConstraints", context)
        if (rawConstraints !is Map<*, *>) {
            return emptyMap()
        }

        val constraints = mutableMapOf<String, JointConstraint>()

        for (entry in rawConstraints.entries) {
            val boneName = entry.key?.toString() ?: continue
            val constraintConfig = entry.value as? Map<String, Any?> ?: continue

            // The type is lowercased, so "Hinge" and "HINGE" both match.
            val type = (constraintConfig["type"] as? String)?.lowercase(Locale.ROOT)
            when (type) {
                "hinge" -> {
                    val axis = parseVec3FromConfig(constraintConfig["rotationAxis"])
                    // Defaults when unset or non-numeric: 135 degrees clockwise and 5 degrees
                    // anticlockwise.
                    val cwLimit = (constraintConfig["cwLimitDegs"] as? Number)?.toFloat() ?: 135f
                    val acwLimit = (constraintConfig["acwLimitDegs"] as? Number)?.toFloat() ?: 5f
                    val refAxis = parseVec3FromConfig(constraintConfig["referenceAxis"])
                    constraints[boneName] = JointConstraint.Hinge(axis, cwLimit, acwLimit, refAxis)
                }
                "ballsocket", "ball_socket" -> {
                    // Both "ballsocket" and "ball_socket" are accepted, with a default cone of 45
                    // degrees.
                    val maxAngle = (constraintConfig["constraintAngleDegs"] as? Number)?.toFloat() ?: 45f
                    constraints[boneName] = JointConstraint.BallSocket(maxAngle)
                }
            }
        }

        return constraints
    }

    /**
     * Falls back to the up axis (0, 1, 0) per component: e.g. [1, "a", 0] gives (1, 1, 0), and a
     * missing value or a list shorter than three gives (0, 1, 0).
     */
    private fun parseVec3FromConfig(value: Any?): Vec3f {
        return when (value) {
            is List<*> -> {
                if (value.size >= 3) {
                    val x = (value[0] as? Number)?.toFloat() ?: 0f
                    val y = (value[1] as? Number)?.toFloat() ?: 1f
                    val z = (value[2] as? Number)?.toFloat() ?: 0f
                    Vec3f(x, y, z)
                } else {
                    Vec3f(0f, 1f, 0f)
                }
            }
            is Map<*, *> -> {
                val map = value as Map<String, Any?>
                val x = (map["x"] as? Number)?.toFloat() ?: 0f
                val y = (map["y"] as? Number)?.toFloat() ?: 1f
                val z = (map["z"] as? Number)?.toFloat() ?: 0f
                Vec3f(x, y, z)
            }
            else -> Vec3f(0f, 1f, 0f)
        }
    }

    /**
     * Reads the fields without a model; before initialization, or after a failed one, every entry
     * reports its zero, empty or false fallback.
     */
    override fun getDebugCustomData(): Map<String, Any> {
        val def = chainDefinition
        val chain = calikoChain
        return mapOf(
            "chainId" to (def?.chainId ?: ""),
            "boneCount" to (def?.bonePathNames?.size ?: 0),
            "isValid" to (def?.isValid ?: false),
            "hasCalikoChain" to (chain != null),
            "influence" to (def?.influence ?: 0f),
            "chainLength" to (chain?.chainLength ?: 0f),
            "maxIterationAttempts" to (chain?.maxIterationAttempts ?: 0),
            "solveDistanceThreshold" to (chain?.solveDistanceThreshold ?: 0f)
        )
    }
}
