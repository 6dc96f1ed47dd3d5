package cn.velvatec.npc.entity.spawn

import cn.velvatec.npc.entity.BlankNpcEntity
import net.minecraft.world.level.Level

/**
 * Builds a Blank NPC in a level (not yet added to it); null when the entity type cannot create one.
 */
fun interface BlankNpcSpawner {
    /**
     * A null here reaches callers of BlankNpcSpawnService.create unchanged.
     */
    fun create(level: Level): BlankNpcEntity?
}
