package cn.velvatec.npc.ai.rotation

import cn.tallenia.spark_core.animation.rotation.RotationMath
import java.util.EnumMap
import java.util.EnumSet
import kotlin.math.abs
import kotlin.math.sign

/**
 * One entity's rotation state: the requests it holds and the pose they turn. Each tick every axis
 * follows its newest one-shot request, else its newest continuous request, else (while moving) the
 * movement yaw; an axis with none of these keeps its yaw.
 */
class RotationCore(initialPose: RotationPose) {
    /**
     * Pairs a request with the axes it still drives. An axis leaves remaining when it finishes or
     * when a newer one-shot takes it, and the entry is dropped once remaining is empty.
     */
    private class Entry(val request: RotationRequest) {
        val remaining: MutableMap<RotationAxis, RotationAxisRequest> =
            EnumMap<RotationAxis, RotationAxisRequest>(RotationAxis::class.java).apply { putAll(request.axes) }
        val oneShotStarts: MutableMap<RotationAxis, OneShotStart> = EnumMap(RotationAxis::class.java)
    }

    /**
     * Fixed on the first tick the axis runs, so the turn is linear from there. For example, 90
     * degrees over 3 ticks gives +30, +60 and +90, even if something moved the axis in between.
     */
    private data class OneShotStart(val tick: Long, val yaw: Float, val delta: Float)

    // Oldest first.
    private val entries = ArrayList<Entry>()
    /**
     * Ids are counted per core, so a later request always has the larger id.
     */
    private var nextId = 1L

    var frame: RotationFrame = RotationFrame(initialPose, initialPose)
        private set

    /**
     * A request replaces the earlier one of the same owner and type; a one-shot also takes its
     * axes from older one-shots, which would otherwise resume from a stale start afterwards.
     */
    @Synchronized
    fun submit(spec: RotationRequestSpec, gameTime: Long): RotationRequest {
        // A newer request of the same owner and type wins outright, including the axes it does not
        // name.
        entries.removeAll { it.request.owner == spec.owner && it.request.type == spec.type }
        if (spec.type == RotationRequestType.ONE_SHOT) {
            entries.filter { it.request.type == RotationRequestType.ONE_SHOT }
                .forEach { entry -> spec.axes.keys.forEach(entry.remaining::remove) }
            // Drops one-shots whose every axis was taken. Otherwise they would linger until the
            // next tick's cleanup.
            entries.removeAll { it.remaining.isEmpty() }
        }
        val request = RotationRequest(
            id = nextId++,
            owner = spec.owner,
            type = spec.type,
            axes = spec.axes,
            submittedAtTick = gameTime,
            expiresAtTick = (spec as? RotationRequestSpec.Continuous)?.expiresAtTick,
        )
        entries += Entry(request)
        return request
    }

    @Synchronized
    fun activeRequests(gameTime: Long): List<RotationRequest> {
        // Expired requests are dropped here as well, so this list holds none.
        entries.removeAll { it.request.isExpired(gameTime) }
        return entries.map { it.request }
    }

    /** Removes the requests of [owner] of [type]; returns how many there were. */
    @Synchronized
    fun cancel(owner: String, type: RotationRequestType): Int {
        val before = entries.size
        entries.removeAll { it.request.owner == owner && it.request.type == type }
        return before - entries.size
    }

    /** Takes a pose another writer gave the entity, so the next tick turns on from there. */
    @Synchronized
    fun adopt(previous: RotationPose, current: RotationPose) {
        // Requests and one-shot starts are kept. A running one-shot still interpolates from its
        // recorded start, not from the adopted pose.
        frame = RotationFrame(previous, current)
    }

    @Synchronized
    fun tick(gameTime: Long, scene: RotationScene, speeds: RotationAxisSpeeds): RotationCoreTickResult {
        entries.removeAll { it.request.isExpired(gameTime) }
        val start = frame.current
        val plans = EnumMap<RotationAxis, RotationAxisPlan>(RotationAxis::class.java)
        val holders = EnumMap<RotationAxis, Entry>(RotationAxis::class.java)
        for (axis in RotationAxis.entries) {
            // Any one-shot holding the axis beats every continuous request, however new. Within a
            // type, the newest request wins.
            val holder = entries.lastOrNull { it.request.type == RotationRequestType.ONE_SHOT && axis in it.remaining }
                ?: entries.lastOrNull { axis in it.remaining }
            if (holder != null) {
                plans[axis] = planOf(holder.request, holder.remaining.getValue(axis))
                holders[axis] = holder
                continue
            }
            // The head keeps to its look while there is something to look at; otherwise free axes
            // turn with the movement.
            val movementYaw = scene.movementYaw
            if (scene.moving && movementYaw != null && (axis != RotationAxis.HEAD || !scene.hasTarget)) {
                plans[axis] = RotationAxisPlan.Continuous(
                    SCENE_MOVEMENT_OWNER, null, movementYaw, RotationDirection.SHORTEST, speeds.of(axis)
                )
            }
        }

        // The head leads when there is something to look at, otherwise the root leads. Axes
        // without a plan drop out of the order.
        val order = (if (scene.hasTarget) LOOK_LED_ORDER else MOVEMENT_LED_ORDER).filter { it in plans }
        var dominant: RotationDirection? = null
        var directionSource = "none"
        for (axis in order) {
            val plan = plans.getValue(axis)
            // All deltas are taken from this tick's start pose, so one axis's move never changes
            // another axis's delta.
            val delta = RotationMath.angleDelta(start.yaw(axis), plan.targetYaw)
            // Axes already on target are skipped. The first axis that still has to turn names the
            // dominant side.
            if (abs(delta) <= YAW_EPSILON) continue
            dominant = if (plan.direction != RotationDirection.SHORTEST) plan.direction
            else if (delta < 0f) RotationDirection.LEFT else RotationDirection.RIGHT
            directionSource = "$axis:${plan.owner}"
            break
        }

        var pose = start
        val changed = EnumSet.noneOf(RotationAxis::class.java)
        val completed = ArrayList<RotationAxisCompletion>()
        for (axis in order) {
            val plan = plans.getValue(axis)
            val from = start.yaw(axis)
            val delta = signedDelta(from, plan.targetYaw, plan.direction, dominant)
            val next = when (plan) {
                is RotationAxisPlan.OneShot -> {
                    val holder = holders.getValue(axis)
                    // The start is recorded on the axis's first tick, and elapsed counts that tick
                    // as 1. With durationTicks 4, the turn finishes on the fourth tick.
                    val begun = holder.oneShotStarts.getOrPut(axis) { OneShotStart(gameTime, from, delta) }
                    val elapsed = gameTime - begun.tick + 1
                    // A durationTicks of 0 or less snaps to the target and completes on the same
                    // tick.
                    if (plan.durationTicks <= 0 || elapsed >= plan.durationTicks) {
                        holder.remaining.remove(axis)
                        completed += RotationAxisCompletion(holder.request.id, axis)
                        begun.yaw + begun.delta
                    } else {
                        begun.yaw + begun.delta * elapsed.toFloat() / plan.durationTicks
                    }
                }
                is RotationAxisPlan.Continuous -> {
                    // A negative speed is floored at zero, so the axis holds still instead of
                    // turning away.
                    val step = plan.speedDegreesPerTick.coerceAtLeast(0f)
                    // Stops on the target without overshooting. At 20 per tick, 15 degrees left
                    // finishes now, while 50 left moves 20.
                    if (abs(delta) <= step) from + delta else from + sign(delta) * step
                }
            }
            val wrapped = RotationMath.wrapDegrees(next)
            // Only a move larger than YAW_EPSILON counts as a change.
            if (RotationMath.absAngleDelta(from, wrapped) > YAW_EPSILON) changed += axis
            pose = pose.with(axis, wrapped)
        }
        // Emptied entries are dropped only after every axis has run, because holders still points
        // into them during the loop.
        entries.removeAll { it.remaining.isEmpty() }

        // The previous pose stays next to the current one, so drawing interpolates the short way.
        val previous = RotationPose(
            RotationMath.unwrapDegrees(start.rootYaw, pose.rootYaw),
            RotationMath.unwrapDegrees(start.bodyYaw, pose.bodyYaw),
            RotationMath.unwrapDegrees(start.headYaw, pose.headYaw),
        )
        frame = RotationFrame(previous, pose)
        return RotationCoreTickResult(
            plan = RotationPlan(plans, order, dominant, directionSource),
            frame = frame,
            changedAxes = changed,
            completedAxes = completed,
        )
    }

    private fun planOf(request: RotationRequest, axisRequest: RotationAxisRequest): RotationAxisPlan =
        when (axisRequest) {
            is RotationAxisRequest.OneShot -> RotationAxisPlan.OneShot(
                request.owner, request.id, axisRequest.targetYaw, axisRequest.direction, axisRequest.durationTicks
            )
            is RotationAxisRequest.Continuous -> RotationAxisPlan.Continuous(
                request.owner, request.id, axisRequest.targetYaw, axisRequest.direction, axisRequest.speedDegreesPerTick
            )
        }

    /**
     * The signed turn from [from] to [to]. The short way, unless the axis asks for a side; a turn of
     * nearly half a circle follows the dominant direction, so head and body never twist apart.
     */
    private fun signedDelta(from: Float, to: Float, direction: RotationDirection, dominant: RotationDirection?): Float {
        val delta = RotationMath.angleDelta(from, to)
        val side = when {
            direction != RotationDirection.SHORTEST -> direction
            // From 170 degrees either way, the short way can flip with a tiny change, so the axis
            // follows the dominant side. With no dominant side it stays short.
            abs(delta) >= AMBIGUOUS_TURN_DEGREES -> dominant ?: RotationDirection.SHORTEST
            else -> RotationDirection.SHORTEST
        }
        return when (side) {
            RotationDirection.SHORTEST -> delta
            // For example, LEFT from 10 to 40 has a delta of 30, so the axis turns -330.
            RotationDirection.LEFT -> if (delta > 0f) delta - 360f else delta
            RotationDirection.RIGHT -> if (delta < 0f) delta + 360f else delta
        }
    }

    private companion object {
        const val SCENE_MOVEMENT_OWNER = "scene_movement"
        const val YAW_EPSILON = 1.0E-3f
        const val AMBIGUOUS_TURN_DEGREES = 170f
        val LOOK_LED_ORDER = listOf(RotationAxis.HEAD, RotationAxis.BODY, RotationAxis.ROOT)
        val MOVEMENT_LED_ORDER = listOf(RotationAxis.ROOT, RotationAxis.BODY, RotationAxis.HEAD)
    }
}
