/*
 * Moves the pelvis bone of a LOCAL-space pose so the body follows feet that IK has placed on
 * uneven ground, and can also tilt the body toward the ground normal. onEvaluate gathers per-foot
 * offset samples and ground normals from the IK environment (left foot, right foot, extra
 * effectors), merges the offsets into one vertical value, clamps it, smooths it across frames and
 * re-solves the pelvis local transform against its parent. The smoothing state lives in instance
 * fields, so each node instance keeps its own history between frames. The top-level functions turn
 * the graph's support-geometry parameter, typed or a plain map, into the grounded-contact view
 * this node reads.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.FootHitInfo
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.rotation.Foot
import cn.tallenia.spark_core.animation.rotation.FootPhaseCurves
import cn.tallenia.spark_core.util.math.SpaceConversion

import java.util.Locale

import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.slf4j.LoggerFactory
import cn.tallenia.spark_core.animation.parallel_graph.data.SupportContactData
import cn.tallenia.spark_core.animation.parallel_graph.data.SupportGeometryData

/**
 * 盆骨偏移节点 - 根据脚部 IK 信息计算盆骨高度偏移
 *
 * 当脚部需要 IK 调整（如上下坡）时，盆骨需要相应调整高度
 * 需要 IK 环境（context.ikEnv），缺失时直接透传输入姿态
 *
 * **参数：**
 * - enabled: 是否启用
 * - pelvis_bone: 盆骨骨骼名称（默认 "waist"）
 * - ik_group: IK 链分组名（可选，空表示不指定分组）
 * - left_foot_bone: 左脚骨骼名称（可选，用于精确查找）
 * - right_foot_bone: 右脚骨骼名称（可选，用于精确查找）
 * - effector_ids: 额外 effector 列表（逗号/分号/空格分隔，可选）
 * - use_foot_lock_curves: 使用左右锁脚曲线加权聚合
 * - require_grounded: 仅使用脚触地数据
 * - trace_every_n_frames: 每 N 帧输出一次追踪日志（0 表示关闭）
 * - maxLower: 最大降低量（米）
 * - maxRaise: 最大抬升量（米）
 * - position_smoothing: 盆骨位移平滑
 * - position_weight: 盆骨位移应用权重
 * - bodyRotationEnabled: 是否启用躯干法线调整
 * - bodyRotationWeight: 躯干法线调整权重
 * - bodyRotationSmoothing: 躯干法线平滑
 * - useIkEnvHipHeightAdjustment: 直接使用 IK 环境中的 hipHeightAdjustment
 * - minPelvisToFootDistance: 盆骨与脚部目标 Y 的最小距离（米），默认 0.1
 */
class PelvisOffsetNode : NodeInstance() {

    companion object {
        /**
         * Implementation id under which this node type is looked up; the logger is shared by all
         * instances.
         */
        const val IMPL_ID = "sparkcore:pelvis_offset"
        private val logger = LoggerFactory.getLogger(PelvisOffsetNode::class.java)
    }

    // 内部状态
    private var currentOffsetY = 0.0f
    /**
     * Smoothed body-tilt rotation kept between frames; each frame it is slerped toward the new
     * target delta, and it is reset to identity whenever body rotation is disabled.
     */
    private val bodyRotationOffset = Quaternionf()
    /**
     * When false, the next tilt target is copied straight into bodyRotationOffset instead of being
     * slerped from identity, so the first enabled frame does not ease in from an upright pose.
     */
    private var bodyRotationInitialized = false

    /**
     * Runs its checks in order: input, LOCAL space, enabled flag, model, pelvis name, IK
     * environment. Every failure after the first returns the input pose and root motion untouched;
     * only a missing input yields an empty pose.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = getInputOrNull("inputPose")
        val inputPose = input?.pose
        if (input == null || inputPose == null) {
            logger.warn("PelvisOffsetNode '{}' 输入端口 'inputPose' 为空，返回空姿态", id)
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }

        val inputRootMotion = input.rootMotion

        // The result is written back as a local bone transform solved against the parent, so any
        // other pose space is passed through rather than mixed with local data.
        if (inputPose.space != PoseSpace.LOCAL) {
            logger.warn("PelvisOffsetNode '{}' 输入 Pose 应为 LOCAL 空间，当前为 {}，直接透传",
                id, inputPose.space)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        val enabled = getBoolParam("enabled", "enabled", true, context)
        if (!enabled) {
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        // Without a model, a pelvis bone name or an IK environment there is nothing to solve
        // against, so the pose is passed through.
        val model = context.modelController.model?.origin ?: return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        val pelvisBoneName = getStringParam("pelvisBone", "pelvis_bone", "waist", context).trim()
        if (pelvisBoneName.isEmpty()) return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)

        val ikEnv = context.ikEnv ?: return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        // A blank group becomes null, which is what resolveFoot and resolveEffectorFoot receive
        // when no group is set.
        val ikGroup = getStringParam("ikGroup", "ik_group", "", context).trim().ifEmpty { null }

        val leftFootBone = getStringParam("leftFootBone", "left_foot_bone", "", context).trim().ifEmpty { null }
        val rightFootBone = getStringParam("rightFootBone", "right_foot_bone", "", context).trim().ifEmpty { null }
        // The typed support geometry feeds both the extra effector list (its grounded ids) and the
        // normal list below.
        val typedSupportGeometry = resolvePelvisTypedSupportGeometry(context)
        val genericEffectorIds = resolveGenericEffectorIds(context, typedSupportGeometry)

        val requireGrounded = getBoolParam("requireGrounded", "require_grounded", true, context)
        val useFootLockCurves = getBoolParam("useFootLockCurves", "use_foot_lock_curves", false, context)
        val useIkEnvHipHeightAdjustment = getBoolParam(
            "useIkEnvHipHeightAdjustment",
            "use_ik_env_hip_height_adjustment",
            false,
            context
        )
        // Negative values are clamped to 0, which turns tracing off; with N = 30, frames 0, 30, 60
        // and so on are traced.
        val traceEveryNFrames = getIntParam("traceEveryNFrames", "trace_every_n_frames", 0, context).coerceAtLeast(0)
        val traceThisFrame = traceEveryNFrames > 0 &&
            context.animController.ikSamplingDebugFrameIndex % traceEveryNFrames == 0L

        // 非有限值时不做网格高度修正
        val meshDeltaY = ikEnv.meshDeltaY(context.animController.meshTranslationOffset.y)
            .takeIf { it.isFinite() } ?: 0.0

        // Samples and world-space normals collected from every accepted foot or effector; normals
        // are added even when no sample could be built.
        val offsets = mutableListOf<FootOffsetSample>()
        val normals = mutableListOf<Vec3>()

        // Handles effectors beyond the two feet. Their samples keep weight 1 and are never scaled
        // by the lock curves.
        fun appendFloatingEffector(effectorId: String) {
            val footInfo = ikEnv.resolveEffectorFoot(ikGroup, effectorId) ?: return
            val grounded = footInfo.isGrounded
            if (requireGrounded && !grounded) {
                return
            }

            val sample = computeFootOffsetSample(context, inputPose, model, footInfo, null, meshDeltaY)
            if (sample != null) {
                offsets.add(sample)
                if (logger.isDebugEnabled || traceThisFrame) {
                    traceFootSample(context, effectorId.uppercase(Locale.ROOT), sample, footInfo, 1.0f, traceThisFrame, meshDeltaY)
                }
            }
            footInfo.groundNormal?.let { normals.add(it) }
        }

        // Normals from typed contacts are added first and without the requireGrounded check,
        // because resolvePelvisTypedSupportGeometry keeps only grounded contacts.
        typedSupportGeometry?.normalByEffectorId?.values?.forEach(normals::add)

        val leftFoot = ikEnv.resolveFoot(ikGroup, true)
        if (leftFoot != null) {
            val grounded = leftFoot.isGrounded
            if (!requireGrounded || grounded) {
                val sample = computeFootOffsetSample(context, inputPose, model, leftFoot, leftFootBone, meshDeltaY)
                if (sample != null) {
                    // In lock-curve mode the foot's lock weight, clamped to [0, 1], becomes its
                    // share in the weighted blend; otherwise every foot counts fully.
                    val weight = if (useFootLockCurves) {
                        val curve = FootPhaseCurves.getLockWeight(context.curves, Foot.LEFT)
                        curve.coerceIn(0.0f, 1.0f)
                    } else 1.0f
                    offsets.add(sample.copy(weight = weight))
                    if (logger.isDebugEnabled || traceThisFrame) {
                        traceFootSample(context, "LEFT", sample, leftFoot, weight, traceThisFrame, meshDeltaY)
                    }
                }
                leftFoot.groundNormal?.let { normals.add(it) }
            }
        }

        val rightFoot = ikEnv.resolveFoot(ikGroup, false)
        if (rightFoot != null) {
            val grounded = rightFoot.isGrounded
            if (!requireGrounded || grounded) {
                val sample = computeFootOffsetSample(context, inputPose, model, rightFoot, rightFootBone, meshDeltaY)
                if (sample != null) {
                    val weight = if (useFootLockCurves) {
                        val curve = FootPhaseCurves.getLockWeight(context.curves, Foot.RIGHT)
                        curve.coerceIn(0.0f, 1.0f)
                    } else 1.0f
                    offsets.add(sample.copy(weight = weight))
                    if (logger.isDebugEnabled || traceThisFrame) {
                        traceFootSample(context, "RIGHT", sample, rightFoot, weight, traceThisFrame, meshDeltaY)
                    }
                }
                rightFoot.groundNormal?.let { normals.add(it) }
            }
        }

        // "left" and "right" are skipped because both feet were already sampled through
        // resolveFoot above, and sampling them again would add duplicate samples.
        genericEffectorIds.forEach { effectorId ->
            if (effectorId == "left" || effectorId == "right") return@forEach
            appendFloatingEffector(effectorId)
        }

        // With no samples and no IK-environment override there is nothing to offset;
        // useIkEnvHipHeightAdjustment alone is enough to go on.
        if (offsets.isEmpty() && !useIkEnvHipHeightAdjustment) return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)

        // Three modes. The IK environment's hipHeightAdjustment ignores the samples entirely. The
        // default takes the lowest offset, so the pelvis drops far enough for the lowest foot.
        // Lock-curve mode blends the weighted average toward that minimum. For example, offsets
        // -0.2 (w 1.0) and -0.05 (w 0.5) give an average of -0.15, a minimum of -0.2 and a
        // smallest weight of 0.5, so -0.15 + (-0.05)·0.5 = -0.175.
        val combinedOffset = when {
            useIkEnvHipHeightAdjustment -> {
                ikEnv.hipHeightAdjustment
            }
            !useFootLockCurves -> offsets.minOf { it.offsetY }
            else -> {
                // Samples whose weight is near zero are dropped, so a fully unlocked foot does not
                // pull the pelvis.
                val weighted = offsets.filter { it.weight > 0.001f }
                if (weighted.isEmpty()) {
                    return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
                }

                // A single remaining sample is used as-is, regardless of its weight.
                val soloOffset = weighted.singleOrNull()?.offsetY
                if (soloOffset != null) {
                    soloOffset
                } else {
                    val totalWeight = weighted.sumOf { it.weight.toDouble() }.toFloat()
                    // Guards the division below against a weight sum that is too small.
                    if (totalWeight <= 1e-5f) {
                        return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
                    }

                    val weightedAvg = weighted.sumOf { (it.offsetY * it.weight).toDouble() }.toFloat() / totalWeight
                    val groundedOffset = weighted.minOf { it.offsetY }
                    val groundedWeight = weighted.minOf { it.weight }.coerceIn(0.0f, 1.0f)
                    weightedAvg + (groundedOffset - weightedAvg) * groundedWeight
                }
            }
        }

        // Shared by the pelvis and parent lookups so that bones common to both chains are computed
        // once per evaluation.
        val transformCache = mutableMapOf<String, Matrix4f>()
        val pelvisTransform = IKSpaceSolver.computeGlobalTransform(inputPose, pelvisBoneName, model, transformCache)
            ?: return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)

        // Defaults of 0.5 lowering and 0 raising mean the pelvis can only move down unless
        // maxRaise is configured.
        val maxLower = getFloatParam("maxLower", "max_lower", 0.5f, context).coerceAtLeast(0f)
        val maxRaise = getFloatParam("maxRaise", "max_raise", 0.0f, context).coerceAtLeast(0f)
        val invertBodyPositionOffset = getBoolParam("invertBodyPositionOffset", "invert_body_position_offset", false, context)
        val positionSmoothing = getFloatParam("positionSmoothing", "position_smoothing", 0.035f, context).coerceAtLeast(0f)
        val positionWeight = getFloatParam("positionWeight", "position_weight", 1.0f, context).coerceIn(0f, 1f)

        // The floor keeps the pelvis at least minDist above every foot target. For example, a foot
        // base Y of 0.1 with offset 0.2 gives a target of 0.3; with minDist 0.1 and pelvis Y 0.9
        // the required offset is -0.5. Taking the max over all samples means the highest foot sets
        // the floor.
        val minPelvisToFootDistance = getFloatParam("minPelvisToFootDistance", "min_pelvis_to_foot_distance", 0.1f, context).coerceAtLeast(0f)
        val pelvisComponentY = pelvisTransform.pivotPosition.y.toFloat()
        var dynamicMinOffset: Float? = null
        if (minPelvisToFootDistance > 0f) {
            offsets.forEach { offsetInfo ->
                val footTargetY = offsetInfo.baseTargetComponent.y.toFloat() + offsetInfo.offsetY
                val requiredOffset = footTargetY + minPelvisToFootDistance - pelvisComponentY
                dynamicMinOffset = dynamicMinOffset?.let { maxOf(it, requiredOffset) } ?: requiredOffset
            }
        }

        // A support geometry whose vertical owner is "host" blocks raising only; lowering stays
        // limited by maxLower. Without typed geometry, raising is allowed.
        val allowPelvisVerticalOffset = typedSupportGeometry?.allowsPelvisVerticalOffset != false
        val effectiveMaxRaise = if (allowPelvisVerticalOffset) maxRaise else 0f
        var clampedOffset = combinedOffset.coerceIn(-maxLower, effectiveMaxRaise)

        // The floor is applied after the range clamp, so it wins over maxLower and can push the
        // offset above effectiveMaxRaise.
        dynamicMinOffset?.let { minOffset ->
            clampedOffset = maxOf(clampedOffset, minOffset)
        }

        // Inversion comes after all clamping, so the limits always apply to the un-inverted value.
        val targetOffset = if (invertBodyPositionOffset) -clampedOffset else clampedOffset

        // Trace lines go to debug when debug is on; otherwise they go to info, but only on traced
        // frames.
        if (logger.isDebugEnabled || traceThisFrame) {
            val offsetsSummary = offsets.map { "%.4f".format(it.offsetY) }
            val message = "[IK Trace] {} pelvis combined={} clamped={} dynamicMin={} targetOffset={} pelvisY={} offsets={}"
            val args = arrayOf<Any?>(
                traceTag(context),
                combinedOffset.format6(),
                clampedOffset.format6(),
                dynamicMinOffset?.format6(),
                targetOffset.format6(),
                pelvisComponentY.format6(),
                offsetsSummary
            )
            if (logger.isDebugEnabled) {
                logger.debug(message, *args)
            } else {
                logger.info(message, *args)
            }
        }

        // A compact per-frame summary, logged at debug level only.
        if (logger.isDebugEnabled) {
            logger.debug(
                "PelvisOffsetNode '{}': combined={}, clamped={}, dynamicMin={}, minDist={}, pelvisY={}, offsets={}",
                id,
                combinedOffset.format3(),
                clampedOffset.format3(),
                dynamicMinOffset?.format3(),
                minPelvisToFootDistance,
                pelvisComponentY.format3(),
                offsets.map { it.offsetY.format3() }
            )
        }

        // Exponential approach with alpha = deltaTime / smoothing, clamped to [0, 1]. With
        // smoothing 0.035, dt 0.01 gives alpha ≈ 0.286, and dt 0.05 snaps straight to the target.
        // A smoothing of 0 also snaps.
        currentOffsetY = if (positionSmoothing <= 0f) {
            targetOffset
        } else {
            val alpha = (context.deltaTime / positionSmoothing).coerceIn(0f, 1f)
            currentOffsetY + (targetOffset - currentOffsetY) * alpha
        }

        // The weight scales the already-smoothed value, so changing the weight takes effect at
        // once instead of being eased.
        val appliedOffset = currentOffsetY * positionWeight
        // A root bone has no parent name, and its parent world becomes identity.
        val pelvisBone = model.getBone(pelvisBoneName)
            ?: return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        val parentWorld = pelvisBone.parentName?.let {
            IKSpaceSolver.computeGlobalTransform(inputPose, it, model, transformCache)?.worldMatrix
        } ?: Matrix4f()

        // Copied so that the pelvis matrix held in transformCache is not modified.
        var targetWorld = Matrix4f(pelvisTransform.worldMatrix)

        // 躯干绕盆骨枢轴旋转，使其向上方向对齐地面平均法线
        val bodyRotationEnabled = getBoolParam("bodyRotationEnabled", "body_rotation_enabled", false, context)
        val bodyRotationWeight = getFloatParam("bodyRotationWeight", "body_rotation_weight", 0.0f, context).coerceIn(0f, 1f)
        val bodyRotationSmoothing = getFloatParam("bodyRotationSmoothing", "body_rotation_smoothing", 0.2f, context).coerceAtLeast(0f)
        val invertBodyRotationOffset = getBoolParam("invertBodyRotationOffset", "invert_body_rotation_offset", false, context)

        // Tilts the body about the pelvis pivot so that the pelvis up axis points along the
        // averaged ground normal. Enabled with weight 0 leaves the stored offset frozen rather
        // than resetting it.
        if (bodyRotationEnabled && bodyRotationWeight > 0f) {
            val avgNormal = computeAverageNormalComponent(context, normals)
            if (avgNormal != null) {
                val pivot = pelvisTransform.pivotPosition
                val pivotVec = Vector3f(pivot.x.toFloat(), pivot.y.toFloat(), pivot.z.toFloat())
                val baseWorldRot = Quaternionf()
                // The world up of the pelvis is its rotation applied to +Y; scale is removed by
                // taking the normalized rotation.
                targetWorld.getNormalizedRotation(baseWorldRot)
                val currentUp = Vector3f(0f, 1f, 0f)
                baseWorldRot.transform(currentUp)
                if (currentUp.lengthSquared() > 1e-6f) {
                    currentUp.normalize()
                    // Shortest-arc rotation that carries the current up onto the averaged normal.
                    val delta = Quaternionf().rotationTo(currentUp, avgNormal)
                    val targetDelta = if (invertBodyRotationOffset) Quaternionf(delta).invert() else delta
                    if (!bodyRotationInitialized) {
                        bodyRotationOffset.set(targetDelta)
                        bodyRotationInitialized = true
                    } else {
                        // Uses the same dt/smoothing alpha as the position, and a smoothing of 0
                        // snaps.
                        val alpha = if (bodyRotationSmoothing <= 0f) 1f
                        else (context.deltaTime / bodyRotationSmoothing).coerceIn(0f, 1f)
                        bodyRotationOffset.slerp(targetDelta, alpha)
                    }
                    // Slerping from identity by the weight scales the rotation angle; for example,
                    // weight 0.5 applies half the tilt.
                    val weightedDelta = Quaternionf()
                    weightedDelta.slerp(bodyRotationOffset, bodyRotationWeight)
                    // Translate to the pivot, rotate, translate back, then apply the existing
                    // world matrix. Pre-multiplying rotates in world space about the pelvis pivot,
                    // so the pivot itself does not move.
                    targetWorld = Matrix4f()
                        .translate(pivotVec)
                        .rotate(weightedDelta)
                        .translate(Vector3f(pivotVec).negate())
                        .mul(targetWorld)
                }
            }
        } else if (!bodyRotationEnabled) {
            // Disabling clears the history, so the next enabled frame snaps to its target again.
            bodyRotationOffset.identity()
            bodyRotationInitialized = false
        }

        // The vertical offset is pre-multiplied after the tilt, so it moves along world Y and does
        // not change the tilt pivot.
        if (kotlin.math.abs(appliedOffset) > 1e-6f) {
            targetWorld = Matrix4f()
                .translation(0f, appliedOffset, 0f)
                .mul(targetWorld)
        }

        // Converts the desired pelvis world matrix back into a local transform under its parent.
        val solvedLocal = IKSpaceSolver.solveLocalTransform(parentWorld, targetWorld, pelvisBone)
        val currentLocal = inputPose.getBoneTransform(pelvisBoneName) ?: KeyAnimData()
        val blended = currentLocal.lerp(solvedLocal, 1.0)

        // Only the pelvis entry is replaced; the other bones and the root motion pass through
        // unchanged.
        val newTransforms = inputPose.boneTransforms.toMutableMap()
        newTransforms[pelvisBoneName] = blended

        return NodeOutput.fromPoseWithRootMotionSource(
            inputPose.copy(boneTransforms = newTransforms),
            inputRootMotion,
            input
        )
    }

    /**
     * 计算单脚的盆骨偏移信息
     * @param footInfo 脚的IK信息
     * @param footBoneNameFromParam 从参数传入的脚骨骼名称（提供时优先于 footInfo 的目标位置）
     * @param meshDeltaY 网格高度修正量，叠加到采样目标 Y 上
     */
    private fun computeFootOffsetSample(
        context: GraphContext,
        inputPose: PoseData,
        model: OModel,
        footInfo: FootHitInfo,
        footBoneNameFromParam: String?,
        meshDeltaY: Double
    ): FootOffsetSample? {
        // 计算脚骨骼的基准位置（逻辑空间）
        val footBoneName = footBoneNameFromParam?.takeIf { it.isNotEmpty() }
        // A configured foot bone's pivot in the current pose takes precedence over the IK target;
        // if that bone cannot be resolved, the IK target is used.
        val baseTargetComponent = if (footBoneName != null) {
            val cache = mutableMapOf<String, Matrix4f>()
            val footTransform = IKSpaceSolver.computeGlobalTransform(inputPose, footBoneName, model, cache)
            // 使用骨骼的pivot位置作为基准Y
            footTransform?.pivotPosition ?: footInfo.targetComponentPosition
        } else {
            footInfo.targetComponentPosition
        }

        // 用基准位置在世界空间的高度与采样目标高度之差修正 offsetY
        val baseWorldY = componentToWorld(context, baseTargetComponent).y
        val sampleTargetY = footInfo.targetWorldPosition.y + meshDeltaY
        // Adds the height gap between the sampled ground target and where the pose's foot sits in
        // world space. For example, a raw offset of 0, a target Y of 64.2 and a base world Y of
        // 64.5 give -0.3.
        val correctedOffsetY = footInfo.offsetY + (sampleTargetY - baseWorldY).toFloat()

        // The weight starts at 1; the callers replace it with the lock-curve weight for the left
        // and right feet.
        return FootOffsetSample(
            offsetY = correctedOffsetY,
            weight = 1f,
            baseTargetComponent = baseTargetComponent,
            groundNormal = footInfo.groundNormal
        )
    }

    /**
     * Grounded ids from the typed geometry come first, followed by the parameter entries. Each
     * entry is trimmed, lowercased, blanks dropped and duplicates removed in first-seen order; for
     * example, "L_hand, tail" gives ["l_hand", "tail"], and the empty piece left by the
     * comma-space pair is discarded.
     */
    private fun resolveGenericEffectorIds(
        context: GraphContext,
        typedSupportGeometry: PelvisTypedSupportGeometry?
    ): List<String> {
        // Unlike pickParamKey, this lookup tries the snake_case key before the camelCase one.
        val raw = getParameter("effector_ids", context) ?: getParameter("effectorIds", context)
        val values = mutableListOf<String>()
        typedSupportGeometry?.groundedEffectorIds?.forEach(values::add)

        // A list is stringified element by element, and any other non-string value becomes one
        // entry.
        when (raw) {
            null -> Unit
            is List<*> -> values += raw.mapNotNull { it?.toString() }
            is String -> values += raw.split(',', ';', ' ')
            else -> values += raw.toString()
        }

        return values
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Each world normal is converted to component space and the results are summed without
     * weights, so a normal reported by both a typed contact and a foot counts twice. Returns null
     * when the list is empty or the normals cancel out.
     */
    private fun computeAverageNormalComponent(context: GraphContext, normalsWorld: List<Vec3>): Vector3f? {
        if (normalsWorld.isEmpty()) return null
        val sum = Vector3f()
        normalsWorld.forEach { normal ->
            val comp = SpaceConversion.directionToComponentSpace(normal, SpaceConversion.IkVectorSpace.WORLD, context.animatable)
            sum.add(Vector3f(comp.x.toFloat(), comp.y.toFloat(), comp.z.toFloat()))
        }
        if (sum.lengthSquared() < 1e-6f) return null
        sum.normalize()
        return sum
    }

    /**
     * Uses the capsule's world position matrix with transformPosition, so translation is applied;
     * the math is done in float precision.
     */
    private fun componentToWorld(context: GraphContext, componentPos: Vec3): Vec3 {
        val worldMatrix = context.animatable.getCapsuleWorldPositionMatrix()
        val v = Vector3f(componentPos.x.toFloat(), componentPos.y.toFloat(), componentPos.z.toFloat())
        worldMatrix.transformPosition(v)
        return Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
    }

    /**
     * Builds the prefix shared by all trace lines: frame, game tick (-1 when unknown), entity id
     * (-1 for non-entities) and a phase that depends on whether an IK environment is present.
     */
    private fun traceTag(context: GraphContext): String {
        val entity = context.animatable.animatable as? Entity
        val id = entity?.id ?: -1
        val tick = context.animController.ikSamplingDebugLastGameTime ?: -1L
        val frame = context.animController.ikSamplingDebugFrameIndex
        val phase = if (context.ikEnv == null) "PRE" else "POST"
        return "frame=$frame tick=$tick entity=$id phase=$phase"
    }

    private fun traceFootSample(
        context: GraphContext,
        side: String,
        sample: FootOffsetSample,
        footInfo: FootHitInfo,
        weight: Float,
        traceThisFrame: Boolean,
        meshDeltaY: Double
    ) {
        // Repeats the callers' guard so that this method is also cheap when called directly.
        if (!logger.isDebugEnabled && !traceThisFrame) return
        val baseWorldY = componentToWorld(context, sample.baseTargetComponent).y
        val sampleTargetY = footInfo.targetWorldPosition.y + meshDeltaY
        // Without a hit point, the target Y is logged as the hit height.
        val hitWorldY = footInfo.worldHitPoint?.y ?: footInfo.targetWorldPosition.y
        val message = "[IK Trace] {} pelvis sample side={} grounded={} baseWorldY={} sampleTargetY={} hitWorldY={} rawOffsetY={} correctedOffsetY={} weight={}"
        val args = arrayOf<Any?>(
            traceTag(context),
            side,
            footInfo.isGrounded,
            baseWorldY.format6(),
            sampleTargetY.format6(),
            hitWorldY.format6(),
            footInfo.offsetY.format6(),
            sample.offsetY.format6(),
            weight.format3()
        )
        if (logger.isDebugEnabled) {
            logger.debug(message, *args)
        } else {
            logger.info(message, *args)
        }
    }

    /**
     * The camelCase key wins whenever it holds a non-null value; otherwise the snake_case key is
     * used. Null means neither key is set and the caller falls back to its default.
     */
    private fun pickParamKey(primary: String, fallback: String, context: GraphContext): String? {
        if (getParameter(primary, context) != null) return primary
        if (getParameter(fallback, context) != null) return fallback
        return null
    }

    /**
     * Numbers are stringified, and any other type falls back to the default.
     */
    private fun getStringParam(primary: String, fallback: String, defaultValue: String, context: GraphContext): String {
        val key = pickParamKey(primary, fallback, context) ?: return defaultValue
        return when (val value = getParameter(key, context)) {
            is String -> value
            is Number -> value.toString()
            else -> defaultValue
        }
    }

    /**
     * A string counts as true only for "true" (any case) or "1"; any other string, such as "yes",
     * gives false, not the default. For numbers, 0.5 truncates to 0 and is false.
     */
    private fun getBoolParam(primary: String, fallback: String, defaultValue: Boolean, context: GraphContext): Boolean {
        val key = pickParamKey(primary, fallback, context) ?: return defaultValue
        return when (val value = getParameter(key, context)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.equals("true", ignoreCase = true) || value == "1"
            else -> defaultValue
        }
    }

    /**
     * An unparsable string gives the default value.
     */
    private fun getFloatParam(primary: String, fallback: String, defaultValue: Float, context: GraphContext): Float {
        val key = pickParamKey(primary, fallback, context) ?: return defaultValue
        return when (val value = getParameter(key, context)) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull() ?: defaultValue
            else -> defaultValue
        }
    }

    /**
     * Fractions are truncated (2.9 becomes 2), and booleans map to 1 or 0.
     */
    private fun getIntParam(primary: String, fallback: String, defaultValue: Int, context: GraphContext): Int {
        val key = pickParamKey(primary, fallback, context) ?: return defaultValue
        return when (val value = getParameter(key, context)) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: defaultValue
            is Boolean -> if (value) 1 else 0
            else -> defaultValue
        }
    }

    /**
     * String.format here follows the default locale, so the decimal separator can be a comma.
     */
    private fun Float.format3(): String {
        return "%.3f".format(this)
    }

    private fun Double.format6(): String {
        return "%.6f".format(this)
    }

    private fun Float.format6(): String {
        return "%.6f".format(this)
    }

    /**
     * One foot or effector contribution: its corrected vertical offset, its blend weight, the
     * component-space base used by the distance floor, and its ground normal.
     */
    private data class FootOffsetSample(
        val offsetY: Float,
        val weight: Float,
        val baseTargetComponent: Vec3,
        val groundNormal: Vec3?
    )
}

/**
 * Reads the first parameter set among the three keys in order. Only a SupportGeometryData or a Map
 * is accepted; anything else gives null. Only grounded contacts with non-blank ids are kept,
 * lowercased. A later duplicate id overwrites the earlier position and normal but keeps its first
 * place in the id order.
 */
fun resolvePelvisTypedSupportGeometry(context: GraphContext): PelvisTypedSupportGeometry? {
    val raw = context.getGraphParameter("spark.locomotion.support_geometry")
        ?: context.getGraphParameter("spark.predict_ik.support_geometry")
        ?: context.getGraphParameter("spark.predict_ik.stability")
        ?: return null
    // Map input goes through supportGeometryFromMap, so both forms reach the same contact
    // filtering below.
    val support = when (raw) {
        is SupportGeometryData -> raw
        is Map<*, *> -> supportGeometryFromMap(raw)
        else -> return null
    }
    val groundedIds = linkedSetOf<String>()
    val contacts = linkedMapOf<String, Vec3>()
    val normals = linkedMapOf<String, Vec3>()
    support.contacts.forEach { contact ->
        val effectorId = contact.effectorId.trim().lowercase().takeIf { it.isNotBlank() } ?: return@forEach
        if (!contact.grounded) return@forEach
        groundedIds += effectorId
        contacts[effectorId] = contact.position
        contact.normal?.let { normals[effectorId] = it }
    }
    return PelvisTypedSupportGeometry(
        groundedEffectorIds = groundedIds,
        contactByEffectorId = contacts,
        normalByEffectorId = normals,
        stabilityState = support.stabilityState,
        stabilityReason = support.stabilityReason,
        allowsPelvisVerticalOffset = !support.verticalOwner.equals("host", ignoreCase = true)
    )
}

/**
 * Accepts several key spellings for each field. Items that are not maps, or that have no position,
 * are dropped. Missing values default to grounded true, weight 1, state "unknown", an empty reason
 * and vertical owner "pelvis", which allows vertical offset.
 */
private fun supportGeometryFromMap(raw: Map<*, *>): SupportGeometryData {
    val contacts = (raw["contacts"] as? List<*>)
        ?.mapNotNull { item ->
            val map = item as? Map<*, *> ?: return@mapNotNull null
            val position = UpdateNodeSupport.coerceVec3OrNull(map["position"] ?: map["point"] ?: map["world"]) ?: return@mapNotNull null
            SupportContactData(
                effectorId = (map["effector_id"] ?: map["effectorId"] ?: map["id"])?.toString().orEmpty(),
                position = position,
                normal = UpdateNodeSupport.coerceVec3OrNull(map["normal"] ?: map["normal_world"] ?: map["normalWorld"]),
                grounded = UpdateNodeSupport.coerceBoolean(map["grounded"], true),
                weight = UpdateNodeSupport.coerceFloat(map["weight"], 1.0f)
            )
        }
        ?: emptyList()
    return SupportGeometryData(
        contacts = contacts,
        stabilityState = (raw["stability_state"] ?: raw["stabilityState"] ?: raw["state"])?.toString() ?: "unknown",
        stabilityReason = (raw["stability_reason"] ?: raw["stabilityReason"] ?: raw["reason"])?.toString().orEmpty(),
        verticalOwner = (raw["vertical_owner"] ?: raw["verticalOwner"])?.toString() ?: "pelvis"
    )
}
