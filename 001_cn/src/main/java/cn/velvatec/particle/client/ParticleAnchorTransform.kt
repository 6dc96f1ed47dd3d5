/*
 * Carries an anchor's matrix and its position, rotation and scale, plus an entity-present flag.
 */
package cn.velvatec.particle.client

import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf

data class ParticleAnchorTransform(
    val matrix: Matrix4f,
    val position: Vec3,
    val rotation: Quaternionf,
    val scale: Vec3,
    val resolved: Boolean,
)
