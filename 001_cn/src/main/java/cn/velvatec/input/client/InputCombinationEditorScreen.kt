/*
 * Edits the input combination rules stored in an InputMappingAsset, with a scrollable rule list on
 * the left, a details panel for the selected rule on the right, and GameplayTagSidebar for picking
 * tags. Each frame, render scales the pose by editorUiScale, switches to a virtual layout, and
 * records every button and list row rectangle as it draws. mouseClicked converts the pointer into
 * the same virtual coordinates and hit-tests those recorded rectangles, so clicks match what was
 * last drawn. A new rule stays an unsaved draft in pendingRule until it passes validation. Every
 * change to a saved rule goes through persist, which writes and commits the whole asset and
 * reloads the runtime before replacing the in-memory copy.
 */
package cn.velvatec.input.client

import cn.velvatec.input.asset.InputMappingAsset
import cn.velvatec.input.asset.InputTagCombinationRule
import cn.velvatec.input.runtime.InputMappingRuntime
import cn.velvatec.storage.input.InputMappingAssetStorage
import cn.velvatec.tag.client.GameplayTagSidebar
import cn.velvatec.tag.registry.GameplayTagRegistry
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/** 输入组合编辑器主界面。 */
class InputCombinationEditorScreen(private val parent: Screen) :
    Screen(Component.translatable("screen.dbe_npc.input_combination.title")), InputConfigurationScreen {
    /** 当前已加载的映射资产；render 本身不写入它。 */
    private var asset = InputMappingAsset()
    /** 新建草稿，创建前不进入 asset.combinations。 */
    private var pendingRule: InputTagCombinationRule? = null
    /**
     * May hold the id of a saved rule or of the draft; selectedRule resolves it and prefers the
     * draft when the ids match, and null makes the details panel show its empty message.
     */
    private var selectedId: String? = null
    /**
     * Set by the first delete click and cleared by a row click, a new draft or a successful
     * delete, so the second click only deletes when the same rule is still selected.
     */
    private var confirmDeleteId: String? = null
    /**
     * Number of rule rows skipped from the top; scrolling only clamps it at zero, and
     * renderRuleList applies the upper bound on the next frame.
     */
    private var listScroll = 0
    /**
     * Pixel offset of the details content; the upper bound is applied at the end of renderDetails,
     * because only that pass knows the content height.
     */
    private var detailsScroll = 0
    /**
     * Bottom-left message, written only through showOk and showError; statusOk picks the ok or
     * error colour for it.
     */
    private var status = ""
    private var statusOk = true
    /** 每帧重建：render 绘制时填充，mouseClicked 用同一套坐标命中。 */
    private val buttons = LinkedHashMap<String, Rect>()
    /**
     * Each visible list row paired with its rule id, refilled every frame so clicks only hit rows
     * on screen.
     */
    private val rows = mutableListOf<Pair<Rect, String>>()
    /**
     * Set during render in virtual coordinates and used by mouseScrolled to pick the panel; until
     * the first render these zero-size rects contain no point, so scrolling changes nothing.
     */
    private var listRect = Rect(0, 0, 0, 0)
    private var detailsRect = Rect(0, 0, 0, 0)
    /**
     * Computed by refreshEditorUiScale; render scales the pose by it, and incoming mouse positions
     * are converted with toVirtual using the same factor.
     */
    private var editorUiScale = 1.0
    /**
     * True only inside withVirtualLayout; the entry methods call themselves once with converted
     * coordinates and then run their real body on the second pass.
     */
    private var virtualLayoutActive = false

    /**
     * The scale is computed before reload so the first frame uses the current window;
     * reload(false) loads silently and also discards any unsaved draft each time init runs.
     */
    override fun init() {
        super.init()
        refreshEditorUiScale()
        reload(false)
    }

    /**
     * Releases the sidebar's hold on this screen before handing control back to the parent screen.
     */
    override fun onClose() {
        GameplayTagSidebar.release(this)
        minecraft?.setScreen(parent)
    }

    /**
     * The outer call only pushes a scaled pose and recurses in the virtual layout with converted
     * mouse coordinates; popPose in finally keeps the pose stack balanced even if drawing throws.
     */
    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        if (!virtualLayoutActive) {
            graphics.pose().pushPose()
            graphics.pose().scale(editorUiScale.toFloat(), editorUiScale.toFloat(), 1.0f)
            try {
                withVirtualLayout {
                    render(graphics, virtualCoordinate(mouseX), virtualCoordinate(mouseY), partialTick)
                }
            } finally {
                graphics.pose().popPose()
            }
            return
        }
        super.render(graphics, mouseX, mouseY, partialTick)
        graphics.fill(0, 0, width, height, COLOR_BACKGROUND)
        // Cleared before drawing, so hit areas always match this frame; detail buttons scrolled
        // fully out of view are never recorded and cannot be clicked.
        buttons.clear(); rows.clear()
        drawButton(graphics, "back", Rect(8, 7, 56, 18), inputUiText("combination", "button.back"), mouseX, mouseY)
        drawButton(graphics, "add", Rect(72, 7, 72, 18), inputUiText("combination", "button.add"), mouseX, mouseY)
        drawButton(graphics, "reload", Rect(152, 7, 56, 18), inputUiText("combination", "button.reload"), mouseX, mouseY)
        graphics.drawString(font, inputUiText("combination", "title"), 220, 12, COLOR_TEXT, false)
        // List width is 38% of the virtual width, at least 120 and at most width minus 220 (but
        // never below 120); width 400 gives 152, width 300 gives 120.
        val listWidth = (width * 0.38).toInt().coerceAtLeast(120).coerceAtMost((width - 220).coerceAtLeast(120))
        // The list starts under the toolbar at y 34 and leaves 24 px at the bottom for the status
        // line, with a minimum height of 80.
        listRect = Rect(8, 34, listWidth, (height - 58).coerceAtLeast(80))
        // Details fill the rest of the width after an 8 px gap and an 8 px right margin, but never
        // narrower than 96.
        detailsRect = Rect(listRect.right + 8, 34, (width - listRect.right - 16).coerceAtLeast(96), listRect.height)
        drawPanel(graphics, listRect)
        drawPanel(graphics, detailsRect)
        renderRuleList(graphics, mouseX, mouseY)
        renderDetails(graphics, mouseX, mouseY)
        graphics.drawString(font, status, 10, height - 17, if (statusOk) COLOR_OK else COLOR_ERROR, false)
        val count = inputUiText("combination", "count", asset.combinations.size)
        // The count is right-aligned by measuring its rendered width.
        graphics.drawString(font, count, width - font.width(count) - 10, height - 17, COLOR_MUTED, false)
        // Drawn last so the sidebar overlays both panels.
        GameplayTagSidebar.render(this, graphics, mouseX, mouseY, displayScale = editorUiScale)
    }

    /**
     * Saved rules come first and the draft last; addRule sets listScroll past the end, and the
     * clamp here brings it back to the last page, which shows the draft.
     */
    private fun renderRuleList(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        graphics.drawString(font, inputUiText("combination", "header.order"), listRect.x + 8, listRect.y + 8, COLOR_MUTED, false)
        val all = asset.combinations + listOfNotNull(pendingRule)
        // Rows that fit below the header; list height 300 gives (300 - 30) / 22 = 12, and at least
        // one row is always shown.
        val visible = ((listRect.height - 30) / ROW_HEIGHT).coerceAtLeast(1)
        // With 20 rules and 12 visible rows the scroll is clamped to 0..8, and to 0 when
        // everything fits.
        listScroll = listScroll.coerceIn(0, (all.size - visible).coerceAtLeast(0))
        all.drop(listScroll).take(visible).forEachIndexed { index, rule ->
            val row = Rect(listRect.x + 4, listRect.y + 24 + index * ROW_HEIGHT, listRect.width - 8, 20)
            rows.add(row to rule.id)
            val selected = rule.id == selectedId
            if (selected || row.contains(mouseX.toDouble(), mouseY.toDouble())) {
                graphics.fill(row.x, row.y, row.right, row.bottom, if (selected) COLOR_SELECTED else COLOR_HOVER)
            }
            // The draft shows the pending label instead of yes/no, but the text colour still
            // follows its enabled flag.
            val pending = pendingRule?.id == rule.id
            val state = if (pending) inputUiText("combination", "value.pending") else yesNo(rule.enabled)
            graphics.drawString(
                font,
                state,
                row.x + 4,
                row.y + 6,
                if (rule.enabled) COLOR_OK else COLOR_MUTED,
                false,
            )
            // The label starts at x + 30 after the state column and is cut with an ellipsis to fit
            // the row.
            graphics.drawString(font, fit(ruleLabel(rule), row.width - 34), row.x + 30, row.y + 6, COLOR_TEXT, false)
        }
    }

    /**
     * Lays out the selected rule's fields as a vertical stack that starts at contentTop minus
     * detailsScroll and is clipped to the content area; with no selection it returns before the
     * scissor is enabled.
     */
    private fun renderDetails(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val rule = selectedRule()
        graphics.drawString(font, inputUiText("combination", "details.title"), detailsRect.x + 8, detailsRect.y + 8, COLOR_TEXT, false)
        if (rule == null) {
            graphics.drawString(font, inputUiText("combination", "details.empty"), detailsRect.x + 8, detailsRect.y + 30, COLOR_MUTED, false)
            return
        }
        val contentTop = detailsRect.y + 24
        val contentBottom = detailsRect.bottom - 4
        // Scissor bounds are passed through InputMappingEditorDisplayScale with editorUiScale
        // instead of using the virtual values directly.
        graphics.enableScissor(
            InputMappingEditorDisplayScale.scissorStart(detailsRect.x, editorUiScale),
            InputMappingEditorDisplayScale.scissorStart(contentTop, editorUiScale),
            InputMappingEditorDisplayScale.scissorEnd(detailsRect.right, editorUiScale),
            InputMappingEditorDisplayScale.scissorEnd(contentBottom, editorUiScale),
        )
        // Running top of the next element; most rows advance 23 px, an 18 px button plus a 5 px
        // gap.
        var y = contentTop + 2 - detailsScroll
        val x = detailsRect.x + 8
        val full = detailsRect.width - 16
        detailButton(graphics, "enabled", Rect(x, y, full, 18), inputUiText("combination", "field.enabled", yesNo(rule.enabled)), mouseX, mouseY, contentTop, contentBottom)
        y += 23
        // The two side-by-side buttons split the width exactly: full 201 gives 98 and 99 with a 4
        // px gap.
        val half = (full - 4) / 2
        detailButton(graphics, "ordered", Rect(x, y, half, 18), inputUiText("combination", "field.order", if (rule.ordered) inputUiText("combination", "value.ordered") else inputUiText("combination", "value.any")), mouseX, mouseY, contentTop, contentBottom)
        detailButton(graphics, "held", Rect(x + half + 4, y, full - half - 4, 18), inputUiText("combination", "field.previous_held", yesNo(rule.requirePreviousHeld)), mouseX, mouseY, contentTop, contentBottom)
        y += 23
        detailButton(graphics, "consume", Rect(x, y, full, 18), inputUiText("combination", "field.consume", yesNo(rule.consumeFinalInput)), mouseX, mouseY, contentTop, contentBottom)
        y += 23

        graphics.drawString(font, inputUiText("combination", "field.max_interval"), x, y + 5, COLOR_MUTED, false)
        y += 17
        detailButton(graphics, "time_minus", Rect(x, y, 36, 18), "-", mouseX, mouseY, contentTop, contentBottom)
        // Two decimals match the 0.05 s step of the plus and minus buttons.
        graphics.drawCenteredString(font, inputUiText("combination", "value.seconds", "%.2f".format(rule.maxIntervalSeconds)), x + full / 2, y + 5, COLOR_TEXT)
        detailButton(graphics, "time_plus", Rect(x + full - 36, y, 36, 18), "+", mouseX, mouseY, contentTop, contentBottom)
        y += 23
        detailButton(graphics, "priority_minus", Rect(x, y, 36, 18), "-", mouseX, mouseY, contentTop, contentBottom)
        graphics.drawCenteredString(font, inputUiText("combination", "value.priority", rule.priority), x + full / 2, y + 5, COLOR_TEXT)
        detailButton(graphics, "priority_plus", Rect(x + full - 36, y, 36, 18), "+", mouseX, mouseY, contentTop, contentBottom)
        y += 23

        detailButton(graphics, "output", Rect(x, y, full, 18), inputUiText("combination", "field.output", rule.outputTag.ifBlank { inputUiText("combination", "value.unset") }), mouseX, mouseY, contentTop, contentBottom)
        y += 23
        detailButton(
            graphics,
            "cancel_tags",
            Rect(x, y, full, 18),
            inputUiText(
                "combination",
                "field.cancel_tags",
                rule.cancelTags.takeIf { it.isNotEmpty() }?.joinToString(",")
                    ?: inputUiText("combination", "value.none"),
            ),
            mouseX,
            mouseY,
            contentTop,
            contentBottom,
        )
        y += 27

        graphics.drawString(font, inputUiText("combination", "field.steps"), x, y, COLOR_MUTED, false)
        y += 14
        // Step buttons are keyed with their index, which mouseClicked reads back from the text
        // after the last underscore.
        rule.inputTags.forEachIndexed { index, tag ->
            val rowWidth = (full - 42).coerceAtLeast(40)
            detailButton(
                graphics,
                "step_tag_$index",
                Rect(x, y, rowWidth, 18),
                inputUiText("combination", "value.step", index + 1, tag.ifBlank { inputUiText("combination", "value.unset") }),
                mouseX,
                mouseY,
                contentTop,
                contentBottom,
            )
            detailButton(graphics, "step_delete_$index", Rect(x + rowWidth + 4, y, 38, 18), inputUiText("combination", "button.delete"), mouseX, mouseY, contentTop, contentBottom)
            y += 22
        }
        detailButton(graphics, "step_add", Rect(x, y, full, 18), inputUiText("combination", "button.add_step"), mouseX, mouseY, contentTop, contentBottom)
        y += 25

        // The draft gets create and cancel buttons; a saved rule gets one delete button whose
        // label changes once it is armed.
        if (pendingRule?.id == rule.id) {
            detailButton(graphics, "create", Rect(x, y, half, 18), inputUiText("combination", "button.create"), mouseX, mouseY, contentTop, contentBottom)
            detailButton(graphics, "cancel_new", Rect(x + half + 4, y, full - half - 4, 18), inputUiText("combination", "button.cancel_new"), mouseX, mouseY, contentTop, contentBottom)
        } else {
            val label = if (confirmDeleteId == rule.id) inputUiText("combination", "button.confirm_delete") else inputUiText("combination", "button.delete")
            detailButton(graphics, "delete", Rect(x, y, full, 18), label, mouseX, mouseY, contentTop, contentBottom)
        }
        // Adding detailsScroll back gives the unscrolled content height; final y 400, contentTop
        // 58 and scroll 30 give 394, so with 200 px visible the scroll is clamped to 0..194.
        val contentHeight = y + 22 - contentTop + detailsScroll
        val visibleHeight = contentBottom - contentTop
        detailsScroll = detailsScroll.coerceIn(0, (contentHeight - visibleHeight).coerceAtLeast(0))
        // Every path that enabled the scissor reaches this disable; the empty-selection return
        // happens before enabling.
        graphics.disableScissor()
    }

    /**
     * The sidebar gets first claim, then list rows, then recorded buttons; a row click selects
     * that rule, disarms delete and resets the details scroll.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!virtualLayoutActive) {
            return withVirtualLayout {
                mouseClicked(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button)
            }
        }
        if (GameplayTagSidebar.mouseClicked(this, mouseX, mouseY, button)) return true
        rows.firstOrNull { it.first.contains(mouseX, mouseY) }?.let {
            selectedId = it.second
            confirmDeleteId = null
            detailsScroll = 0
            return true
        }
        // LinkedHashMap keeps drawing order, so if rectangles overlap, the one drawn first wins,
        // starting with the toolbar.
        buttons.entries.firstOrNull { it.value.contains(mouseX, mouseY) }?.key?.let { action ->
            when (action) {
                "back" -> onClose()
                "add" -> addRule()
                "reload" -> reload(true)
                "enabled" -> mutateSelected { it.copy(enabled = !it.enabled) }
                "ordered" -> mutateSelected { it.copy(ordered = !it.ordered) }
                "held" -> mutateSelected { it.copy(requirePreviousHeld = !it.requirePreviousHeld) }
                "consume" -> mutateSelected { it.copy(consumeFinalInput = !it.consumeFinalInput) }
                "time_minus" -> mutateSelected { it.copy(maxIntervalSeconds = (it.maxIntervalSeconds - 0.05).coerceAtLeast(0.0)) }
                "time_plus" -> mutateSelected { it.copy(maxIntervalSeconds = (it.maxIntervalSeconds + 0.05).coerceAtMost(10.0)) }
                "priority_minus" -> mutateSelected { it.copy(priority = it.priority - 1) }
                "priority_plus" -> mutateSelected { it.copy(priority = it.priority + 1) }
                "output" -> selectOutputTag()
                "cancel_tags" -> selectCancelTags()
                "step_add" -> addStep()
                "create" -> createPendingRule()
                "cancel_new" -> cancelPendingRule()
                "delete" -> deleteSelected()
                else -> when {
                    // "step_tag_3" and "step_delete_3" both give index 3 from the text after the
                    // last underscore.
                    action.startsWith("step_tag_") -> selectStepTag(action.substringAfterLast('_').toInt())
                    action.startsWith("step_delete_") -> deleteStep(action.substringAfterLast('_').toInt())
                }
            }
            // Any recorded button consumes the click, even if its action is not matched above.
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Each scroll notch moves the list one row and the details 18 px; the event is always
     * consumed.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (!virtualLayoutActive) {
            return withVirtualLayout {
                mouseScrolled(virtualCoordinate(mouseX), virtualCoordinate(mouseY), scrollX, scrollY)
            }
        }
        if (GameplayTagSidebar.mouseScrolled(this, mouseX, mouseY, scrollY)) return true
        // scrollY.toInt() truncates toward zero, so a fractional step below 1 (such as 0.5) does
        // not move either panel.
        if (listRect.contains(mouseX, mouseY)) listScroll = (listScroll - scrollY.toInt()).coerceAtLeast(0)
        if (detailsRect.contains(mouseX, mouseY)) detailsScroll = (detailsScroll - scrollY.toInt() * 18).coerceAtLeast(0)
        return true
    }

    /**
     * Keys carry no coordinates, so no virtual layout is needed; the sidebar sees keys first, so
     * keys it handles do not close the screen.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (GameplayTagSidebar.keyPressed(this, keyCode, modifiers)) return true
        if (keyCode == 256) { onClose(); return true }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * Typed characters only reach the base screen when the sidebar does not take them.
     */
    override fun charTyped(codePoint: Char, modifiers: Int): Boolean =
        GameplayTagSidebar.charTyped(this, codePoint) || super.charTyped(codePoint, modifiers)

    /**
     * The GUI scale is physical width over scaled width, for example 1920 / 480 = 4.0; coercing
     * the divisor to 1 avoids division by zero, and with no window the scale is 1.0.
     */
    private fun refreshEditorUiScale() {
        val window = minecraft?.window
        val guiScale = if (window == null) {
            1.0
        } else {
            window.width.toDouble() / window.guiScaledWidth.coerceAtLeast(1)
        }
        editorUiScale = InputMappingEditorDisplayScale.forGuiScale(guiScale)
    }

    /**
     * The Int overload truncates the converted value toward zero.
     */
    private fun virtualCoordinate(value: Int): Int =
        InputMappingEditorDisplayScale.toVirtual(value.toDouble(), editorUiScale).toInt()

    private fun virtualCoordinate(value: Double): Double =
        InputMappingEditorDisplayScale.toVirtual(value, editorUiScale)

    /**
     * For the block's duration width and height hold the virtual size, so layout code using them
     * works in scaled space; finally restores the real size even if the block throws, and nested
     * calls run the block directly.
     */
    private inline fun <T> withVirtualLayout(block: () -> T): T {
        if (virtualLayoutActive) return block()
        val actualWidth = width
        val actualHeight = height
        virtualLayoutActive = true
        width = InputMappingEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
        height = InputMappingEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
        return try {
            block()
        } finally {
            width = actualWidth
            height = actualHeight
            virtualLayoutActive = false
        }
    }

    /** 新建始终生成草稿，不向 asset 写空组合；用户完成步骤后再提交。 */
    private fun addRule() {
        // Only one draft may exist at a time.
        if (pendingRule != null) { showError(inputUiText("combination", "error.finish_new")); return }
        // Setting listScroll to the saved count overshoots on purpose; the render clamp then shows
        // the last page, which holds the draft.
        pendingRule = InputTagCombinationRule(); selectedId = pendingRule?.id; listScroll = asset.combinations.size
        confirmDeleteId = null
        detailsScroll = 0
        showOk(inputUiText("combination", "status.fill_new"))
    }

    /** 所有字段修改都经过同一个 transform/normalized/persist 路径。 */
    private fun mutateSelected(transform: (InputTagCombinationRule) -> InputTagCombinationRule) {
        val id = selectedId ?: return
        // When the draft is selected the edit stays in memory and nothing is written; return@let
        // falls through to the persist path when the draft exists but another rule is selected.
        pendingRule?.let {
            if (it.id != id) return@let
            pendingRule = transform(it).normalized()
            showOk(inputUiText("combination", "status.pending_updated"))
            return
        }
        // The whole asset is rewritten with only the matching rule transformed; if no rule has the
        // id, the unchanged asset is still persisted.
        persist(asset.copy(combinations = asset.combinations.map { if (it.id == id) transform(it).normalized() else it }),
            inputUiText("combination", "status.updated"))
    }

    private fun createPendingRule() {
        val pending = pendingRule ?: return
        // Creation needs the draft to be the selected rule.
        if (pending.id != selectedId) return
        // 创建前校验步骤数和输出标签。
        if (pending.inputTags.size < 2 || pending.inputTags.any(String::isBlank)) {
            showError(inputUiText("combination", "error.min_steps")); return
        }
        if (pending.outputTag.isBlank()) { showError(inputUiText("combination", "error.output_required")); return }
        // The draft is cleared only after a successful save, so a failed save keeps it for another
        // try.
        if (persist(asset.copy(combinations = asset.combinations + pending), inputUiText("combination", "status.created"))) {
            pendingRule = null; selectedId = pending.id
        }
    }

    private fun cancelPendingRule() {
        if (pendingRule == null) return
        // Selection falls back to the first saved rule, or to null when there are none.
        pendingRule = null; selectedId = asset.combinations.firstOrNull()?.id
        detailsScroll = 0
        showOk(inputUiText("combination", "status.new_cancelled"))
    }

    /** 删除需要两次确认。 */
    private fun deleteSelected() {
        val id = selectedId ?: return
        // The first click only arms deletion and shows the prompt in the error colour.
        if (confirmDeleteId != id) { confirmDeleteId = id; showError(inputUiText("combination", "error.confirm_delete")); return }
        val next = asset.copy(combinations = asset.combinations.filterNot { it.id == id })
        // After a successful delete the first remaining rule is selected; on failure the arm stays
        // set for that id.
        if (persist(next, inputUiText("combination", "status.deleted"))) { selectedId = next.combinations.firstOrNull()?.id; confirmDeleteId = null }
    }

    /** 输出必须是单个 GameplayTag。 */
    private fun selectOutputTag() =
        selectSingleTag(inputUiText("combination", "tag.output_title"), selectedRule()?.outputTag.orEmpty()) { tag ->
            mutateSelected { it.copy(outputTag = tag) }
        }

    /** 替换组合中的单个输入步骤。 */
    private fun selectStepTag(index: Int) =
        selectSingleTag(inputUiText("combination", "tag.step_title", index + 1), selectedRule()?.inputTags?.getOrNull(index).orEmpty()) { tag ->
            mutateSelected { rule -> rule.copy(inputTags = rule.inputTags.mapIndexed { i, old -> if (i == index) tag else old }) }
        }

    /**
     * Opens the picker with nothing preselected and appends the chosen tag as a new last step.
     */
    private fun addStep() = selectSingleTag(inputUiText("combination", "tag.add_title"), "") { tag ->
        mutateSelected { it.copy(inputTags = it.inputTags + tag) }
    }

    private fun deleteStep(index: Int) {
        val rule = selectedRule() ?: return
        // Refuses at two or fewer steps, keeping the minimum that createPendingRule demands.
        if (rule.inputTags.size <= 2) { showError(inputUiText("combination", "error.min_keep")); return }
        // Only the given index is removed; an out-of-range index leaves the list unchanged.
        mutateSelected { it.copy(inputTags = it.inputTags.filterIndexed { i, _ -> i != index }) }
    }

    /** 取消标签允许多选或为空。 */
    private fun selectCancelTags() {
        val rule = selectedRule() ?: return
        // The picked set is stored as it is, so an empty selection clears all cancel tags.
        GameplayTagSidebar.openSelection(this, inputUiText("combination", "tag.cancel_title"), rule.cancelTags) {
            selected -> mutateSelected { it.copy(cancelTags = selected) }
        }
    }

    private fun selectSingleTag(title: String, current: String, onSelected: (String) -> Unit) {
        // The current tag is preselected unless it is blank, which gives an empty set; the
        // callback accepts exactly one tag and reports an error for none or several.
        GameplayTagSidebar.openSelection(this, title, setOf(current).filterTo(linkedSetOf()) { it.isNotBlank() }) { selected ->
            selected.singleOrNull()?.let(onSelected) ?: showError(inputUiText("combination", "error.single_tag"))
        }
    }

    /** 重载先刷新标签池，再重载运行时映射。 */
    private fun reload(showStatus: Boolean) {
        // Every reload, including the one from init, drops the unsaved draft.
        pendingRule = null
        // Tags are reloaded before the runtime mapping.
        GameplayTagRegistry.reloadFromLocalPacks()
        // On failure the asset becomes an empty one, the selection is cleared, and the exception
        // message is shown when there is one.
        InputMappingRuntime.reload()
            .onSuccess {
                asset = it
                val current = selectedId
                // Keeps the current selection if that id still exists, otherwise picks the first
                // rule, or null.
                selectedId = current.takeIf { id -> it.combinations.any { rule -> rule.id == id } } ?: it.combinations.firstOrNull()?.id
                if (showStatus) showOk(inputUiText("combination", "status.reloaded"))
            }
            .onFailure { asset = InputMappingAsset(); selectedId = null; showError(it.message ?: inputUiText("combination", "status.reload_failed")) }
    }

    /** 写入并提交后重载运行时；任一步失败都返回 false。 */
    private fun persist(next: InputMappingAsset, success: String): Boolean = runCatching {
        // getOrThrow and require turn a failed write, an uncommitted result or a failed runtime
        // reload into an exception that runCatching catches.
        val committed = InputMappingAssetStorage().writeAndCommit(next).getOrThrow()
        require(committed.ok) { inputUiText("combination", "status.local_save_failed") }
        InputMappingRuntime.reload().getOrThrow()
        // The asset is replaced only after all three steps succeed; if the runtime reload fails,
        // the commit has already happened but the in-memory asset stays as it was.
        asset = next.normalized()
    }.fold({ showOk(success); true }, { showError(it.message ?: inputUiText("combination", "status.save_failed")); false })

    /**
     * The draft is preferred when its id matches the selection.
     */
    private fun selectedRule(): InputTagCombinationRule? =
        pendingRule?.takeIf { it.id == selectedId } ?: asset.combinations.firstOrNull { it.id == selectedId }

    /**
     * An ordered rule with steps a, b and output c reads "a → b ⇒ c"; unordered steps are joined
     * with " + " instead.
     */
    private fun ruleLabel(rule: InputTagCombinationRule): String {
        val joiner = if (rule.ordered) " → " else " + "
        val inputs = rule.inputTags.joinToString(joiner) { it.ifBlank { inputUiText("combination", "value.unset") } }
        val output = rule.outputTag.ifBlank { inputUiText("combination", "value.unset") }
        return "$inputs ⇒ $output"
    }

    // 共享渲染：绘制按钮和面板
    private fun drawPanel(graphics: GuiGraphics, rect: Rect) {
        // Filling the border colour first and then a 1 px inset leaves a one-pixel frame.
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, COLOR_PANEL_BORDER)
        graphics.fill(rect.x + 1, rect.y + 1, rect.right - 1, rect.bottom - 1, COLOR_PANEL)
    }

    private fun detailButton(
        graphics: GuiGraphics,
        id: String,
        rect: Rect,
        text: String,
        mouseX: Int,
        mouseY: Int,
        top: Int,
        bottom: Int,
    ) {
        // Buttons lying wholly outside the top..bottom band are neither drawn nor recorded.
        if (rect.bottom <= top || rect.y >= bottom) return
        drawButton(graphics, id, rect, text, mouseX, mouseY)
    }

    private fun drawButton(graphics: GuiGraphics, id: String, rect: Rect, text: String, mouseX: Int, mouseY: Int) {
        // Registering under the id replaces any rectangle stored earlier in the same frame.
        buttons[id] = rect
        val hovered = rect.contains(mouseX.toDouble(), mouseY.toDouble())
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, if (hovered) COLOR_BUTTON_HOVER else COLOR_BUTTON)
        // Text is centred, and six pixels of padding are removed before it is fitted.
        graphics.drawCenteredString(font, fit(text, rect.width - 6), rect.x + rect.width / 2, rect.y + 5, COLOR_TEXT)
    }

    /**
     * Drops characters one at a time until the text plus an ellipsis fits, and returns an empty
     * string when even one character with the ellipsis is too wide.
     */
    private fun fit(text: String, maxWidth: Int): String {
        if (font.width(text) <= maxWidth) return text
        var result = text
        while (result.isNotEmpty() && font.width("$result…") > maxWidth) result = result.dropLast(1)
        return if (result.isEmpty()) "" else "$result…"
    }

    private fun yesNo(value: Boolean): String = inputUiText("combination", if (value) "value.yes" else "value.no")
    private fun showOk(message: String) { status = message; statusOk = true }
    private fun showError(message: String) { status = message; statusOk = false }

    /**
     * Containment is half-open: x 8 with width 56 covers 8 <= mouseX < 64, so rectangles that
     * touch do not both match.
     */
    private data class Rect(val x: Int, val y: Int, val width: Int, val height: Int) {
        val right: Int get() = x + width
        val bottom: Int get() = y + height
        fun contains(mouseX: Double, mouseY: Double): Boolean =
            mouseX >= x && mouseX < right && mouseY >= y && mouseY < bottom
    }

    private companion object {
        /**
         * A 20 px list row plus a 2 px gap.
         */
        const val ROW_HEIGHT = 22
        val COLOR_BACKGROUND = 0xFF202226.toInt()
        val COLOR_PANEL = 0xFF15181C.toInt()
        val COLOR_PANEL_BORDER = 0xFF555B66.toInt()
        val COLOR_BUTTON = 0xFF343941.toInt()
        val COLOR_BUTTON_HOVER = 0xFF46505C.toInt()
        val COLOR_SELECTED = 0xFF3B617E.toInt()
        val COLOR_HOVER = 0xFF2A3037.toInt()
        val COLOR_TEXT = 0xFFE6EAF0.toInt()
        val COLOR_MUTED = 0xFFAAB0BA.toInt()
        val COLOR_OK = 0xFF6FE59B.toInt()
        val COLOR_ERROR = 0xFFFF8A80.toInt()
    }
}
