package cn.tallenia.spark_core.animation.parallel_graph.debug

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * 图执行上下文的快照。
 */
data class GraphContextSnapshot(
    val parameters: Map<String, Any>,
    val entityPosition: Vec3?,
    val entityVelocity: Vec3?,
    val entityLookDirection: Vec3? = null,
    val entityYawDeg: Float?,
    val entityPitchDeg: Float? = null,
    val entityOnGround: Boolean?,
    val bodyYawDeg: Float? = null,
    val headYawDeg: Float? = null,
    val bodyYawDegFromCache: Float? = null,
    val localYawDeg: Float? = null,
    val localYawRad: Float? = null,
    val preciseBodyYawDeg: Float? = null,
    val actorYawRad: Float? = null,
    val warpTargetCount: Int = 0,
    val warpTargetIds: Set<String> = emptySet(),
    val rootMotionTargetYaw: Double? = null,
    val gasTags: Set<String> = emptySet(),
    val activeAbilities: Set<String> = emptySet(),
    val curves: Map<String, Float> = emptyMap(),
    val componentRotation: Quaternionf? = null,
    val componentTranslation: Vec3? = null,
    val viewYawDeg: Float? = null,
    val viewYawSpeed: Float? = null,
    val horizontalSpeed: Float? = null
)
