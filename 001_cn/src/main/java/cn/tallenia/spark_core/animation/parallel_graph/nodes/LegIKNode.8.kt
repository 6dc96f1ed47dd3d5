package cn.tallenia.spark_core.animation.parallel_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.tallenia.spark_core.animation.ik.IKChainDefinition
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import cn.tallenia.spark_core.util.math.SpaceConversion
import java.util.Locale
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import kotlin.math.min

class LegIKNode : NodeInstance(), IKDebugSupport {

    // ========== 状态 ==========
    private var legSide: LegSide = LegSide.LEFT
    // 极向量标记缓存（局部坐标）
    private var cachedPoleMarkerLocal: Vec3? = null
    private var cachedPoleMarkerBone: String? = null
    private var cachedPoleMarkerRefBone: String? = null

    companion object {
        private val logger = LoggerFactory.getLogger(LegIKNode::class.java)

        private fun shouldDebugTraceLog(): Boolean {
            return TRACE_LOGGING_ENABLED && logger.isDebugEnabled
        }

        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean {
            return traceThisFrame || shouldDebugTraceLog()
        }
    }

    private fun logStairRearRecoverySolveTraceIfNeeded(
        context: GraphContext,
        definition: IKChainDefinition,
        chain: FabrikChain3D,
        targetPos: Vec3,
        solveError: Float,
        solveMode: String
    ) {
        if (!SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) {
            return
        }
        val recoveryTarget = parseVec3(context.getGraphParameter("spark.stair_path.rear_recovery_target")) ?: return
        val recoveryAlpha = readGraphDouble(context.getGraphParameter("spark.stair_path.rear_recovery_ik_alpha"))
            ?.toFloat()
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
            ?: 1f
        // A near-zero blend means the recovery target has no visible effect, so tracing it would
        // only add noise.
        if (recoveryAlpha <= 1.0e-3f) {
            return
        }
        // The newer parameter name takes priority, and the older one is read only when the first
        // is absent or not a String.
        val recoverySide = (context.getGraphParameter("spark.stair_path.rear_recovery_side") as? String
            ?: (context.getGraphParameter("spark.stair_path.rear_leg_recovery_side") as? String))
            ?.trim()
            ?.lowercase(Locale.ROOT)
        val sideName = legSide.name.lowercase(Locale.ROOT)
        if (recoverySide != sideName) {
            return
        }
        val frame = context.animController.ikSamplingDebugFrameIndex
        // Only every fifth debug frame is logged to limit volume. At least two bones are needed
        // because the knee is taken as the end of bone 0.
        if (frame % 5L != 0L || chain.getNumBones() < 2) {
            return
        }

        val root = chain.getBone(0).getStartLocation().toMinecraftVec3()
        val joint = chain.getBone(0).getEndLocation().toMinecraftVec3()
        val end = chain.getBone(chain.getNumBones() - 1).getEndLocation().toMinecraftVec3()
        val rootToJoint = root.subtract(joint)
        val endToJoint = end.subtract(joint)
        val len0 = rootToJoint.length()
        val len1 = endToJoint.length()
        // The knee angle is measured between the vectors from the joint to root and to end, so 180
        // means fully straight. With a zero-length segment it is NaN rather than dividing by zero.
        val kneeAngleDeg = if (len0 > 1.0e-6 && len1 > 1.0e-6) {
            val dot = ((rootToJoint.x * endToJoint.x) + (rootToJoint.y * endToJoint.y) + (rootToJoint.z * endToJoint.z)) /
                (len0 * len1)
            // Rounding can push the cosine slightly past ±1, which would make acos return NaN.
            Math.toDegrees(kotlin.math.acos(dot.coerceIn(-1.0, 1.0)))
        } else {
            Double.NaN
        }
        val chainReach = root.distanceTo(end)
        val chainLength = chain.getChainLength().toDouble()
        // Values near 1 mean the leg is almost fully extended. targetReachRatio above 1 means the
        // target lies beyond reach.
        val reachRatio = if (chainLength > 1.0e-6) chainReach / chainLength else Double.NaN
        val targetReachRatio = if (chainLength > 1.0e-6) root.distanceTo(targetPos) / chainLength else Double.NaN
        val bendDeg = if (kneeAngleDeg.isFinite()) 180.0 - kneeAngleDeg else Double.NaN
        // A missing tick is logged as Long.MIN_VALUE, so trace lines still print with an obviously
        // invalid marker.
        val tick = resolveCurrentGameTick(context) ?: Long.MIN_VALUE
        logger.info(
            "[StairRearRecoverySolveTrace] node={} leg={} tick={} frame={} side={} mode={} targetWorld={} targetComponent={} root={} joint={} end={} recoveryAlpha={} kneeAngleDeg={} bendDeg={} reachRatio={} targetReachRatio={} solveError={} chainLength={} bones={}",
            id,
            legSide,
            tick,
            frame,
            recoverySide,
            solveMode,
            recoveryTarget,
            targetPos,
            root,
            joint,
            end,
            "%.4f".format(recoveryAlpha),
            "%.2f".format(kneeAngleDeg),
            "%.2f".format(bendDeg),
            "%.4f".format(reachRatio),
            "%.4f".format(targetReachRatio),
            "%.4f".format(solveError),
            "%.4f".format(chainLength),
            definition.bonePathNames
        )
    }

    private fun Vec3f.toMinecraftVec3(): Vec3 = Vec3(x.toDouble(), y.toDouble(), z.toDouble())

    private fun syncCalikoChainFromPivots(chain: FabrikChain3D, pivots: List<Vec3>) {
        if (pivots.size < 2 || chain.getNumBones() == 0) return
        val rootPivot = pivots[0]
        // The base is set before the bones so the fixed-base solve anchors to this frame's root
        // pivot rather than the previous one.
        chain.setBaseLocation(Vec3f(rootPivot.x.toFloat(), rootPivot.y.toFloat(), rootPivot.z.toFloat()))
        // N pivots describe N-1 bones; the count is clamped so a mismatch between pivots and chain
        // bones never indexes past either list.
        val count = min(chain.getNumBones(), pivots.size - 1)
        for (i in 0 until count) {
            val startPivot = pivots[i]
            val endPivot = pivots[i + 1]
            val bone = chain.getBone(i)
            bone.setStartLocation(Vec3f(startPivot.x.toFloat(), startPivot.y.toFloat(), startPivot.z.toFloat()))
            bone.setEndLocation(Vec3f(endPivot.x.toFloat(), endPivot.y.toFloat(), endPivot.z.toFloat()))
        }
    }

    private fun configureCalikoChain(chain: FabrikChain3D, definition: IKChainDefinition) {
        chain.setMaxIterationAttempts(definition.maxIterationAttempts)
        val chainLen = chain.getChainLength()
        // The threshold scales with chain length, so short legs are not judged solved while still
        // far off. Example: a 0.9 chain gives 0.009, and a 0.005 chain gives 0.0001 after the
        // floor.
        val scaledThreshold =
            if (chainLen > 1.0e-5f) (chainLen * 0.01f).coerceAtLeast(0.0001f) else 0.0001f
        // The smaller of the configured and scaled thresholds wins, so scaling can only tighten
        // the solve, never loosen it.
        chain.setSolveDistanceThreshold(min(definition.solveDistanceThreshold, scaledThreshold))
        // The root stays pinned at the hip pivot set by syncCalikoChainFromPivots; without fixed
        // base mode the solver could pull the hip toward the target.
        chain.setFixedBaseMode(true)
    }

    private fun resolvePoleTargetComponent(
        context: GraphContext,
        definition: IKChainDefinition,
        inputPose: PoseData,
        poleTargetParam: Vec3?,
        jointTargetSpace: SpaceConversion.IkVectorSpace,
        poleAngleDegParam: Float?,
        jointTargetReferenceBone: String?
    ): Vec3f? {
        val modelInstance = context.modelController.model
        val model = modelInstance?.origin
        val referenceBone = jointTargetReferenceBone ?: definition.poleTargetBone
        val followChain = getBoolParam("poleTargetFollowChain", "pole_target_follow_chain", false, context)
        val followBone: String? = definition.bonePathNames.firstOrNull()
        val useExplicitTarget = getBoolParam("useExplicitTarget", "use_explicit_target", false, context)
        // This defaults to useExplicitTarget, so one flag can enable both the end target and the
        // pole target.
        val useExplicitPoleTarget = getBoolParam("useExplicitPoleTarget", "use_explicit_pole_target", useExplicitTarget, context)

        val explicitPoleTarget = poleTargetParam?.let { target ->
            val isZero = target.lengthSqr() < 1.0e-10
            if (isZero && !useExplicitPoleTarget) {
                if (shouldDebugTraceLog()) {
                    logger.debug(
                        "LegIKNode '{}' resolvePoleTargetComponent: explicit poleTarget ignored (zero & useExplicitPoleTarget=false)",
                        id
                    )
                }
                null
            } else {
                val componentPos = SpaceConversion.positionToComponentSpace(
                    position = target,
                    space = jointTargetSpace,
                    animatable = context.animatable,
                    pose = inputPose,
                    model = model,
                    boneName = referenceBone
                )
                Vec3f(componentPos.x.toFloat(), componentPos.y.toFloat(), componentPos.z.toFloat())
            }
        }

        // ========== 方案B: 跟随链,生成极向量标记 ==========
        val followChainPoleTarget: Vec3f? = if (explicitPoleTarget == null && followChain && referenceBone != null && followBone != null && model != null) {
            // The marker offset is computed once in bind pose and cached, so it moves rigidly with
            // the first chain bone instead of drifting with the animated pose.
            val local = ensurePoleMarkerLocalInBone(referenceBone, followBone, model)
            if (local != null) {
                // A bone-space conversion needs every ancestor transform; a local-space pose
                // missing a parent would give a wrong position, so the model's current pose is
                // used instead.
                val canUsePose = inputPose.space == PoseSpace.COMPONENT ||
                    hasCompleteParentChainInPose(inputPose, model, followBone)
                val componentPos = if (canUsePose) {
                    SpaceConversion.positionToComponentSpace(
                        position = local,
                        space = SpaceConversion.IkVectorSpace.BONE,
                        animatable = context.animatable,
                        pose = inputPose,
                        model = model,
                        boneName = followBone
                    )
                } else {
                    boneSpaceToComponentUsingModelPose(local, modelInstance, followBone)
                }
                Vec3f(componentPos.x.toFloat(), componentPos.y.toFloat(), componentPos.z.toFloat())
            } else null
        } else null

        // ========== 回退: 骨骼原点 ==========
        val poleTarget = explicitPoleTarget
            ?: followChainPoleTarget
            ?: if (referenceBone != null && model != null) {
                val bone = model.getBone(referenceBone)
                val boneTransform = inputPose.getBoneTransform(referenceBone)
                val canUsePose = bone != null && boneTransform != null && (
                    inputPose.space == PoseSpace.COMPONENT || hasCompleteParentChainInPose(inputPose, model, referenceBone)
                )
                if (canUsePose) {
                    val componentPos = SpaceConversion.positionToComponentSpace(
                        position = Vec3.ZERO,
                        space = SpaceConversion.IkVectorSpace.BONE,
                        animatable = context.animatable,
                        pose = inputPose,
                        model = model,
                        boneName = referenceBone
                    )
                    Vec3f(componentPos.x.toFloat(), componentPos.y.toFloat(), componentPos.z.toFloat())
                } else {
                    if (shouldDebugTraceLog() && boneTransform != null) {
                        logger.debug(
                            "LegIKNode '{}' resolvePoleTargetComponent: bone '{}' missing parent chain in pose, fallback to model pose",
                            id,
                            referenceBone
                        )
                    }
                    // This falls back to the model's current pose pivot, then to the static model
                    // pivot; it returns null if the bone has neither.
                    val bonePose = modelInstance.pose.bonePoses[referenceBone]
                    if (bonePose != null) {
                        val pivot = bonePose.getSpaceBonePivot()
                        Vec3f(pivot.x, pivot.y, pivot.z)
                    } else {
                        model.getBone(referenceBone)?.pivot?.let {
                            Vec3f(it.x.toFloat(), it.y.toFloat(), it.z.toFloat())
                        }
                    }
                }
            } else null

        // 如果指定了 poleAngleDeg 但没有 poleTarget，忽略该参数
        if (poleTarget == null && poleAngleDegParam != null) {
            return null
        }

        return poleTarget
    }

    private fun ensurePoleMarkerLocalInBone(markerBone: String, referenceBone: String, model: OModel): Vec3? {
        val cached = cachedPoleMarkerLocal
        // The cache is keyed on both bone names; changing either one recomputes the offset.
        if (cached != null && cachedPoleMarkerBone == markerBone && cachedPoleMarkerRefBone == referenceBone) {
            return cached
        }

        // 确保骨骼存在
        if (model.getBone(markerBone) == null || model.getBone(referenceBone) == null) {
            return null
        }

        // 使用 T-Pose 计算标记点局部坐标
        val bindPose = PoseData.tPose(model)
        val markerComponent = SpaceConversion.positionToComponentSpace(
            Vec3.ZERO,
            SpaceConversion.IkVectorSpace.BONE,
            null,
            bindPose,
            model,
            markerBone
        )
        // The marker's origin is expressed in the reference bone's frame, so followChain can
        // rebuild it from that bone's pose.
        val local = SpaceConversion.componentToBoneSpace(markerComponent, referenceBone, bindPose, model)

        cachedPoleMarkerLocal = local
        cachedPoleMarkerBone = markerBone
        cachedPoleMarkerRefBone = referenceBone

        if (shouldDebugTraceLog()) {
            logger.debug("LegIKNode '{}' pole marker cached: markerBone={}, refBone={}, local={}",
                id, markerBone, referenceBone, local)
        }

        return local
    }
}
