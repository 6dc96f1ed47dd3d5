/*
 * Holds one immutable snapshot of a foot-placement result: world- and component-space targets,
 * ground height and normal, optional trace endpoints and block-hit data, plus a separate set of
 * visual-target values.
 */
package cn.tallenia.spark_core.animation.anim

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.phys.Vec3

/**
 * As a data class, equality, hashCode and copy cover every constructor value. Only the first eight
 * parameters are required; the rest default to null, false or 0.0f, so a caller can build a
 * minimal result and fill the optional fields later through copy.
 */
data class FootHitInfo(
    val isGrounded: Boolean,
    val targetWorldPosition: Vec3,
    val targetComponentPosition: Vec3,
    val worldHitPoint: Vec3?,
    val groundHeight: Float,
    val groundNormal: Vec3?,
    val offsetY: Float,
    val heightDelta: Float,
    val traceStart: Vec3? = null,
    val traceEnd: Vec3? = null,
    val originalBoneWorld: Vec3? = null,
    val predictionOffset: Vec3? = null,
    val stepProgress: Float = 0.0f,
    val nextStepTime: Float = 0.0f,
    val blockHitPos: BlockPos? = null,
    val blockHitDirection: Direction? = null,
    val blockHitIsTopFace: Boolean = false,
    val predictedStepBlockPos: BlockPos? = null,
    val visualTargetWorldPosition: Vec3? = null,
    val visualTargetComponentPosition: Vec3? = null,
    val visualTargetNormal: Vec3? = null,
    val visualTargetSource: String? = null,
    val visualTargetLocksPlanarPosition: Boolean = false
)
