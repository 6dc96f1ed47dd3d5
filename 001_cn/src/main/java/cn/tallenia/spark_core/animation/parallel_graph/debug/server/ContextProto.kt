package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * 调试用上下文数据的 Proto 映射。
 */
@Serializable
data class ContextProto(
    @ProtoNumber(1) val parameters: Map<String, String> = emptyMap(),
    @ProtoNumber(2) val entityPosition: Vec3Proto? = null,
    @ProtoNumber(3) val entityVelocity: Vec3Proto? = null,
    @ProtoNumber(4) val entityLookDirection: Vec3Proto? = null,
    @ProtoNumber(5) val entityYawDeg: Float? = null,
    @ProtoNumber(6) val entityPitchDeg: Float? = null,
    @ProtoNumber(7) val entityOnGround: Boolean? = null,
    @ProtoNumber(8) val bodyYawDeg: Float? = null,
    @ProtoNumber(9) val headYawDeg: Float? = null,
    @ProtoNumber(10) val localYawDeg: Float? = null,
    @ProtoNumber(11) val preciseBodyYawDeg: Float? = null,
    @ProtoNumber(12) val warpTargetCount: Int = 0,
    @ProtoNumber(13) val warpTargetIds: List<String> = emptyList(),
    @ProtoNumber(14) val rootMotionTargetYaw: Double? = null,
    @ProtoNumber(15) val gasTags: List<String> = emptyList(),
    @ProtoNumber(16) val activeAbilities: List<String> = emptyList(),
    @ProtoNumber(17) val curves: Map<String, Float> = emptyMap(),
    @ProtoNumber(18) val componentRotation: QuaternionProto? = null,
    @ProtoNumber(19) val componentTranslation: Vec3Proto? = null,
    @ProtoNumber(20) val viewYawDeg: Float? = null,
    @ProtoNumber(21) val viewYawSpeed: Float? = null,
    @ProtoNumber(22) val horizontalSpeed: Float? = null,
    @ProtoNumber(23) val bodyYawDegFromCache: Float? = null,
    @ProtoNumber(24) val localYawRad: Float? = null,
    @ProtoNumber(25) val actorYawRad: Float? = null,
)
