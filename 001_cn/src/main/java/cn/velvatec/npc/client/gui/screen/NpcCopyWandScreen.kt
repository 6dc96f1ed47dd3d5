/*
 * A client screen for NPC templates: it saves the targeted NPC as a named template, loads a
 * template at a spawn position, or deletes one, each by sending a C2S payload to the server. It
 * starts from the template list and suggested id in the open payload and keeps its own copy of
 * that list, which applyOperationResult replaces when the server answers. The id field, the
 * selected row and the suggested id together resolve to one template id. That id sets which
 * buttons are active, the status line and the id each request sends. Overwrite and delete first
 * pass through a ConfirmScreen, and afterwards the same screen instance is reopened, so init()
 * rebuilds its widgets.
 */
package cn.velvatec.npc.client.gui.screen

import cn.velvatec.npc.network.preset.C2SDeleteNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SLoadNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SSaveNpcTemplatePayload
import cn.velvatec.npc.network.preset.NpcTemplateOptionPayload
import cn.velvatec.npc.network.preset.S2CNpcTemplateOperationResultPayload
import cn.velvatec.npc.network.preset.S2COpenNpcCopyWandScreenPayload
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.neoforged.neoforge.network.PacketDistributor

class NpcCopyWandScreen(private val openPayload: S2COpenNpcCopyWandScreenPayload) :
    Screen(Component.translatable("screen.dbe_npc.copy_wand.title")) {
    /**
     * A mutable copy, so server results can replace the list without touching the open payload.
     */
    private val templates: MutableList<NpcTemplateOptionPayload> = openPayload.templates.toMutableList()
    /**
     * This is -1 when the suggested id is not in the list, and selectedTemplateId() then yields an
     * empty string through getOrNull.
     */
    private var selectedIndex = templates.indexOfFirst { it.id == openPayload.suggestedId }
    private var scrollOffset = 0
    private var status: MutableComponent = Component.translatable("screen.dbe_npc.copy_wand.status.ready")
    /**
     * This is non-null only while returnFromConfirmation reopens the screen, which is the only
     * time init() reads it.
     */
    private var pendingTemplateId: String? = null
    private lateinit var idField: EditBox
    private lateinit var saveButton: Button
    private lateinit var loadButton: Button
    private lateinit var deleteButton: Button

    override fun init() {
        val panelWidth = panelWidth()
        val left = (width - panelWidth) / 2
        val bottomY = height - BUTTON_BOTTOM_MARGIN
        idField = EditBox(font, left, 42, panelWidth, 20, Component.translatable("screen.dbe_npc.copy_wand.template_id"))
        // On first open the field takes the selected or suggested id; on return from a
        // confirmation it takes the id that was confirmed.
        idField.value = pendingTemplateId ?: initialTemplateId()
        idField.setMaxLength(64)
        addRenderableWidget(idField)
        // Four buttons share three gaps; for a 280 panel, (280 - 12) / 4 = 67, placing buttons at
        // left, left+71, left+142 and left+213, and integer division can leave up to 3 pixels
        // unused at the right.
        val buttonWidth = (panelWidth - BUTTON_GAP * 3) / 4
        saveButton = Button.builder(Component.translatable("screen.dbe_npc.copy_wand.button.save")) { saveTemplate() }
            .bounds(left, bottomY, buttonWidth, 20)
            .build()
        loadButton = Button.builder(Component.translatable("screen.dbe_npc.copy_wand.button.load")) { loadTemplate() }
            .bounds(left + buttonWidth + BUTTON_GAP, bottomY, buttonWidth, 20)
            .build()
        deleteButton = Button.builder(Component.translatable("screen.dbe_npc.copy_wand.button.delete")) { deleteTemplate() }
            .bounds(left + (buttonWidth + BUTTON_GAP) * 2, bottomY, buttonWidth, 20)
            .build()
        val closeButton = Button.builder(Component.translatable("screen.dbe_npc.copy_wand.button.close")) { onClose() }
            .bounds(left + (buttonWidth + BUTTON_GAP) * 3, bottomY, buttonWidth, 20)
            .build()
        addRenderableWidget(saveButton)
        addRenderableWidget(loadButton)
        addRenderableWidget(deleteButton)
        addRenderableWidget(closeButton)
        // The buttons must exist before this call, because refreshButtons skips any button that is
        // not yet initialized.
        refreshButtons()
    }

    fun applyOperationResult(payload: S2CNpcTemplateOperationResultPayload) {
        // When templatesValid is false the old list stays, but the server message below is still
        // shown.
        if (payload.templatesValid) {
            templates.clear()
            templates.addAll(payload.templates)
        }
        status = Component.literal(payload.message)
        val inputId = idField.value.trim()
        // The selection is found again from the typed id rather than the old index, because the
        // list may have been reordered or the entry deleted, which gives -1.
        selectedIndex = templates.indexOfFirst { it.id == inputId }
        // The list may have shrunk, so an old offset could point past the end.
        clampScroll()
        // updateStatus is false so that refreshTemplateIdStatus does not overwrite the server
        // message just set.
        refreshButtons(updateStatus = false)
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick)
        super.render(guiGraphics, mouseX, mouseY, partialTick)

        val panelWidth = panelWidth()
        val left = (width - panelWidth) / 2
        val listBottom = height - LIST_BOTTOM_MARGIN
        guiGraphics.drawCenteredString(font, title, width / 2, 16, 0xFFFFFF)
        guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.copy_wand.template_id"), left, 31, 0xA0A0A0)
        // The status line sits between the list bottom (height - 74) and the buttons (height -
        // 48).
        guiGraphics.drawString(font, Component.literal(truncate(status.string, panelWidth)), left, height - 67, 0xA0A0A0)

        guiGraphics.fill(left, LIST_TOP, left + panelWidth, listBottom, 0x80000000.toInt())
        guiGraphics.renderOutline(left, LIST_TOP, panelWidth, listBottom - LIST_TOP, 0x80FFFFFF.toInt())
        if (templates.isEmpty()) {
            guiGraphics.drawCenteredString(font, Component.translatable("screen.dbe_npc.copy_wand.empty"), width / 2, LIST_TOP + 18, 0x808080)
            return
        }

        val visibleRows = visibleRows(LIST_TOP, listBottom)
        val endIndex = (scrollOffset + visibleRows).coerceAtMost(templates.size)
        for (index in scrollOffset until endIndex) {
            // The 4-pixel inset matches the 8 pixels that visibleRows subtracts for top and bottom
            // padding.
            val rowTop = LIST_TOP + 4 + (index - scrollOffset) * ROW_HEIGHT
            renderTemplateRow(guiGraphics, left, panelWidth, rowTop, index, mouseX, mouseY)
        }
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Widgets get the click first, so clicks on the field or the buttons never select a row.
        if (super.mouseClicked(mouseX, mouseY, button)) return true
        if (button != 0) return false
        val panelWidth = panelWidth()
        val left = (width - panelWidth) / 2
        val listBottom = height - LIST_BOTTOM_MARGIN
        if (mouseX < left || mouseX > left + panelWidth || mouseY < LIST_TOP || mouseY > listBottom) return false

        // For example, mouseY 110 gives (110 - 76 - 4) / 24 = 1, the second visible row; a click
        // in the top inset gives a negative value that is clamped to row 0, and a click below the
        // last entry fails the index check.
        val row = ((mouseY.toInt() - LIST_TOP - 4) / ROW_HEIGHT).coerceAtLeast(0)
        val index = scrollOffset + row
        if (index !in templates.indices) return false
        selectTemplate(index)
        return true
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (templates.isEmpty()) return false
        // A positive scrollY moves the list up; toInt truncates, so a delta of 0.5 scrolls
        // nothing.
        scrollOffset = (scrollOffset - scrollY.toInt()).coerceIn(0, maxScroll())
        return true
    }

    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        // Typing changes the resolved id, so the button states and the status are recomputed after
        // each character.
        val handled = super.charTyped(codePoint, modifiers)
        refreshButtons()
        return handled
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Editing keys such as backspace change the id too.
        val handled = super.keyPressed(keyCode, scanCode, modifiers)
        refreshButtons()
        return handled
    }

    override fun isPauseScreen(): Boolean = true

    private fun renderTemplateRow(
        guiGraphics: GuiGraphics,
        left: Int,
        panelWidth: Int,
        rowTop: Int,
        index: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        val template = templates[index]
        val hovered = mouseX in left..(left + panelWidth) && mouseY in rowTop until rowTop + ROW_HEIGHT
        val selected = index == selectedIndex
        if (selected || hovered) {
            guiGraphics.fill(
                left + 2,
                rowTop,
                left + panelWidth - 2,
                rowTop + ROW_HEIGHT - 2,
                if (selected) 0x805C7CFA.toInt() else 0x40303030,
            )
        }
        val maxTextWidth = panelWidth - 14
        val displayName = truncate(template.displayName, maxTextWidth)
        val id = truncate(template.id, maxTextWidth)
        guiGraphics.drawString(font, Component.literal(displayName), left + 7, rowTop + 3, 0xFFFFFF)
        // The grey id line is drawn only when it would add something beyond the display name.
        if (template.id != template.displayName) {
            guiGraphics.drawString(font, Component.literal(id), left + 7, rowTop + 13, 0x808080)
        }
    }

    private fun saveTemplate() {
        val templateId = currentTemplateId()
        // A negative targetEntityId means there is no NPC to copy, so saving does nothing.
        if (templateId.isBlank() || openPayload.targetEntityId < 0) return
        if (currentTemplateExists(templateId)) {
            openConfirmation(
                templateId = templateId,
                title = Component.translatable("screen.dbe_npc.copy_wand.confirm.overwrite.title"),
                message = Component.translatable("screen.dbe_npc.copy_wand.confirm.overwrite.message", templateId),
                confirm = Component.translatable("screen.dbe_npc.copy_wand.confirm.overwrite.confirm"),
            ) {
                sendSaveTemplate(templateId)
            }
            return
        }
        sendSaveTemplate(templateId)
    }

    private fun sendSaveTemplate(templateId: String) {
        PacketDistributor.sendToServer(C2SSaveNpcTemplatePayload(openPayload.targetEntityId, templateId))
        // This status stays until the server reply reaches applyOperationResult.
        status = Component.translatable("screen.dbe_npc.copy_wand.status.saving")
    }

    private fun loadTemplate() {
        val templateId = currentTemplateId()
        if (templateId.isBlank()) return
        // No confirmation is asked here, and no check is made that the id exists; only the
        // button's active state guards against a missing id.
        PacketDistributor.sendToServer(C2SLoadNpcTemplatePayload(templateId, openPayload.spawnPos))
        status = Component.translatable("screen.dbe_npc.copy_wand.status.loading")
    }

    private fun deleteTemplate() {
        val templateId = currentTemplateId()
        // Deleting an id not in the local list is refused before any confirmation is shown.
        if (templateId.isBlank() || !currentTemplateExists(templateId)) return
        openConfirmation(
            templateId = templateId,
            title = Component.translatable("screen.dbe_npc.copy_wand.confirm.delete.title"),
            message = Component.translatable("screen.dbe_npc.copy_wand.confirm.delete.message", templateId),
            confirm = Component.translatable("screen.dbe_npc.copy_wand.confirm.delete.confirm"),
        ) {
            sendDeleteTemplate(templateId)
        }
    }

    private fun sendDeleteTemplate(templateId: String) {
        PacketDistributor.sendToServer(C2SDeleteNpcTemplatePayload(templateId))
        status = Component.translatable("screen.dbe_npc.copy_wand.status.deleting")
    }

    private fun openConfirmation(
        templateId: String,
        title: Component,
        message: Component,
        confirm: Component,
        onConfirm: () -> Unit,
    ) {
        minecraft?.setScreen(
            ConfirmScreen(
                { confirmed ->
                    returnFromConfirmation(templateId)
                    // On cancel, refreshButtons restores the id-based status; on confirm, the send
                    // function sets its own status after init() has run.
                    if (confirmed) onConfirm() else refreshButtons()
                },
                title,
                message,
                confirm,
                Component.translatable("screen.dbe_npc.copy_wand.confirm.cancel"),
            ),
        )
    }

    // Keeps the typed id while init() rebuilds the widgets on return.
    private fun returnFromConfirmation(templateId: String) {
        pendingTemplateId = templateId
        minecraft?.setScreen(this)
        // Cleared at once, so any later init() call falls back to initialTemplateId().
        pendingTemplateId = null
    }

    private fun selectTemplate(index: Int) {
        selectedIndex = index
        // Picking a row replaces whatever id was typed.
        idField.value = templates[index].id
        refreshButtons()
    }

    /**
     * The fallback order is trimmed field text, then the selected row, then the suggested id; for
     * example, a field of spaces with no selection yields the suggested id, which may itself be
     * blank.
     */
    private fun currentTemplateId(): String =
        idField.value.trim().ifBlank { selectedTemplateId() }.ifBlank { openPayload.suggestedId }

    private fun selectedTemplateId(): String = templates.getOrNull(selectedIndex)?.id.orEmpty()

    private fun refreshButtons(updateStatus: Boolean = true) {
        if (::saveButton.isInitialized) {
            saveButton.active = openPayload.targetEntityId >= 0 && currentTemplateId().isNotBlank()
        }
        if (::loadButton.isInitialized) {
            loadButton.active = currentTemplateExists(currentTemplateId())
        }
        if (::deleteButton.isInitialized) {
            deleteButton.active = currentTemplateExists(currentTemplateId())
        }
        if (updateStatus) refreshTemplateIdStatus()
    }

    private fun refreshTemplateIdStatus() {
        val templateId = currentTemplateId()
        // The first matching branch wins: with a target, an existing id reads as overwrite and a
        // new one as create; without a target, an unknown id reads as missing, and otherwise the
        // status is ready.
        status = when {
            openPayload.targetEntityId >= 0 && currentTemplateExists(templateId) ->
                Component.translatable("screen.dbe_npc.copy_wand.status.overwrite", templateId)

            openPayload.targetEntityId >= 0 && templateId.isNotBlank() ->
                Component.translatable("screen.dbe_npc.copy_wand.status.create", templateId)

            templateId.isNotBlank() && !currentTemplateExists(templateId) ->
                Component.translatable("screen.dbe_npc.copy_wand.status.missing", templateId)

            else -> Component.translatable("screen.dbe_npc.copy_wand.status.ready")
        }
    }

    private fun currentTemplateExists(templateId: String): Boolean = templates.any { it.id == templateId }

    private fun initialTemplateId(): String = selectedTemplateId().ifBlank { openPayload.suggestedId }

    private fun panelWidth(): Int {
        // For example, width 300 gives available 260 and a result of 260; width 500 is capped at
        // 280; width 150 has available raised to 120, so the minimum drops to 120 and so does the
        // result.
        val available = (width - 40).coerceAtLeast(120)
        val minimum = PANEL_MIN_WIDTH.coerceAtMost(available)
        return available.coerceAtMost(PANEL_MAX_WIDTH).coerceAtLeast(minimum)
    }

    private fun clampScroll() {
        scrollOffset = scrollOffset.coerceIn(0, maxScroll())
    }

    /**
     * This is zero when every template fits, so the scroll offset can only be zero.
     */
    private fun maxScroll(): Int = (templates.size - visibleRows(LIST_TOP, height - LIST_BOTTOM_MARGIN)).coerceAtLeast(0)

    private fun visibleRows(listTop: Int, listBottom: Int): Int =
        ((listBottom - listTop - 8) / ROW_HEIGHT).coerceAtLeast(1)

    private fun truncate(raw: String, maxWidth: Int): String {
        if (font.width(raw) <= maxWidth) return raw
        val ellipsis = "..."
        // The width of the ellipsis is reserved first, so the result plus "..." fits within
        // maxWidth when maxWidth is at least the ellipsis width.
        return font.plainSubstrByWidth(raw, (maxWidth - font.width(ellipsis)).coerceAtLeast(0)) + ellipsis
    }

    /**
     * Layout constants in GUI pixels; LIST_BOTTOM_MARGIN and BUTTON_BOTTOM_MARGIN are measured up
     * from the screen bottom.
     */
    private companion object {
        const val PANEL_MAX_WIDTH = 280
        const val PANEL_MIN_WIDTH = 220
        const val BUTTON_GAP = 4
        const val BUTTON_BOTTOM_MARGIN = 48
        const val LIST_TOP = 76
        const val LIST_BOTTOM_MARGIN = 74
        const val ROW_HEIGHT = 24
    }
}
