/*
 * Every overload funnels into one of two full playEffect forms: one for free-standing effects and
 * one that may tie the effect to an entity. Each returns the instance id, or null when no
 * definition is loaded for the effect id. The pending map lives in the companion, so every
 * instance of this player shares it. tickPending must be called repeatedly to start effects whose
 * entity has since loaded, and clearPending drops all of them unstarted.
 */
package cn.velvatec.particle.client

import cn.velvatec.particle.common.IParticleEffectPlayer
import cn.velvatec.particle.common.ParticleEmitterInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Plays particle effects on the client: each effect becomes an emitter of its loaded definition,
 * placed by position, rotation and scale, and handed to the emitter manager. An effect bound to an
 * entity that is not loaded yet waits until the entity appears.
 */
class ClientParticleEffectPlayer : IParticleEffectPlayer {
    /**
     * The short overloads fill in identity rotation, unit scale and a fresh random instance id,
     * then forward to the fuller form.
     */
    override fun playEffect(level: Level, effectId: ResourceLocation, pos: Vec3): UUID? =
        playEffect(level, effectId, pos, Quaternionf(), ONE)

    override fun playEffect(level: Level, effectId: ResourceLocation, pos: Vec3, rot: Quaternionf): UUID? =
        playEffect(level, effectId, pos, rot, ONE)

    override fun playEffect(level: Level, effectId: ResourceLocation, pos: Vec3, rot: Quaternionf, scale: Vec3): UUID? =
        playEffect(level, effectId, pos, rot, scale, UUID.randomUUID())

    /**
     * The transform is set before the emitter goes to the manager, so it never plays at the origin
     * first; the id returned is whatever the manager's add returns.
     */
    override fun playEffect(level: Level, effectId: ResourceLocation, pos: Vec3, rot: Quaternionf, scale: Vec3, instanceId: UUID): UUID? {
        val emitter = emitter(level, effectId, instanceId) ?: return null
        emitter.setTransform(transform(pos, rot, scale))
        return ParticleEmitterManager.getInstance().add(emitter)
    }

    override fun playEffect(
        level: Level,
        effectId: ResourceLocation,
        pos: Vec3,
        rot: Quaternionf,
        scale: Vec3,
        locator: String?,
        targetEntityId: UUID?,
        bindToEntity: Boolean,
        instanceId: UUID,
    ): UUID? {
        val emitter = emitter(level, effectId, instanceId) ?: return null
        emitter.setTransform(transform(pos, rot, scale))
        // The lookup is by UUID in this level only; with no target id the emitter plays at pos
        // exactly as given.
        val target = targetEntityId?.let(level::getEntity)
        // When a target id is given but not yet found, the emitter is parked under instanceId and
        // that id is returned, although nothing has reached the manager; tickPending adds it
        // later.
        if (targetEntityId != null && target == null) {
            pending[instanceId] = Pending(emitter, targetEntityId, locator, pos, rot, scale, bindToEntity)
            return instanceId
        }
        target?.let { attach(emitter, it, locator, pos, rot, scale, bindToEntity) }
        return ParticleEmitterManager.getInstance().add(emitter)
    }

    override fun playEffect(level: Level, effectId: ResourceLocation, locator: String?, targetEntityId: UUID?): UUID? =
        playEffect(level, effectId, locator, targetEntityId, UUID.randomUUID())

    /**
     * The entity-bound form uses zero offset, identity rotation, unit scale and follow set to
     * true, so the effect moves with the entity.
     */
    override fun playEffect(level: Level, effectId: ResourceLocation, locator: String?, targetEntityId: UUID?, instanceId: UUID): UUID? =
        playEffect(level, effectId, Vec3.ZERO, Quaternionf(), ONE, locator, targetEntityId, true, instanceId)

    /**
     * Removing from pending first keeps a still-waiting effect from being started later by
     * tickPending.
     */
    override fun stopEffect(level: Level, instanceId: UUID) {
        pending.remove(instanceId)
        ParticleEmitterManager.getInstance().remove(instanceId)
    }

    override fun stopEmitting(level: Level, instanceId: UUID) {
        pending.remove(instanceId)
        ParticleEmitterManager.getInstance().stopEmitting(instanceId)
    }

    /**
     * Only the manager is updated, so an effect still waiting in pending keeps the transform it
     * was queued with.
     */
    override fun updateTransform(level: Level, instanceId: UUID, pos: Vec3, rot: Quaternionf, scale: Vec3) {
        ParticleEmitterManager.getInstance().updateTransform(instanceId, pos, rot, scale)
    }

    private fun emitter(level: Level, effectId: ResourceLocation, instanceId: UUID): ParticleEmitterInstance? =
        ParticleDefinitionLoader.getInstance().getDefinition(effectId)?.let { ParticleEmitterInstance(it, level, instanceId) }

    /**
     * Holds everything attach needs once the target entity appears.
     */
    private class Pending(
        val emitter: ParticleEmitterInstance,
        val target: UUID,
        val locator: String?,
        val pos: Vec3,
        val rot: Quaternionf,
        val scale: Vec3,
        val follow: Boolean,
    )

    companion object {
        private val ONE = Vec3(1.0, 1.0, 1.0)
        private val pending = ConcurrentHashMap<UUID, Pending>()

        /**
         * Starts the waiting effects whose entity is now loaded.
         */
        @JvmStatic
        fun tickPending(level: Level?) {
            level ?: return
            // An entry is removed only after it was attached and added; entries whose entity is
            // still missing return false and stay for the next call.
            pending.entries.removeIf { (_, waiting) ->
                val entity = level.getEntity(waiting.target) ?: return@removeIf false
                attach(waiting.emitter, entity, waiting.locator, waiting.pos, waiting.rot, waiting.scale, waiting.follow)
                ParticleEmitterManager.getInstance().add(waiting.emitter)
                true
            }
        }

        @JvmStatic
        fun clearPending() {
            pending.clear()
        }

        /**
         * A following effect moves with the entity; otherwise it starts where the entity stands.
         */
        private fun attach(emitter: ParticleEmitterInstance, entity: Entity, locator: String?, pos: Vec3, rot: Quaternionf, scale: Vec3, follow: Boolean) {
            if (follow) {
                emitter.bindToEntity(entity, locator)
            } else {
                // The offset is applied once, at attach time: pos (0, 1, 0) on an entity at (10,
                // 64, 5) starts the effect at (10, 65, 5), and it does not move afterwards.
                emitter.setTransform(transform(entity.position().add(pos), rot, scale))
            }
        }

        /**
         * Builds one translate, rotate and scale matrix; the doubles of pos and scale are narrowed
         * to floats.
         */
        private fun transform(pos: Vec3, rot: Quaternionf, scale: Vec3): Matrix4f =
            Matrix4f().translationRotateScale(pos.x.toFloat(), pos.y.toFloat(), pos.z.toFloat(), rot.x, rot.y, rot.z, rot.w, scale.x.toFloat(), scale.y.toFloat(), scale.z.toFloat())
    }
}
