/*
 * Holds what the registry needs to spawn one entity; the registry passes owner and payload only to
 * initializers.
 */
package cn.tallenia.spark_core.gas

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

data class AbilityEntitySpawnSpec(
    val entityTypeId: ResourceLocation,
    val position: Vec3,
    val yaw: Float = 0f,
    val pitch: Float = 0f,
    val velocity: Vec3 = Vec3.ZERO,
    val owner: Entity? = null,
    val payload: Any? = null,
)
