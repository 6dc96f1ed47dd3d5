package cn.velvatec.npc.client.gui

/**
 * Which settings groups a basic editor target carries: an NPC has vision, combat and faction
 * settings; a player only name, health, speed, model, state trees and animation graph.
 */
data class BasicEditorCapabilities(
    val vision: Boolean,
    val combat: Boolean,
    val faction: Boolean,
    val delete: Boolean,
) {
    companion object {
        val NPC = BasicEditorCapabilities(vision = true, combat = true, faction = true, delete = true)
        /**
         * A player editor therefore shows no vision or combat rows and no factions or delete
         * button.
         */
        val PLAYER = BasicEditorCapabilities(vision = false, combat = false, faction = false, delete = false)
    }
}
