package cn.tallenia.spark_core.event

import net.minecraft.world.entity.Entity
import net.neoforged.bus.api.Event

/**
 * 当攻击目标与命中攻击源时触发的事件
 */
class AttackHitboxContactEvent(
    val attacker: Entity,
    val target: Entity,
    val fields: Map<String, Any>
): Event()
