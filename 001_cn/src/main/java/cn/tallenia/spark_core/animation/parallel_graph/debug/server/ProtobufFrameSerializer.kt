/*
 * Turns one frame's animation-graph debug snapshot into protobuf message objects and encodes them
 * as bytes with a 4-byte ASCII marker in front. serialize calls toProto, which hands each section
 * (graph context, update phase, evaluate phase, performance) to its own private converter. Nested
 * snapshots such as node states, state machines, transitions, execution layers, node outputs,
 * poses and root motion go through further helpers. Minecraft Vec3 and JOML Quaternionf values
 * become small proto types through extension functions. The object keeps no mutable state: the
 * only ProtoBuf instance is built once and reused for every call.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.EvaluatePhaseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.FrameDebugData
import cn.tallenia.spark_core.animation.parallel_graph.debug.GraphContextSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.LayerExecutionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.NodeOutputSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.NodeStateData
import cn.tallenia.spark_core.animation.parallel_graph.debug.PerformanceData
import cn.tallenia.spark_core.animation.parallel_graph.debug.PoseDataSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.RootMotionDataSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.StateMachineSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.TransitionSnapshot
import cn.tallenia.spark_core.animation.parallel_graph.debug.UpdatePhaseData

import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * Protobuf 帧数据序列化器
 *
 * 提供帧调试数据与 Protobuf 二进制格式之间的转换。
 * 使用方法：
 * 1. FrameDebugData -> FrameDataProto: toProto()
 * 2. FrameDataProto -> ByteArray: protobuf.encodeToByteArray()
 */
object ProtobufFrameSerializer {

    /**
     * 二进制格式魔数
     */
    private val MAGIC = "SPbf".toByteArray(Charsets.US_ASCII)

    /**
     * With encodeDefaults off, kotlinx.serialization leaves out any property whose value equals
     * its declared default, which makes frames smaller. A decoder therefore has to rely on the
     * same defaults in the proto classes to rebuild those fields.
     */
    private val protobuf = ProtoBuf {
        encodeDefaults = false
    }

    /**
     * 序列化帧数据为二进制格式
     * 格式: MAGIC (4 bytes) + Protobuf 数据
     */
    fun serialize(data: FrameDebugData): ByteArray {
        // The explicit type argument makes the encoder use the FrameDataProto serializer for the
        // whole tree that toProto builds.
        val protoData = protobuf.encodeToByteArray<FrameDataProto>(toProto(data))
        // Plus on two ByteArrays makes a new array holding the marker followed by the payload. For
        // example, a 120-byte payload gives 124 bytes, and bytes 0–3 are always the marker, so a
        // reader can check it before it decodes anything.
        return MAGIC + protoData
    }

    /**
     * 将 FrameDebugData 转换为 FrameDataProto
     */
    fun toProto(data: FrameDebugData): FrameDataProto = FrameDataProto(
        frameId = data.frameId,
        timestamp = data.timestamp,
        graphId = data.graphId,
        entityId = data.entityId,
        context = toContextProto(data.graphContext),
        updatePhase = toUpdatePhaseProto(data.updatePhase),
        evaluatePhase = toEvaluatePhaseProto(data.evaluatePhase),
        performance = toPerformanceProto(data.performance)
    )

    // ========== GraphContext 转换 ==========

    private fun toContextProto(snapshot: GraphContextSnapshot): ContextProto = ContextProto(
        parameters = snapshot.parameters.mapValues { it.value?.toString() ?: "null" },
        entityPosition = snapshot.entityPosition?.toProto(),
        entityVelocity = snapshot.entityVelocity?.toProto(),
        entityLookDirection = snapshot.entityLookDirection?.toProto(),
        entityYawDeg = snapshot.entityYawDeg,
        entityPitchDeg = snapshot.entityPitchDeg,
        entityOnGround = snapshot.entityOnGround,
        bodyYawDeg = snapshot.bodyYawDeg,
        headYawDeg = snapshot.headYawDeg,
        localYawDeg = snapshot.localYawDeg,
        preciseBodyYawDeg = snapshot.preciseBodyYawDeg,
        warpTargetCount = snapshot.warpTargetCount,
        warpTargetIds = snapshot.warpTargetIds.toList(),
        rootMotionTargetYaw = snapshot.rootMotionTargetYaw,
        gasTags = snapshot.gasTags.toList(),
        activeAbilities = snapshot.activeAbilities.toList(),
        curves = snapshot.curves,
        componentRotation = snapshot.componentRotation?.toProto(),
        componentTranslation = snapshot.componentTranslation?.toProto(),
        viewYawDeg = snapshot.viewYawDeg,
        viewYawSpeed = snapshot.viewYawSpeed,
        horizontalSpeed = snapshot.horizontalSpeed,
        bodyYawDegFromCache = snapshot.bodyYawDegFromCache,
        localYawRad = snapshot.localYawRad,
        actorYawRad = snapshot.actorYawRad
    )

    // ========== UpdatePhase 转换 ==========

    private fun toUpdatePhaseProto(data: UpdatePhaseData): UpdatePhaseProto = UpdatePhaseProto(
        activeNodes = data.activeNodes,
        nodeWeights = data.nodeWeights,
        nodeStates = data.nodeStates.mapValues { toNodeStateProto(it.value) },
        duration = data.duration
    )

    /**
     * customData values can be of any type, so each is sent as its toString result, and a null
     * becomes the literal text "null". On the receiving side a real null and the string "null"
     * therefore look the same. A missing state machine stays null.
     */
    private fun toNodeStateProto(data: NodeStateData): NodeStateProto = NodeStateProto(
        nodeId = data.nodeId,
        nodeType = data.nodeType,
        implId = data.implId,
        isActive = data.isActive,
        weight = data.weight,
        stateMachine = data.stateMachine?.let { toStateMachineProto(it) },
        customData = data.customData.mapValues { it.value?.toString() ?: "null" }
    )

    /**
     * perBoneBlendData is nullable: a null map and an empty map both become an empty list. Each
     * map entry becomes one PerBoneBlendEntry in the map's iteration order, so {"arm": weights,
     * "leg": weights} gives two entries, arm first.
     */
    private fun toStateMachineProto(snapshot: StateMachineSnapshot): StateMachineProto = StateMachineProto(
        currentStateId = snapshot.currentStateId,
        stateWeights = snapshot.stateWeights,
        activeTransitions = snapshot.activeTransitions.map { toTransitionProto(it) },
        stateElapsedTime = snapshot.stateElapsedTime,
        // 将每个骨骼的状态权重表转换为 List<PerBoneBlendEntry>
        perBoneBlendData = snapshot.perBoneBlendData?.map { (boneName, stateWeights) ->
            PerBoneBlendEntry(boneName, stateWeights)
        } ?: emptyList()
    )

    /**
     * Copies the transition fields one for one with no conversion. alpha, logicType and blendMode
     * keep the types the snapshot gives them.
     */
    private fun toTransitionProto(snapshot: TransitionSnapshot): TransitionProto = TransitionProto(
        fromStateId = snapshot.fromStateId,
        toStateId = snapshot.toStateId,
        alpha = snapshot.alpha,
        logicType = snapshot.logicType,
        blendMode = snapshot.blendMode
    )

    // ========== EvaluatePhase 转换 ==========

    private fun toEvaluatePhaseProto(data: EvaluatePhaseData): EvaluatePhaseProto = EvaluatePhaseProto(
        executionLayers = data.executionLayers.map { toLayerExecutionProto(it) },
        nodeOutputs = data.nodeOutputs.mapValues { toNodeOutputProto(it.value) },
        finalPose = data.finalPose?.let { toPoseDataProto(it) },
        rootMotion = data.rootMotion?.let { toRootMotionProto(it) },
        duration = data.duration,
        parallelMode = data.parallelMode.name
    )

    /**
     * This is called once per execution layer in list order, so the proto list keeps the order in
     * which the layers ran.
     */
    private fun toLayerExecutionProto(data: LayerExecutionData): LayerExecutionProto = LayerExecutionProto(
        layerIndex = data.layerIndex,
        nodeIds = data.nodeIds,
        duration = data.duration
    )

    /**
     * Pose and root motion are nullable each on their own. They use the same helpers as the
     * evaluate phase's final pose and root motion, so both encode the same way.
     */
    private fun toNodeOutputProto(snapshot: NodeOutputSnapshot): NodeOutputProto = NodeOutputProto(
        nodeId = snapshot.nodeId,
        pose = snapshot.pose?.let { toPoseDataProto(it) },
        rootMotion = snapshot.rootMotion?.let { toRootMotionProto(it) }
    )

    /**
     * Only the bone count and the pose space are sent, never the transforms themselves. For
     * example, a pose holding 60 bone transforms is sent as boneCount = 60 and nothing more.
     */
    private fun toPoseDataProto(snapshot: PoseDataSnapshot): PoseDataProto = PoseDataProto(
        boneCount = snapshot.boneTransforms.size,
        space = snapshot.poseSpace
    )

    /**
     * Translation and rotation are non-null here and are converted by the Vec3 and Quaternionf
     * extension functions below.
     */
    private fun toRootMotionProto(snapshot: RootMotionDataSnapshot): RootMotionProto = RootMotionProto(
        translation = snapshot.translation.toProto(),
        rotation = snapshot.rotation.toProto()
    )

    // ========== Performance 转换 ==========

    private fun toPerformanceProto(data: PerformanceData): PerformanceProto = PerformanceProto(
        updateDuration = data.updateDuration,
        evaluateDuration = data.evaluateDuration,
        totalDuration = data.totalDuration,
        activeNodeCount = data.activeNodeCount,
        totalNodeCount = data.totalNodeCount
    )

    // ========== 辅助类型转换 ==========

    private fun Vec3.toProto(): Vec3Proto = Vec3Proto(x, y, z)

    /**
     * The components are passed in x, y, z, w order, with w last. Any reader has to use that same
     * order to rebuild the quaternion correctly.
     */
    private fun Quaternionf.toProto(): QuaternionProto = QuaternionProto(x, y, z, w)
}
