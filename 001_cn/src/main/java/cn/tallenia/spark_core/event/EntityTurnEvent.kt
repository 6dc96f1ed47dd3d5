package cn.tallenia.spark_core.event

import net.minecraft.world.entity.Entity
import net.neoforged.bus.api.Event
import net.neoforged.bus.api.ICancellableEvent

/**
 * Posted before an entity is turned by look input (mouse); cancelling it keeps the rotation.
 */
class EntityTurnEvent(
    val entity: Entity,
    val yRot: Double,
    val xRot: Double
) : Event(), ICancellableEvent
