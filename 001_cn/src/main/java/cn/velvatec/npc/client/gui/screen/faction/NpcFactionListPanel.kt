/*
 * Builds the main column of the faction editor: a scrollable list with one button per faction plus
 * a name text field, a toggle for the relation panel, and create, rename, delete and back buttons.
 * Widgets reach the screen through the addOptionList and addButton callbacks, and every label and
 * enabled flag is read from the shared NpcFactionEditorState at build time. Selecting a faction or
 * toggling the panel changes that state and then calls rebuild, so the widgets are recreated with
 * fresh labels. Create, rename and delete only send a request to the server and change nothing
 * locally.
 */
package cn.velvatec.npc.client.gui.screen.faction

import cn.velvatec.npc.client.gui.screen.NpcBasicEditorScreen
import cn.velvatec.npc.client.gui.widget.NpcBasicEditorOptions
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.faction.C2SCreateFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SDeleteFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SRenameFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SSetNpcFactionPayload

import dev.lambdaurora.spruceui.Position
import dev.lambdaurora.spruceui.option.SpruceStringOption
import dev.lambdaurora.spruceui.widget.SpruceButtonWidget

import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

class NpcFactionListPanel(
    private val entityId: Int,
    private val state: NpcFactionEditorState,
    private val parent: NpcBasicEditorScreen,
    private val layout: NpcFactionEditorLayout,
    private val screenHeight: Int,
    private val addOptionList: (NpcBasicEditorOptions) -> Unit,
    private val addButton: (SpruceButtonWidget) -> Unit,
    private val rebuild: () -> Unit,
    private val openParent: () -> Unit
) {
    fun addToScreen() {
        // Leaves 124 pixels for the header and footer rows but never goes below 80, e.g.
        // screenHeight 300 gives 176 and screenHeight 180 gives 80.
        val listHeight = (screenHeight - 124).coerceAtLeast(80)
        val factionList = NpcBasicEditorOptions(Position.of(layout.mainX, 58), layout.mainWidth, listHeight)
        state.factions.forEach { faction ->
            factionList.addButtonEntry(state.factionButtonLabel(faction)) { selectFaction(faction) }
        }
        factionList.addSingleOptionEntry(SpruceStringOption(
            "screen.dbe_npc.faction_editor.option.name",
            { state.renameFactionName },
            { value -> state.renameFactionName = value },
            null,
            null
        ))
        addOptionList(factionList)
        // The label reflects the current open state, and rebuild is needed because the columns are
        // laid out only once per build.
        addButton(SpruceButtonWidget(Position.of(layout.mainX + layout.mainWidth - 36, 38), 36, 20, Component.literal(if (state.relationPanelOpen) "<<" else ">>")) {
            state.toggleRelationPanel()
            rebuild()
        })
        addActionButtons()
    }

    private fun addActionButtons() {
        // Three buttons share the width with two 4-pixel gaps, e.g. mainWidth 200 gives 64-wide
        // buttons at offsets 0, 68 and 136.
        val actionButtonWidth = (layout.mainWidth - 8) / 3
        addButton(SpruceButtonWidget(Position.of(layout.mainX, screenHeight - 58), actionButtonWidth, 20, Component.translatable("screen.dbe_npc.faction_editor.button.create")) { createFaction() })
        addButton(SpruceButtonWidget(Position.of(layout.mainX + actionButtonWidth + 4, screenHeight - 58), actionButtonWidth, 20, Component.translatable("screen.dbe_npc.faction_editor.button.rename")) { renameSelectedFaction() })
        addButton(SpruceButtonWidget(Position.of(layout.mainX + (actionButtonWidth + 4) * 2, screenHeight - 58), actionButtonWidth, 20, Component.translatable("screen.dbe_npc.faction_editor.button.delete")) { deleteSelectedFaction() }.also { button ->
            button.active = state.canDeleteSelectedFaction()
        })
        addButton(SpruceButtonWidget(Position.of(layout.mainX, screenHeight - 34), layout.mainWidth, 20, Component.translatable("screen.dbe_npc.faction_editor.button.back")) { openParent() })
    }

    private fun selectFaction(faction: NpcFactionOptionPayload) {
        // State and the parent screen are updated before rebuild so the new widgets show the
        // chosen faction, and the server is asked to assign it to this entity.
        state.selectFaction(faction)
        parent.updateFactionSelection(faction.id)
        PacketDistributor.sendToServer(C2SSetNpcFactionPayload(entityId, faction.id))
        rebuild()
    }

    private fun createFaction() {
        val nextIndex = state.nextFactionIndex()
        // The id and the display name both come from the state's next index, so index 3 yields the
        // id faction_3.
        PacketDistributor.sendToServer(C2SCreateFactionPayload(entityId, "faction_$nextIndex", "阵营 $nextIndex"))
    }

    private fun deleteSelectedFaction() {
        val factionId = state.selectedFactionIdOrNull() ?: return
        if (!state.canDeleteSelectedFaction()) return
        // Sends the replacement faction chosen by state along with the deleted id.
        PacketDistributor.sendToServer(C2SDeleteFactionPayload(entityId, factionId, state.deleteReplacementFactionId()))
    }

    private fun renameSelectedFaction() {
        val factionId = state.selectedFactionIdOrNull() ?: return
        // The name is trimmed, so blank or whitespace-only input sends nothing.
        val displayName = state.renameFactionName.trim()
        if (displayName.isEmpty()) return
        PacketDistributor.sendToServer(C2SRenameFactionPayload(entityId, factionId, displayName))
    }
}
