/*
 * A data section that writes, reads and resets nothing; the mob's equipment is kept in its own
 * slots instead.
 */
package cn.velvatec.npc.entity.data.config

import cn.velvatec.npc.entity.data.NpcDataComponent
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Mob

/**
 * 背包数据：装备由实体自身的装备槽保存，这里没有额外内容。
 */
class NpcInventoryData(
    val mob: Mob
) : NpcDataComponent {
    override fun save(tag: CompoundTag): CompoundTag = tag

    override fun load(tag: CompoundTag) = Unit

    override fun reset() = Unit
}
