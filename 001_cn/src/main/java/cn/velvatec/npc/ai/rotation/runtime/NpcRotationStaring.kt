package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.npc.entity.BlankNpcEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * What each NPC keeps staring at (an entity, a position or a block) until stopped. The continuous
 * look goal reads [targetPosition] each tick and turns the head there.
 */
object NpcRotationStaring {
    private data class StaringTarget(val owner: String, val entity: LivingEntity?, val position: Vec3?)

    /**
     * Keyed by NPC UUID and holding one target each, so a new look replaces the old one whatever
     * its owner.
     */
    private val targets = ConcurrentHashMap<UUID, StaringTarget>()

    fun lookAtEntity(npc: BlankNpcEntity?, target: LivingEntity?, owner: String): Boolean {
        /**
         * Refused on the client, for a removed or dead NPC, for the NPC itself and for a dead or
         * removed target. The previous target then stays.
         */
        if (!canStare(npc) || target == null || target === npc || target.isRemoved || !target.isAlive) return false
        targets[npc!!.uuid] = StaringTarget(owner, target, null)
        return true
    }

    fun lookAtPosition(npc: BlankNpcEntity?, targetPos: Vec3?, owner: String): Boolean {
        // Non-finite coordinates are refused, and the previous target stays.
        if (!canStare(npc) || targetPos == null || !targetPos.x.isFinite() || !targetPos.y.isFinite() || !targetPos.z.isFinite()) {
            return false
        }
        targets[npc!!.uuid] = StaringTarget(owner, null, targetPos)
        return true
    }

    /**
     * The NPC stares at the center of the block.
     */
    fun lookAtBlock(npc: BlankNpcEntity?, blockPos: BlockPos?, owner: String): Boolean =
        lookAtPosition(npc, blockPos?.let(Vec3::atCenterOf), owner)

    /** Where the NPC stares now: the entity's eyes while it lives, else the stored position; null for nothing. */
    fun targetPosition(npc: BlankNpcEntity): Vec3? {
        val target = targets[npc.uuid] ?: return null
        val entity = target.entity ?: return target.position
        // A target that died, was removed or is in another level is dropped the first time it is
        // read.
        if (entity.isRemoved || !entity.isAlive || entity.level() !== npc.level()) {
            // The two-argument remove drops only this target, never one stored in the meantime.
            targets.remove(npc.uuid, target)
            return null
        }
        return entity.eyePosition
    }

    /** Returns whether there was a target to stop. */
    fun stop(npc: BlankNpcEntity, source: String): Boolean = targets.remove(npc.uuid) != null

    fun clear(npc: BlankNpcEntity) {
        targets.remove(npc.uuid)
    }

    private fun canStare(npc: BlankNpcEntity?): Boolean =
        npc != null && !npc.level().isClientSide && !npc.isRemoved && npc.isAlive
}
