/*
 * Stores an NPC's faction id and persists it under the FactionId key. Load, reset and
 * applyFromSnapshot do not assign the field directly. Each one replaces a blank id with neutral
 * and then passes the value to NpcFactionService.writeNpcFactionConfig. The internal setter limits
 * direct writes to this module.
 */
package cn.velvatec.npc.entity.data.config

import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.entity.data.NpcDataComponent
import cn.velvatec.npc.entity.data.snapshot.NpcFactionConfigSnapshot
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Mob

/**
 * NPC 阵营配置。
 *
 * - 序列化字段：`FactionId`。
 * - 读取缺失或空白值时回退到 `neutral`。
 */
class NpcFactionConfig(
    private val mob: Mob
) : NpcDataComponent {
    /** 当前阵营 id。 */
    var factionId: String = DEFAULT_FACTION_ID
        internal set

    /**
     * 将阵营配置写入 attachment 的 `compound_tag`。
     * @param tag 目标 tag。
     * @return 回写后的 tag。
     */
    override fun save(tag: CompoundTag): CompoundTag {
        tag.putString("FactionId", factionId)
        return tag
    }

    /**
     * 从 `compound_tag` 读取阵营配置。
     * @param tag 源 tag。
     */
    override fun load(tag: CompoundTag) {
        // A missing or blank stored id becomes neutral before the service call.
        NpcFactionService.writeNpcFactionConfig(this, readFactionOrDefault(tag))
    }

    /**
     * 将阵营配置重置为 `neutral`。
     */
    override fun reset() {
        NpcFactionService.writeNpcFactionConfig(this, DEFAULT_FACTION_ID)
    }

    fun toSnapshot(): NpcFactionConfigSnapshot = NpcFactionConfigSnapshot(
        factionId = factionId
    )

    fun applyFromSnapshot(snapshot: NpcFactionConfigSnapshot) {
        // Whitespace-only ids count as blank, so "  " becomes neutral.
        val normalized = snapshot.factionId.ifBlank { DEFAULT_FACTION_ID }
        NpcFactionService.writeNpcFactionConfig(this, normalized)
    }

    private fun readFactionOrDefault(tag: CompoundTag): String {
        // An absent key returns the default early; an empty stored string is caught by ifBlank
        // below.
        if (!tag.contains("FactionId")) return DEFAULT_FACTION_ID
        val loaded = tag.getString("FactionId")
        return loaded.ifBlank { DEFAULT_FACTION_ID }
    }

    companion object {
        const val DEFAULT_FACTION_ID = "neutral"
    }
}
