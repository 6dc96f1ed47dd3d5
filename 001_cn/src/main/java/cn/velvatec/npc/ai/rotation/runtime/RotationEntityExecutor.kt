/*
 * Builds RotationDisplayFrames from an NPC's live rotation fields and merges frames from the
 * rotation core onto them axis by axis. snapshot reads the entity and replaces non-finite values.
 * mergeFrame takes the core's value for each axis in affectedAxes and the snapshot's value for the
 * rest. applyFrame then writes the merged frame through RotationDisplaySync.applyEntityFrame and
 * returns it.
 */
package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.npc.ai.rotation.RotationAxis
import cn.velvatec.npc.ai.rotation.RotationFrame
import cn.velvatec.npc.ai.rotation.RotationPose
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.tallenia.spark_core.animation.rotation.RotationMath

object RotationEntityExecutor {
    /**
     * Current yaws are unwrapped against their parent (root, then body, then head) and then
     * wrapped. Previous yaws are only unwrapped against their own current value, so they may fall
     * outside the wrapped range. A non-finite yRot becomes 0; other non-finite values take their
     * reference value.
     */
    fun snapshot(npc: BlankNpcEntity): RotationDisplayFrame {
        val yaw = RotationMath.wrapDegrees(finiteOrFallback(npc.yRot, 0f))
        val bodyYaw = RotationMath.wrapDegrees(
            RotationMath.unwrapDegrees(finiteOrFallback(npc.yBodyRot, yaw), yaw)
        )
        val headYaw = RotationMath.wrapDegrees(
            RotationMath.unwrapDegrees(finiteOrFallback(npc.yHeadRot, bodyYaw), bodyYaw)
        )
        val previousYaw = RotationMath.unwrapDegrees(finiteOrFallback(npc.yRotO, yaw), yaw)
        val previousBodyYaw = RotationMath.unwrapDegrees(finiteOrFallback(npc.yBodyRotO, bodyYaw), bodyYaw)
        val previousHeadYaw = RotationMath.unwrapDegrees(finiteOrFallback(npc.yHeadRotO, headYaw), headYaw)
        return RotationDisplayFrame(
            RotationPose(previousYaw, previousBodyYaw, previousHeadYaw),
            RotationPose(yaw, bodyYaw, headYaw)
        )
    }

    fun applyFrame(
        npc: BlankNpcEntity,
        frame: RotationFrame,
        affectedAxes: Set<RotationAxis>
    ): RotationDisplayFrame {
        // The merge reads the fields before applyEntityFrame overwrites them.
        val mergedFrame = mergeFrame(npc, frame, affectedAxes)
        RotationDisplaySync.applyEntityFrame(npc, mergedFrame)
        return mergedFrame
    }

    fun mergeFrame(
        npc: BlankNpcEntity,
        frame: RotationFrame,
        affectedAxes: Set<RotationAxis>
    ): RotationDisplayFrame {
        // One snapshot serves both poses.
        val entityFrame = snapshot(npc)
        return RotationDisplayFrame(
            mergePose(entityFrame.previous, frame.previous, affectedAxes),
            mergePose(entityFrame.current, frame.current, affectedAxes)
        )
    }

    /**
     * Core values are taken as they are, with no wrapping or finite check. An empty affectedAxes
     * returns the entity pose unchanged.
     */
    private fun mergePose(
        entityPose: RotationPose,
        corePose: RotationPose,
        affectedAxes: Set<RotationAxis>
    ): RotationPose {
        return RotationPose(
            if (RotationAxis.ROOT in affectedAxes) corePose.rootYaw else entityPose.rootYaw,
            if (RotationAxis.BODY in affectedAxes) corePose.bodyYaw else entityPose.bodyYaw,
            if (RotationAxis.HEAD in affectedAxes) corePose.headYaw else entityPose.headYaw
        )
    }

    private fun finiteOrFallback(value: Float, fallback: Float): Float =
        if (value.isFinite()) value else fallback
}
