/*
 * Extension accessors that read the NPC_DATA attachment from a living entity and return its
 * sub-configs. Each sub-config getter calls getNpcData and returns one property of the result, so
 * all of them read from the same attachment lookup.
 */
package cn.velvatec.npc.entity.data

import cn.velvatec.npc.entity.data.binding.NpcStateTreeBinding
import cn.velvatec.npc.entity.data.config.NpcCombatConfig
import cn.velvatec.npc.entity.data.config.NpcFactionConfig
import cn.velvatec.npc.entity.data.config.NpcInventoryData
import cn.velvatec.npc.entity.data.config.NpcModelConfig
import cn.velvatec.npc.entity.data.config.NpcPathfindingConfig
import cn.velvatec.npc.entity.data.config.NpcSearchConfig
import cn.velvatec.registry.NpcAttachments
import net.minecraft.world.entity.LivingEntity

/**
 * The other accessors all go through this single read, so the attachment key is defined in one
 * place.
 */
fun LivingEntity.getNpcData(): NpcData {
    return getData(NpcAttachments.NPC_DATA)
}

fun LivingEntity.getNpcSearchConfig(): NpcSearchConfig {
    return getNpcData().search
}

fun LivingEntity.getNpcPathfindingConfig(): NpcPathfindingConfig {
    return getNpcData().pathfinding
}

fun LivingEntity.getNpcCombatConfig(): NpcCombatConfig {
    return getNpcData().combat
}

fun LivingEntity.getNpcFactionConfig(): NpcFactionConfig {
    return getNpcData().faction
}

fun LivingEntity.getNpcModelConfig(): NpcModelConfig {
    return getNpcData().model
}

fun LivingEntity.getNpcInventoryData(): NpcInventoryData {
    return getNpcData().inventory
}

fun LivingEntity.getNpcStateTreeBinding(): NpcStateTreeBinding {
    return getNpcData().stateTreeBinding
}
