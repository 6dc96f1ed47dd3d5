package cn.tallenia.spark_core.event

import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.event.entity.EntityEvent

/**
 * 物理模拟实体tick事件
 */
class PhysicsEntityTickEvent(
    entity: Entity,
    val physicsSubStep: Int = 0,
    val physicsSubSteps: Int = 1
) : EntityEvent(entity)
