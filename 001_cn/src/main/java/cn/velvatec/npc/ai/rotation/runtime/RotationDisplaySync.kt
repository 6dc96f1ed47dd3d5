/*
 * Moves rotation display frames (previous and current root, body and head yaw) between three
 * places: the NPC's synced rotation fields, its live rotation fields, and SyncedRotationState
 * values. On the server, publishServerFrame passes a frame and its version to the entity.
 * readSyncedFrame rebuilds a state from the entity's synced fields. resolveClientFrame cleans an
 * incoming state against the one already held, and applyEntityFrame writes a frame into yRot,
 * yBodyRot, yHeadRot and their O fields. The two is-checks report whether the entity already
 * matches a frame within 0.001, and a version of zero or below means there is no synced data.
 */
package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.npc.ai.rotation.RotationPose
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.tallenia.spark_core.animation.rotation.RotationMath

object RotationDisplaySync {
    /**
     * Tolerance for spotting a repeated frame in resolveClientFrame; it is ten times tighter than
     * STABLE_EPSILON.
     */
    private const val SYNC_FRAME_EPSILON = 0.0001f
    /**
     * Tolerance for comparing entity fields or synced fields against a frame.
     */
    private const val STABLE_EPSILON = 0.001f

    /**
     * A non-positive version yields null. Otherwise the six synced fields are read as they stand,
     * with no finite check, and the version is copied unchanged.
     */
    fun readSyncedFrame(npc: BlankNpcEntity, version: Int): SyncedRotationState? {
        if (version <= 0) return null
        return SyncedRotationState(
            version,
            RotationDisplayFrame(
                RotationPose(npc.rotationSyncPreviousYaw, npc.rotationSyncPreviousBodyYaw, npc.rotationSyncPreviousHeadYaw),
                RotationPose(npc.rotationSyncYaw, npc.rotationSyncBodyYaw, npc.rotationSyncHeadYaw)
            )
        )
    }

    fun publishServerFrame(npc: BlankNpcEntity, frame: RotationDisplayFrame, version: Int) {
        // Client-side levels and non-positive versions are ignored. The arguments that follow go
        // as previous/current pairs for root, then body, then head, not grouped by pose.
        if (npc.level().isClientSide || version <= 0) return
        npc.syncRotationDisplay(
            version,
            frame.previous.rootYaw,
            frame.current.rootYaw,
            frame.previous.bodyYaw,
            frame.current.bodyYaw,
            frame.previous.headYaw,
            frame.current.headYaw
        )
    }

    /**
     * The result always carries the incoming version. Example: the held state is version 5 with
     * root 90, and the incoming state is version 5 with root 90.00005; the difference is within
     * 0.0001, so previous is set equal to current.
     */
    fun resolveClientFrame(incoming: SyncedRotationState, currentState: SyncedRotationState): SyncedRotationState {
        val resolved = resolveFrame(incoming.frame, currentState.frame)
        // The same version arriving again with an unchanged pose holds still instead of interpolating once more.
        val frame = if (isRepeatedCurrentFrame(currentState, incoming.version, resolved)) {
            resolved.copy(previous = resolved.current)
        } else {
            resolved
        }
        return SyncedRotationState(incoming.version, frame)
    }

    /**
     * Values are written exactly as given, with no finite check or wrapping.
     */
    fun applyEntityFrame(npc: BlankNpcEntity, frame: RotationDisplayFrame) {
        npc.yRotO = frame.previous.rootYaw
        npc.yRot = frame.current.rootYaw
        npc.yBodyRotO = frame.previous.bodyYaw
        npc.yBodyRot = frame.current.bodyYaw
        npc.yHeadRotO = frame.previous.headYaw
        npc.yHeadRot = frame.current.headYaw
    }

    /**
     * The comparison is a raw difference with no wrapping, so 180 and -180 count as different. All
     * six values must match.
     */
    fun isEntityAtFrame(npc: BlankNpcEntity, frame: RotationDisplayFrame): Boolean {
        return sameEntityValue(npc.yRot, frame.current.rootYaw) &&
            sameEntityValue(npc.yRotO, frame.previous.rootYaw) &&
            sameEntityValue(npc.yBodyRot, frame.current.bodyYaw) &&
            sameEntityValue(npc.yBodyRotO, frame.previous.bodyYaw) &&
            sameEntityValue(npc.yHeadRot, frame.current.headYaw) &&
            sameEntityValue(npc.yHeadRotO, frame.previous.headYaw)
    }

    fun isSyncedFrame(npc: BlankNpcEntity, frame: RotationDisplayFrame): Boolean {
        // Without a positive rotationSyncVersion this is false, even when every field matches.
        return npc.rotationSyncVersion > 0 &&
            sameEntityValue(npc.rotationSyncYaw, frame.current.rootYaw) &&
            sameEntityValue(npc.rotationSyncPreviousYaw, frame.previous.rootYaw) &&
            sameEntityValue(npc.rotationSyncBodyYaw, frame.current.bodyYaw) &&
            sameEntityValue(npc.rotationSyncPreviousBodyYaw, frame.previous.bodyYaw) &&
            sameEntityValue(npc.rotationSyncHeadYaw, frame.current.headYaw) &&
            sameEntityValue(npc.rotationSyncPreviousHeadYaw, frame.previous.headYaw)
    }

    /**
     * Non-finite values fall back along a chain. Current root falls back to the held root, body to
     * the resolved root, head to the resolved body, and each previous value to its resolved
     * current value. Each value except the current root is then unwrapped against that same
     * reference. Example: a NaN incoming body makes body equal the resolved root yaw.
     */
    private fun resolveFrame(incoming: RotationDisplayFrame, current: RotationDisplayFrame): RotationDisplayFrame {
        val yaw = finiteOrFallback(incoming.current.rootYaw, current.current.rootYaw)
        val bodyYaw = RotationMath.unwrapDegrees(finiteOrFallback(incoming.current.bodyYaw, yaw), yaw)
        val headYaw = RotationMath.unwrapDegrees(finiteOrFallback(incoming.current.headYaw, bodyYaw), bodyYaw)
        val previousYaw = RotationMath.unwrapDegrees(finiteOrFallback(incoming.previous.rootYaw, yaw), yaw)
        val previousBodyYaw = RotationMath.unwrapDegrees(finiteOrFallback(incoming.previous.bodyYaw, bodyYaw), bodyYaw)
        val previousHeadYaw = RotationMath.unwrapDegrees(finiteOrFallback(incoming.previous.headYaw, headYaw), headYaw)
        return RotationDisplayFrame(
            RotationPose(previousYaw, previousBodyYaw, previousHeadYaw),
            RotationPose(yaw, bodyYaw, headYaw)
        )
    }

    private fun isRepeatedCurrentFrame(
        currentState: SyncedRotationState,
        incomingVersion: Int,
        resolved: RotationDisplayFrame
    ): Boolean {
        // Only the current pose is compared; previous values are ignored, and the versions must be
        // exactly equal.
        return currentState.version == incomingVersion &&
            sameFrameValue(currentState.frame.current.rootYaw, resolved.current.rootYaw) &&
            sameFrameValue(currentState.frame.current.bodyYaw, resolved.current.bodyYaw) &&
            sameFrameValue(currentState.frame.current.headYaw, resolved.current.headYaw)
    }

    private fun sameFrameValue(left: Float, right: Float): Boolean =
        kotlin.math.abs(left - right) <= SYNC_FRAME_EPSILON

    private fun sameEntityValue(left: Float, right: Float): Boolean =
        kotlin.math.abs(left - right) <= STABLE_EPSILON

    /**
     * NaN and both infinities are replaced.
     */
    private fun finiteOrFallback(value: Float, fallback: Float): Float =
        if (value.isFinite()) value else fallback
}
