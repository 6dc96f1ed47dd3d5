package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.parallel_graph.data.SurfaceHitData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphWorldQueryService
import cn.tallenia.spark_core.animation.parallel_graph.execution.GroundProbeRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.PredictIkStepPathRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.PredictIkStepPathResult
import cn.tallenia.spark_core.animation.parallel_graph.execution.PredictIkSupportProfileRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.PredictIkSupportProfileResult
import cn.tallenia.spark_core.animation.parallel_graph.execution.StairProbeDetectedStep
import cn.tallenia.spark_core.animation.parallel_graph.execution.StairProbeRequest
import cn.tallenia.spark_core.animation.parallel_graph.execution.StairProbeResult
import cn.tallenia.spark_core.animation.parallel_graph.nodes.resolveDescentProbeContactOriginOffset
import cn.tallenia.spark_core.animation.predictik.FootPathPoint
import cn.tallenia.spark_core.animation.predictik.SupportSegment
import net.minecraft.core.Direction
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * Target spacing between stair samples. A reach of 1.3 gives 26 samples.
 */
private const val STAIR_SAMPLE_STEP = 0.05
private const val STAIR_PROBE_MARGIN = 0.05
/**
 * Caps samples per query. Past 64 samples the spacing grows: a reach of 4.0 gives samples 0.0625
 * apart.
 */
private const val MAX_SAMPLES = 64
/**
 * Keeps a support that starts at the anchor itself (startS 0) from being taken as the step ahead.
 */
private const val SUPPORT_AHEAD_EPSILON = 0.04

/**
 * Answers a graph's world queries from the block collision shapes of the level [owner] stands in;
 * a request that names no entity is answered for [owner].
 */
class LevelGraphWorldQueryService(private val owner: LivingEntity) : GraphWorldQueryService {

    /**
     * The first surface a ray meets from upDistance above the origin down to downDistance below it.
     * Null when nothing is in that span, or when its top already lies inside a block.
     */
    override fun groundProbe(request: GroundProbeRequest): SurfaceHitData? {
        // The distance is measured from the top of the ray. With up 1.0 and a surface 0.5 below
        // the origin, it is 1.5.
        val from = request.origin.add(0.0, request.upDistance, 0.0)
        val hit = clipDown(request.entity ?: owner, request.origin, request.upDistance, request.downDistance)
        // A ray that starts inside a block gives no usable surface.
        if (hit.type != HitResult.Type.BLOCK || hit.isInside) return null
        val normal = normalOf(hit.direction)
        // Normals are axis-aligned face normals, so UP gives (0,1,0) and a side face has y 0.
        return SurfaceHitData(hit.location, normal, from.distanceTo(hit.location), normal.y >= request.walkableNormalY)
    }

    /**
     * Walks the ground ahead of the feet, from the body's centre to forwardProbe past its leading
     * edge, and reports the first top surface that rises between the min and max step height above
     * the feet. The edge distance is where a ray at half the rise meets the riser, measured from the
     * feet like the node's descent probe. Null when no step up lies ahead or a wall higher than the
     * max step stands first.
     */
    override fun probeStair(request: StairProbeRequest): StairProbeResult? {
        val entity = request.entity ?: owner
        val dir = planar(request.moveDirWorld) ?: return null
        val minRise = request.minStepHeight
        val maxRise = request.maxStepHeight
        // The negated comparisons make NaN inputs return null as well.
        if (!(request.forwardProbe > 1.0E-4) || !(minRise >= 0.0) || !(maxRise >= minRise)) return null
        val box = entity.boundingBox
        val start = Vec3(entity.x, box.minY, entity.z)
        val reach = resolveDescentProbeContactOriginOffset(box.xsize, box.zsize, dir.x, dir.z) + request.forwardProbe
        // ceil keeps partial steps: a reach of 0.91 gives 19 samples. There is always at least
        // one.
        val samples = ceil(reach / STAIR_SAMPLE_STEP).toInt().coerceIn(1, MAX_SAMPLES)
        for (index in 1..samples) {
            // Samples start at reach/samples, not at 0, and the last one lands exactly on reach.
            val distance = reach * index / samples
            // Each ray covers heights from 0.05 below the feet to 0.05 above maxRise.
            val hit = clipDown(entity, start.add(dir.scale(distance)), maxRise + STAIR_PROBE_MARGIN, STAIR_PROBE_MARGIN)
            // A ray that starts inside a block means a wall taller than maxRise plus the margin,
            // so the search stops.
            if (hit.isInside) return null
            if (hit.type != HitResult.Type.BLOCK || hit.direction != Direction.UP) continue
            val rise = hit.location.y - start.y
            if (rise > maxRise + 1.0E-4) return null
            // Flat ground (rise 0 when minRise > 0) is passed over and the walk continues.
            if (rise < minRise - 1.0E-4) continue
            // For a 0.5 step, the riser ray runs at height 0.25.
            val riserFrom = start.add(0.0, rise * 0.5, 0.0)
            val riser = entity.level().clip(
                ClipContext(riserFrom, riserFrom.add(dir.scale(distance)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)
            )
            val edgeDistance = if (riser.type == HitResult.Type.BLOCK && !riser.isInside) {
                riser.location.subtract(start).dot(dir)
            } else {
                // Without a riser hit, the edge is placed halfway back to the previous sample.
                // With reach 1.0, 20 samples and distance 0.5, that is 0.475.
                distance - reach / samples * 0.5
            }
            return StairProbeResult(
                StairProbeDetectedStep(rise.toFloat(), edgeDistance, start.add(dir.scale(edgeDistance)), hit.location),
                request.forwardProbe.toFloat(),
                edgeDistance
            )
        }
        return null
    }

    /**
     * Samples the ground every supportSampleStep from the anchor to stepLength ahead, from
     * stepHeight + heightMargin above the anchor down to downTrace below it. Walkable samples at one
     * height (within heightMargin) no further apart than a sample step or the merge gap form one
     * support; supports shorter than supportMinSpan are dropped.
     */
    override fun buildPredictIkSupportProfile(request: PredictIkSupportProfileRequest): PredictIkSupportProfileResult? {
        val entity = request.entity ?: owner
        val dir = planar(request.forwardDirWorld) ?: return null
        val config = request.config
        // The 0.01 floor keeps length / step finite. A negative length is treated as 0.
        val step = config.supportSampleStep.toDouble().coerceAtLeast(0.01)
        val length = config.stepLength.toDouble().coerceAtLeast(0.0)
        val runs = mutableListOf<MutableList<Pair<Double, SurfaceHitData>>>()
        // Index 0 samples the anchor itself. Past 64 steps the walk ends early: step 0.01 over
        // length 1.0 covers only 0.64.
        for (index in 0..ceil(length / step).toInt().coerceIn(1, MAX_SAMPLES)) {
            // The last sample is clamped to length. With length 0, both samples sit at s 0.
            val s = (index * step).coerceAtMost(length)
            val hit = groundProbe(
                GroundProbeRequest(
                    entity,
                    request.anchorGround.add(dir.scale(s)),
                    (config.stepHeight + config.heightMargin).toDouble(),
                    config.downTrace.toDouble(),
                    debugLabel = "predict_ik_support_profile"
                )
            )?.takeIf { it.walkable } ?: continue
            // Only the newest run can be extended, and its last sample is the reference, so a
            // gentle slope can chain into one run. Non-walkable samples break a run only through
            // the gap check.
            val run = runs.lastOrNull()?.takeIf { run ->
                abs(run.last().second.supportY - hit.supportY) <= config.heightMargin &&
                    s - run.last().first <= max(step, config.supportMergeGap.toDouble()) + 1.0E-6
            }
            if (run != null) run += s to hit else runs += mutableListOf(s to hit)
        }
        // A run's span is last s minus first s. A single-sample run has span 0.
        val supports = runs
            .filter { run -> run.last().first - run.first().first >= config.supportMinSpan - 1.0E-6 }
            .mapIndexed { index, run ->
                val startS = run.first().first
                val endS = run.last().first
                val supportY = run.sumOf { it.second.supportY } / run.size
                val center = request.anchorGround.add(dir.scale((startS + endS) * 0.5))
                // Ids are numbered after filtering. The normal comes from the middle sample: for 5
                // samples, index 2.
                SupportSegment(
                    supportId = "support_$index",
                    startS = startS,
                    endS = endS,
                    supportY = supportY,
                    centerGround = Vec3(center.x, supportY, center.z),
                    normalWorld = run[run.size / 2].second.normal
                )
            }
        return PredictIkSupportProfileResult(request.anchorGround, dir, supports)
    }

    /**
     * A foot path from the launch point to the target ground that keeps obstacleRadius +
     * heightMargin above the ground under it and its neighbour samples, so the foot clears a riser
     * on the way. Without a target, the landing is just onto the first support ahead whose height
     * differs from the anchor's by at least minStepRise (null when there is none). Null also when a
     * wall above stepHeight stands in the way.
     */
    override fun buildPredictIkStepPath(request: PredictIkStepPathRequest): PredictIkStepPathResult? {
        val entity = request.entity ?: owner
        val config = request.config
        val launch = request.launchWorld
        // With a target given, no support profile is built.
        val endGround = request.targetGround ?: run {
            val dir = planar(request.forwardDirWorld) ?: return null
            val support = buildPredictIkSupportProfile(
                PredictIkSupportProfileRequest(entity, request.anchorGround, dir, config)
            )?.supports?.firstOrNull {
                // abs lets a step down qualify as well as a step up.
                it.startS > SUPPORT_AHEAD_EPSILON && abs(it.supportY - request.anchorGround.y) >= config.minStepRise
            } ?: return null
            val landing = request.anchorGround.add(
                dir.scale((support.startS + config.endProbeRadius + config.obstacleRadius).coerceAtMost(support.endS))
            )
            Vec3(landing.x, support.supportY, landing.z)
        }
        val up = (config.stepHeight + config.heightMargin).toDouble()
        val down = config.downTrace.toDouble()
        val planarLength = Vec3(endGround.x - launch.x, 0.0, endGround.z - launch.z).length()
        // At least 2 segments, so the path always has an inner point. A length of 0.5 with step
        // 0.1 gives 5.
        val count = ceil(planarLength / config.supportSampleStep.toDouble().coerceAtLeast(0.01)).toInt().coerceIn(2, MAX_SAMPLES)
        // Rays start from the higher endpoint, so up is measured from there.
        val topY = max(launch.y, endGround.y)
        val straight = (0..count).map { index -> launch.add(endGround.subtract(launch).scale(index.toDouble() / count)) }
        val grounds = straight.map { point ->
            val hit = clipDown(entity, Vec3(point.x, topY, point.z), up, down)
            // This return leaves the whole function, not just the map lambda.
            if (hit.isInside) return null
            hit.takeIf { it.type == HitResult.Type.BLOCK }
        }
        val clearance = (config.obstacleRadius + config.heightMargin).toDouble()
        val positions = straight.mapIndexed { index, point ->
            val groundY = (index - 1..index + 1).mapNotNull { grounds.getOrNull(it)?.location?.y }.maxOrNull()
            when {
                // The end points are pinned exactly to launch and target.
                index == 0 -> launch
                index == count -> endGround
                groundY == null -> point
                else -> Vec3(point.x, max(point.y, groundY + clearance), point.z)
            }
        }
        // Cumulative arc lengths, with lengths[0] = 0 and count + 1 entries.
        val lengths = positions.zipWithNext { a, b -> a.distanceTo(b) }.runningFold(0.0) { sum, d -> sum + d }
        val total = lengths.last()
        // Progress is the fraction of arc length. If all points coincide, index / count is used.
        val points = positions.mapIndexed { index, position ->
            FootPathPoint(if (total > 1.0E-9) (lengths[index] / total).toFloat() else index.toFloat() / count, position, grounds[index]?.direction?.let(::normalOf))
        }
        val startGround = grounds[0]?.location ?: request.anchorGround
        return PredictIkStepPathResult(request.anchorGround, launch, startGround, endGround, points, total)
    }

    /**
     * Only collision shapes are hit; fluids are ignored.
     */
    private fun clipDown(entity: LivingEntity, origin: Vec3, up: Double, down: Double): BlockHitResult =
        entity.level().clip(
            ClipContext(origin.add(0.0, up, 0.0), origin.subtract(0.0, down, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)
        )

    private fun normalOf(face: Direction): Vec3 = Vec3(face.stepX.toDouble(), face.stepY.toDouble(), face.stepZ.toDouble())

    /**
     * A vertical or near-zero direction (length ≤ 1e-4) gives null.
     */
    private fun planar(direction: Vec3): Vec3? =
        Vec3(direction.x, 0.0, direction.z).takeIf { it.lengthSqr() > 1.0E-8 }?.normalize()
}
