/*
 * Holds one effector's mutable stepping state across frames: step endpoints, progress, path, swing
 * timings, world anchors and support assignment. Callers read and write these fields directly.
 * reset returns every field declared here to its initial value so the effector starts fresh,
 * leaving spec and effectorId unchanged.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

open class PredictIkEffectorRuntime(
    val spec: PredictIkEffectorSpec,
) {
    /**
     * Copied once from spec at construction; reset does not touch it.
     */
    val effectorId: EffectorId = spec.effectorId

    /**
     * Each runtime starts with its own StepEndpoints, and reset replaces it with a new one rather
     * than changing the old one.
     */
    var step = StepEndpoints()
    var stepProgress = 0.0f
    var path: List<FootPathPoint> = emptyList()
    var swingTotalSecAnim = 0.0f
    var syntheticSwingRemainingSecWorld = 0.0f
    var syntheticSwingTotalSecWorld = 0.0f
    var supportGroundAnchorWorld: Vec3? = null
    var pathLaunchWorld: Vec3? = null
    var lastPathStartWorld: Vec3? = null
    var lastEndGroundWorld: Vec3? = null
    var lastConfirmedRaisedEndGroundWorld: Vec3? = null
    /**
     * Starts at -1, below any non-negative tick, and reset restores that value.
     */
    var lastBuildTick = -1L
    /**
     * Starts at 1.0, not zero, here and after reset.
     */
    var lastLockAlpha = 1.0f
    var unlockNextStepTime = 0.0f
    var landingContactHoldSec = 0.0f
    var assignedSupportId: String? = null
    var lastCompletedSupportId: String? = null
    var plannedTargetGround: Vec3? = null
    /**
     * Long.MIN_VALUE starts these version and generation fields at the lowest Long, so they differ
     * from any other value until assigned.
     */
    var plannerProfileVersion = Long.MIN_VALUE
    var assignmentGeneration = Long.MIN_VALUE
    var lastBuiltAssignmentGeneration = Long.MIN_VALUE
    var pathVersion = 0L
    var lastRequestedForwardDistance: Double? = null
    var lastLiveSupportPoint: Vec3? = null
    var lastProjectedProgress = 0.0f
    var lastRemapProgress = 0.0f
    var lastRebuildReason: String? = null
    var lastLandingHeight = 0.0
    var swingLaunchTargetGroundWorld: Vec3? = null
    var swingLaunchSupportId: String? = null
    var swingLaunchPreferredForwardDistance: Double? = null

    /**
     * Must mirror every initializer above, because a field added to the class but left out here
     * keeps its stale value across resets.
     */
    fun reset() {
        step = StepEndpoints()
        stepProgress = 0.0f
        path = emptyList()
        swingTotalSecAnim = 0.0f
        syntheticSwingRemainingSecWorld = 0.0f
        syntheticSwingTotalSecWorld = 0.0f
        supportGroundAnchorWorld = null
        pathLaunchWorld = null
        lastPathStartWorld = null
        lastEndGroundWorld = null
        lastConfirmedRaisedEndGroundWorld = null
        lastBuildTick = -1L
        lastLockAlpha = 1.0f
        unlockNextStepTime = 0.0f
        landingContactHoldSec = 0.0f
        assignedSupportId = null
        lastCompletedSupportId = null
        plannedTargetGround = null
        plannerProfileVersion = Long.MIN_VALUE
        assignmentGeneration = Long.MIN_VALUE
        lastBuiltAssignmentGeneration = Long.MIN_VALUE
        pathVersion = 0L
        lastRequestedForwardDistance = null
        lastLiveSupportPoint = null
        lastProjectedProgress = 0.0f
        lastRemapProgress = 0.0f
        lastRebuildReason = null
        lastLandingHeight = 0.0
        swingLaunchTargetGroundWorld = null
        swingLaunchSupportId = null
        swingLaunchPreferredForwardDistance = null
    }
}
