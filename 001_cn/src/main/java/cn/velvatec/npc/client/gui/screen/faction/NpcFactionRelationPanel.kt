/*
 * Builds the relation column of the faction editor: an upper list picks the relation target, with
 * the player entry first and then every faction other than the selected one, and a lower list
 * offers each value in RELATION_VALUES. Target clicks only update NpcFactionEditorState and
 * rebuild. A relation click updates state, sends the full relation choice to the server, then
 * rebuilds. Both lists size themselves from screenHeight so they stack without overlap.
 */
package cn.velvatec.npc.client.gui.screen.faction

import cn.velvatec.npc.client.gui.widget.NpcBasicEditorOptions
import cn.velvatec.npc.network.editor.faction.C2SSetFactionRelationPayload

import dev.lambdaurora.spruceui.Position

import net.neoforged.neoforge.network.PacketDistributor

class NpcFactionRelationPanel(
    private val entityId: Int,
    private val state: NpcFactionEditorState,
    private val layout: NpcFactionEditorLayout,
    private val screenHeight: Int,
    private val addOptionList: (NpcBasicEditorOptions) -> Unit,
    private val rebuild: () -> Unit
) {
    fun addToScreen() {
        addTargetList()
        addRelationList()
    }

    private fun addTargetList() {
        val targetListHeight = targetListHeight()
        val targetList = NpcBasicEditorOptions(Position.of(layout.relationX, 76), layout.relationWidth, targetListHeight)
        targetList.addButtonEntry(state.relationTargetPlayerLabel()) {
            state.selectPlayerRelationTarget()
            rebuild()
        }

        // Skips the selected faction so it is never offered as its own target.
        state.factions.filter { it.id != state.selectedFactionId }.forEach { faction ->
            targetList.addButtonEntry(state.relationTargetFactionLabel(faction)) {
                state.selectFactionRelationTarget(faction.id)
                rebuild()
            }
        }
        addOptionList(targetList)
    }

    private fun addRelationList() {
        val relationList = NpcBasicEditorOptions(Position.of(layout.relationX, relationListY()), layout.relationWidth, relationListHeight())
        NpcFactionEditorState.RELATION_VALUES.forEach { relation ->
            relationList.addButtonEntry(state.relationButtonLabel(relation)) { setSelectedRelation(relation) }
        }
        addOptionList(relationList)
    }

    private fun setSelectedRelation(relation: String) {
        // The packet uses the value returned by state rather than the raw input, and reads the
        // target fields after state has been updated.
        val normalizedRelation = state.setSelectedRelation(relation)
        PacketDistributor.sendToServer(C2SSetFactionRelationPayload(
            entityId,
            state.selectedFactionId,
            state.selectedRelationTargetKind,
            state.selectedRelationFactionId,
            normalizedRelation
        ))
        rebuild()
    }

    /**
     * The target list takes half of what remains after 146 pixels, at least 64; the relation list
     * starts 10 pixels below it and ends 46 pixels from the bottom, e.g. screenHeight 300 gives
     * height 77, y 163 and height 91.
     */
    private fun targetListHeight() = ((screenHeight - 146) / 2).coerceAtLeast(64)
    private fun relationListY() = 86 + targetListHeight()
    private fun relationListHeight() = (screenHeight - relationListY() - 46).coerceAtLeast(64)
}
