/*
 * Immutable record pairing an effect id with a position and rotation vector.
 */
package cn.velvatec.particle.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record ParticleEffectReference(ResourceLocation effectId, Vec3 position, Vec3 rotation) {
}
