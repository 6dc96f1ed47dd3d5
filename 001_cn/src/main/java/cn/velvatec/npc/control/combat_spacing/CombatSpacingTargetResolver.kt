package cn.velvatec.npc.control.combat_spacing

import cn.velvatec.npc.camera.CameraControlService
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Player

/**
 * The entity an owner keeps its spacing against: the given entity id when it names a living
 * entity that is alive, else a player's locked camera target or a mob's attack target.
 */
object CombatSpacingTargetResolver {
    /**
     * Also gives Java callers an overload without preferredEntityId.
     */
    @JvmOverloads
    fun resolveTarget(owner: LivingEntity, preferredEntityId: Int? = null): LivingEntity? {
        val level = owner.level()
        // A preferred entity that is gone falls back to the owner's current target.
        preferredEntityId?.let { id ->
            (level.getEntity(id) as? LivingEntity)?.takeIf { it.isAlive && it !== owner }?.let { return it }
        }
        val target = when {
            // A player's camera target counts only while the lock is on.
            owner is Player -> CameraControlService.cachedState(owner.id)
                ?.takeIf { it.targetLocked }
                ?.let { level.getEntity(it.targetEntityId) as? LivingEntity }
            owner is Mob -> owner.target
            else -> null
        }
        // The owner is never its own target. A dead target gives null.
        return target?.takeIf { it.isAlive && it !== owner }
    }
}
