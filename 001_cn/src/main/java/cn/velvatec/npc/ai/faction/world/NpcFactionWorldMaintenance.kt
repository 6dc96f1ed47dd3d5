/*
 * Moves loaded NPCs from one faction id to another across every level.
 */
package cn.velvatec.npc.ai.faction.world

import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.entity.BlankNpcEntity
import net.minecraft.server.MinecraftServer

/**
 * 对已加载的 NPC 做阵营维护。
 */
object NpcFactionWorldMaintenance {
    /** 把所有已加载、存着 [removedFactionId] 的 NPC 改到 [replacementFactionId]；返回改动数量。 */
    fun replaceLoadedNpcFaction(server: MinecraftServer, removedFactionId: String, replacementFactionId: String): Int {
        var changed = 0
        // Every server level is scanned, so the count covers all dimensions.
        for (level in server.allLevels) {
            for (entity in level.allEntities) {
                val npc = entity as? BlankNpcEntity ?: continue
                // Compares the stored id exactly as given; NPCs in unloaded chunks are not visited
                // and keep the old id.
                if (NpcFactionService.getStoredNpcFactionId(npc) != removedFactionId) continue
                NpcFactionService.setNpcFaction(npc, replacementFactionId)
                changed++
            }
        }
        return changed
    }
}
