/*
 * Holds one immutable snapshot of a stair-takeover foot path: the path and its version, the ground
 * and edge points, which effectors are assigned, reason strings, tick counters and a set of
 * latched target values. Updates go through data-class copies rather than mutation. The latched
 * fields round-trip through StairTargetLatch with asTargetLatch and withTargetLatch, so latch
 * logic can work on its own type and write the result back. Two exports exist: toPublishedState
 * gives a narrower view, and toStateMap gives every field.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.predictik.FootPathPoint
import net.minecraft.world.phys.Vec3

/**
 * A default instance is the idle state: inactive, empty path, null vectors, NaN distances, zero
 * counters, assignmentGeneration at Long.MIN_VALUE and lastReason "idle".
 */
internal data class StairTakeoverPathState(
    val pathVersion: Long = 0L,
    val path: List<FootPathPoint> = emptyList(),
    val active: Boolean = false,
    val startGround: Vec3? = null,
    val endGround: Vec3? = null,
    val edgeWorld: Vec3? = null,
    val edgeDistance: Double = Double.NaN,
    val descentTriggerEdgeDistance: Double = Double.NaN,
    val descentInitialPlanarDistance: Double = Double.NaN,
    val visualFoot: String? = null,
    val frontEffectorId: String? = null,
    val rearEffectorId: String? = null,
    val assignmentGeneration: Long = Long.MIN_VALUE,
    val assignmentReason: String? = null,
    val lastCompletedFrontEffectorId: String? = null,
    val speedHint: Double = 0.0,
    val lastBlockedReason: String? = null,
    val lastReason: String = "idle",
    val lockTicksRemaining: Int = 0,
    val latchedTargetGround: Vec3? = null,
    val latchedEdgeWorld: Vec3? = null,
    val latchedEdgeDistance: Double = Double.NaN,
    val latchedHeightDelta: Double = Double.NaN,
    val targetHoldTicksRemaining: Int = 0,
    val airborneHoldTicksRemaining: Int = 0,
) {
    /**
     * Maps the five latched fields onto the latch type one-to-one; holdTicksRemaining comes from
     * targetHoldTicksRemaining, so withTargetLatch(asTargetLatch()) yields an equal state.
     */
    fun asTargetLatch(): StairTargetLatch = StairTargetLatch(
        targetGround = latchedTargetGround,
        edgeWorld = latchedEdgeWorld,
        edgeDistance = latchedEdgeDistance,
        heightDelta = latchedHeightDelta,
        holdTicksRemaining = targetHoldTicksRemaining,
    )

    /**
     * Returns a copy where only the five latch-backed fields change; path, assignment and the
     * other counters are kept as they are.
     */
    fun withTargetLatch(latch: StairTargetLatch): StairTakeoverPathState = copy(
        latchedTargetGround = latch.targetGround,
        latchedEdgeWorld = latch.edgeWorld,
        latchedEdgeDistance = latch.edgeDistance,
        latchedHeightDelta = latch.heightDelta,
        targetHoldTicksRemaining = latch.holdTicksRemaining,
    )

    /**
     * Leaves out lockTicksRemaining, airborneHoldTicksRemaining, targetHoldTicksRemaining and all
     * latched values, so consumers of the published state never see lock, hold or latch internals.
     */
    fun toPublishedState(): StairPathPublishState = StairPathPublishState(
        active = active,
        pathVersion = pathVersion,
        path = path,
        startGround = startGround,
        endGround = endGround,
        edgeWorld = edgeWorld,
        edgeDistance = edgeDistance,
        descentTriggerEdgeDistance = descentTriggerEdgeDistance,
        descentInitialPlanarDistance = descentInitialPlanarDistance,
        visualFoot = visualFoot,
        frontEffectorId = frontEffectorId,
        rearEffectorId = rearEffectorId,
        assignmentGeneration = assignmentGeneration,
        assignmentReason = assignmentReason,
        lastCompletedFrontEffectorId = lastCompletedFrontEffectorId,
        speedHint = speedHint,
        lastReason = lastReason,
        lastBlockedReason = lastBlockedReason,
    )

    /**
     * Passes all 25 fields, including the counters and latch values that toPublishedState drops,
     * so a new field added to the class must be added here too.
     */
    fun toStateMap(): Map<String, Any?> = stairPathStateMap(
        active = active,
        pathVersion = pathVersion,
        path = path,
        startGround = startGround,
        endGround = endGround,
        edgeWorld = edgeWorld,
        edgeDistance = edgeDistance,
        descentTriggerEdgeDistance = descentTriggerEdgeDistance,
        descentInitialPlanarDistance = descentInitialPlanarDistance,
        visualFoot = visualFoot,
        frontEffectorId = frontEffectorId,
        rearEffectorId = rearEffectorId,
        assignmentGeneration = assignmentGeneration,
        assignmentReason = assignmentReason,
        lastCompletedFrontEffectorId = lastCompletedFrontEffectorId,
        speedHint = speedHint,
        lastReason = lastReason,
        lastBlockedReason = lastBlockedReason,
        lockTicksRemaining = lockTicksRemaining,
        latchedTargetGround = latchedTargetGround,
        latchedEdgeWorld = latchedEdgeWorld,
        latchedEdgeDistance = latchedEdgeDistance,
        latchedHeightDelta = latchedHeightDelta,
        targetHoldTicksRemaining = targetHoldTicksRemaining,
        airborneHoldTicksRemaining = airborneHoldTicksRemaining,
    )
}
