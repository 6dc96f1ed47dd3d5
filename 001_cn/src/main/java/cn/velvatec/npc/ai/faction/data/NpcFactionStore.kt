/*
 * Holds every faction in one synchronized object map keyed by normalized id, and saves or loads
 * the whole map as NBT. writeRelation only links two existing factions, deleteFaction removes
 * every link to the deleted faction, and load replaces everything.
 */
package cn.velvatec.npc.ai.faction.data

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag

/**
 * 阵营库：按 id 保存全部阵营（保持创建顺序）。每个写方法只在内容真的改变时返回 true。
 */
object NpcFactionStore {
    /**
     * Insertion-ordered, so readAllFactions and save list factions in creation order; rewriting an
     * existing id keeps its place.
     */
    private val factions = linkedMapOf<String, NpcFactionDef>()

    /** 去掉首尾空白；空白 id 视为无效（null）。 */
    fun normalizeFactionId(raw: String?): String? = raw?.trim()?.ifEmpty { null }

    @Synchronized
    fun readFaction(factionId: String?): NpcFactionDef? = normalizeFactionId(factionId)?.let(factions::get)

    @Synchronized
    fun readAllFactions(): List<NpcFactionDef> = factions.values.toList()

    @Synchronized
    fun writeFaction(faction: NpcFactionDef): Boolean {
        val id = normalizeFactionId(faction.id) ?: return false
        val normalized = faction.copy(id = id)
        // Data-class equality compares display name, player relation and relations, so writing an
        // identical faction reports no change.
        if (factions[id] == normalized) return false
        factions[id] = normalized
        return true
    }

    /** 删除阵营，并去掉其他阵营指向它的关系。 */
    @Synchronized
    fun deleteFaction(factionId: String?): Boolean {
        val id = normalizeFactionId(factionId) ?: return false
        factions.remove(id) ?: return false
        // Only factions that point at the removed id are copied; the others are left as they are.
        factions.replaceAll { _, faction ->
            if (id in faction.relations) faction.copy(relations = faction.relations - id) else faction
        }
        return true
    }

    /** 记录 source 对 target 的关系；两个阵营都必须存在，且不能是同一个。 */
    @Synchronized
    fun writeRelation(sourceId: String?, targetId: String?, relation: NpcFactionRelation): Boolean {
        val source = readFaction(sourceId) ?: return false
        val target = readFaction(targetId) ?: return false
        // Self-relations are refused, and writing a relation that is already recorded returns
        // false.
        if (source.id == target.id || source.relations[target.id] == relation) return false
        factions[source.id] = source.copy(relations = source.relations + (target.id to relation))
        return true
    }

    @Synchronized
    fun save(tag: CompoundTag): CompoundTag {
        val list = ListTag()
        factions.values.forEach { faction ->
            val relations = CompoundTag()
            faction.relations.forEach { (targetId, relation) -> relations.putString(targetId, relation.name) }
            list.add(
                CompoundTag().apply {
                    putString("Id", faction.id)
                    putString("DisplayName", faction.displayName)
                    putString("PlayerRelation", faction.defaultPlayerRelation.name)
                    put("Relations", relations)
                },
            )
        }
        tag.put("Factions", list)
        return tag
    }

    /** 用 tag 中的内容替换整个阵营库；无法识别的关系按中立处理。 */
    @Synchronized
    fun load(tag: CompoundTag) {
        factions.clear()
        // A missing or differently typed Factions entry gives an empty list, which leaves the
        // store empty.
        val list = tag.getList("Factions", Tag.TAG_COMPOUND.toInt())
        for (i in 0 until list.size) {
            val entry = list.getCompound(i)
            // Entries with a blank id are skipped; a repeated id overwrites the earlier entry.
            val id = normalizeFactionId(entry.getString("Id")) ?: continue
            val relationsTag = entry.getCompound("Relations")
            factions[id] = NpcFactionDef(
                id = id,
                displayName = entry.getString("DisplayName").ifBlank { id },
                defaultPlayerRelation = parseRelation(entry.getString("PlayerRelation")),
                relations = relationsTag.allKeys.associateWith { parseRelation(relationsTag.getString(it)) },
            )
        }
    }

    private fun parseRelation(raw: String): NpcFactionRelation =
        NpcFactionRelation.entries.firstOrNull { it.name == raw } ?: NpcFactionRelation.NEUTRAL
}
