/*
 * Bundles a mob's data sections and passes save, load and reset to each one in list order. Every
 * section writes into the same tag, so their keys must differ; the search section uses
 * SearchVisionFov and SearchVisionRange, while the state tree binding uses StateTrees.
 */
package cn.velvatec.npc.entity.data

import cn.velvatec.npc.entity.data.binding.NpcStateTreeBinding
import cn.velvatec.npc.entity.data.config.NpcCombatConfig
import cn.velvatec.npc.entity.data.config.NpcFactionConfig
import cn.velvatec.npc.entity.data.config.NpcInventoryData
import cn.velvatec.npc.entity.data.config.NpcModelConfig
import cn.velvatec.npc.entity.data.config.NpcPathfindingConfig
import cn.velvatec.npc.entity.data.config.NpcSearchConfig
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Mob

/**
 * 一个 mob 的全部 NPC 数据；各段写入同一个 `compound_tag`。
 */
class NpcData(
    val mob: Mob
) : NpcDataComponent {
    val search = NpcSearchConfig(mob)
    val pathfinding = NpcPathfindingConfig(mob)
    val combat = NpcCombatConfig(mob)
    val faction = NpcFactionConfig(mob)
    val model = NpcModelConfig(mob)
    val inventory = NpcInventoryData(mob)
    val stateTreeBinding = NpcStateTreeBinding(mob)

    /**
     * A section left out of this list is never saved, loaded or reset.
     */
    private val components: List<NpcDataComponent> =
        listOf(search, pathfinding, combat, faction, model, inventory, stateTreeBinding)

    override fun save(tag: CompoundTag): CompoundTag {
        components.forEach { it.save(tag) }
        return tag
    }

    override fun load(tag: CompoundTag) {
        components.forEach { it.load(tag) }
    }

    override fun reset() {
        components.forEach { it.reset() }
    }
}
