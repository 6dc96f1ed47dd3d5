/*
 * Lists one pack's combat reaction table ids as rows of button pairs: one button opens the id in
 * CombatReactionTableEditorScreen with this screen as parent, the other deletes it through the
 * pack's storage. The id list, scroll offset, typed name and status are fields that outlive widget
 * rebuilds. initCanvas reads the ids from storage again on every build, so scrolling and deleting
 * call rebuildCanvas to bring the rows up to date. Create only normalizes and checks the name,
 * then opens the editor; nothing is written here.
 */
package cn.velvatec.combat.reaction.client

import cn.velvatec.combat.reaction.CombatReactionTableNameRules
import cn.velvatec.npc.DbeNpc
import cn.velvatec.storage.combat.CombatReactionTableStorage
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * Lists the combat reaction tables of one pack: each row opens its table in the editor or deletes
 * it, and a name typed at the top creates a new table (opened in the editor, written on its first
 * save).
 */
class CombatReactionTableManagerScreen(
    private val parent: Screen,
    private val packId: String,
) : ScaledCombatReactionScreen(Component.translatable("screen.dbe_npc.combat_reaction.manager.title"), 640, 480) {
    private val storage = CombatReactionTableStorage(packId)
    private var ids: List<String> = emptyList()
    /**
     * Index of the first listed id. It is kept within 0 to ids.size minus visibleRows() so the
     * last page stays full.
     */
    private var scroll = 0
    /**
     * Mirrors the name box through its responder, so a rebuild puts the typed text back.
     */
    private var newName = ""
    private var status = ""
    private var statusOk = true

    override fun initCanvas() {
        ids = storage.listIds()
        // Clamps again because the list may have shrunk since the last build. For example, 10 ids
        // with 7 visible rows allow scroll values 0 to 3, and after deleting down to 5 ids the
        // scroll becomes 0.
        scroll = scroll.coerceIn(0, (ids.size - visibleRows()).coerceAtLeast(0))
        addRenderableWidget(
            EditBox(font, 12, 34, width - 120, 20, Component.literal(combatUiText("manager.new_name"))).apply {
                setMaxLength(96)
                setValue(newName)
                setHint(Component.literal(combatUiText("manager.new_name")))
                setResponder { newName = it }
            }
        )
        addRenderableWidget(
            Button.builder(Component.literal(combatUiText("manager.create"))) { create() }
                .bounds(width - 100, 34, 88, 20).build()
        )
        // Visible row n of the page sits at y = 64 + n * 24. Its buttons act on ids[scroll + n].
        ids.drop(scroll).take(visibleRows()).forEachIndexed { visible, id ->
            val y = FIRST_ROW_Y + visible * ROW_HEIGHT
            addRenderableWidget(
                Button.builder(Component.literal(id)) { open(id) }.bounds(12, y, width - 100, 20).build()
            )
            addRenderableWidget(
                Button.builder(Component.literal(combatUiText("manager.delete"))) { delete(id) }
                    .bounds(width - 80, y, 68, 20).build()
            )
        }
        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.common.back")) { onClose() }
                .bounds(8, height - 29, 70, 20).build()
        )
    }

    override fun renderCanvas(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        graphics.fill(0, 0, width, height, 0xFF15191F.toInt())
        graphics.drawCenteredString(font, title, width / 2, 10, 0xFFFFFF)
        if (ids.isEmpty()) {
            graphics.drawString(font, combatUiText("manager.empty"), 12, FIRST_ROW_Y + 6, 0x999999)
        }
        // Shown in green after a success and red after a refusal or failure.
        graphics.drawString(font, status, 86, height - 23, if (statusOk) 0x77DD88 else 0xFF7777)
    }

    override fun mouseScrolledCanvas(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // A positive scrollY (wheel up) moves the list back toward the top. toInt truncates the
        // delta, so a delta of 0.5 does not move the list.
        val next = (scroll - scrollY.toInt()).coerceIn(0, (ids.size - visibleRows()).coerceAtLeast(0))
        if (next != scroll) {
            scroll = next
            rebuildCanvas()
        }
        return true
    }

    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    private fun create() {
        // The name is normalized first and then validated. The duplicate check only sees the ids
        // read at the last build.
        val id = CombatReactionTableNameRules.normalize(newName)
        when {
            !CombatReactionTableNameRules.isValid(id) -> showStatus(combatUiText("manager.status.invalid_name"), false)
            id in ids -> showStatus(combatUiText("manager.status.exists", id), false)
            else -> {
                // Cleared so the name box is empty when the editor returns to this screen and it
                // is built again.
                newName = ""
                open(id)
            }
        }
    }

    private fun open(id: String) {
        minecraft?.setScreen(CombatReactionTableEditorScreen(this, packId, id))
    }

    private fun delete(id: String) {
        // Both outcomes only set the status line; a failure is also logged, and a failure without
        // a message shows the generic unknown-error text.
        storage.deleteAndCommit(id).onSuccess {
            showStatus(combatUiText("manager.status.deleted", id), true)
        }.onFailure { error ->
            DbeNpc.LOGGER.error("Combat reaction table deletion failed: {}", id, error)
            showStatus(combatUiText("manager.status.delete_failed", error.message ?: combatUiText("value.unknown_error")), false)
        }
        // Rebuilt after success or failure alike, so the row list is read again from storage.
        rebuildCanvas()
    }

    private fun showStatus(message: String, ok: Boolean) {
        status = message
        statusOk = ok
    }

    /**
     * Rows that fit between the first row and a 40 unit bottom margin, for example (480 - 64 - 40)
     * / 24 = 15, and never fewer than 1.
     */
    private fun visibleRows(): Int = ((height - FIRST_ROW_Y - 40) / ROW_HEIGHT).coerceAtLeast(1)

    private companion object {
        private const val FIRST_ROW_Y = 64
        private const val ROW_HEIGHT = 24
    }
}
