/*
 * Turns either of the two server packets that open the basic editor, one for an NPC and one for a
 * player, into a single immutable value the client GUI reads without checking which packet
 * arrived. The companion factories copy the payload fields by name. The player factory puts zeros
 * and empties in the fields its packet lacks. Each factory also fixes targetKind and capabilities,
 * so the kind and its capability set always match.
 */
package cn.velvatec.npc.client.gui

import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.player.S2COpenPlayerBasicEditorPayload

/**
 * As a data class it gets equals, hashCode and copy over every constructor field. The two
 * animation-graph fields default to empty strings, so other callers may leave them out. Both
 * factories here set them explicitly.
 */
data class BasicEditorOpenSnapshot(
    val targetKind: BasicEditorTargetKind,
    val capabilities: BasicEditorCapabilities,
    val entityId: Int,
    val name: String,
    val health: Float,
    val visionFov: Float,
    val visionRange: Float,
    val speed: Float,
    val attackDamage: Float,
    val attackInterval: Int,
    val attackRange: Float,
    val attackDistance: Double,
    val factionId: String,
    val factions: List<NpcFactionOptionPayload>,
    val stateTreeBindings: List<String>,
    val availableStateTrees: List<String>,
    val availableStateTreeOptions: List<NpcStateTreeOptionPayload>,
    val currentModelIndex: String,
    val models: List<NpcModelOptionPayload>,
    val currentAnimationGraphBlueprintName: String = "",
    val currentAnimationGraphId: String = "",
) {
    /**
     * The two factories shown are the ways to build a snapshot from a network payload.
     */
    companion object {
        /**
         * Each field is assigned straight from the payload property of the same name. This
         * includes the list fields, which are handed over as they arrive.
         */
        fun npc(payload: S2COpenNpcBasicEditorPayload): BasicEditorOpenSnapshot {
            return BasicEditorOpenSnapshot(
                targetKind = BasicEditorTargetKind.NPC,
                capabilities = BasicEditorCapabilities.NPC,
                entityId = payload.entityId,
                name = payload.name,
                health = payload.health,
                visionFov = payload.visionFov,
                visionRange = payload.visionRange,
                speed = payload.speed,
                attackDamage = payload.attackDamage,
                attackInterval = payload.attackInterval,
                attackRange = payload.attackRange,
                attackDistance = payload.attackDistance,
                factionId = payload.factionId,
                factions = payload.factions,
                stateTreeBindings = payload.stateTreeBindings,
                availableStateTrees = payload.availableStateTrees,
                availableStateTreeOptions = payload.availableStateTreeOptions,
                currentModelIndex = payload.currentModelIndex,
                models = payload.models,
                currentAnimationGraphBlueprintName = payload.currentAnimationGraphBlueprintName,
                currentAnimationGraphId = payload.currentAnimationGraphId,
            )
        }

        // Players have no vision, combat or faction settings, so those fields are left empty.
        fun player(payload: S2COpenPlayerBasicEditorPayload): BasicEditorOpenSnapshot {
            // Unlike the other combat numbers, attackDistance and speed are kept from the payload
            // rather than zeroed. An empty factionId together with an empty factions list means
            // the faction id matches no listed option.
            return BasicEditorOpenSnapshot(
                targetKind = BasicEditorTargetKind.PLAYER,
                capabilities = BasicEditorCapabilities.PLAYER,
                entityId = payload.entityId,
                name = payload.name,
                health = payload.health,
                visionFov = 0.0f,
                visionRange = 0.0f,
                speed = payload.speed,
                attackDamage = 0.0f,
                attackInterval = 0,
                attackRange = 0.0f,
                attackDistance = payload.attackDistance,
                factionId = "",
                factions = emptyList(),
                stateTreeBindings = payload.stateTreeBindings,
                availableStateTrees = payload.availableStateTrees,
                availableStateTreeOptions = payload.availableStateTreeOptions,
                currentModelIndex = payload.currentModelIndex,
                models = payload.models,
                currentAnimationGraphBlueprintName = payload.currentAnimationGraphBlueprintName,
                currentAnimationGraphId = payload.currentAnimationGraphId,
            )
        }
    }
}
