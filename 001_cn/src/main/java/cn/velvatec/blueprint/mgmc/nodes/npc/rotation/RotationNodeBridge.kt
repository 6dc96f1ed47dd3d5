/*
 * Validates NPC rotation commands and forwards them to the rotation runtime, returning each
 * outcome as a RotationNodeSubmission. One-shot calls go through submit, either with a fixed angle
 * or with a yaw toward a target computed once. Submit checks that the NPC is server-side, present
 * and alive, then builds a spec with RotationNodeTranslator and hands it to NpcRotationCenter. It
 * turns any exception or null result into a logged rejection. Continuous-look and stop calls skip
 * these checks and delegate straight to NpcRotationStaring or NpcRotationCenter, which decide
 * acceptance themselves. Rejections and stops log at info, while accepted submissions and
 * continuous targets log only at debug.
 */
package cn.velvatec.blueprint.mgmc.nodes.npc.rotation

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.ai.rotation.RotationAxisRequest
import cn.velvatec.npc.ai.rotation.RotationRequest
import cn.velvatec.npc.ai.rotation.RotationRequestSpec
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationCenter
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationStaring
import cn.velvatec.npc.entity.BlankNpcEntity
import kotlin.jvm.JvmStatic
import kotlin.math.atan2
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

object RotationNodeBridge {
    @JvmStatic
    fun lookAtAngle(
        npc: BlankNpcEntity?,
        owner: String,
        targetYaw: Float,
        durationTicks: Int,
    ): RotationNodeSubmission = submit(
        node = "look_at_angle",
        npc = npc,
        owner = owner,
        requested = "yaw=$targetYaw durationTicks=$durationTicks",
    ) {
        // The lambda runs inside submit only after the NPC passes its checks, so an exception from
        // the translator becomes a logged rejection instead of escaping.
        RotationNodeTranslator.lookAtAngle(owner, targetYaw, durationTicks)
    }

    @JvmStatic
    fun lookAtTarget(
        npc: BlankNpcEntity?,
        owner: String,
        target: LivingEntity?,
        durationTicks: Int,
    ): RotationNodeSubmission {
        // The reason is missing_npc only for a null NPC; a client-side, removed or dead NPC is
        // reported as invalid_target, just like a bad target.
        if (!canUseNodeNpc(npc) || target == null || target.isRemoved || !target.isAlive) {
            logRejected(
                node = "look_at_target",
                npc = npc,
                owner = owner,
                requested = "target=${target?.uuid} durationTicks=$durationTicks",
                reason = if (npc == null) "missing_npc" else "invalid_target",
            )
            return RotationNodeSubmission.rejected()
        }
        // canUseNodeNpc already excluded null, but the compiler cannot see that, so this check
        // lets npc smart-cast to non-null.
        if (npc == null) return RotationNodeSubmission.rejected()
        // The yaw is fixed from both current positions at call time and then submitted as a plain
        // angle through lookAtAngle.
        val yaw = yawTo(npc.position(), target.position())
        return submit(
            node = "look_at_target",
            npc = npc,
            owner = owner,
            requested = "target=${target.uuid} yaw=$yaw durationTicks=$durationTicks",
        ) {
            RotationNodeTranslator.lookAtAngle(owner, yaw, durationTicks)
        }
    }

    @JvmStatic
    fun startContinuousLookAtTarget(
        npc: BlankNpcEntity?,
        owner: String,
        target: LivingEntity?,
    ): RotationNodeSubmission {
        // Null or invalid arguments are left to NpcRotationStaring to judge; the bridge only logs
        // and wraps its boolean.
        val accepted = NpcRotationStaring.lookAtEntity(npc, target, owner)
        logContinuousTarget("start_continuous_look_target", npc, owner, "entity", target?.uuid?.toString(), accepted)
        return RotationNodeSubmission(accepted)
    }

    @JvmStatic
    fun startContinuousLookAtPosition(
        npc: BlankNpcEntity?,
        owner: String,
        targetPos: Vec3?,
    ): RotationNodeSubmission {
        val accepted = NpcRotationStaring.lookAtPosition(npc, targetPos, owner)
        logContinuousTarget("start_continuous_look_position", npc, owner, "position", targetPos?.toString(), accepted)
        return RotationNodeSubmission(accepted)
    }

    @JvmStatic
    fun startContinuousLookAtBlock(
        npc: BlankNpcEntity?,
        owner: String,
        blockPos: BlockPos?,
    ): RotationNodeSubmission {
        val accepted = NpcRotationStaring.lookAtBlock(npc, blockPos, owner)
        logContinuousTarget("start_continuous_look_block", npc, owner, "block", blockPos?.toString(), accepted)
        return RotationNodeSubmission(accepted)
    }

    @JvmStatic
    fun stopContinuousLook(npc: BlankNpcEntity?, owner: String): RotationNodeSubmission {
        // A false result is logged as noop rather than rejected, and this log is at info whether
        // or not the stop took effect.
        val accepted = NpcRotationCenter.stopContinuousLook(npc, owner)
        DbeNpc.LOGGER.info(
            "rotation.node continuous_stop={} node={} npc={} owner={}",
            if (accepted) "accepted" else "noop",
            "stop_continuous_look",
            npc?.uuid,
            owner,
        )
        return RotationNodeSubmission(accepted)
    }

    /**
     * Inline, so create runs in the caller's context. Both the usability check and the exception
     * handling wrap the spec builder as well as the runtime submission.
     */
    private inline fun submit(
        node: String,
        npc: BlankNpcEntity?,
        owner: String,
        requested: String,
        create: () -> RotationRequestSpec,
    ): RotationNodeSubmission {
        if (!canUseNodeNpc(npc)) {
            logRejected(node, npc, owner, requested, if (npc == null) "missing_npc" else "client_or_removed")
            return RotationNodeSubmission.rejected()
        }
        val entity = npc ?: return RotationNodeSubmission.rejected()
        return runCatching {
            val request = NpcRotationCenter.submit(entity, create())
                ?: error("rotation runtime rejected request")
            logAccepted(node, entity, owner, request)
            RotationNodeSubmission(true)
        }.getOrElse { error ->
            logRejected(node, entity, owner, requested, "${error::class.simpleName}:${error.message}")
            RotationNodeSubmission.rejected()
        }
    }

    /**
     * A node may drive the NPC only on the server side and only while the entity is neither
     * removed nor dead.
     */
    private fun canUseNodeNpc(npc: BlankNpcEntity?): Boolean =
        npc != null && !npc.level().isClientSide && !npc.isRemoved && npc.isAlive

    private fun logAccepted(node: String, npc: BlankNpcEntity, owner: String, request: RotationRequest) {
        // The early return skips building the axes description when debug output would be
        // discarded anyway.
        if (!DbeNpc.LOGGER.isDebugEnabled) return
        DbeNpc.LOGGER.debug(
            "rotation.node submit=accepted node={} npc={} owner={} requestId={} type={} axes={}",
            node,
            npc.uuid,
            owner,
            request.id,
            request.type.name.lowercase(),
            describeRequestAxes(request),
        )
    }

    private fun logRejected(node: String, npc: BlankNpcEntity?, owner: String, requested: String, reason: String) {
        DbeNpc.LOGGER.info(
            "rotation.node submit=rejected node={} npc={} owner={} requested={} reason={}",
            node,
            npc?.uuid,
            owner,
            requested,
            reason,
        )
    }

    private fun logContinuousTarget(
        node: String,
        npc: BlankNpcEntity?,
        owner: String,
        targetType: String,
        target: String?,
        accepted: Boolean,
    ) {
        // Failures are always visible at info level, while successful starts are logged only at
        // debug.
        if (!accepted) {
            DbeNpc.LOGGER.info(
                "rotation.node continuous_target=rejected node={} npc={} owner={} targetType={} target={}",
                node,
                npc?.uuid,
                owner,
                targetType,
                target,
            )
            return
        }
        if (!DbeNpc.LOGGER.isDebugEnabled) return
        DbeNpc.LOGGER.debug(
            "rotation.node continuous_target=accepted node={} npc={} owner={} targetType={} target={}",
            node,
            npc?.uuid,
            owner,
            targetType,
            target,
        )
    }

    /**
     * Produces one comma-separated entry per axis inside brackets; one-shot axes show a duration
     * in ticks, continuous axes a speed in degrees per tick.
     */
    private fun describeRequestAxes(request: RotationRequest): String =
        request.axes.entries.joinToString(prefix = "[", postfix = "]") { (axis, axisRequest) ->
            val speedOrDuration = when (axisRequest) {
                is RotationAxisRequest.OneShot -> "duration=${axisRequest.durationTicks}"
                is RotationAxisRequest.Continuous -> "speed=${axisRequest.speedDegreesPerTick}"
            }
            "$axis target=${axisRequest.targetYaw} direction=${axisRequest.direction} $speedOrDuration"
        }

    // Yaw in degrees pointing from `from` toward `to`; 0 when the direction is undefined.
    private fun yawTo(from: Vec3, to: Vec3): Float {
        val dx = to.x - from.x
        val dz = to.z - from.z
        // && binds tighter than ||, so the zero fallback applies only when both deltas are zero.
        if (!dx.isFinite() || !dz.isFinite() || dx == 0.0 && dz == 0.0) {
            return 0.0f
        }
        // atan2 gives the angle from +X toward +Z, and subtracting 90 makes +Z read as 0. For
        // example, dx=0, dz=1 gives 90-90=0, while dx=-1, dz=0 gives 180-90=90.
        return (atan2(dz, dx) * 180.0 / Math.PI - 90.0).toFloat()
    }
}
