/*
 * Holds a thread-safe set of entity UUIDs that are blocked from automatic graph binding. An entity
 * stays suppressed until allow is called for the same UUID. Adding or removing a UUID twice has no
 * further effect.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.world.entity.Entity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 允许临时阻止实体被动画图自动绑定。
 */
object GraphAutoBindingSuppression {
    private val suppressedEntities = ConcurrentHashMap.newKeySet<UUID>()

    fun suppress(entity: Entity) {
        suppressedEntities.add(entity.uuid)
    }

    fun allow(entity: Entity) {
        suppressedEntities.remove(entity.uuid)
    }

    fun isSuppressed(entity: Entity): Boolean {
        return entity.uuid in suppressedEntities
    }
}
