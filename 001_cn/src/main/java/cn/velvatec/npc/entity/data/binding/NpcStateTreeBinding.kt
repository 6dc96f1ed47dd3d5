/*
 * Stores the mob's bound state tree ids as a string list under one key, keeping their order
 * through save and load.
 */
package cn.velvatec.npc.entity.data.binding

import cn.velvatec.npc.entity.data.NpcDataComponent
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.world.entity.Mob

/**
 * NPC 绑定的状态树 ID 列表（按绑定顺序）。
 */
class NpcStateTreeBinding(
    val mob: Mob
) : NpcDataComponent {
    var stateTrees: List<String> = emptyList()

    override fun save(tag: CompoundTag): CompoundTag {
        val list = ListTag()
        stateTrees.forEach { list.add(StringTag.valueOf(it)) }
        tag.put(TAG_STATE_TREES, list)
        return tag
    }

    override fun load(tag: CompoundTag) {
        val list = tag.getList(TAG_STATE_TREES, Tag.TAG_STRING.toInt())
        // Blank entries are dropped on load, so a saved list "a", "", "b" loads as "a", "b"; a
        // missing key yields an empty list.
        stateTrees = (0 until list.size).map { list.getString(it) }.filter { it.isNotBlank() }
    }

    override fun reset() {
        stateTrees = emptyList()
    }

    companion object {
        private const val TAG_STATE_TREES = "StateTrees"
    }
}
