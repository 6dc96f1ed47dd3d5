package cn.tallenia.spark_core.animation.parallel_graph.nodes

import net.minecraft.world.phys.Vec3

/**
 * 楼梯路径调试日志的附加上下文。
 */
internal data class StairPathLogContext(
    val blockedReason: String?,
    val edgeDistance: Double,
    val heightDelta: Double,
    val takeoverActive: Boolean,
    val takeoverLiveActive: Boolean = false,
    val takeoverPathVersion: Long = Long.MIN_VALUE,
    val takeoverProgress: Float? = null,
    val pathStartDistance: Double,
    val stairsDetected: Boolean,
    val targetGround: Vec3?,
    val onGround: Boolean,
    val jumping: Boolean,
    val wantsMove: Float,
    val heldTargetActive: Boolean,
    val targetSource: String,
    val allowAirbornePathBuild: Boolean = false,
    val continuousStairCandidate: Boolean = false,
    val stairPathContinuationActive: Boolean = false,
    val probeForwardProbeUsed: Float = 0f,
    val prealignForwardProbeUsed: Float = 0f,
    val probeLockForwardProbeUsed: Float = 0f,
    // ── RootMotion 字段 ──
    val rootMotionOwnsPlanar: Boolean = false,
    // ── Build 快照字段 ──
    val buildLockFoot: String? = null,
    val buildLockRemainingSec: Double? = null,
    val buildLockInitialSec: Double? = null,
    val buildResolvedArrivalSec: Double? = null,
    val buildArrivalErrorSec: Double? = null,
    val buildLeftPlanted: Double? = null,
    val buildRightPlanted: Double? = null,
    val buildMarkerLeftRemainingSec: Double? = null,
    val buildMarkerRightRemainingSec: Double? = null,
)
