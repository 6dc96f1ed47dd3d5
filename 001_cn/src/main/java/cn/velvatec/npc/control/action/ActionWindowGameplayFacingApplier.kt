/*
 * On each server-side tick of a living entity, reads the entity's current alignment from
 * ActionWindowGameplayEffectState and writes a body yaw stepped toward it by ActionFacingYaw.step.
 * A concurrent set records which entities are being aligned. When an entity's alignment disappears
 * and it is a player, its body yaw is rebased to the view branch; other entities simply stop being
 * driven.
 */
package cn.velvatec.npc.control.action

import cn.tallenia.spark_core.animation.rotation.EntityBodyYawWriter
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.tick.EntityTickEvent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object ActionWindowGameplayFacingApplier {
    // Entities whose body yaw is currently driven by an alignment, so players get rebased once when it ends.
    private val alignedEntities = ConcurrentHashMap.newKeySet<UUID>()

    fun register() {
        NeoForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent
    fun onEntityTick(event: EntityTickEvent.Pre) {
        val entity = event.entity as? LivingEntity ?: return
        // Skips client copies, so only the server writes the yaw.
        if (entity.level().isClientSide) return
        val alignment = ActionWindowGameplayEffectState.currentAlignment(entity.uuid)
        if (alignment == null) {
            // remove returns true only on the first tick after alignment ends.
            if (alignedEntities.remove(entity.uuid) && entity is Player) {
                EntityBodyYawWriter.rebaseBodyYawToViewBranch(entity, "action_window_facing_release_server")
            }
            return
        }
        alignedEntities.add(entity.uuid)
        val oldBodyYaw = entity.yBodyRot
        EntityBodyYawWriter.write(
            entity,
            source = "action_window_facing_server",
            yaw = ActionFacingYaw.step(oldBodyYaw, alignment.yaw)
        )
    }
}
