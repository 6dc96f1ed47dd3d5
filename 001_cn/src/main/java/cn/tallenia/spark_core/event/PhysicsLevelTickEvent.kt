package cn.tallenia.spark_core.event

import cn.tallenia.spark_core.physics.level.PhysicsLevel
import net.neoforged.bus.api.Event

/**
 * Posted around each physics step of a level.
 */
sealed class PhysicsLevelTickEvent(val level: PhysicsLevel) : Event() {
    /**
     * Both carry the level being stepped; listeners tell them apart by class.
     */
    class Pre(level: PhysicsLevel) : PhysicsLevelTickEvent(level)
    class Post(level: PhysicsLevel) : PhysicsLevelTickEvent(level)
}
