package cn.tallenia.spark_core.animation.parallel_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.tallenia.spark_core.animation.ik.CcdIkSolver
import cn.tallenia.spark_core.animation.ik.IKChainDefinition
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.ik.PoleTargetHelper
import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.util.math.SpaceConversion
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.slf4j.LoggerFactory

class LegIKNode : NodeInstance(), IKDebugSupport {

    companion object {
        private val logger = LoggerFactory.getLogger(LegIKNode::class.java)

        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean {
            return traceThisFrame || shouldDebugTraceLog()
        }

        private fun shouldDebugTraceLog(): Boolean {
            return TRACE_LOGGING_ENABLED && logger.isDebugEnabled
        }
    }

    private var lastSolveError: Float = 0f
    private var lastSolveMode: String = "FABRIK"
    private var lastSolveUseTwoBone = false
    private var lastChainNumBones = 0

    private fun applyStairRearRecoveryBendReachClamp(
        localPose: PoseData,
        rootBoneName: String,
        chainLength: Double,
        targetPos: Vec3,
        model: OModel
    ): Vec3 {
        // A degenerate chain, a root bone that cannot be resolved, or a target that sits on the
        // root or gives a non-finite distance all return the target unchanged, so normalize()
        // never runs on a zero or NaN vector.
        if (chainLength < 1.0e-5) return targetPos
        val cache = mutableMapOf<String, Matrix4f>()
        val root = IKSpaceSolver.computeGlobalTransform(localPose, rootBoneName, model, cache)
            ?.pivotPosition ?: return targetPos
        val toTarget = targetPos.subtract(root)
        val d = toTarget.length()
        if (!d.isFinite() || d < 1.0e-5) return targetPos
        // Reach is capped at 90% of the chain length, with a floor of 0.0001. Example: chainLength
        // 2.0 gives maxReach 1.8, so a target 3.0 away is pulled back along the same direction to
        // 1.8 from the root pivot.
        val maxReach = (chainLength * 0.9).coerceAtLeast(0.0001)
        if (d <= maxReach) return targetPos
        return root.add(toTarget.normalize().scale(maxReach))
    }

    private fun evaluateWithFabrikUsingSolver(
        context: GraphContext,
        localPose: PoseData,
        chain: FabrikChain3D,
        definition: IKChainDefinition,
        targetPos: Vec3,
        model: ModelInstance,
        inputRootMotion: RootMotionData,
        inputSource: NodeOutput,
        influence: Float,
        forceFootLock: Boolean
    ): NodeOutput {
        val oModel = model.origin
        val bonePathNames = definition.bonePathNames

        // 计算链上骨骼的当前状态 - 使用 IKSpaceSolver.computeChainGlobalTransforms
        val (chainTransforms, _) = IKSpaceSolver.computeChainGlobalTransforms(localPose, bonePathNames, oModel)
        // Any missing bone makes the whole node pass the input through untouched, so later code
        // can force-unwrap the transforms with !!.
        if (chainTransforms.any { it == null }) {
            logger.warn("LegIKNode '{}' 链上有骨骼缺失，直接透传", id)
            return NodeOutput.fromPoseWithRootMotionSource(localPose, inputRootMotion, inputSource)
        }

        val pivotPositions = chainTransforms.map { it!!.pivotPosition }
        val rootPivot = pivotPositions[0]
        val endPivot = pivotPositions[pivotPositions.size - 1]

        if (shouldDebugTraceLog()) {
            val targetDist = targetPos.subtract(rootPivot).length()
            val chainLen = chain.chainLength.toDouble()
            val ratio = if (chainLen > 1e-6) targetDist / chainLen else 0.0
            logger.debug("LegIKNode '{}' targetDist={}, chainLen={}, ratio={}", 
                id,
                "%.4f".format(targetDist),
                "%.4f".format(chainLen), 
                "%.3f".format(ratio))
            if (targetDist >= chainLen - 0.0001) {
                logger.debug("LegIKNode '{}' targetDist>=chainLen -> chain may be fully stretched", id)
            }
        }

        val orientedPose = orientLegTowardsIKUsingSolver(
            localPose, definition, targetPos, rootPivot, endPivot, oModel
        )

        // 获取更新后的变换 - 使用IKSpaceSolver.computeChainGlobalTransforms
        val (orientedTransforms, orientedCache) = IKSpaceSolver.computeChainGlobalTransforms(orientedPose, bonePathNames, oModel)
        // The !! here relies on the earlier null check, because orientation only changes rotations
        // of bones already found.
        val orientedPivots = orientedTransforms.map { it!!.pivotPosition }

        // The Caliko chain is rebuilt from the oriented pivots before every solve, so results from
        // an earlier frame never leak into this one.
        syncCalikoChainFromPivots(chain, orientedPivots)
        val targetVec3f = Vec3f(targetPos.x.toFloat(), targetPos.y.toFloat(), targetPos.z.toFloat())
        val poleTargetParam = getOptionalVec3Param("poleTarget", "pole_target", context)
            ?: getOptionalVec3Param("jointTarget", "joint_target", context)
        val jointTargetSpaceStr = getStringParam("jointTargetSpace", "joint_target_space", "component", context)
        val jointTargetSpace = SpaceConversion.IkVectorSpace.fromString(jointTargetSpaceStr)
        val poleAngleDegParam = getOptionalFloatParam("poleAngleDeg", "pole_angle_deg", context)
        val poleTargetBoneParam = getOptionalStringParam("poleTargetBone", "pole_target_bone", context)
        val jointTargetReferenceBone = getOptionalStringParam("jointTargetReferenceBone", "joint_target_reference_bone", context)
        val poleAngleDeg = poleAngleDegParam ?: definition.poleAngleDeg ?: 0f
        val preferTwoBone = getBoolParam("preferTwoBone", "prefer_two_bone", true, context)
        val allowTwoBoneWithConstraints = getBoolParam(
            "allowTwoBoneWithConstraints",
            "allow_two_bone_with_constraints",
            false,
            context
        )
        val isTwoBoneChain = chain.numBones == 2
        // The analytic two-bone path needs exactly two bones. It is skipped when joint constraints
        // exist, because it would ignore them, unless allowTwoBoneWithConstraints is set.
        val canUseTwoBone = isTwoBoneChain && (definition.jointConstraints.isEmpty() || allowTwoBoneWithConstraints)
        val solverStr = getStringParam("ikSolver", "ik_solver", "ccdik", context)
        val solverMode = IkSolveMode.fromString(solverStr)
        // TWO_BONE and AUTO fall back to the iterative solvers when two-bone cannot be used. Any
        // other mode never takes the analytic path.
        val useTwoBone = when (solverMode) {
            IkSolveMode.TWO_BONE -> canUseTwoBone
            IkSolveMode.AUTO -> preferTwoBone && canUseTwoBone
            else -> false
        }
        val useCcdIk = solverMode == IkSolveMode.CCDIK
        lastChainNumBones = chain.numBones
        lastSolveUseTwoBone = useTwoBone
        if (shouldDebugTraceLog()) {
            logger.debug(
                "LegIKNode '{}' solver config: chainId={}, bones={}, numBones={}, constraints={}, solver={}, preferTwoBone={}, allowTwoBoneWithConstraints={}, useTwoBone={}, useCcdIk={}",
                id,
                definition.chainId,
                bonePathNames,
                chain.numBones,
                definition.jointConstraints.size,
                solverStr,
                preferTwoBone,
                allowTwoBoneWithConstraints,
                useTwoBone,
                useCcdIk
            )
        }
        val poleTargetComponent = resolvePoleTargetComponent(
            context,
            definition,
            orientedPose,
            poleTargetParam,
            jointTargetSpace,
            poleAngleDegParam,
            poleTargetBoneParam ?: jointTargetReferenceBone
        )
        val poleReferenceBone = poleTargetBoneParam ?: jointTargetReferenceBone ?: definition.poleTargetBone
        val poleFollowChain = getBoolParam("poleTargetFollowChain", "pole_target_follow_chain", false, context)
        val poleOverrideReferenceBone = if (poleFollowChain) {
            bonePathNames.firstOrNull() ?: poleReferenceBone
        } else {
            poleReferenceBone
        }
        val finalPoleTargetComponent = applyPoleDebugOverrideIfNeeded(poleTargetComponent, context, orientedPose, poleOverrideReferenceBone)
        var usedSolveMode = when {
            useTwoBone -> IkSolveMode.TWO_BONE
            useCcdIk -> IkSolveMode.CCDIK
            else -> IkSolveMode.FABRIK
        }


        if (useTwoBone) {
            // Pole fallback order is the resolved pole target, then the middle pivot, which is the
            // knee's current position, then the root pivot.
            val poleTargetToUse = finalPoleTargetComponent
                ?: orientedPivots.getOrNull(1)?.let { Vec3f(it.x.toFloat(), it.y.toFloat(), it.z.toFloat()) }
                ?: Vec3f(rootPivot.x.toFloat(), rootPivot.y.toFloat(), rootPivot.z.toFloat())
            applyTwoBoneAnalyticSolve(chain, targetVec3f, poleTargetToUse, poleAngleDeg)
        } else if (useCcdIk) {
            val ccdIkMaxIterations = getIntParam("ccdikMaxIterations", "ccdik_max_iterations", 32, context).coerceAtLeast(1)
            // A threshold of zero or less means automatic: 0.1% of the chain length with a floor
            // of 0.0001. Example: chainLength 1.5 gives 0.0015.
            val threshold = getFloatParam("ccdikSolveDistanceThreshold", "ccdik_solve_distance_threshold", 0f, context)
                .let { if (it > 0f) it else (chain.chainLength * 0.001f).coerceAtLeast(0.0001f) }
            // Under forceFootLock, angle limits are dropped, so the CCD pass only chases the
            // target and the second solve below is skipped.
            val lockedAngleLimitsDeg = if (forceFootLock) emptyList() else parseCcdIkAngleLimitsDeg(context, chain.numBones)
            CcdIkSolver.solve(chain, targetVec3f, ccdIkMaxIterations, threshold, lockedAngleLimitsDeg)
            if (finalPoleTargetComponent != null) {
                PoleTargetHelper.applyPoleTarget(chain, finalPoleTargetComponent, poleAngleDeg)
            } else {
                val refBone = poleTargetBoneParam ?: jointTargetReferenceBone
                IKNodeUtils.applyPoleTargetIfNeeded(context, chain, definition, orientedPose, poleTargetParam, jointTargetSpace, poleAngleDegParam, refBone)
            }
            // Applying the pole target can rotate joints out of their limits, so CCD runs again
            // with the limits to restore them while still reaching the target.
            if (lockedAngleLimitsDeg.isNotEmpty()) {
                CcdIkSolver.solve(chain, targetVec3f, ccdIkMaxIterations, threshold, lockedAngleLimitsDeg)
            }
        } else {
            chain.solveForTarget(targetVec3f)
            
            if (finalPoleTargetComponent != null) {
                PoleTargetHelper.applyPoleTarget(chain, finalPoleTargetComponent, poleAngleDeg)
            } else {
                val refBone = poleTargetBoneParam ?: jointTargetReferenceBone
                IKNodeUtils.applyPoleTargetIfNeeded(context, chain, definition, orientedPose, poleTargetParam, jointTargetSpace, poleAngleDegParam, refBone)
            }
        }

        // 计算求解误差（target -> effectorLocation）
        val effectorRef = chain.effectorLocation
        val dx = effectorRef.x - targetVec3f.x
        val dy = effectorRef.y - targetVec3f.y
        val dz = effectorRef.z - targetVec3f.z
        var solveError = kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
        // The fallback to two-bone only fires for FABRIK results that miss by more than 5% of the
        // chain length, for example 0.1 on a 2.0 chain. It also needs an unconstrained two-bone
        // chain and an explicit pole target. CCD results are never retried.
        val solveErrorRetryThreshold = chain.chainLength * 0.05f
        if (!useTwoBone && usedSolveMode != IkSolveMode.CCDIK && solveError > solveErrorRetryThreshold
            && isTwoBoneChain
            && definition.jointConstraints.isEmpty()
            && finalPoleTargetComponent != null
        ) {
            applyTwoBoneAnalyticSolve(chain, targetVec3f, finalPoleTargetComponent, poleAngleDeg)
            val effector2 = chain.effectorLocation
            val dx2 = effector2.x - targetVec3f.x
            val dy2 = effector2.y - targetVec3f.y
            val dz2 = effector2.z - targetVec3f.z
            solveError = kotlin.math.sqrt(dx2 * dx2 + dy2 * dy2 + dz2 * dz2)
            usedSolveMode = IkSolveMode.TWO_BONE
        }
        // Error and mode are stored for IKDebugSupport, and reflect the two-bone retry when it
        // happened.
        lastSolveError = solveError
        lastSolveMode = usedSolveMode.name
        
        // 精细化日志：打印详细信息用于调试
        val residual = solveError
        val chainLength = chain.chainLength
        
        // Detailed debug logging only fires when the residual is above 0.1% of the chain length.
        // Otherwise it drops to trace level if that is enabled.
        val residualEpsilon = (chainLength * 0.001f).coerceAtLeast(0.0001f)
        if (shouldDebugTraceLog() && residual > residualEpsilon) {
            // 只在debug模式下打印详细信息
            val effector = chain.effectorLocation
            val effectorForLog: Vec3 = Vec3(effector.x.toDouble(), effector.y.toDouble(), effector.z.toDouble())
            logger.debug("LegIKNode '{}' solve residualDist={} mode={} (target={}, effector={})", 
                id,
                "%.4f".format(residual),
                lastSolveMode,
                targetPos, 
                effectorForLog)
        } else if (logger.isTraceEnabled) {
            // 只在trace模式下打印详细信息
            val effector = chain.effectorLocation
            val effectorForLog: Vec3 = Vec3(effector.x.toDouble(), effector.y.toDouble(), effector.z.toDouble())
            logger.trace("LegIKNode '{}' solve residualDist={} mode={} (target={}, effector={})", 
                id,
                "%.4f".format(residual),
                lastSolveMode,
                targetPos, 
                effectorForLog)
        }

        // 将结果应用回骨架
        val newPose = applyIKResultWithSolver(context, orientedPose, chain, definition, oModel, orientedCache, influence)
        logStairRearRecoverySolveTraceIfNeeded(
            context, definition, chain, targetPos, solveError = solveError, solveMode = usedSolveMode.name
        )
        // Root motion and its source pass through unchanged; IK only alters the pose.
        return NodeOutput.fromPoseWithRootMotionSource(newPose, inputRootMotion, inputSource)
    }

}
