package cn.velvatec.npc.client.gui.screen.faction

import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionRelationOptionPayload
import net.minecraft.network.chat.Component

/**
 * What the faction editor shows and edits: the faction list, the selected faction, the pending
 * rename, and the relation target (the player or another faction) whose relation is edited.
 */
class NpcFactionEditorState(
    factions: List<NpcFactionOptionPayload>,
    currentFactionId: String,
) {
    var factions: List<NpcFactionOptionPayload> = factions
        private set
    /**
     * A blank current id falls back to the first faction. With no factions the selection stays
     * empty.
     */
    var selectedFactionId: String = currentFactionId.ifBlank { factions.firstOrNull()?.id.orEmpty() }
        private set
    /**
     * This reads the factions property, so it must stay declared after factions.
     */
    var renameFactionName: String = displayNameOf(selectedFactionId)
    var relationPanelOpen = false
        private set
    var selectedRelationTargetKind = TARGET_PLAYER
        private set
    var selectedRelationFactionId = ""
        private set

    /** Takes a fresh faction list from the server; a selection that no longer exists falls back to the first faction. */
    fun applySnapshot(nextFactions: List<NpcFactionOptionPayload>, currentFactionId: String) {
        factions = nextFactions
        // A blank id from the server keeps the local selection, if it still exists in the new
        // list.
        val preferred = currentFactionId.ifBlank { selectedFactionId }
        selectedFactionId = if (nextFactions.any { it.id == preferred }) preferred else nextFactions.firstOrNull()?.id.orEmpty()
        renameFactionName = displayNameOf(selectedFactionId)
        // A faction target that vanished, or that is now the selected faction itself, falls back
        // to the player target.
        if (selectedRelationTargetKind == TARGET_FACTION && nextFactions.none { it.id == selectedRelationFactionId && it.id != selectedFactionId }) {
            selectPlayerRelationTarget()
        }
    }

    fun selectFaction(faction: NpcFactionOptionPayload) {
        selectedFactionId = faction.id
        renameFactionName = faction.displayName
        // A faction cannot be its own relation target.
        if (selectedRelationFactionId == faction.id) selectPlayerRelationTarget()
    }

    /**
     * Null when nothing is selected or the id is not in the list, for example after an empty
     * snapshot.
     */
    fun selectedFactionIdOrNull(): String? = selectedFactionId.takeIf { id -> id.isNotBlank() && factions.any { it.id == id } }

    /** The last faction is never deleted, so there is always one to move its NPCs to. */
    fun canDeleteSelectedFaction(): Boolean = selectedFactionIdOrNull() != null && factions.size > 1

    /** The first other faction in list order takes over the deleted faction's NPCs. */
    fun deleteReplacementFactionId(): String = factions.firstOrNull { it.id != selectedFactionId }?.id ?: selectedFactionId

    /** The smallest n >= 1 whose id "faction_n" is still free. */
    fun nextFactionIndex(): Int {
        val used = factions.map { it.id }.toSet()
        // Example: with faction_1 and faction_3 taken, this returns 2.
        return generateSequence(1) { it + 1 }.first { "faction_$it" !in used }
    }

    fun toggleRelationPanel() {
        relationPanelOpen = !relationPanelOpen
    }

    fun selectPlayerRelationTarget() {
        selectedRelationTargetKind = TARGET_PLAYER
        selectedRelationFactionId = ""
    }

    fun selectFactionRelationTarget(factionId: String) {
        // The selected faction cannot be its own target, so the current target is kept.
        if (factionId == selectedFactionId) return
        selectedRelationTargetKind = TARGET_FACTION
        selectedRelationFactionId = factionId
    }

    /** The relation of the selected faction to the selected target, as the last snapshot gave it. */
    fun selectedRelation(): String {
        // With no selected faction in the list, the relation reads as NEUTRAL.
        val faction = factions.firstOrNull { it.id == selectedFactionId } ?: return DEFAULT_RELATION
        return if (selectedRelationTargetKind == TARGET_PLAYER) {
            faction.defaultPlayerRelation
        } else {
            // A target with no stored relation reads as NEUTRAL. The result is upper-cased to
            // match RELATION_VALUES.
            faction.relations.firstOrNull { it.targetFactionId == selectedRelationFactionId }?.relation ?: DEFAULT_RELATION
        }.uppercase()
    }

    /**
     * Normalizes the relation (trimmed, upper case, unknown values become NEUTRAL) and stores it
     * in the local copy of the selected faction, so the list shows it before the server answers.
     */
    fun setSelectedRelation(relation: String): String {
        // Example: " hostile " becomes HOSTILE, and "ally" becomes NEUTRAL.
        val normalized = relation.trim().uppercase().takeIf { it in RELATION_VALUES } ?: DEFAULT_RELATION
        // The list is replaced, not mutated. Entries for the target are rewritten and moved to the
        // end of the relations. When there are none, one is appended.
        factions = factions.map { faction ->
            when {
                faction.id != selectedFactionId -> faction
                selectedRelationTargetKind == TARGET_PLAYER -> faction.copy(defaultPlayerRelation = normalized)
                else -> faction.copy(
                    relations = faction.relations.filter { it.targetFactionId != selectedRelationFactionId } +
                        faction.relations.filter { it.targetFactionId == selectedRelationFactionId }
                            .map { it.copy(relation = normalized) }
                            .ifEmpty { listOf(NpcFactionRelationOptionPayload(selectedRelationFactionId, normalized)) }
                )
            }
        }
        return normalized
    }

    fun factionButtonLabel(faction: NpcFactionOptionPayload): Component =
        marked(faction.id == selectedFactionId, faction.displayName.ifBlank { faction.id })

    fun relationTargetPlayerLabel(): Component =
        marked(selectedRelationTargetKind == TARGET_PLAYER, Component.translatable("screen.dbe_npc.faction_editor.target.player").string)

    fun relationTargetFactionLabel(faction: NpcFactionOptionPayload): Component =
        marked(selectedRelationTargetKind == TARGET_FACTION && selectedRelationFactionId == faction.id, faction.displayName.ifBlank { faction.id })

    /**
     * This compares with selectedRelation(), which is upper case, so relation must be upper case
     * for the mark to show.
     */
    fun relationButtonLabel(relation: String): Component =
        marked(selectedRelation() == relation, Component.translatable("screen.dbe_npc.faction_editor.relation.${relation.lowercase()}").string)

    private fun displayNameOf(factionId: String): String = factions.firstOrNull { it.id == factionId }?.displayName.orEmpty()

    /**
     * A selected entry is shown with a "> " prefix.
     */
    private fun marked(selected: Boolean, text: String): Component = Component.literal(if (selected) "> $text" else text)

    companion object {
        const val TARGET_PLAYER = "player"
        const val TARGET_FACTION = "faction"
        private const val DEFAULT_RELATION = "NEUTRAL"
        // The only values setSelectedRelation stores. Labels use their lower-case form in
        // translation keys.
        val RELATION_VALUES = listOf("FRIENDLY", "NEUTRAL", "HOSTILE")
    }
}
