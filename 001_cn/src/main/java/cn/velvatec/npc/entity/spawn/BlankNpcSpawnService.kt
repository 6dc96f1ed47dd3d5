package cn.velvatec.npc.entity.spawn

import cn.velvatec.npc.entity.BlankNpcEntity
import net.minecraft.world.level.Level

/**
 * Creates Blank NPCs through the spawner the entity registry installs; before registration every
 * create returns null.
 */
object BlankNpcSpawnService {
    /**
     * Volatile so a spawner set on one thread is seen by later creates on another.
     */
    @Volatile
    private var spawner: BlankNpcSpawner? = null

    /**
     * A later call replaces the earlier spawner.
     */
    fun setSpawner(spawner: BlankNpcSpawner) {
        this.spawner = spawner
    }

    /** A new NPC with its default data, not yet added to the level. */
    fun create(level: Level): BlankNpcEntity? = spawner?.create(level)

    /** A new NPC whose data the caller replaces at once by loading a template tag into it. */
    fun createForTemplateLoad(level: Level): BlankNpcEntity? = create(level)
}
