/*
 * Registers the blank NPC entity type and connects it to spawning and attribute creation. register
 * assigns BLANK_NPC from DbeNpc.REGISTER, hands BlankNpcSpawnService a spawner that reads that
 * holder, and adds an attribute listener to the mod bus. Both the spawner and the listener call
 * BLANK_NPC.get(), so register must run before either is used.
 */
package cn.velvatec.registry

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.entity.spawn.BlankNpcSpawner
import cn.tallenia.spark_core.entry_builder.CommonRegisterBuilder
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.level.Level
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent
import net.neoforged.neoforge.registries.DeferredHolder

/**
 * DBE NPC 自定义实体注册表。
 *
 * 通过 `DbeNpc.REGISTER.entityType` 声明并延迟注册 Blank NPC：
 * - [BLANK_NPC]：通用空白 NPC。
 */
object NpcEntities {

    /** 通用空白 NPC 实体类型。 */
    lateinit var BLANK_NPC: DeferredHolder<EntityType<*>, EntityType<BlankNpcEntity>>
        /**
         * The setter is private, so only register assigns this; reading it before register runs
         * throws UninitializedPropertyAccessException.
         */
        private set

    /**
     * 注册实体类型、注入 Blank NPC 生成器，并在 mod 事件总线上注册属性监听。
     *
     * @param bus mod 事件总线
     */
    @JvmStatic
    fun register(bus: IEventBus) {
        BLANK_NPC = DbeNpc.REGISTER.entityType(::blankNpcBuilder)
        BlankNpcSpawnService.setSpawner(RegistryBlankNpcSpawner)
        bus.addListener(::onEntityAttributes)
    }

    /** 事件回调：为 Blank NPC 注册属性集。 */
    private fun onEntityAttributes(event: EntityAttributeCreationEvent) {
        // Attaches the attribute map built from BlankNpcEntity.createAttributes() to this entity
        // type.
        event.put(BLANK_NPC.get(), BlankNpcEntity.createAttributes().build())
    }

    /** Blank NPC 构建器：小型实体（0.6×1.95）。 */
    private fun blankNpcBuilder(builder: CommonRegisterBuilder) {
        builder.setId("blank_npc")
        builder.setFactory {
            EntityType.Builder.of(::BlankNpcEntity, MobCategory.CREATURE)
                .sized(0.6f, 1.95f)
                .clientTrackingRange(8)
                .build(builder.id)
        }
    }

    private object RegistryBlankNpcSpawner : BlankNpcSpawner {
        /**
         * Returns whatever EntityType.create gives back, null included, so callers of the spawner
         * must handle a missing entity.
         */
        override fun create(level: Level): BlankNpcEntity? = BLANK_NPC.get().create(level)
    }
}
