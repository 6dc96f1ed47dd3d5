package cn.velvatec.npc.entity.data

import net.minecraft.nbt.CompoundTag

/**
 * 一段 NPC 数据：写入、读取 attachment 的 `compound_tag`，并可重置为默认值。
 */
interface NpcDataComponent {
    /**
     * The implementations shown write their keys into the given tag and return that same tag.
     */
    fun save(tag: CompoundTag): CompoundTag

    fun load(tag: CompoundTag)

    fun reset()
}
