/*
 * Draws the animation editor's left navigator panel: a tab header, then one of five lists
 * (skeleton bones, animation assets, actions, notifications or curves) chosen by the active tab.
 * `render` is the single entry point; it draws the frame and dispatches to one private list
 * renderer, which clamps that tab's scroll and returns it. All text, buttons, tooltips and text
 * fitting go through the `Host` callbacks, so the renderer keeps no state between frames. Scroll
 * values, collapse sets, filters and selection come in through the render state. Updated scroll
 * values go back out in an `AnimationEditorNavigatorRenderResult`.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.notification.asset.NotificationLibraryAuthoringPolicy
import cn.velvatec.notification.asset.NotificationLibrarySource
import net.minecraft.client.gui.GuiGraphics
import java.util.Locale

internal class AnimationEditorNavigatorRenderer(
    private val host: Host,
) {
    /**
     * Draws one frame and returns the scroll offsets to keep. Only the active tab's renderer runs,
     * so only that tab's scroll can change. The other four values are copied unchanged from
     * `state`. Each list renderer clamps its scroll to its current row count, so a stale or
     * negative offset comes back in range.
     */
    fun render(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        state: AnimationEditorNavigatorRenderState,
        actions: AnimationEditorNavigatorRenderActions,
    ): AnimationEditorNavigatorRenderResult {
        panel(graphics, rect)
        // The header strip is 13 pixels tall and starts at the content top. `renderConnectedTab`
        // then overlays it for the active tab.
        val content = AnimationEditorLayoutEngine.contentRect(rect, 18)
        graphics.fill(content.x, content.y, content.right, content.y + 13, 0xFF2D2D30.toInt())
        renderConnectedTab(graphics, rect, content, state.tab)

        // The `when` has no else branch, so adding a `NavigatorTab` entry requires a new branch
        // here and in `renderConnectedTab`.
        val nextResult = when (state.tab) {
            NavigatorTab.SKELETON -> {
                AnimationEditorNavigatorRenderResult(
                    skeletonScroll = renderSkeletonTree(graphics, content, mouseX, mouseY, document, state.collapsedBones, state.skeletonScroll, state.curveCopyMode),
                    assetScroll = state.assetScroll,
                    actionScroll = state.actionScroll,
                    notifyNameScroll = state.notifyNameScroll,
                    curveScroll = state.curveScroll,
                )
            }

            NavigatorTab.ASSETS -> {
                AnimationEditorNavigatorRenderResult(
                    skeletonScroll = state.skeletonScroll,
                    assetScroll = renderAssetBrowser(graphics, content, mouseX, mouseY, document, state.collapsedAssetGroups, state.assetScroll),
                    actionScroll = state.actionScroll,
                    notifyNameScroll = state.notifyNameScroll,
                    curveScroll = state.curveScroll,
                )
            }

            NavigatorTab.ACTIONS -> {
                AnimationEditorNavigatorRenderResult(
                    skeletonScroll = state.skeletonScroll,
                    assetScroll = state.assetScroll,
                    actionScroll = renderActionBrowser(graphics, content, mouseX, mouseY, state.actionRows, state.selectedActionId, state.actionScroll, actions),
                    notifyNameScroll = state.notifyNameScroll,
                    curveScroll = state.curveScroll,
                )
            }

            NavigatorTab.NOTIFIES -> {
                AnimationEditorNavigatorRenderResult(
                    skeletonScroll = state.skeletonScroll,
                    assetScroll = state.assetScroll,
                    actionScroll = state.actionScroll,
                    notifyNameScroll = renderAnimationNotifies(graphics, content, mouseX, mouseY, state.notificationItems, state.selectedNotificationId, state.notificationSourceFilter, state.notificationTypeFilter, state.notifyNameScroll, actions),
                    curveScroll = state.curveScroll,
                )
            }

            NavigatorTab.CURVES -> {
                AnimationEditorNavigatorRenderResult(
                    skeletonScroll = state.skeletonScroll,
                    assetScroll = state.assetScroll,
                    actionScroll = state.actionScroll,
                    notifyNameScroll = state.notifyNameScroll,
                    curveScroll = renderCurveList(graphics, content, mouseX, mouseY, document, state.curveScroll),
                )
            }
        }
        return nextResult
    }

    private fun renderConnectedTab(guiGraphics: GuiGraphics, rect: Rect, content: Rect, tab: NavigatorTab) {
        // Position of the active tab in the header strip; the curves tab draws no connector.
        val visualIndex = when (tab) {
            NavigatorTab.ASSETS -> 0
            NavigatorTab.ACTIONS -> 1
            NavigatorTab.SKELETON -> 2
            NavigatorTab.NOTIFIES -> 3
            NavigatorTab.CURVES -> return
        }
        val gap = 2
        // Four tabs share the width minus five 2-pixel gaps, with a floor of 28. For example, a
        // 200-wide panel gives (200 - 10) / 4 = 47, and index 3 starts at rect.x + 2 + 3 * 49 =
        // rect.x + 149.
        val tabWidth = ((rect.width - gap * 5).coerceAtLeast(1) / 4).coerceAtLeast(28)
        val x = rect.x + gap + visualIndex * (tabWidth + gap)
        // Clamps the tab's right edge to stay 2 pixels inside the panel when the 28-pixel floor
        // would overflow a narrow panel.
        val right = (x + tabWidth).coerceAtMost(rect.right - gap)
        // The tab extends 2 pixels below content.y, so it overlaps the header strip drawn in
        // `render` and reads as one piece with it.
        val bottom = content.y + 2
        guiGraphics.fill(x, rect.y + 2, right, bottom, 0xFF2D2D30.toInt())
        // Draws 1-pixel top, left and right edges. There is no bottom edge, which leaves the tab
        // open toward the strip.
        guiGraphics.fill(x, rect.y + 2, right, rect.y + 3, 0xFF3A3A3D.toInt())
        guiGraphics.fill(x, rect.y + 2, x + 1, bottom, 0xFF3A3A3D.toInt())
        guiGraphics.fill(right - 1, rect.y + 2, right, bottom, 0xFF3A3A3D.toInt())
    }

    private fun renderActionBrowser(
        guiGraphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        rows: List<AnimationEditorActionBrowserRow>,
        selectedId: String?,
        scroll: Int,
        actions: AnimationEditorNavigatorRenderActions,
    ): Int {
        // `tinyButton` returns an x coordinate, which is used as the start of the second button,
        // so the two buttons sit side by side.
        val x = host.tinyButton(guiGraphics, rect.x + 8, rect.y + 15, aeText("action.create"), mouseX, mouseY, true, aeText("action.create.tooltip"), actions.createAction)
        host.tinyButton(guiGraphics, x, rect.y + 15, aeText("action.category.create"), mouseX, mouseY, true, aeText("action.category.create.tooltip"), actions.createActionCategory)
        val list = AnimationEditorNavigatorLayout.list(rect, NavigatorTab.ACTIONS)
        // An empty list shows a hint and returns 0, which also resets any stored scroll.
        if (rows.isEmpty()) {
            host.drawUiString(guiGraphics, aeText("action.empty"), rect.x + 8, list.rowY(0), 0xFF9AA0AA.toInt(), false)
            return 0
        }
        // The upper bound comes from `list.maxScroll`, so removing rows pulls the offset back into
        // range.
        val safeScroll = scroll.coerceIn(0, list.maxScroll(rows.size))
        guiGraphics.enableScissor(list.rect.x, list.rect.y, list.rect.right, list.rect.bottom)
        // Unlike the other lists, every row is iterated. Row y is offset by the scroll, so rows
        // above the view get y values above the list top. The clip check on the next line skips
        // any row wholly outside the list rect, and the scissor trims partly visible ones.
        rows.forEachIndexed { index, row ->
            val y = list.rowY(index - safeScroll)
            if (y + list.rowHeight <= list.rect.y || y >= list.rect.bottom) return@forEachIndexed
            // The row rect is inset 4 pixels on each side and is one pixel shorter than the row
            // pitch, leaving a 1-pixel gap between rows.
            val rowRect = Rect(list.rect.x + 4, y, list.rect.width - 8, list.rowHeight - 1)
            when (row) {
                is AnimationEditorActionBrowserRow.Category -> {
                    val hovered = rowRect.contains(mouseX, mouseY)
                    guiGraphics.fill(rowRect.x, rowRect.y, rowRect.right, rowRect.bottom, 0xFF2D2D30.toInt())
                    guiGraphics.fill(rowRect.x, rowRect.y, rowRect.x + 2, rowRect.bottom, 0xFF3A3A3D.toInt())
                    host.drawUiString(guiGraphics, if (row.expanded) "▼" else "▶", rowRect.x + 5, rowRect.y + 5, 0xFFA8A8A8.toInt(), false)
                    // The label is fitted to the row width minus the chevron column, with a floor
                    // of 8, so a very narrow panel still passes a positive width to `fitText`.
                    host.drawUiString(guiGraphics, host.fitText("${row.label}  (${row.actionCount})", (rowRect.width - 26).coerceAtLeast(8)), rowRect.x + 18, rowRect.y + 5, 0xFFD7D7D7.toInt(), false)
                    if (hovered) {
                        host.setTooltip(if (row.editable) aeText("navigator.group_tooltip.editable") else aeText("navigator.group_tooltip.readonly"))
                    }
                }
                is AnimationEditorActionBrowserRow.Action -> {
                    val item = row.item
                    val selected = item.id == selectedId
                    val hovered = rowRect.contains(mouseX, mouseY)
                    // Selection wins over hover when choosing the background, and plain rows get
                    // no fill.
                    if (selected || hovered) {
                        guiGraphics.fill(rowRect.x, rowRect.y, rowRect.right, rowRect.bottom, if (selected) 0xFF50545A.toInt() else 0xFF34373B.toInt())
                    }
                    host.drawUiString(guiGraphics, host.fitText(item.id, (rowRect.width - 24).coerceAtLeast(8)), rowRect.x + 17, rowRect.y + 5, 0xFFE2E4E7.toInt(), false)
                    // The tooltip shows the full id, because the drawn id may have been shortened
                    // by `fitText`.
                    if (rowRect.contains(mouseX, mouseY)) {
                        host.setTooltip(item.id)
                    }
                }
            }
        }
        guiGraphics.disableScissor()
        return safeScroll
    }

    private fun renderSkeletonTree(
        guiGraphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        collapsedBones: Set<String>,
        scroll: Int,
        showAllBones: Boolean,
    ): Int {
        val list = AnimationEditorNavigatorLayout.list(rect, NavigatorTab.SKELETON)
        // When the flag is true, every bone is listed and `collapsedBones` is ignored. Otherwise,
        // rows under collapsed bones are left out.
        val rows = if (showAllBones) AnimationEditorNavigatorRows.allBones(document) else AnimationEditorNavigatorRows.bones(document, collapsedBones)
        if (rows.isEmpty()) {
            // A blank search query means the skeleton itself has no rows. Otherwise the filter
            // matched nothing, and a different hint is shown.
            val message = if (document.skeletonSearchQuery.isBlank()) aeText("navigator.skeleton.empty") else aeText("navigator.skeleton.no_match")
            host.drawUiString(guiGraphics, message, rect.x + 8, list.rowY(0), 0xFF6F6F6F.toInt(), false)
            return 0
        }

        val safeScroll = scroll.coerceIn(0, list.maxScroll(rows.size))
        guiGraphics.enableScissor(rect.x, list.clipTop, rect.right, list.clipBottom)

        // Only the visible slice is drawn. Rows `safeScroll` through `safeScroll + visibleRows -
        // 1` are taken, and `rowY(i)` is relative to the first visible row.
        rows.drop(safeScroll).take(list.visibleRows).forEachIndexed { i, row ->
            val y = list.rowY(i)
            val selected = row.name == document.selectedBone
            // The hover test includes both the top and bottom pixel of the row, inset 4 pixels
            // from each side of the panel.
            if (rect.x + 4 <= mouseX && mouseX <= rect.right - 4 && y <= mouseY && mouseY <= y + list.rowHeight) {
                host.setTooltip(skeletonBoneTooltip(document, row.name))
            }
            if (selected) {
                guiGraphics.fill(rect.x + 4, y - 2, rect.right - 4, y + list.rowHeight - 2, 0xFF555860.toInt())
            }
            // Indentation is 8 pixels per level, capped at depth 8 (64 pixels), so deep chains
            // stop shifting right. At depth 3 the indent is 24, and the name gets width - 34 - 24.
            val indent = row.depth.coerceAtMost(8) * 8
            // Leaf bones get an empty marker, and their name still starts at the same column as
            // their siblings.
            val marker = if (!row.hasChildren) "" else if (row.expanded) "▼" else "▶"
            host.drawUiString(guiGraphics, marker, rect.x + 8 + indent, y + 3, 0xFFA8A8A8.toInt(), false)
            host.drawUiString(guiGraphics, host.fitText(row.name, rect.width - 34 - indent), rect.x + 24 + indent, y + 3, 0xFFD7D7D7.toInt(), false)
        }

        guiGraphics.disableScissor()
        // The scrollbar is drawn after the scissor is disabled, so it is not clipped to the list
        // area.
        renderNavigatorScrollbar(guiGraphics, list, rows.size, safeScroll, mouseX, mouseY, aeText("navigator.bones"))
        return safeScroll
    }

    private fun renderAssetBrowser(
        guiGraphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        collapsedGroups: Set<String>,
        scroll: Int,
    ): Int {
        val list = AnimationEditorNavigatorLayout.list(rect, NavigatorTab.ASSETS)
        // The search label sits above the list. The search field itself is not drawn by this
        // class.
        val searchY = rect.y + 33
        host.drawUiString(guiGraphics, aeText("field.search"), rect.x + 8, searchY, 0xFFA8A8A8.toInt(), false)

        val rows = AnimationEditorNavigatorRows.assets(document, collapsedGroups)
        val safeScroll = scroll.coerceIn(0, list.maxScroll(rows.size))
        // Unlike the skeleton and curve lists, an empty result does not return early. The hint is
        // drawn inside the clip, and the scrollbar is still asked for with zero rows.
        guiGraphics.enableScissor(rect.x, list.clipTop, rect.right, list.clipBottom)

        if (rows.isEmpty()) {
            host.drawUiString(guiGraphics, host.fitText(aeText("navigator.assets.no_match"), rect.width - 16), rect.x + 8, list.rowY(0), 0xFF6F6F6F.toInt(), false)
        }

        rows.drop(safeScroll).take(list.visibleRows).forEachIndexed { i, row ->
            val y = list.rowY(i)
            when (row) {
                is AnimationEditorAssetBrowserRow.SourceGroup -> {
                    guiGraphics.fill(rect.x + 4, y - 2, rect.right - 4, y + list.rowHeight - 2, 0xFF2D2D30.toInt())
                    guiGraphics.fill(rect.x + 4, y - 2, rect.x + 6, y + list.rowHeight - 2, 0xFF3A3A3D.toInt())
                    host.drawUiString(guiGraphics, if (row.expanded) "▼" else "▶", rect.x + 10, y + 4, 0xFFA8A8A8.toInt(), false)
                    host.drawUiString(guiGraphics, host.fitText("${row.label}  (${row.animationCount})", rect.width - 34), rect.x + 24, y + 4, 0xFFD7D7D7.toInt(), false)
                }
                is AnimationEditorAssetBrowserRow.Animation -> {
                    val asset = row.asset
                    // Two different flags apply here. The selected asset gets the highlight and
                    // accent bar, and the currently loaded animation gets the trailing arrow. One
                    // row can carry both.
                    val selectedAsset = asset.animationName == document.selectedAssetName
                    val current = asset.animationName == document.currentAnimationName
                    if (rect.x + 4 <= mouseX && mouseX <= rect.right - 4 && y <= mouseY && mouseY <= y + list.rowHeight) {
                        host.setTooltip(assetBrowserTooltip(document, asset))
                    }
                    if (selectedAsset) {
                        guiGraphics.fill(rect.x + 4, y - 2, rect.right - 4, y + list.rowHeight - 2, 0xFF555860.toInt())
                    }
                    if (selectedAsset) {
                        // A 3-pixel accent bar on the left edge, drawn over the highlight.
                        guiGraphics.fill(rect.x + 4, y - 2, rect.x + 7, y + list.rowHeight - 2, 0xFFC5C7CA.toInt())
                    }
                    host.drawUiString(guiGraphics, host.fitText(asset.displayAnimationName(), rect.width - 36), rect.x + 12, y + 4, 0xFFD7D7D7.toInt(), false)
                    if (current) host.drawUiString(guiGraphics, "▶", rect.right - 18, y + 4, 0xFFD7D7D7.toInt(), false)
                }
                is AnimationEditorAssetBrowserRow.ReactionTable -> {
                    if (rect.x + 4 <= mouseX && mouseX <= rect.right - 4 && y <= mouseY && mouseY <= y + list.rowHeight) {
                        host.setTooltip(aeText("navigator.reaction_table_tooltip"))
                    }
                    host.drawUiString(guiGraphics, host.fitText(aeText("navigator.reaction_table_label", row.displayName), rect.width - 28), rect.x + 12, y + 4, 0xFFD7D7D7.toInt(), false)
                }
            }
        }
        guiGraphics.disableScissor()
        renderNavigatorScrollbar(guiGraphics, list, rows.size, safeScroll, mouseX, mouseY, aeText("navigator.assets"))
        return safeScroll
    }
    private fun renderAnimationNotifies(
        guiGraphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        items: List<AnimationEditorNotificationItem>,
        selectedId: String?,
        selectedSourceFilter: AnimationEditorNotificationSourceFilter,
        selectedTypeFilter: AnimationEditorNotificationTypeFilter,
        scroll: Int,
        actions: AnimationEditorNavigatorRenderActions,
    ): Int {
        host.drawUiString(guiGraphics, aeText("navigator.animation_notifies"), rect.x + 8, rect.y + 6, 0xFFD7D7D7.toInt(), false)
        val list = AnimationEditorNavigatorLayout.list(rect, NavigatorTab.NOTIFIES)
        host.drawUiString(guiGraphics, aeText("field.search"), rect.x + 8, rect.y + 32, 0xFFA8A8A8.toInt(), false)
        host.drawUiString(guiGraphics, aeText("field.source"), rect.x + 8, rect.y + 48, 0xFFA8A8A8.toInt(), false)
        // Builds a label for each source filter entry, wrapping the active one in brackets. The
        // map is reused on click to turn the clicked label back into its enum value.
        val sourceLabels = AnimationEditorNotificationSourceFilter.entries.associateWith { source ->
            val label = source.label
            if (source == selectedSourceFilter) "[$label]" else label
        }
        host.inlineButtonRow(guiGraphics, rect.x + 42, rect.y + 44, rect.width - 50, mouseX, mouseY, sourceLabels.values.toList()) { label ->
            sourceLabels.entries.find { it.value == label }?.let { (source, _) ->
                actions.setNotificationSourceFilter(source)
            }
        }
        host.drawUiString(guiGraphics, aeText("field.type"), rect.x + 8, rect.y + 68, 0xFFA8A8A8.toInt(), false)
        val typeLabels = AnimationEditorNotificationTypeFilter.entries.associateWith { type ->
            val label = type.label
            if (type == selectedTypeFilter) "[$label]" else label
        }
        host.inlineButtonRow(guiGraphics, rect.x + 42, rect.y + 64, rect.width - 50, mouseX, mouseY, typeLabels.values.toList()) { label ->
            typeLabels.entries.find { it.value == label }?.let { (type, _) ->
                actions.setNotificationTypeFilter(type)
            }
        }
        // The hint is drawn before the scissor, but the rows and scrollbar still run, so an empty
        // list still clamps the scroll to 0.
        if (items.isEmpty()) {
            host.drawUiString(guiGraphics, host.fitText(aeText("navigator.notifies.no_match"), rect.width - 16), rect.x + 8, list.rowY(0), 0xFF6F6F6F.toInt(), false)
        }
        val safeScroll = scroll.coerceIn(0, list.maxScroll(items.size))
        guiGraphics.enableScissor(rect.x, list.clipTop, rect.right, list.clipBottom)
        items.drop(safeScroll).take(list.visibleRows).forEachIndexed { index, item ->
            val y = list.rowY(index)
            val selected = selectedId == item.id
            if (selected) {
                guiGraphics.fill(rect.x + 4, y - 2, rect.right - 4, y + list.rowHeight - 2, 0xFF555860.toInt())
            }
            host.drawUiString(guiGraphics, item.type.symbol, rect.x + 8, y + 4, 0xFF7AA2F7.toInt(), false)

            // Row layout from left to right: the type symbol, then an optional marker for entries
            // whose source is `DEFAULT`, then "displayName | localId | type label".
            val labelStartX = rect.x + 8 + host.uiTextWidth(item.type.symbol) + 8
            var labelX = labelStartX
            if (item.source == NotificationLibrarySource.DEFAULT) {
                val defaultText = "默"
                host.drawUiString(guiGraphics, defaultText, labelX, y + 4, 0xFFA8A8A8.toInt(), false)
                labelX += host.uiTextWidth(defaultText) + 8
            }

            val availableWidth = (rect.right - 8 - labelX).coerceAtLeast(24)
            val separator = " | "
            val separatorWidth = host.uiTextWidth(separator)
            val typeText = item.type.label
            val typeWidth = host.uiTextWidth(typeText)
            // Width left for the two variable texts after both separators and the type label, with
            // a floor of 8.
            val remainingWidth = (availableWidth - separatorWidth * 2 - typeWidth).coerceAtLeast(8)
            // The local id may take up to two fifths of the remaining width, and the display name
            // gets whatever the fitted id leaves. For example, with availableWidth 200, separator
            // width 12 and type width 30, remaining is 146, the id cap is 58, and a 40-wide id
            // leaves 106 for the name.
            val localIdText = host.fitText(item.localId, (remainingWidth * 2 / 5).coerceAtLeast(4))
            val localIdWidth = host.uiTextWidth(localIdText)
            val displayNameMaxWidth = (remainingWidth - localIdWidth).coerceAtLeast(4)
            val displayNameText = host.fitText(item.displayName, displayNameMaxWidth)
            // Each segment advances x by its measured width, so the separators follow the fitted
            // texts exactly.
            var segmentX = labelX
            host.drawUiString(guiGraphics, displayNameText, segmentX, y + 4, 0xFFD7D7D7.toInt(), false)
            segmentX += host.uiTextWidth(displayNameText)
            host.drawUiString(guiGraphics, separator, segmentX, y + 4, 0xFFA8A8A8.toInt(), false)
            segmentX += separatorWidth
            host.drawUiString(guiGraphics, localIdText, segmentX, y + 4, 0xFFA8A8A8.toInt(), false)
            segmentX += localIdWidth
            host.drawUiString(guiGraphics, separator, segmentX, y + 4, 0xFFA8A8A8.toInt(), false)
            segmentX += separatorWidth
            host.drawUiString(guiGraphics, typeText, segmentX, y + 4, 0xFFA8A8A8.toInt(), false)

            // The hover area matches the highlight rect, and the tooltip repeats the full,
            // unfitted name and id.
            if (Rect(rect.x + 4, y - 2, rect.width - 8, list.rowHeight).contains(mouseX, mouseY)) {
                host.setTooltip("${item.displayName} · ${aeText("notification.internal_id", item.localId)} · ${item.type.label}")
            }
        }
        guiGraphics.disableScissor()
        renderNavigatorScrollbar(guiGraphics, list, items.size, safeScroll, mouseX, mouseY, aeText("navigator.notify_names"))
        // Picks the creation button's label key from the type filter. This `when` has no else
        // branch, so adding a type filter entry requires a case here.
        val newNotificationLabel = when (selectedTypeFilter) {
            AnimationEditorNotificationTypeFilter.WINDOW -> "navigator.new_window"
            AnimationEditorNotificationTypeFilter.MARKER -> "navigator.new_marker"
        }
        val newNotificationText = aeText(newNotificationLabel)
        val openLabel = aeText("command.open")
        // Builds the bottom button row. The create-default button only appears when the authoring
        // policy flag is on and the window filter is active. The open button is always last.
        val buttonLabels = buildList {
            add(newNotificationText)
            if (NotificationLibraryAuthoringPolicy.defaultWindowEditingEnabled &&
                selectedTypeFilter == AnimationEditorNotificationTypeFilter.WINDOW
            ) {
                add(aeText("navigator.create_default_notify"))
            }
            add(openLabel)
        }
        host.inlineButtonRow(guiGraphics, rect.x + 8, rect.bottom - 20, rect.width - 16, mouseX, mouseY, buttonLabels) { label ->
            when (label) {
                newNotificationText -> actions.createNotification()
                aeText("navigator.create_default_notify") -> actions.createDefaultNotification()
                else -> actions.openNotification()
            }
        }
        return safeScroll
    }

    private fun renderCurveList(guiGraphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int, document: AnimationEditorDocument, scroll: Int): Int {
        host.drawUiString(guiGraphics, aeText("navigator.curves"), rect.x + 8, rect.y + 6, 0xFFD7D7D7.toInt(), false)
        val list = AnimationEditorNavigatorLayout.list(rect, NavigatorTab.CURVES)
        host.drawUiString(guiGraphics, aeText("field.search"), rect.x + 8, rect.y + 24, 0xFFA8A8A8.toInt(), false)

        // An empty result returns early with 0, and the hint depends on whether a curve search is
        // active.
        val curves = document.filteredCurveItems()
        if (curves.isEmpty()) {
            val message = if (document.curveSearchQuery.isBlank()) aeText("navigator.curves.empty") else aeText("navigator.curves.no_match")
            host.drawUiString(guiGraphics, message, rect.x + 8, list.rowY(0), 0xFF6F6F6F.toInt(), false)
            return 0
        }

        val safeScroll = scroll.coerceIn(0, list.maxScroll(curves.size))
        guiGraphics.enableScissor(rect.x, list.clipTop, rect.right, list.clipBottom)

        curves.drop(safeScroll).take(list.visibleRows).forEachIndexed { i, item ->
            val y = list.rowY(i)
            // The absolute row index, not the visible-slice index, picks the swatch color, so a
            // curve keeps its color while the list scrolls.
            val index = safeScroll + i
            if (item.name == document.selectedCurveName) {
                guiGraphics.fill(rect.x + 4, y - 2, rect.right - 4, y + list.rowHeight - 2, 0xFF555860.toInt())
            }
            guiGraphics.fill(rect.x + 8, y + 5, rect.x + 20, y + 12, curveColor(index))
            host.drawUiString(guiGraphics, host.fitText(item.displayName, rect.width - 82), rect.x + 26, y + 3, 0xFFD7D7D7.toInt(), false)
            // The key count is drawn at a fixed offset from the right edge. The name is fitted to
            // width - 82 so it stays clear of this column.
            host.drawUiString(guiGraphics, item.keyCount.toString(), rect.right - 28, y + 3, 0xFFA8A8A8.toInt(), false)
        }

        guiGraphics.disableScissor()
        renderNavigatorScrollbar(guiGraphics, list, curves.size, safeScroll, mouseX, mouseY, aeText("navigator.curves"))
        return safeScroll
    }

    private fun renderNavigatorScrollbar(
        guiGraphics: GuiGraphics,
        list: NavigatorListLayout,
        rowCount: Int,
        scroll: Int,
        mouseX: Int,
        mouseY: Int,
        label: String,
    ) {
        // `compute` may return null, and then no track, thumb or tooltip is drawn.
        val scrollbar = AnimationEditorNavigatorScrollbar.compute(list, rowCount, scroll) ?: return
        guiGraphics.fill(scrollbar.track.x, scrollbar.track.y, scrollbar.track.right, scrollbar.track.bottom, 0x663A3A3D)
        guiGraphics.fill(scrollbar.thumb.x, scrollbar.thumb.y, scrollbar.thumb.right, scrollbar.thumb.bottom, 0xFFA8A8A8.toInt())
        if (scrollbar.track.contains(mouseX, mouseY)) {
            // The tooltip reports the list label, the first and last visible row numbers from the
            // scrollbar result, and the total row count.
            host.setTooltip(aeText("navigator.scrollbar", label, scrollbar.firstVisible, scrollbar.lastVisible, rowCount))
        }
    }

    /**
     * Callbacks supplied by the owning screen. Every drawn string, button, fitted text and tooltip
     * goes through them.
     */
    interface Host {
        fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean)
        /**
         * Returns an x coordinate. `renderActionBrowser` uses it as the start of the next button.
         */
        fun tinyButton(graphics: GuiGraphics, x: Int, y: Int, text: String, mouseX: Int, mouseY: Int, enabled: Boolean, tooltip: String, action: () -> Unit): Int
        /**
         * `onClick` receives the clicked label string, so callers map labels back to actions
         * themselves.
         */
        fun inlineButtonRow(graphics: GuiGraphics, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int, labels: List<String>, onClick: (String) -> Unit): Int
        fun fitText(value: String, maxWidth: Int): String
        fun uiTextWidth(text: String): Int
        fun setTooltip(value: String)
    }

    /**
     * Fills the whole navigator area, then draws a 1-pixel border on top.
     */
    private fun panel(guiGraphics: GuiGraphics, rect: Rect) {
        guiGraphics.fill(rect.x, rect.y, rect.right, rect.bottom, 0xFF252526.toInt())
        border(guiGraphics, rect, 0xFF3A3A3D.toInt())
    }

    /**
     * Four 1-pixel strips, drawn top, bottom, left, right, all inside the rect.
     */
    private fun border(guiGraphics: GuiGraphics, rect: Rect, color: Int) {
        guiGraphics.fill(rect.x, rect.y, rect.right, rect.y + 1, color)
        guiGraphics.fill(rect.x, rect.bottom - 1, rect.right, rect.bottom, color)
        guiGraphics.fill(rect.x, rect.y, rect.x + 1, rect.bottom, color)
        guiGraphics.fill(rect.right - 1, rect.y, rect.right, rect.bottom, color)
    }

    /**
     * Four tooltip lines: the bone name; its parent (the root value when `boneParentName` gives
     * null) and depth; the camera hint, which says the bone is the orbit target only when it
     * matches `previewOrbitBone`; and the filtered versus total bone count.
     */
    private fun skeletonBoneTooltip(document: AnimationEditorDocument, bone: String): String {
        return buildString {
            append(bone)
            append('\n')
            append(aeText("tooltip.parent")).append(": ").append(document.boneParentName(bone) ?: aeText("value.root"))
            append(" | ")
            append(aeText("tooltip.depth")).append(": ").append(document.boneDepth(bone))
            append('\n')
            append(aeText("tooltip.camera")).append(": ")
            append(if (document.previewOrbitBone == bone) aeText("tooltip.orbit_target") else aeText("tooltip.double_click_focus"))
            append('\n')
            append(aeText("tooltip.visible_bones", document.filteredBones.size, document.bones.size))
        }
    }

    /**
     * The tooltip body comes from `assetSummary`. The script line is added only when the script
     * key count or the managed notify name count is above zero. The last line is the model index
     * location.
     */
    private fun assetBrowserTooltip(document: AnimationEditorDocument, asset: AnimationEditorAsset): String {
        val summary = document.assetSummary(asset)
        return buildString {
            append(asset.displayAnimationName())
            append('\n')
            // The length goes through `formatFloat`, so 1.5 shows as "1.5", not "1.500".
            append(aeText("tooltip.asset.length_loop", formatFloat(summary.length), summary.loop.name))
            append('\n')
            append(aeText("tooltip.asset.rig", summary.boneCount, summary.curveCount, summary.trackCount))
            append('\n')
            append(aeText("tooltip.asset.events", summary.notifyCount, summary.notifyStateCount, summary.syncMarkerCount))
            if (summary.scriptKeyCount > 0 || summary.managedNotifyNameCount > 0) {
                append('\n')
                append(aeText("tooltip.asset.scripts", summary.scriptKeyCount, summary.managedNotifyNameCount))
            }
            append('\n')
            append(summary.modelIndex.location)
        }
    }

    /**
     * Maps each notify name source to its short label key. The `when` is exhaustive, so a new
     * source entry must be added here.
     */
    private fun notifyNameSourceShortLabel(item: AnimationEditorNotifyNameItem): String {
        return when (item.source) {
            AnimationEditorNotifyNameSource.CURRENT_SKELETON -> aeText("notify_source.short.current")
            AnimationEditorNotifyNameSource.COMPATIBLE_ASSET -> aeText("notify_source.short.compatible")
            AnimationEditorNotifyNameSource.OTHER_ASSET -> aeText("notify_source.short.external")
        }
    }

    /**
     * Tooltip lines: the name, then node type and reference count, then the source, with a
     * read-only suffix when the item is not editable.
     */
    private fun managedNotifyTooltip(item: AnimationEditorNotifyNameItem): String {
        return buildString {
            append(item.name).append('\n')
            append(item.nodeType.label)
            append(" | ")
            append(item.referenceCount)
            append(' ')
            append(aeText("tooltip.references"))
            append('\n')
            append(aeText("field.source")).append(": ").append(item.source.label)
            if (!item.isEditable) append(" (").append(aeText("value.read_only")).append(')')
        }
    }

    private fun curveColor(index: Int): Int {
        // The modulo wraps indexes past the palette size, so the colors repeat in order.
        return CURVE_COLORS[index % CURVE_COLORS.size]
    }

    /**
     * Formats to three decimals with `Locale.ROOT`, so the separator is always '.', which the
     * trims depend on. Trailing zeros are cut, then a trailing dot: 2.500 gives "2.5", 10.000
     * gives "10." and then "10", and 0.000 gives "0." and then "0".
     */
    private fun formatFloat(value: Float): String = String.format(Locale.ROOT, "%.3f", value)
        .trimEnd('0')
        .trimEnd('.')
        .ifBlank { "0" }
}
