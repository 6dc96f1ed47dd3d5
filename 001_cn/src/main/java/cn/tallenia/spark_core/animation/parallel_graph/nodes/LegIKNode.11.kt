package cn.tallenia.spark_core.animation.parallel_graph.nodes

import au.edu.federation.utils.Vec3f
import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.model.origin.OBone
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugHelper
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.util.math.SpaceConversion
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Vector3f
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class LegIKNode : NodeInstance(), IKDebugSupport {

    private var legSide: LegSide = LegSide.LEFT
    private var lastEffectiveInfluence: Float = 1.0f

    /** 缓存的极向量覆盖值（局部空间），在 Gizmo 移动时更新 */
    private var poleOverrideLocal: Vec3? = null
    private var lastPoleOverrideComponent: Vec3? = null

    private val footOffsetSpring = SpringFloatState()
    private var currentFootOffsetY: Float = 0f

    private fun hasExplicitTargetPosition(context: GraphContext): Boolean {
        val rawTargetPos = getAnyParam("targetPosition", "target_position", context) ?: return false
        val parsedTargetPos = parseVec3(rawTargetPos) ?: return false
        // A zero-length target counts as unset unless useExplicitTarget forces it, so the origin
        // can only be targeted on purpose.
        val isZeroVector = parsedTargetPos.lengthSqr() < 1e-10
        val useExplicitTarget = getBoolParam("useExplicitTarget", "use_explicit_target", false, context)
        return !isZeroVector || useExplicitTarget
    }

    private fun hasForcedFootControl(context: GraphContext): Boolean {
        return resolveForcedFootLockAlpha(context) != null || resolveForcedFootLockWorldTarget(context) != null
    }

    /**
     * 若调试覆盖处于活跃状态，用调试位置替换解析结果。
     * 仅支持 Gizmo 覆盖（getIKDebugOverride）。极向量调试由 applyPoleDebugOverrideIfNeeded 独立处理。
     */
    private fun applyDebugOverrideIfNeeded(
        resolvedTarget: Vec3?, context: GraphContext,
        inputPose: PoseData, model: OModel
    ): Vec3? {
        var result = resolvedTarget
        // A gizmo override replaces the resolved target unconditionally, including when it is
        // null.
        val overrideTarget = context.animController.getIKDebugOverride(id)
        if (overrideTarget != null) {
            if (shouldDebugTraceLog()) {
                logger.debug(
                    "LegIKNode '{}' debug override active: componentOverride={}",
                    id,
                    overrideTarget
                )
            }
            result = overrideTarget
        }
        return result
    }

    /**
     * 极向量调试覆盖。与 applyDebugOverrideIfNeeded 完全独立：
     * - 使用 getIKPoleTargetDebugOverride
     * - Gizmo 覆盖优先于解析值：不检查 hasExplicitTargetPosition
     * - 覆盖值未变化时保持上次缓存的局部空间覆盖值
     * - 无覆盖时透传解析值
     */
    private fun applyPoleDebugOverrideIfNeeded(
        resolvedPoleTarget: Vec3f?, context: GraphContext,
        poseForSpace: PoseData, referenceBone: String?
    ): Vec3f? {
        val resolved = resolvedPoleTarget?.let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }
        val overrideTarget = context.animController.getIKPoleTargetDebugOverride(id)

        val modelInstance = context.modelController.model
        val model = modelInstance?.origin
        // Pose-based conversion needs the reference bone in the pose, and for non-component poses
        // every ancestor too; otherwise the model's current pose is used instead.
        val canUsePoseForSpace = referenceBone != null && model != null &&
            (poseForSpace.space == PoseSpace.COMPONENT || hasCompleteParentChainInPose(poseForSpace, model, referenceBone))

        var targetForProcessing: Vec3? = null

        if (overrideTarget != null && referenceBone != null && modelInstance != null) {
            // The component-space override is cached in bone-local space and re-derived only when
            // the gizmo moves more than 1e-8 (squared distance), so the pole stays attached to the
            // reference bone as the pose animates. The first override always converts because the
            // missing last value counts as Double.MAX_VALUE.
            val delta = lastPoleOverrideComponent?.distanceToSqr(overrideTarget) ?: Double.MAX_VALUE
            if (delta > 1e-8) {
                val newLocal = if (canUsePoseForSpace) {
                    SpaceConversion.componentToBoneSpace(overrideTarget, referenceBone, poseForSpace, model!!)
                } else {
                    if (shouldDebugTraceLog()) {
                        logger.debug("LegIKNode '{}' pole debug override: using model pose for bone-space conversion (bone={})", id, referenceBone)
                    }
                    componentToBoneSpaceUsingModelPose(overrideTarget, modelInstance, referenceBone)
                }
                poleOverrideLocal = newLocal
                lastPoleOverrideComponent = overrideTarget
            }
            val localOverride = poleOverrideLocal
            val componentOverride = if (localOverride != null) {
                if (canUsePoseForSpace) {
                    SpaceConversion.positionToComponentSpace(localOverride, SpaceConversion.IkVectorSpace.BONE, context.animatable, poseForSpace, model!!, referenceBone)
                } else {
                    boneSpaceToComponentUsingModelPose(localOverride, modelInstance, referenceBone)
                }
            } else null
            // If no local cache exists yet, the raw component-space override is used unchanged.
            targetForProcessing = componentOverride ?: overrideTarget
        } else if (overrideTarget != null) {
            targetForProcessing = overrideTarget
        } else if (resolved != null) {
            targetForProcessing = resolved
        }

        val componentVec = targetForProcessing
        // The gizmo is refreshed while an override is active or while the last effective influence
        // is at least 0.05, so a faded-out node stops driving it.
        val shouldUpdateGizmo = overrideTarget != null || lastEffectiveInfluence >= 0.05f

        if (componentVec != null && shouldUpdateGizmo) {
            val isClient = context.animatable.animLevel?.isClientSide == true
            if (isClient) {
                // NoClassDefFoundError is swallowed so that missing client-only gizmo classes
                // never break pose evaluation.
                try {
                    IKDebugHelper.updatePoleGizmo(id, componentVec, context.animatable)
                } catch (e: NoClassDefFoundError) {}
            }
        }

        return componentVec?.let {
            // Keep pole target in component space.
            Vec3f(
                it.x.toFloat(),
                it.y.toFloat(),
                it.z.toFloat()
            )
        }
    }

    /**
     * A component-space pose only needs the bone itself; local poses need the whole parent chain,
     * since a missing ancestor breaks the accumulated transform.
     */
    private fun hasCompleteParentChainInPose(pose: PoseData, model: OModel, boneName: String): Boolean {
        if (pose.getBoneTransform(boneName) == null) return false
        if (pose.space == PoseSpace.COMPONENT) return true
        var current: OBone? = model.getBone(boneName)?.parent
        while (current != null) {
            if (pose.getBoneTransform(current.name) == null) return false
            current = current.parent
        }
        return true
    }

    /**
     * Returns the input unchanged when the bone or its pose is missing. The pivot is subtracted
     * after inverting the space matrix, so the result is relative to the bone pivot.
     */
    private fun componentToBoneSpaceUsingModelPose(
        componentPos: Vec3,
        model: ModelInstance,
        boneName: String
    ): Vec3 {
        val bone = model.origin.getBone(boneName) ?: return componentPos
        val pose = model.pose.bonePoses[boneName] ?: return componentPos
        val boneLocalToComponent = pose.getSpaceBoneMatrix()
        val componentToBoneLocal = Matrix4f(boneLocalToComponent).invert()

        val componentVec = Vector3f(componentPos.x.toFloat(), componentPos.y.toFloat(), componentPos.z.toFloat())
        val boneLocalVec = Vector3f()
        componentToBoneLocal.transformPosition(componentVec, boneLocalVec)

        return Vec3(
            (boneLocalVec.x - bone.pivot.x).toDouble(),
            (boneLocalVec.y - bone.pivot.y).toDouble(),
            (boneLocalVec.z - bone.pivot.z).toDouble()
        )
    }

    /**
     * Inverse of componentToBoneSpaceUsingModelPose: the pivot is added back before applying the
     * bone's space matrix. Missing bone or pose returns the input unchanged.
     */
    private fun boneSpaceToComponentUsingModelPose(
        boneLocalPos: Vec3,
        model: ModelInstance,
        boneName: String
    ): Vec3 {
        val bone = model.origin.getBone(boneName) ?: return boneLocalPos
        val pose = model.pose.bonePoses[boneName] ?: return boneLocalPos
        val boneLocalToComponent = pose.getSpaceBoneMatrix()

        val boneLocalVec = Vector3f(
            (boneLocalPos.x + bone.pivot.x).toFloat(),
            (boneLocalPos.y + bone.pivot.y).toFloat(),
            (boneLocalPos.z + bone.pivot.z).toFloat()
        )
        val componentVec = Vector3f()
        boneLocalToComponent.transformPosition(boneLocalVec, componentVec)
        return Vec3(componentVec.x.toDouble(), componentVec.y.toDouble(), componentVec.z.toDouble())
    }

    private fun applyFootOffset(
        context: GraphContext,
        baseTargetComponent: Vec3,
        targetOffsetY: Float,
        traceThisFrame: Boolean
    ): Vec3 {
        val rawOffsetY = targetOffsetY
        var clampedOffsetY = targetOffsetY
        val pelvisBoneName = getStringParam("pelvisBone", "pelvis_bone", "waist", context)
        val minPelvisToFootDistance = getFloatParam("minPelvisToFootDistance", "min_pelvis_to_foot_distance", 0.1f, context)
        val pelvisYComponent = resolvePelvisComponentY(context, pelvisBoneName)

        var maxAllowedOffsetY: Float? = null
        var pelvisClampApplied = false
        if (pelvisYComponent != null) {
            // Caps the upward offset so the foot stays at least minPelvisToFootDistance below the
            // pelvis. Example: pelvis Y 1.0, minimum 0.1, base target Y 0.5 gives a maximum offset
            // of 0.4. The cap is negative when the base target is already too high.
            val maxAllowed = pelvisYComponent - minPelvisToFootDistance - baseTargetComponent.y.toFloat()
            maxAllowedOffsetY = maxAllowed
            if (clampedOffsetY > maxAllowed) {
                clampedOffsetY = maxAllowed
                pelvisClampApplied = true
            }
        }

        val frequency = getFloatParam("footOffsetInterpFrequency", "foot_offset_interp_frequency", 15f, context)
        val dampingRatio = getFloatParam("footOffsetInterpDampingRatio", "foot_offset_interp_damping_ratio", 1f, context)
        val targetVelocityAmount = getFloatParam(
            "footOffsetInterpTargetVelocityAmount",
            "foot_offset_interp_target_velocity_amount",
            1f,
            context
        ).coerceIn(0f, 1f)
        val dt = context.deltaTime
        val targetOffsetClamped = clampedOffsetY

        // On teleport the spring is reset and the offset jumps straight to the target, so the foot
        // does not slide across the jump.
        currentFootOffsetY = if (context.isTeleporting) {
            footOffsetSpring.reset()
            targetOffsetClamped
        } else {
            springDamperFloat(
                footOffsetSpring,
                currentFootOffsetY,
                targetOffsetClamped,
                dt,
                frequency,
                dampingRatio,
                targetVelocityAmount
            )
        }

        if (shouldTraceLog(traceThisFrame)) {
            val frameIndex = context.animController.ikSamplingDebugFrameIndex
            val sampleTick = context.animController.ikSamplingDebugLastGameTime ?: -1L
            val msg = "[IK Trace] frame={} tick={} node={} leg={} rawOffsetY={} clampedOffsetY={} springOffsetY={} pelvisY={} maxOffset={} baseTargetY={} clampApplied={}"
            val msgArgs = arrayOf<Any?>(
                frameIndex,
                sampleTick,
                id,
                legSide.name,
                "%.6f".format(rawOffsetY),
                "%.6f".format(clampedOffsetY),
                "%.6f".format(currentFootOffsetY),
                pelvisYComponent?.let { "%.6f".format(it) },
                maxAllowedOffsetY?.let { "%.6f".format(it) },
                "%.6f".format(baseTargetComponent.y),
                pelvisClampApplied
            )
            if (shouldDebugTraceLog()) {
                logger.debug(msg, *msgArgs)
            } else {
                logger.info(msg, *msgArgs)
            }
        }

        // Only Y is offset; X and Z pass through from the base target.
        return Vec3(
            baseTargetComponent.x,
            baseTargetComponent.y + currentFootOffsetY.toDouble(),
            baseTargetComponent.z
        )
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LegIKNode::class.java)
    }
}
