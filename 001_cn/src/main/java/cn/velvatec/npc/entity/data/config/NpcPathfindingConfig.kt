/*
 * A data section with no settings yet: save returns the tag untouched, and load and reset do
 * nothing.
 */
package cn.velvatec.npc.entity.data.config

import cn.velvatec.npc.entity.data.NpcDataComponent
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Mob

/**
 * 寻路配置：暂无可配置项，保留为 NpcData 的一段。
 */
class NpcPathfindingConfig(
    val mob: Mob
) : NpcDataComponent {
    override fun save(tag: CompoundTag): CompoundTag = tag

    override fun load(tag: CompoundTag) = Unit

    override fun reset() = Unit
}
