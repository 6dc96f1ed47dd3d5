/*
 * Provides an in-game screen for editing input bindings, each of which maps a keyboard key, mouse
 * button or wheel direction with modifiers and a trigger type to an output tag. Rendering and
 * mouse events first call themselves again inside withVirtualLayout with a scaled pose and
 * converted coordinates, so drawing and hit-testing share one virtual coordinate space. Every
 * render rebuilds the buttons and rows hit maps, and mouseClicked resolves clicks against the
 * layout of the last drawn frame. Edits to saved bindings go through mutateSelected and persist,
 * which write storage, replace asset and reload the runtime. A new binding stays only in
 * pendingBinding until creation is saved, and capture mode turns the next key, click or wheel step
 * into the selected binding's input.
 */
package cn.velvatec.input.client

import cn.velvatec.input.asset.InputDeviceType
import cn.velvatec.input.asset.InputMappingAsset
import cn.velvatec.input.asset.InputMappingBinding
import cn.velvatec.input.asset.InputModifiers
import cn.velvatec.input.asset.InputTriggerType
import cn.velvatec.input.runtime.InputMappingRuntime
import cn.velvatec.storage.input.InputMappingAssetStorage
import cn.velvatec.tag.client.GameplayTagSidebar
import cn.velvatec.tag.registry.GameplayTagRegistry

import com.mojang.blaze3d.platform.InputConstants

import kotlin.math.max
import kotlin.math.min

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

import org.lwjgl.glfw.GLFW

internal class InputMappingEditorScreen(private val parent: Screen) : Screen(Component.translatable("screen.dbe_npc.input_mapping.title")), InputConfigurationScreen {
    /**
     * Last asset that loaded or saved successfully; it is replaced only by reloadFromStorage and
     * persist, and it becomes an empty asset when loading fails.
     */
    private var asset: InputMappingAsset = InputMappingAsset()
    /**
     * Unsaved new binding shown after the saved rows; addBinding refuses to start a second one
     * while this is set.
     */
    private var pendingBinding: InputMappingBinding? = null
    /**
     * Id of the selected row, which can be the pending binding or a saved one; it is null when
     * there is nothing to select.
     */
    private var selectedId: String? = null
    /**
     * While true, the next key press, mouse click or non-zero scroll is recorded as the selected
     * binding's physical input instead of acting normally.
     */
    private var capturingKey = false
    /**
     * Index of the first visible list row; it may be set past the end and is clamped into range at
     * the next renderRows.
     */
    private var listScroll = 0
    private var detailsScroll = 0
    /**
     * Delete needs two clicks: the first stores the id here, and the second on the same id removes
     * it. Clicking a row or any other button clears it.
     */
    private var confirmDeleteId: String? = null
    private var status = ""
    private var statusOk = true
    /**
     * Hit rectangles by button id from the last drawn frame; insertion order decides which entry
     * firstOrNull in mouseClicked finds first when rectangles overlap.
     */
    private val buttons = linkedMapOf<String, Rect>()
    /**
     * Visible list rows from the last frame, paired with their binding ids, used for click
     * selection.
     */
    private val rows = mutableListOf<Pair<Rect, String>>()
    private var editorUiScale = 1.0
    /**
     * True only while code runs inside withVirtualLayout; render, mouseClicked and mouseScrolled
     * use it to choose between re-entering scaled and doing the real work.
     */
    private var virtualLayoutActive = false

    override fun init() {
        super.init()
        // The scale is computed before anything else so the first virtual layout uses the current
        // window size.
        refreshEditorUiScale()
        reloadFromStorage(showStatus = false)
    }

    /**
     * Discards the draft, capture mode and details scroll, reloads gameplay tags, then takes the
     * runtime's freshly loaded asset.
     */
    private fun reloadFromStorage(showStatus: Boolean) {
        pendingBinding = null
        capturingKey = false
        detailsScroll = 0
        GameplayTagRegistry.reloadFromLocalPacks()
        InputMappingRuntime.reload()
            .onSuccess {
                asset = it
                // The previous selection is kept only if a binding with that id still exists;
                // otherwise the first binding is chosen, or null for an empty list.
                selectedId = selectedId?.takeIf { id -> asset.bindings.any { binding -> binding.id == id } }
                    ?: asset.bindings.firstOrNull()?.id
                if (showStatus) showOk(inputUiText("mapping", "status.reloaded"))
            }
            .onFailure {
                // On failure the editor shows an empty list and the error text, falling back to a
                // generic message when the exception has none.
                asset = InputMappingAsset()
                selectedId = null
                showError(it.message ?: inputUiText("mapping", "status.load_failed"))
            }
    }

    override fun onClose() {
        // Releases the shared tag sidebar from this screen before returning to the parent screen.
        GameplayTagSidebar.release(this)
        minecraft?.setScreen(parent)
    }

    override fun isPauseScreen(): Boolean = true

    /**
     * Works in two passes: the outer call scales the pose and re-enters with virtual mouse
     * coordinates, and the inner call, seeing virtualLayoutActive, draws everything at virtual
     * size.
     */
    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        if (virtualLayoutActive) {
            super.render(graphics, mouseX, mouseY, partialTick)
            // Hit maps are cleared each frame so buttons that are no longer drawn, such as the
            // hold controls after switching to Press, cannot be clicked.
            buttons.clear()
            rows.clear()
            graphics.fill(0, 0, width, height, COLOR_BACKGROUND)
            drawButton(graphics, "back", Rect(8, 7, 56, 18), inputUiText("mapping", "button.back"), mouseX, mouseY)
            drawButton(graphics, "add", Rect(72, 7, 72, 18), inputUiText("mapping", "button.add"), mouseX, mouseY)
            drawButton(
                graphics,
                "combinations",
                Rect(152, 7, 72, 18),
                inputUiText("mapping", "button.combinations"),
                mouseX,
                mouseY,
            )
            drawButton(
                graphics,
                "action_routes",
                Rect(232, 7, 72, 18),
                inputUiText("mapping", "button.action_routes"),
                mouseX,
                mouseY,
            )
            drawButton(graphics, "reload", Rect(312, 7, 56, 18), inputUiText("mapping", "button.reload"), mouseX, mouseY)
            graphics.drawString(font, inputUiText("mapping", "title"), 380, 12, COLOR_TEXT, false)
            val (listRect, detailsRect) = contentPanels()
            panel(graphics, listRect)
            panel(graphics, detailsRect)
            renderHeader(graphics, listRect)
            renderRows(graphics, listRect, mouseX, mouseY)
            renderDetails(graphics, detailsRect, mouseX, mouseY)
            graphics.drawString(font, status, 10, height - 17, if (statusOk) COLOR_OK else COLOR_ERROR, false)
            // The pending text is used while a draft exists, although the draft is not counted in
            // asset.bindings.size.
            val countText = if (pendingBinding == null) {
                inputUiText("mapping", "count", asset.bindings.size)
            } else {
                inputUiText("mapping", "count_pending", asset.bindings.size)
            }
            graphics.drawString(font, countText, width - font.width(countText) - 10, height - 17, COLOR_MUTED, false)
            // The sidebar is drawn last so it appears above both panels, and it receives the scale
            // so it can map its own drawing.
            GameplayTagSidebar.render(this, graphics, mouseX, mouseY, displayScale = editorUiScale)
        } else {
            graphics.pose().pushPose()
            graphics.pose().scale(editorUiScale.toFloat(), editorUiScale.toFloat(), 1.0f)
            // The try/finally pops the pushed pose even if drawing throws, keeping the pose stack
            // balanced.
            try {
                withVirtualLayout {
                    render(graphics, virtualCoordinate(mouseX), virtualCoordinate(mouseY), partialTick)
                }
            } finally {
                graphics.pose().popPose()
            }
        }
    }

    /**
     * Column x offsets match the row text offsets, because rows start 2 pixels inside the panel:
     * 43+2=45, 133+2=135 and 193+2=195.
     */
    private fun renderHeader(graphics: GuiGraphics, rect: Rect) {
        graphics.fill(rect.x + 1, rect.y + 1, rect.right - 1, rect.y + 24, COLOR_HEADER)
        graphics.drawString(font, inputUiText("mapping", "header.enabled"), rect.x + 6, rect.y + 8, COLOR_MUTED, false)
        graphics.drawString(font, inputUiText("mapping", "header.key"), rect.x + 45, rect.y + 8, COLOR_MUTED, false)
        graphics.drawString(font, inputUiText("mapping", "header.mode"), rect.x + 135, rect.y + 8, COLOR_MUTED, false)
        graphics.drawString(font, inputUiText("mapping", "header.output_tag"), rect.x + 195, rect.y + 8, COLOR_MUTED, false)
    }

    private fun renderRows(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int) {
        val values = displayBindings()
        // The 28 pixels of header above the rows are removed first. Example: a panel height of 200
        // gives 172/22 = 7 rows, so 10 bindings allow a maximum scroll of 3.
        val visible = ((rect.height - 28) / ROW_HEIGHT).coerceAtLeast(1)
        val maxScroll = (values.size - visible).coerceAtLeast(0)
        listScroll = listScroll.coerceIn(0, maxScroll)
        values.drop(listScroll).take(visible).forEachIndexed { index, binding ->
            val rowRect = Rect(rect.x + 2, rect.y + 26 + index * ROW_HEIGHT, rect.width - 4, ROW_HEIGHT - 1)
            // Only visible rows are registered, so rows scrolled out of view cannot be clicked.
            rows += rowRect to binding.id
            val selected = binding.id == selectedId
            val hovered = rowRect.contains(mouseX.toDouble(), mouseY.toDouble())
            if (selected || hovered) {
                graphics.fill(rowRect.x, rowRect.y, rowRect.right, rowRect.bottom, if (selected) COLOR_SELECTED else COLOR_HOVER)
            }
            // The draft row shows the pending label in place of on/off, but it is coloured by its
            // enabled flag like saved rows.
            val pending = binding.id == pendingBinding?.id
            graphics.drawString(
                font,
                if (pending) inputUiText("mapping", "value.pending") else onOff(binding.enabled),
                rowRect.x + 4,
                rowRect.y + 6,
                if (binding.enabled) COLOR_OK else COLOR_MUTED,
                false,
            )
            graphics.drawString(font, fit(keyLabel(binding), 82), rowRect.x + 43, rowRect.y + 6, COLOR_TEXT, false)
            graphics.drawString(font, triggerLabel(binding.trigger), rowRect.x + 133, rowRect.y + 6, COLOR_TEXT, false)
            // The tag column takes the width left after the 193 pixel offset, with at least 20
            // pixels, and is trimmed to fit.
            graphics.drawString(
                font,
                fit(binding.outputTag.ifBlank { inputUiText("mapping", "value.unset") }, (rowRect.width - 193).coerceAtLeast(20)),
                rowRect.x + 193,
                rowRect.y + 6,
                if (binding.outputTag.isBlank()) COLOR_MUTED else COLOR_TEXT,
                false,
            )
        }
    }

    /**
     * Lays out fields top to bottom at fixed steps inside a scrolling viewport. Buttons receive
     * the viewport as hit clip, so parts scrolled out of view are neither drawn nor clickable.
     */
    private fun renderDetails(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int) {
        // This is the pending view only when the draft is the selected binding, not merely when a
        // draft exists.
        val pending = pendingBinding != null && selectedId == pendingBinding?.id
        graphics.drawString(
            font,
            if (pending) inputUiText("mapping", "details.pending") else inputUiText("mapping", "details.title"),
            rect.x + 8,
            rect.y + 8,
            COLOR_TEXT,
            false,
        )
        val binding = selectedBinding()
        if (binding == null) {
            graphics.drawString(font, inputUiText("mapping", "details.empty"), rect.x + 8, rect.y + 30, COLOR_MUTED, false)
            return
        }
        val viewport = Rect(rect.x + 1, rect.y + 26, rect.width - 2, rect.height - 27)
        // Clamped here as well because the panel height can shrink between frames.
        detailsScroll = detailsScroll.coerceIn(0, maxDetailsScroll(rect))
        // The scissor works in real screen pixels while this code draws in virtual coordinates, so
        // the viewport edges are converted with the current scale.
        graphics.enableScissor(
            InputMappingEditorDisplayScale.scissorStart(viewport.x, editorUiScale),
            InputMappingEditorDisplayScale.scissorStart(viewport.y, editorUiScale),
            InputMappingEditorDisplayScale.scissorEnd(viewport.right, editorUiScale),
            InputMappingEditorDisplayScale.scissorEnd(viewport.bottom, editorUiScale),
        )
        // Content starts 4 pixels below the viewport top and moves up by the scroll offset.
        var y = rect.y + 30 - detailsScroll
        drawButton(graphics, "enabled", Rect(rect.x + 8, y, rect.width - 16, 18), inputUiText("mapping", "field.enabled", onOff(binding.enabled)), mouseX, mouseY, viewport)
        y += 28
        label(graphics, inputUiText("mapping", "field.key"), rect.x + 8, y)
        y += 12
        drawButton(graphics, "capture", Rect(rect.x + 8, y, rect.width - 16, 18), if (capturingKey) inputUiText("mapping", "capture.wait") else keyLabel(binding), mouseX, mouseY, viewport)
        y += 28
        label(graphics, inputUiText("mapping", "field.modifiers"), rect.x + 8, y)
        y += 12
        // Three equal buttons with 8 pixel outer margins and 4 pixel gaps. Example: width 278
        // gives third = 84, with buttons at x+8, x+96 and x+184.
        val third = (rect.width - 24) / 3
        drawButton(graphics, "control", Rect(rect.x + 8, y, third, 18), "Ctrl ${onOff(binding.modifiers.control)}", mouseX, mouseY, viewport)
        drawButton(graphics, "shift", Rect(rect.x + 12 + third, y, third, 18), "Shift ${onOff(binding.modifiers.shift)}", mouseX, mouseY, viewport)
        drawButton(graphics, "alt", Rect(rect.x + 16 + third * 2, y, third, 18), "Alt ${onOff(binding.modifiers.alt)}", mouseX, mouseY, viewport)
        y += 28
        drawButton(
            graphics,
            "order_independent",
            Rect(rect.x + 8, y, rect.width - 16, 18),
            inputUiText(
                "mapping",
                "field.order",
                if (binding.orderIndependent) inputUiText("mapping", "value.any") else inputUiText("mapping", "value.modifier_first"),
            ),
            mouseX,
            mouseY,
            viewport,
        )
        y += 28
        label(graphics, inputUiText("mapping", "field.trigger"), rect.x + 8, y)
        y += 12
        drawButton(graphics, "trigger", Rect(rect.x + 8, y, rect.width - 16, 18), triggerLabel(binding.trigger), mouseX, mouseY, viewport)
        y += 28
        // Hold duration only applies to Tap and Hold, so its row appears only for those triggers
        // and later rows move up by 40 pixels otherwise.
        if (binding.trigger == InputTriggerType.TAP || binding.trigger == InputTriggerType.HOLD) {
            label(graphics, inputUiText("mapping", "field.hold_seconds"), rect.x + 8, y)
            y += 12
            drawButton(graphics, "hold_minus", Rect(rect.x + 8, y, 36, 18), "-", mouseX, mouseY, viewport)
            graphics.drawCenteredString(
                font,
                inputUiText("mapping", "value.seconds", "%.2f".format(binding.holdSeconds)),
                rect.x + rect.width / 2,
                y + 5,
                COLOR_TEXT,
            )
            drawButton(graphics, "hold_plus", Rect(rect.x + rect.width - 44, y, 36, 18), "+", mouseX, mouseY, viewport)
            y += 28
        }
        label(graphics, inputUiText("mapping", "field.output_tag"), rect.x + 8, y)
        y += 12
        drawButton(
            graphics,
            "tag",
            Rect(rect.x + 8, y, rect.width - 16, 18),
            fit(binding.outputTag.ifBlank { inputUiText("mapping", "value.unset") }, rect.width - 26),
            mouseX,
            mouseY,
            viewport,
        )
        y += 32
        // A draft offers Create and Cancel instead of Delete, so a binding that was never saved
        // cannot be deleted.
        if (pending) {
            val half = (rect.width - 20) / 2
            drawButton(graphics, "create", Rect(rect.x + 8, y, half, 18), inputUiText("mapping", "button.create"), mouseX, mouseY, viewport)
            drawButton(
                graphics,
                "cancel_new",
                Rect(rect.x + 12 + half, y, rect.width - 20 - half, 18),
                inputUiText("mapping", "button.cancel_new"),
                mouseX,
                mouseY,
                viewport,
            )
        } else {
            drawButton(
                graphics,
                "delete",
                Rect(rect.x + 8, y, rect.width - 16, 18),
                if (confirmDeleteId == binding.id) inputUiText("mapping", "button.confirm_delete") else inputUiText("mapping", "button.delete"),
                mouseX,
                mouseY,
                viewport,
            )
        }
        graphics.disableScissor()
    }

    /**
     * Uses the same re-entry as render so clicks are compared with rectangles stored in virtual
     * coordinates. The order matters: sidebar, then capture, then rows, then buttons.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!virtualLayoutActive) {
            return withVirtualLayout {
                mouseClicked(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button)
            }
        }
        if (GameplayTagSidebar.mouseClicked(this, mouseX, mouseY, button)) return true
        if (capturingKey) {
            // In capture mode the click itself becomes the binding, read as the raw mouse button
            // number with live modifier state, even if the pointer is over a button.
            capturingKey = false
            updatePhysicalInput(InputDeviceType.MOUSE_BUTTON, button, currentModifiers())
            return true
        }
        // Picking a row resets details scroll and cancels an armed delete.
        rows.firstOrNull { it.first.contains(mouseX, mouseY) }?.let {
            selectedId = it.second
            detailsScroll = 0
            confirmDeleteId = null
            return true
        }
        buttons.entries.firstOrNull { it.value.contains(mouseX, mouseY) }?.let { (id, _) ->
            if (id != "delete") confirmDeleteId = null
            when (id) {
                "add" -> addBinding()
                "enabled" -> mutateSelected { it.copy(enabled = !it.enabled) }
                "capture" -> { capturingKey = true; showOk(inputUiText("mapping", "status.capture_wait")) }
                "control" -> mutateSelected { it.copy(modifiers = it.modifiers.copy(control = !it.modifiers.control)) }
                "shift" -> mutateSelected { it.copy(modifiers = it.modifiers.copy(shift = !it.modifiers.shift)) }
                "alt" -> mutateSelected { it.copy(modifiers = it.modifiers.copy(alt = !it.modifiers.alt)) }
                "order_independent" -> mutateSelected { it.copy(orderIndependent = !it.orderIndependent) }
                "trigger" -> cycleTrigger()
                "hold_minus" -> mutateSelected { it.copy(holdSeconds = (it.holdSeconds - 0.05).coerceAtLeast(0.05)) }
                "hold_plus" -> mutateSelected { it.copy(holdSeconds = (it.holdSeconds + 0.05).coerceAtMost(10.0)) }
                "tag" -> selectTag()
                "create" -> createPendingBinding()
                "delete" -> deleteSelected()
                "cancel_new" -> cancelPendingBinding()
                "combinations" -> minecraft?.setScreen(InputCombinationEditorScreen(this))
                "action_routes" -> minecraft?.setScreen(ActionInputRouteEditorScreen(this))
                "reload" -> reloadFromStorage(showStatus = true)
                "back" -> onClose()
            }
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Key events carry no coordinates, so no virtual re-entry is needed here. The sidebar gets the
     * first chance, for example while it has a text field.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (GameplayTagSidebar.keyPressed(this, keyCode, modifiers)) return true
        if (capturingKey) {
            // Escape ends capture without binding and leaves the screen open; only Escape outside
            // capture closes it.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                capturingKey = false
                showOk(inputUiText("mapping", "status.capture_cancelled"))
            } else {
                capturingKey = false
                // The modifier flags come from the key event itself. Example: holding Ctrl and
                // pressing K stores keyboard K with control true.
                updatePhysicalInput(InputDeviceType.KEYBOARD, keyCode, fromGlfw(modifiers))
            }
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose()
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun charTyped(codePoint: Char, modifiers: Int): Boolean =
        GameplayTagSidebar.charTyped(this, codePoint) || super.charTyped(codePoint, modifiers)

    /**
     * Scrolling first goes to the sidebar, then to capture, then to the details panel if the
     * pointer is over it, and otherwise to the list.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (!virtualLayoutActive) {
            return withVirtualLayout {
                mouseScrolled(virtualCoordinate(mouseX), virtualCoordinate(mouseY), scrollX, scrollY)
            }
        }
        if (GameplayTagSidebar.mouseScrolled(this, mouseX, mouseY, scrollY)) return true
        if (capturingKey && scrollY != 0.0) {
            capturingKey = false
            // A wheel binding stores direction only: up (positive scrollY) as 1 and down as -1,
            // the two codes hasPhysicalInput accepts for the wheel.
            updatePhysicalInput(
                InputDeviceType.MOUSE_WHEEL,
                if (scrollY < 0.0) -1 else 1,
                currentModifiers(),
            )
            return true
        }
        val detailsRect = contentPanels().second
        if (detailsRect.contains(mouseX, mouseY)) {
            // Scrolling up moves the details content toward its top by one 18 pixel step per
            // event, whatever the scroll size.
            val direction = if (scrollY > 0.0) -1 else if (scrollY < 0.0) 1 else 0
            detailsScroll = (
                detailsScroll + direction * DETAILS_SCROLL_STEP
                ).coerceIn(0, maxDetailsScroll(detailsRect))
            return true
        }
        // Moves the list one row per event; the upper limit is applied at the next render.
        // Fractional values below 1, such as 0.4, truncate to 0 and do not move it.
        listScroll = (listScroll - scrollY.toInt().coerceIn(-1, 1)).coerceAtLeast(0)
        return true
    }

    /**
     * The details width is min(278, max(180, width/2)). Example: width 640 gives 278 for details
     * and 338 for the list, so details start at x=354 and end 8 pixels from the edge.
     */
    private fun contentPanels(): Pair<Rect, Rect> {
        val details = 278.coerceAtMost((width / 2).coerceAtLeast(180))
        val list = Rect(8, 34, (width - details - 24).coerceAtLeast(160), (height - 58).coerceAtLeast(80))
        return list to Rect(list.right + 8, 34, details, list.height)
    }

    /**
     * The viewport is the panel height minus 27. Example: a 302 pixel panel gives a 275 pixel
     * viewport and a maximum scroll of 282-275 = 7.
     */
    private fun maxDetailsScroll(rect: Rect): Int =
        (DETAILS_CONTENT_HEIGHT - (rect.height - 27).coerceAtLeast(1)).coerceAtLeast(0)

    private fun refreshEditorUiScale() {
        val window = minecraft?.window
        val guiScale = if (window == null) {
            1.0
        } else {
            // The ratio of framebuffer width to GUI-scaled width is the active GUI scale; for
            // example, 1920/480 gives 4.0. Coercing to at least 1 prevents division by zero.
            window.width.toDouble() / window.guiScaledWidth.coerceAtLeast(1)
        }
        editorUiScale = InputMappingEditorDisplayScale.forGuiScale(guiScale)
    }

    /**
     * The Int form truncates the converted value, which is what the render pass needs for its
     * integer mouse position.
     */
    private fun virtualCoordinate(value: Int): Int =
        InputMappingEditorDisplayScale.toVirtual(value.toDouble(), editorUiScale).toInt()

    private fun virtualCoordinate(value: Double): Double =
        InputMappingEditorDisplayScale.toVirtual(value, editorUiScale)

    // Runs block with width/height temporarily swapped to the scaled virtual size.
    private inline fun <T> withVirtualLayout(block: () -> T): T {
        // A nested call is already in virtual space, so it runs the block directly and must not
        // swap the size again.
        if (virtualLayoutActive) {
            return block()
        }
        val actualWidth = width
        val actualHeight = height
        virtualLayoutActive = true
        // The real width and height are replaced for the duration of the block so that all layout
        // code, including contentPanels, computes in virtual units.
        width = InputMappingEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
        height = InputMappingEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
        // The finally block restores the real size and clears the flag even when the block throws.
        try {
            return block()
        } finally {
            width = actualWidth
            height = actualHeight
            virtualLayoutActive = false
        }
    }

    /**
     * Only one draft can exist; pressing Add again just reselects it and reports that it must be
     * finished first.
     */
    private fun addBinding() {
        pendingBinding?.let {
            selectedId = it.id
            detailsScroll = 0
            showError(inputUiText("mapping", "error.finish_new"))
            return
        }
        // Key code -1 makes hasPhysicalInput false for keyboard and mouse-button devices, so the
        // draft cannot be created until an input is captured.
        val binding = InputMappingBinding(keyCode = UNSET_KEY_CODE, outputTag = "")
        pendingBinding = binding
        selectedId = binding.id
        // Deliberately past the end; renderRows clamps it to the maximum so the list shows its
        // last rows, where the draft is appended.
        listScroll = asset.bindings.size
        capturingKey = false
        confirmDeleteId = null
        detailsScroll = 0
        showOk(inputUiText("mapping", "status.fill_new"))
    }

    /**
     * Edits to the selected draft stay in memory with no save, while edits to a saved binding
     * rewrite the whole binding list and persist it right away.
     */
    private fun mutateSelected(transform: (InputMappingBinding) -> InputMappingBinding) {
        val id = selectedId ?: return
        pendingBinding?.takeIf { it.id == id }?.let {
            pendingBinding = transform(it).normalized()
            showOk(inputUiText("mapping", "status.pending_updated"))
            return
        }
        val bindings = asset.bindings.map { if (it.id == id) transform(it).normalized() else it }
        persist(asset.copy(bindings = bindings), inputUiText("mapping", "status.updated"))
    }

    private fun createPendingBinding() {
        // Works only when the draft is the selected binding, and then checks for an input and a
        // non-blank tag in that order.
        val binding = pendingBinding?.takeIf { it.id == selectedId } ?: return
        if (!hasPhysicalInput(binding)) return showError(inputUiText("mapping", "error.key_required"))
        if (binding.outputTag.isBlank()) return showError(inputUiText("mapping", "error.output_required"))
        // The draft is cleared only after a successful save, so a failed write keeps it for
        // another try.
        if (persist(asset.copy(bindings = asset.bindings + binding), inputUiText("mapping", "status.created"))) {
            pendingBinding = null
            selectedId = binding.id
            detailsScroll = 0
        }
    }

    private fun cancelPendingBinding() {
        if (pendingBinding == null) return
        pendingBinding = null
        // Selection falls back to the first saved binding, or null when none exist.
        selectedId = asset.bindings.firstOrNull()?.id
        capturingKey = false
        confirmDeleteId = null
        detailsScroll = 0
        showOk(inputUiText("mapping", "status.new_cancelled"))
    }

    private fun cycleTrigger() {
        val binding = selectedBinding() ?: return
        // Wheel bindings only allow Press; other devices cycle through every trigger value in
        // declaration order and wrap from the last to the first.
        val values = if (binding.device == InputDeviceType.MOUSE_WHEEL) listOf(InputTriggerType.PRESS) else InputTriggerType.entries
        // A trigger not in the list gives index -1, coerced to 0; for the single-entry wheel list,
        // (0+1) % 1 = 0 always yields Press.
        val next = values[(values.indexOf(binding.trigger).coerceAtLeast(0) + 1) % values.size]
        mutateSelected { it.copy(trigger = next) }
    }

    private fun selectTag() {
        val binding = selectedBinding() ?: return
        // The sidebar opens with the current tag preselected. Its callback runs later and edits
        // whichever binding is selected at that time.
        GameplayTagSidebar.openSelection(
            this,
            inputUiText("mapping", "tag.select_title"),
            setOf(binding.outputTag),
        ) { tags ->
            tags.singleOrNull()?.let { tag ->
                mutateSelected { it.copy(outputTag = tag) }
            } ?: showError(inputUiText("mapping", "error.output_single"))
        }
    }

    /**
     * The first click arms confirmation and shows a warning; only a second click on the same
     * selected id removes the binding.
     */
    private fun deleteSelected() {
        val id = selectedId ?: return
        if (confirmDeleteId != id) {
            confirmDeleteId = id
            showError(inputUiText("mapping", "error.confirm_delete"))
            return
        }
        val bindings = asset.bindings.filterNot { it.id == id }
        val next = asset.copy(bindings = bindings)
        if (persist(next, inputUiText("mapping", "status.deleted"))) {
            // After deletion the first remaining binding is selected, or null when the list
            // becomes empty.
            selectedId = next.bindings.firstOrNull()?.id
            confirmDeleteId = null
        }
    }

    /**
     * Replaces device, code and modifiers together; a wheel input also forces the trigger to
     * Press, matching the limit in cycleTrigger.
     */
    private fun updatePhysicalInput(device: InputDeviceType, keyCode: Int, modifiers: InputModifiers) {
        mutateSelected {
            it.copy(
                device = device,
                keyCode = keyCode,
                modifiers = modifiers,
                trigger = if (device == InputDeviceType.MOUSE_WHEEL) InputTriggerType.PRESS else it.trigger,
            )
        }
    }

    /**
     * Counts as success only when the Result succeeded and its response reports ok. The normalized
     * asset is stored locally and the runtime is reloaded so it picks up the change.
     */
    private fun persist(next: InputMappingAsset, success: String): Boolean {
        val result = InputMappingAssetStorage().writeAndCommit(next.normalized())
        val response = result.getOrNull()
        return if (result.isSuccess && response?.ok == true) {
            asset = next.normalized()
            InputMappingRuntime.reload()
            showOk(success)
            true
        } else {
            // The error text prefers the exception message, then the response message, then a
            // generic save-failed text.
            showError(result.exceptionOrNull()?.message ?: response?.message ?: inputUiText("mapping", "status.save_failed"))
            false
        }
    }

    /**
     * The draft is shown after all saved bindings, which is why addBinding scrolls toward the end.
     */
    private fun displayBindings(): List<InputMappingBinding> = pendingBinding?.let { asset.bindings + it } ?: asset.bindings

    /**
     * The draft wins when its id is selected; otherwise the saved binding with that id, or null.
     */
    private fun selectedBinding(): InputMappingBinding? =
        pendingBinding?.takeIf { it.id == selectedId } ?: asset.bindings.firstOrNull { it.id == selectedId }

    private fun keyLabel(binding: InputMappingBinding): String {
        if (!hasPhysicalInput(binding)) return inputUiText("mapping", "value.unset")
        // Modifiers always come first in Ctrl, Shift, Alt order. Example: Control and Alt with
        // keyboard K gives "Ctrl+Alt+" followed by K's display name.
        val modifiers = buildList {
            if (binding.modifiers.control) add("Ctrl")
            if (binding.modifiers.shift) add("Shift")
            if (binding.modifiers.alt) add("Alt")
        }
        val key = when (binding.device) {
            InputDeviceType.KEYBOARD -> InputConstants.Type.KEYSYM.getOrCreate(binding.keyCode).displayName.string
            InputDeviceType.MOUSE_BUTTON -> when (binding.keyCode) {
                GLFW.GLFW_MOUSE_BUTTON_LEFT -> inputUiText("mapping", "key.mouse_left")
                GLFW.GLFW_MOUSE_BUTTON_RIGHT -> inputUiText("mapping", "key.mouse_right")
                GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> inputUiText("mapping", "key.mouse_middle")
                else -> inputUiText("mapping", "key.mouse_button", binding.keyCode + 1)
            }
            InputDeviceType.MOUSE_WHEEL -> if (binding.keyCode > 0) inputUiText("mapping", "key.wheel_up") else inputUiText("mapping", "key.wheel_down")
        }
        return (modifiers + key).joinToString("+")
    }

    /**
     * Keyboard and mouse buttons need a code of 0 or more, while the wheel accepts only the 1 and
     * -1 direction codes written by mouseScrolled.
     */
    private fun hasPhysicalInput(binding: InputMappingBinding): Boolean =
        when (binding.device) {
            InputDeviceType.KEYBOARD, InputDeviceType.MOUSE_BUTTON -> binding.keyCode >= 0
            InputDeviceType.MOUSE_WHEEL -> binding.keyCode == -1 || binding.keyCode == 1
        }

    private fun triggerLabel(trigger: InputTriggerType): String =
        when (trigger) {
            InputTriggerType.PRESS -> inputUiText("mapping", "trigger.press")
            InputTriggerType.RELEASE -> inputUiText("mapping", "trigger.release")
            InputTriggerType.TAP -> inputUiText("mapping", "trigger.tap")
            InputTriggerType.HOLD -> inputUiText("mapping", "trigger.hold")
        }

    /**
     * Reads the Control, Shift and Alt bits from the GLFW modifier mask of a key event.
     */
    private fun fromGlfw(modifiers: Int): InputModifiers =
        InputModifiers(
            control = modifiers and GLFW.GLFW_MOD_CONTROL != 0,
            shift = modifiers and GLFW.GLFW_MOD_SHIFT != 0,
            alt = modifiers and GLFW.GLFW_MOD_ALT != 0,
        )

    /**
     * Mouse and wheel events carry no modifier mask here, so live key state is read instead.
     */
    private fun currentModifiers(): InputModifiers =
        InputModifiers(hasControlDown(), hasShiftDown(), hasAltDown())

    /**
     * Draws a button and registers its hit area, clipped to hitClip when given. A button clipped
     * away entirely is not registered, so it cannot receive clicks that frame.
     */
    private fun drawButton(
        graphics: GuiGraphics,
        id: String,
        rect: Rect,
        text: String,
        mouseX: Int,
        mouseY: Int,
        hitClip: Rect? = null,
    ) {
        val hitRect = if (hitClip == null) rect else rect.intersection(hitClip)
        hitRect?.let { buttons[id] = it }
        // Hover uses the clipped area, so a partly hidden button highlights only where it can be
        // clicked.
        val hovered = hitRect?.contains(mouseX.toDouble(), mouseY.toDouble()) == true
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, if (hovered) COLOR_BUTTON_HOVER else COLOR_BUTTON)
        border(graphics, rect, COLOR_BORDER)
        graphics.drawCenteredString(font, fit(text, rect.width - 6), rect.x + rect.width / 2, rect.y + 5, COLOR_TEXT)
    }

    private fun panel(graphics: GuiGraphics, rect: Rect) {
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, COLOR_PANEL)
        border(graphics, rect, COLOR_BORDER)
    }

    /**
     * Draws four 1 pixel edges inside the rectangle, so the border never goes past right or
     * bottom.
     */
    private fun border(graphics: GuiGraphics, rect: Rect, color: Int) {
        graphics.fill(rect.x, rect.y, rect.right, rect.y + 1, color)
        graphics.fill(rect.x, rect.bottom - 1, rect.right, rect.bottom, color)
        graphics.fill(rect.x, rect.y, rect.x + 1, rect.bottom, color)
        graphics.fill(rect.right - 1, rect.y, rect.right, rect.bottom, color)
    }

    private fun label(graphics: GuiGraphics, text: String, x: Int, y: Int) {
        graphics.drawString(font, text, x, y, COLOR_MUTED, false)
    }

    /**
     * Trims the text to fit the pixel width; negative widths, possible on very narrow panels, are
     * treated as 0.
     */
    private fun fit(text: String, width: Int): String = font.plainSubstrByWidth(text, width.coerceAtLeast(0))
    private fun onOff(value: Boolean): String = inputUiText("mapping", if (value) "value.on" else "value.off")
    private fun showOk(message: String) { status = message; statusOk = true }
    private fun showError(message: String) { status = message; statusOk = false }

    /**
     * Rectangle in virtual pixels, where right and bottom are exclusive edges.
     */
    private data class Rect(val x: Int, val y: Int, val width: Int, val height: Int) {
        val right: Int get() = x + width
        val bottom: Int get() = y + height
        /**
         * Half-open test: a point on the right or bottom edge is outside, so adjacent rows never
         * both match.
         */
        fun contains(mouseX: Double, mouseY: Double): Boolean =
            mouseX >= x && mouseX < right && mouseY >= y && mouseY < bottom

        /**
         * Overlap of two rectangles, or null when they do not overlap or only touch. Example:
         * (0,0,10,10) with (5,5,10,10) gives (5,5,5,5).
         */
        fun intersection(other: Rect): Rect? {
            val left = max(x, other.x)
            val top = max(y, other.y)
            val right = min(this.right, other.right)
            val bottom = min(this.bottom, other.bottom)
            return if (right > left && bottom > top) Rect(left, top, right - left, bottom - top) else null
        }
    }

    companion object {
        /**
         * Marks a draft binding that has no key yet.
         */
        private const val UNSET_KEY_CODE = -1
        private const val ROW_HEIGHT = 22
        /**
         * Height of the tallest details layout, with the hold row, measured from the viewport top:
         * 4 pixels of offset plus 278 pixels of rows and buttons.
         */
        private const val DETAILS_CONTENT_HEIGHT = 282
        /**
         * Pixels the details panel moves for each wheel event.
         */
        private const val DETAILS_SCROLL_STEP = 18
        private const val COLOR_BACKGROUND = 0xFF202124.toInt()
        private const val COLOR_PANEL = 0xFF17191C.toInt()
        private const val COLOR_HEADER = 0xFF25282D.toInt()
        private const val COLOR_BUTTON = 0xFF34383E.toInt()
        private const val COLOR_BUTTON_HOVER = 0xFF454B53.toInt()
        private const val COLOR_SELECTED = 0xFF365A76.toInt()
        private const val COLOR_HOVER = 0xFF292E34.toInt()
        private const val COLOR_BORDER = 0xFF555B64.toInt()
        private const val COLOR_TEXT = 0xFFE5E8EC.toInt()
        private const val COLOR_MUTED = 0xFF9EA5AE.toInt()
        private const val COLOR_OK = 0xFF7DDC98.toInt()
        private const val COLOR_ERROR = 0xFFFF8A80.toInt()
    }
}
