/*
 * Builds two parallel trails, one raw and one warped, by adding per-sample deltas to running
 * positions. Each call appends one segment and drops the oldest once more than maxSegments are
 * held. Both trails restart at the anchor on the first sample. They also restart whenever the
 * warped position has drifted from the anchor by more than resetDistance. Every member is
 * synchronized on the instance, so readers see a consistent state.
 */
package cn.tallenia.spark_core.visual_effect.rootmotion

import kotlin.collections.ArrayDeque

import net.minecraft.world.phys.Vec3

/**
 * 线程安全缓冲。
 */
class RootMotionTrajectoryBuffer(
    private val maxSegments: Int,
    private val resetDistance: Double,
) {

    private var rawPos: Vec3? = null
    private var warpPos: Vec3? = null

    private val segments = ArrayDeque<TrajectorySegment>()

    @Synchronized
    fun segments(): List<TrajectorySegment> = segments.toList()

    @Synchronized
    fun currentRawPos(): Vec3? = rawPos

    @Synchronized
    fun currentWarpPos(): Vec3? = warpPos

    @Synchronized
    fun clear() {
        rawPos = null
        warpPos = null
        segments.clear()
    }

    @Synchronized
    fun addSample(anchor: Vec3, rawDelta: Vec3, warpedDelta: Vec3, warpActive: Boolean = true) {
        // 距离跳变 => reset
        if (warpPos == null || warpPos!!.distanceToSqr(anchor) > resetDistance * resetDistance) {
            rawPos = anchor
            warpPos = anchor
            segments.clear()
        }

        val rP = rawPos ?: anchor
        val wP = warpPos ?: anchor

        val nextRaw = rP.add(rawDelta)
        val nextWarp = wP.add(warpedDelta)

        val seg = TrajectorySegment(
            rawStart = rP,
            rawEnd = nextRaw,
            warpStart = wP,
            warpEnd = nextWarp,
            warpActive = warpActive,
        )

        segments.addLast(seg)
        // With maxSegments 3, a fourth sample evicts the first segment, so at most 3 segments are
        // held.
        if (segments.size > maxSegments) {
            segments.removeFirst()
        }

        // The next sample continues from these ends, so the two trails drift apart by the
        // accumulated difference between their deltas.
        rawPos = nextRaw
        warpPos = nextWarp
    }
}
