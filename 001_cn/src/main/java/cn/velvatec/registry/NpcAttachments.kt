package cn.velvatec.registry

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.control.combat_spacing.CombatSpacingData
import cn.velvatec.npc.entity.data.NpcData
import cn.tallenia.spark_core.entry_builder.common.AttachmentBuilder
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Mob
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.attachment.AttachmentType
import net.neoforged.neoforge.attachment.IAttachmentHolder
import net.neoforged.neoforge.attachment.IAttachmentSerializer
import net.neoforged.neoforge.registries.DeferredHolder

/**
 * DBE NPC 自定义 Attachment 注册表。
 *
 * 通过 `DbeNpc.REGISTER.attachment` 声明并延迟注册 NPC Attachment 类型：
 * - [NPC_DATA]：按 mob 持有 NPC 专属数据（存放于 [cn.velvatec.npc.entity.data.NpcData]）。
 * - [COMBAT_SPACING]：按 mob 持有战术站位状态（[CombatSpacingData]）。
 *
 * 序列化使用 NeoForge 的 `IAttachmentSerializer`；NPC 数据通过 `mob.getData(NPC_DATA)` 获取。
 * **适用范围：仅限 `Mob` 子类。**
 */
object NpcAttachments {

    @JvmStatic
    fun register(bus: IEventBus) {
        // Touching both holders makes sure the object's initializer has run, so both attachments
        // are handed to DbeNpc.REGISTER by the time this returns.
        NPC_DATA
        COMBAT_SPACING
    }

    /** NPC 数据 attachment 构建器：每个 Mob 一份独立数据容器，随实体序列化持久化。 */
    private fun npcDataBuilder(attachment: AttachmentBuilder) {
        attachment.setId("npc_data")
        // The factory gives every holder its own NpcData the first time the data is requested.
        attachment.setFactory(NpcAttachments::npcDataFactory)
        attachment.setAttachmentSerializer(NPC_DATA_SERIALIZER)
    }

    /**
     * 为附加了该 attachment 的 [Mob] 创建默认 [NpcData] 实例。
     */
    private fun npcDataFactory(holder: IAttachmentHolder) = NpcData(holder as Mob)

    /** 战术站位 attachment 构建器：每个怪物一份状态，经序列化器随实体持久化。 */
    private fun combatSpacingBuilder(attachment: AttachmentBuilder) {
        attachment.setId("combat_spacing")
        attachment.setFactory(NpcAttachments::combatSpacingFactory)
        attachment.setAttachmentSerializer(COMBAT_SPACING_SERIALIZER)
    }

    /** 为怪物创建默认战术站位状态。 */
    private fun combatSpacingFactory(holder: IAttachmentHolder) = CombatSpacingData()

    /**
     * Declared above NPC_DATA because npcDataBuilder reads NPC_DATA_SERIALIZER. Kotlin initializes
     * object properties in declaration order, so moving the serializers below the holders could
     * leave them null if the builder runs during registration.
     */
    private val COMBAT_SPACING_SERIALIZER = object : IAttachmentSerializer<CompoundTag, CombatSpacingData> {
        override fun write(attachment: CombatSpacingData, provider: HolderLookup.Provider): CompoundTag = attachment.save(CompoundTag())

        // Each read builds a new CombatSpacingData and fills it from the tag, so a loaded state
        // never shares an instance with another holder.
        override fun read(holder: IAttachmentHolder, tag: CompoundTag, provider: HolderLookup.Provider): CombatSpacingData = CombatSpacingData().apply {
            load(tag)
        }
    }

    /**
     * [NPC_DATA] 的序列化器：
     * - [write] 将 [NpcData] 导出为 CompoundTag。
     * - [read] 在给定 Mob 上反序列化出新的 [NpcData] 实例。
     *
     * **契约**：[read] 期望的 `holder` 运行时为 [Mob]，此处强制类型转换，
     * 在其他类型上被调用会抛 [ClassCastException]。
     */
    private val NPC_DATA_SERIALIZER = object : IAttachmentSerializer<CompoundTag, NpcData> {
        override fun write(attachment: NpcData, provider: HolderLookup.Provider): CompoundTag = attachment.save(CompoundTag())

        // The new NpcData is bound to the holder being loaded before load(tag) runs, so any state
        // that load writes goes to the right mob.
        override fun read(holder: IAttachmentHolder, tag: CompoundTag, provider: HolderLookup.Provider): NpcData = NpcData(holder as Mob).also { it.load(tag) }
    }

    /**
     * NPC 数据 attachment 句柄。挂到任意 `Mob` 上后可通过 `mob.getData(NPC_DATA)` 拿到 [NpcData] 本体。
     */
    @JvmField
    val NPC_DATA: DeferredHolder<AttachmentType<*>, AttachmentType<NpcData>> =
        DbeNpc.REGISTER.attachment(NpcAttachments::npcDataBuilder)

    /**
     * 战术站位 attachment 句柄。
     */
    @JvmField
    val COMBAT_SPACING: DeferredHolder<AttachmentType<*>, AttachmentType<CombatSpacingData>> =
        DbeNpc.REGISTER.attachment(NpcAttachments::combatSpacingBuilder)
}
