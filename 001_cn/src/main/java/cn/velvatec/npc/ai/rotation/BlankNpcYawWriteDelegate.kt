package cn.velvatec.npc.ai.rotation

import cn.velvatec.npc.ai.rotation.runtime.NpcRotationCenter
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.tallenia.spark_core.animation.rotation.EntityBodyYawWriter

/**
 * The rotation runtime owns a blank NPC's yaw and puts back what others write; yaws written through
 * [EntityBodyYawWriter] (root motion, ability tasks, locomotion) are handed to the runtime instead,
 * which then turns on from them.
 */
object BlankNpcYawWriteDelegate {
    fun register() {
        // Only blank NPCs are handed over. The written yaw is not passed on, since adoptEntityPose
        // reads the pose from the entity itself.
        EntityBodyYawWriter.writeDelegate = { entity, _ ->
            if (entity is BlankNpcEntity) NpcRotationCenter.adoptEntityPose(entity)
        }
    }
}
