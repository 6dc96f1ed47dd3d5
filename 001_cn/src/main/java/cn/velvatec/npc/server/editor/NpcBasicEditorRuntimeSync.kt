package cn.velvatec.npc.server.editor

import cn.velvatec.npc.control.combat_spacing.CombatSpacingNetworkSync
import net.minecraft.world.entity.Mob

/** Brings what clients were told from the NPC's old basic settings in line with the new ones. */
internal object NpcBasicEditorRuntimeSync {
    /**
     * This is called after a target's basic settings change. Only the combat spacing is resent.
     */
    fun refreshBasicSettings(target: Mob) {
        // Clients limit movement by the published spacing, which the attack distance changes.
        CombatSpacingNetworkSync.syncCurrent(target)
    }
}
