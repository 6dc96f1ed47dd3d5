/*
 * Draws the animation editor's right-hand inspector panel. It fills and borders the panel, writes
 * the active tab's title, and then renders either the details for the current selection or the
 * preview-settings controls inside the content rect from AnimationEditorLayoutEngine. Details are
 * drawn with a scroll offset under a scissor clip, and a scrollbar is added when the estimated
 * content height is larger than the visible area. All text, button rows and clipping go through
 * the Host interface, and every click is passed as a lambda to
 * AnimationEditorInspectorRenderActions, so this class never changes the document itself. Most
 * captions are drawn 11 px above rects taken from AnimationEditorInspectorLayout and the
 * typed-field layout, so those layouts and this renderer have to agree on positions.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.tallenia.spark_core.animation.anim.AnimNotifyDescriptor
import cn.velvatec.particle.client.ParticleResourceCatalog
import net.minecraft.client.gui.GuiGraphics
import java.util.Locale

/**
 * Holds no state apart from the host. Each render call reads the document and the render state
 * once and draws a single frame.
 */
internal class AnimationEditorInspectorRenderer(
    private val host: Host
) {
    /**
     * Drawing services supplied by the owning screen. In this class, the Int returned by
     * inlineActionRow is used as the y of whatever is drawn below that row.
     */
    interface Host {
        fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean)
        fun tinyButton(
            graphics: GuiGraphics,
            x: Int,
            y: Int,
            text: String,
            mouseX: Int,
            mouseY: Int,
            enabled: Boolean,
            tooltip: String,
            action: () -> Unit
        ): Int

        /**
         * Draws one row of labelled buttons across the given width. Each pair is a caption and the
         * action to run when that button is clicked.
         */
        fun inlineActionRow(
            graphics: GuiGraphics,
            x: Int,
            y: Int,
            width: Int,
            mouseX: Int,
            mouseY: Int,
            actions: List<Pair<String, () -> Unit>>
        ): Int

        /**
         * Takes a rect while the scrolled details are being drawn and null once they are finished,
         * so the host knows which area is visible for its dynamic buttons.
         */
        fun setDynamicButtonClip(rect: Rect?)

        fun renderTabs(
            graphics: GuiGraphics,
            x: Int,
            y: Int,
            width: Int,
            labels: List<String>,
            selected: Int,
            mouseX: Int,
            mouseY: Int,
            onSelect: (Int) -> Unit
        )

        /**
         * Used throughout to shorten labels and values to a pixel width before they are drawn.
         */
        fun fitText(value: String, maxWidth: Int): String
    }

    /**
     * Entry point for one frame. The panel background and tab title are drawn first, and the
     * tab-specific content goes on top of them inside the inner content rect.
     */
    fun render(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        state: AnimationEditorInspectorRenderState,
        actions: AnimationEditorInspectorRenderActions
    ) {
        panel(graphics, rect)
        // Both this when and the one below cover every RightTopTab value, so a new tab needs a
        // case in each.
        val tabLabel = when (state.tab) {
            RightTopTab.DETAILS -> aeText("right_tab.details")
            RightTopTab.PREVIEW_SETTINGS -> aeText("right_tab.preview")
        }
        host.drawUiString(graphics, tabLabel, rect.x + 10, rect.y + 9, 0xFFD7D7D7.toInt(), false)
        val content = AnimationEditorLayoutEngine.contentRect(rect, 18)
        when (state.tab) {
            RightTopTab.DETAILS -> renderScrollableDetails(
                graphics,
                content,
                mouseX,
                mouseY,
                document,
                state.detailsFocus,
                state.detailsScroll,
                state.notificationDetails,
                state.actionTagRulesExpanded,
                actions
            )
            RightTopTab.PREVIEW_SETTINGS -> renderPreviewSettings(graphics, content, mouseX, mouseY, document, actions)
        }
    }

    private fun renderScrollableDetails(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        detailsFocus: DetailsFocus,
        detailsScroll: Int,
        notificationDetails: AnimationEditorNotificationDetails?,
        actionTagRulesExpanded: Boolean,
        actions: AnimationEditorInspectorRenderActions
    ) {
        // A negative stored scroll is treated as 0. Example: scroll 30 with rect y=100 and
        // height=200 gives scrolledRect y=70 and height=230, so the bottom edge stays at 300.
        val scroll = detailsScroll.coerceAtLeast(0)
        // Shift the content up by the scroll offset and grow it so the bottom stays in place.
        val scrolledRect = rect.copy(
            y = rect.y - scroll,
            height = rect.height + scroll
        )
        // The host clip and the GL scissor both use the unscrolled rect, so anything drawn at
        // scrolled positions above or below the visible area is cut off.
        host.setDynamicButtonClip(rect)
        graphics.enableScissor(rect.x, rect.y, rect.right, rect.bottom)
        // The finally block disables the scissor and clears the host clip even if renderDetails
        // throws. Without it, later UI drawing in the frame would stay clipped to this rect.
        try {
            renderDetails(
                graphics,
                scrolledRect,
                mouseX,
                mouseY,
                document,
                detailsFocus,
                notificationDetails,
                actionTagRulesExpanded,
                actions
            )
        } finally {
            graphics.disableScissor()
            host.setDynamicButtonClip(null)
        }
        // Drawn after clipping ends and placed against the unscrolled rect, so the scrollbar never
        // moves with the content. It receives the already clamped scroll.
        renderDetailsScrollbar(
            graphics,
            rect,
            document,
            detailsFocus,
            notificationDetails,
            actionTagRulesExpanded,
            scroll
        )
    }

    /**
     * Picks one view by a fixed priority: notification library focus, then asset focus, then a
     * multi-node selection, then a single node. With no node selected, the order is active action,
     * notify name item, track, bone, curve, asset, and finally the empty-selection message. Each
     * branch returns as soon as it has drawn.
     */
    private fun renderDetails(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        detailsFocus: DetailsFocus,
        notificationDetails: AnimationEditorNotificationDetails?,
        actionTagRulesExpanded: Boolean,
        actions: AnimationEditorInspectorRenderActions
    ) {
        if (detailsFocus == DetailsFocus.NOTIFICATION_LIBRARY) {
            // In library focus with no notification details, nothing is drawn at all, and no other
            // view is tried.
            val details = notificationDetails ?: return
            // A library template uses the catalog descriptor for the node's typed notify type
            // rather than the document's selected descriptor. It also hides per-instance fields
            // such as start time and track.
            renderNodeDetails(
                graphics,
                rect,
                mouseX,
                mouseY,
                document,
                details.node,
                actions,
                AnimationEditorNotifyCatalog.descriptor(details.node.typedNotifyType),
                libraryTemplate = true
            )
            return
        }
        if (detailsFocus == DetailsFocus.ASSET) {
            // If asset focus is set but no asset is selected, control falls through to the normal
            // selection branches below.
            document.selectedAsset()?.let {
                renderAssetDetails(graphics, rect, document, it)
                return
            }
        }
        val selectedNodes = document.selectedNodes()
        // Two or more selected nodes get the combined summary. Exactly one continues to
        // selectedNode(), and none reaches the run block.
        if (selectedNodes.size > 1) {
            renderMultiNodeDetails(graphics, rect, document, selectedNodes)
            return
        }
        // Every path inside this run block ends in a return from renderDetails, so the elvis never
        // produces a value, and renderNodeDetails below is reached only with a non-null node.
        val selected = document.selectedNode() ?: run {
            // An active action wins over any notify name, track, bone, curve or asset selection
            // whenever no node is selected.
            if (document.activeActionId != null) {
                renderActionDetails(graphics, rect, mouseX, mouseY, document, actionTagRulesExpanded, actions)
                return
            }
            document.selectedNotifyNameItem()?.let { item ->
                host.drawUiString(
                    graphics,
                    if (item.nodeType == AnimationEditorNodeType.SYNC_MARKER) aeText("node_type.sync_marker") else aeText("inspector.skeleton_notify"),
                    rect.x + 8,
                    rect.y + 6,
                    0xFFD7D7D7.toInt(),
                    false
                )
                // The name caption sits 11 px above the name field's y from the layout. The detail
                // rows start 36 px below that y, leaving room for the field itself.
                val nameY = AnimationEditorInspectorLayout.detailsNameY(rect)
                drawFieldLabel(graphics, aeText("field.name"), rect.x + 8, nameY - 11)
                var y = nameY + 36
                detailRow(graphics, aeText("field.refs"), item.referenceCount.toString(), rect.x + 8, y, rect.width - 16)
                y += 12
                detailRow(graphics, aeText("field.source"), item.source.label, rect.x + 8, y, rect.width - 16)
                y += 16
                host.drawUiString(graphics, host.fitText(aeText("hint.notify_name_actions"), rect.width - 16), rect.x + 8, y, 0xFFA8A8A8.toInt(), false)
                return
            }
            // A track view needs both a selected index and a resolvable name. If either is
            // missing, the code moves on to the bone check.
            document.selectedTrackIndex?.let { trackIndex ->
                document.selectedTrackName()?.let { trackName ->
                    host.drawUiString(graphics, aeText("inspector.notify_track"), rect.x + 8, rect.y + 6, 0xFFD7D7D7.toInt(), false)
                    val nameY = AnimationEditorInspectorLayout.detailsNameY(rect)
                    drawFieldLabel(graphics, aeText("field.name"), rect.x + 8, nameY - 11)
                    val nodeCount = document.nodes.count { it.trackIndex == trackIndex }
                    var y = nameY + 36
                    detailRow(graphics, aeText("field.index"), trackIndex.toString(), rect.x + 8, y, rect.width - 16)
                    y += 12
                    detailRow(graphics, aeText("field.nodes"), nodeCount.toString(), rect.x + 8, y, rect.width - 16)
                    y += 16
                    // The delete hint appears only when the track holds no nodes and at least two
                    // tracks exist. With a single track, the other hint is shown even if that
                    // track is empty.
                    val trackHint = if (nodeCount == 0 && document.trackNames.size > 1) aeText("hint.track_delete") else aeText("hint.track_must_empty")
                    host.drawUiString(graphics, host.fitText(trackHint, rect.width - 16), rect.x + 8, y, 0xFFA8A8A8.toInt(), false)
                    return
                }
            }
            document.selectedBone?.let { bone ->
                host.drawUiString(graphics, aeText("inspector.bone"), rect.x + 8, rect.y + 6, 0xFFD7D7D7.toInt(), false)
                var y = rect.y + 24
                detailRow(graphics, aeText("field.name"), bone, rect.x + 8, y, rect.width - 16)
                y += 12
                // indexOf returns -1 for a bone missing from the bone list, and the coercion turns
                // that into 0, so such a bone shows index 0.
                detailRow(graphics, aeText("field.index"), document.bones.indexOf(bone).coerceAtLeast(0).toString(), rect.x + 8, y, rect.width - 16)
                y += 12
                // The bone counts as animated only when the current animation has an entry for
                // that bone name.
                detailRow(
                    graphics,
                    aeText("field.anim"),
                    if (document.currentAnimation.bones.containsKey(bone)) aeText("inspector.bone.animated") else aeText("inspector.bone.not_animated"),
                    rect.x + 8,
                    y,
                    rect.width - 16
                )
                y += 16
                host.drawUiString(graphics, host.fitText(aeText("hint.skeleton_actions"), rect.width - 16), rect.x + 8, y, 0xFFA8A8A8.toInt(), false)
                return
            }
            document.selectedCurveItem()?.let { item ->
                host.drawUiString(graphics, aeText("inspector.animation_curve"), rect.x + 8, rect.y + 6, 0xFFD7D7D7.toInt(), false)
                var y = rect.y + 24
                detailRow(graphics, aeText("field.name"), item.name, rect.x + 8, y, rect.width - 16)
                y += 12
                detailRow(graphics, aeText("field.keys"), item.keyCount.toString(), rect.x + 8, y, rect.width - 16)
                y += 12
                // If hasKeys is true but a key time is null, 0 is shown in its place. Example:
                // first key 0.5 and last key 2 give "0.5s - 2s".
                val range = if (item.hasKeys) {
                    "${formatFloat(item.firstKeyTime ?: 0.0F)}s - ${formatFloat(item.lastKeyTime ?: 0.0F)}s"
                } else {
                    aeText("value.no_keys")
                }
                detailRow(graphics, aeText("field.range"), range, rect.x + 8, y, rect.width - 16)
                y += 16
                host.drawUiString(graphics, host.fitText(aeText("hint.curve_actions"), rect.width - 16), rect.x + 8, y, 0xFFA8A8A8.toInt(), false)
                return
            }
            // The asset view is reached here only when no other selection matched. The asset-focus
            // case was already handled at the top of the method.
            document.selectedAsset()?.let { asset ->
                renderAssetDetails(graphics, rect, document, asset)
                return
            }
            host.drawUiString(graphics, aeText("inspector.no_selection"), rect.x + 8, rect.y + 10, 0xFF6F6F6F.toInt(), false)
            host.drawUiString(
                graphics,
                host.fitText(aeText("inspector.no_selection.hint"), rect.width - 16),
                rect.x + 8,
                rect.y + 28,
                0xFFA8A8A8.toInt(),
                false
            )
            return
        }
        renderNodeDetails(graphics, rect, mouseX, mouseY, document, selected, actions)
    }

    /**
     * Draws the title, the summary rows, and the captions for the node's editable fields. Field
     * positions come from AnimationEditorInspectorLayout.nodeFields, which also takes
     * libraryTemplate into account, so the captions follow the same show and hide rules.
     */
    private fun renderNodeDetails(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        selected: AnimationEditorNotifyNode,
        actions: AnimationEditorInspectorRenderActions,
        descriptorOverride: AnimNotifyDescriptor? = null,
        libraryTemplate: Boolean = false
    ) {
        // An explicit override, used for library templates, takes precedence over the document's
        // descriptor for its selected node.
        val descriptor = descriptorOverride ?: document.selectedTypedDescriptor()
        val title = if (libraryTemplate) {
            aeText("inspector.notification_library_title", selected.name)
        } else {
            aeText("inspector.node_title", nodeSummaryName(selected, descriptor))
        }
        host.drawUiString(graphics, host.fitText(title, rect.width - 16), rect.x + 8, rect.y + 6, 0xFFD7D7D7.toInt(), false)
        renderNodeSummaryRows(graphics, rect, selected, descriptor, AnimationEditorInspectorLayout.nodeSummaryStartY(rect))
        val fields = inspectorNodeFields(rect, selected, descriptor, libraryTemplate)
        drawFieldLabel(graphics, aeText("field.name"), fields.name.x, fields.name.y - 11)
        // Templates have no start time, track or trigger weight, so those captions are drawn only
        // for real timeline nodes.
        if (!libraryTemplate) {
            drawFieldLabel(graphics, aeText("field.start_seconds"), fields.startSeconds.x, fields.startSeconds.y - 11)
            drawFieldLabel(graphics, aeText("field.track"), fields.track.x, fields.track.y - 11)
        }
        // Only NOTIFY_STATE nodes have a duration caption, because the other node types are single
        // points in time.
        if (selected.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
            drawFieldLabel(graphics, aeText("field.duration_seconds"), fields.durationSeconds.x, fields.durationSeconds.y - 11)
        }
        // Sync markers get neither a trigger caption nor any payload or typed-field controls.
        if (selected.nodeType != AnimationEditorNodeType.SYNC_MARKER) {
            if (!libraryTemplate) {
                drawFieldLabel(graphics, aeText("field.trigger"), fields.triggerWeight.x, fields.triggerWeight.y - 11)
            }
            // A raw payload editor replaces the typed controls even when a descriptor exists. The
            // caption depends on whether the node is a legacy script notify.
            if (selected.usesRawPayloadEditor) {
                drawFieldLabel(
                    graphics,
                    if (selected.isLegacyScriptNotify) aeText("field.raw_script") else aeText("field.class_payload"),
                    fields.payload.x,
                    fields.payload.y - 11
                )
            } else if (descriptor != null) {
                renderTypedNotifyFields(graphics, rect, mouseX, mouseY, selected, descriptor, actions, libraryTemplate)
            }
        }
    }

    /**
     * Goes through the controls produced by AnimationEditorTypedNotifyFieldLayout, drawing each
     * caption and, for BOOLEAN, ENUM and particle-picking TEXT fields, a row of option buttons.
     * Every click calls actions.updateTypedField with the schema field name and the chosen value.
     */
    private fun renderTypedNotifyFields(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        node: AnimationEditorNotifyNode,
        descriptor: AnimNotifyDescriptor,
        actions: AnimationEditorInspectorRenderActions,
        libraryTemplate: Boolean
    ) {
        val controls = AnimationEditorTypedNotifyFieldLayout.controls(rect, node, descriptor, libraryTemplate)
        for (control in controls) {
            drawFieldLabel(graphics, AnimationEditorNotifyI18n.fieldLabel(descriptor, control.schema), control.rect.x, control.labelY)
            if (control.kind == TypedNotifyFieldControlKind.VEC3) {
                // The X, Y and Z captions are picked by component index, so a VEC3 control with
                // more than three component rects would fail here with an index error. The offset
                // 9 + 2 places each caption 11 px above its box.
                control.componentRects.forEachIndexed { index, component ->
                    drawFieldLabel(graphics, listOf("X", "Y", "Z")[index], component.x, component.y - 9 - 2)
                }
            }
            when (control.kind) {
                TypedNotifyFieldControlKind.BOOLEAN -> {
                    // The stored value counts only if it really is a Boolean; otherwise the schema
                    // default applies, and then false. For example, a stored string "true" is
                    // ignored in favour of the default.
                    val value = node.typedFields[control.schema.name] as? Boolean
                        ?: (control.schema.defaultValue as? Boolean)
                        ?: false
                    // Two buttons are drawn, and the one matching the current value is shown in
                    // brackets. Clicking either writes that literal Boolean, even when it is
                    // already the current value.
                    host.inlineActionRow(
                        graphics,
                        control.rect.x,
                        control.rect.y,
                        control.rect.width,
                        mouseX,
                        mouseY,
                        listOf(
                            previewOptionLabel(aeText("common.on"), value) to {
                                actions.updateTypedField(control.schema.name, true)
                            },
                            previewOptionLabel(aeText("common.off"), !value) to {
                                actions.updateTypedField(control.schema.name, false)
                            }
                        )
                    )
                }
                TypedNotifyFieldControlKind.ENUM -> {
                    // The value is compared as text, and options match without regard to case. For
                    // example, a stored "fire" marks the option "FIRE" as active. If nothing is
                    // stored and there is no default, the empty string marks no option.
                    val value = node.typedFields[control.schema.name]?.toString()
                        ?: (control.schema.defaultValue?.toString())
                        ?: ""
                    host.inlineActionRow(
                        graphics,
                        control.rect.x,
                        control.rect.y,
                        control.rect.width,
                        mouseX,
                        mouseY,
                        control.schema.options.map { option ->
                            previewOptionLabel(
                                AnimationEditorNotifyI18n.enumOption(descriptor, control.schema, option),
                                option.equals(value, ignoreCase = true)
                            ) to {
                                actions.updateTypedField(control.schema.name, option)
                            }
                        }
                    )
                }
                // VEC3 and NUMBER fields get only the captions drawn above, with no buttons from
                // this method.
                TypedNotifyFieldControlKind.VEC3 -> Unit
                // A particle id is picked from the effects the packs hold.
                TypedNotifyFieldControlKind.TEXT -> if (control.schema.name == "particle_id" || control.schema.name == "effectId") {
                    val value = node.typedFields[control.schema.name]?.toString()
                    host.inlineActionRow(
                        graphics,
                        control.rect.x,
                        control.rect.y,
                        control.rect.width,
                        mouseX,
                        mouseY,
                        ParticleResourceCatalog.identifiers().map { id ->
                            previewOptionLabel(id, id == value) to { actions.updateTypedField(control.schema.name, id) }
                        }
                    )
                }
                TypedNotifyFieldControlKind.NUMBER -> Unit
            }
        }
        // Custom-field rows appear only for real nodes that report support for attack hitbox
        // custom fields. Their positions come from AnimationEditorCustomPayloadLayout.
        if (!libraryTemplate && node.supportsAttackHitboxCustomFields) {
            drawFieldLabel(graphics, aeText("field.custom_fields"), rect.x + 8, AnimationEditorCustomPayloadLayout.headerY(rect, node, descriptor))
            AnimationEditorCustomPayloadLayout.rows(rect, node, descriptor).forEach { row ->
                val fieldName = row.fieldName
                val actionsRect = row.actionsRect
                val buttonActions = buildList {
                    // Every row gets a "+" button, and only rows with a field name also get "-".
                    // The name is copied into a local val so that each lambda keeps its own row's
                    // value.
                    add("+" to { actions.addCustomField(fieldName) })
                    if (fieldName != null) add("-" to { actions.removeCustomField(fieldName) })
                }
                host.inlineActionRow(graphics, actionsRect.x, actionsRect.y, actionsRect.width, mouseX, mouseY, buttonActions)
            }
        }
    }

    /**
     * The local row() draws a label and value pair and moves down 12 px. It stops drawing once y
     * passes rect.bottom - 12. Example: a startY of rect.bottom - 20 draws one row, y becomes
     * bottom - 8, and every later row is skipped.
     */
    private fun renderNodeSummaryRows(
        graphics: GuiGraphics,
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimNotifyDescriptor?,
        startY: Int
    ) {
        var y = startY
        fun row(label: String, value: String) {
            if (y > rect.bottom - 12) return
            detailRow(graphics, label, value, rect.x + 8, y, rect.width - 16)
            y += 12
        }

        row(aeText("field.node_type"), nodeTypeSummary(node.nodeType))
        if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
            // A state node shows its start, end and duration together in one localized row, while
            // the other types show only their start time.
            row(aeText("field.time_range"), aeText("summary.time_range", timeLabel(node.startTime), timeLabel(node.endTime), durationLabel(node.duration)))
        } else {
            row(aeText("field.time"), timeLabel(node.startTime))
        }
        if (node.isTypedNotify && descriptor != null) {
            row(aeText("field.notify_type"), AnimationEditorNotifyI18n.descriptorName(descriptor))
        }
    }

    /**
     * The descriptor's localized name is preferred, and the generic node-type label is used only
     * when there is no descriptor.
     */
    private fun nodeSummaryName(
        node: AnimationEditorNotifyNode,
        descriptor: AnimNotifyDescriptor?
    ): String {
        return descriptor?.let { AnimationEditorNotifyI18n.descriptorName(it) }
            ?: nodeTypeSummary(node.nodeType)
    }

    private fun nodeTypeSummary(type: AnimationEditorNodeType): String {
        return when (type) {
            AnimationEditorNodeType.NOTIFY -> aeText("node_type.notify")
            AnimationEditorNodeType.NOTIFY_STATE -> aeText("node_type.notify_state")
            AnimationEditorNodeType.SYNC_MARKER -> aeText("node_type.sync_marker")
        }
    }

    private fun timeLabel(time: Float): String {
        return aeText("summary.time_seconds", formatFloat(time))
    }
    private fun durationLabel(duration: Float): String {
        return aeText("summary.duration_seconds", formatFloat(duration))
    }

    /**
     * Thumb size and position come from integer arithmetic. Example: rect height 200 and content
     * 400 give maxScroll 200, track 196 and thumb 200*196/400 = 98. A scroll of 100 then puts the
     * thumb at rect.y + 2 + 98*100/200 = rect.y + 51.
     */
    private fun renderDetailsScrollbar(
        graphics: GuiGraphics,
        rect: Rect,
        document: AnimationEditorDocument,
        detailsFocus: DetailsFocus,
        notificationDetails: AnimationEditorNotificationDetails?,
        actionTagRulesExpanded: Boolean,
        detailsScroll: Int
    ) {
        val contentHeight = detailsContentHeight(rect, document, detailsFocus, notificationDetails, actionTagRulesExpanded)
        val maxScroll = (contentHeight - rect.height).coerceAtLeast(0)
        // The early return also guards the division by maxScroll below. Once past it,
        // contentHeight is greater than rect.height, so the division by contentHeight is safe as
        // well.
        if (maxScroll <= 0) return
        // The track is 6 px wide and sits 2 px in from the right edge, with 2 px of inset at the
        // top and bottom.
        val trackX = rect.right - 6 - 2
        graphics.fill(trackX, rect.y + 2, trackX + 6, rect.bottom - 2, 0xAA202124.toInt())
        val trackHeight = (rect.height - 4).coerceAtLeast(1)
        // The thumb is at least 18 px tall but never taller than the track.
        val thumbHeight = (rect.height * trackHeight / contentHeight).coerceAtLeast(18).coerceAtMost(trackHeight)
        val thumbY = rect.y + 2 + ((trackHeight - thumbHeight) * detailsScroll.coerceIn(0, maxScroll) / maxScroll)
        graphics.fill(trackX + 1, thumbY, trackX + 6 - 1, thumbY + thumbHeight, 0xFFA8A8A8.toInt())
    }

    /**
     * Estimates the full height of the details content for the scrollbar. Only the library node,
     * action and single-node views are measured. Every other case returns rect.height, which makes
     * maxScroll 0, so no scrollbar is drawn.
     */
    private fun detailsContentHeight(
        rect: Rect,
        document: AnimationEditorDocument,
        detailsFocus: DetailsFocus,
        notificationDetails: AnimationEditorNotificationDetails?,
        actionTagRulesExpanded: Boolean
    ): Int {
        return when {
            detailsFocus == DetailsFocus.NOTIFICATION_LIBRARY -> {
                val node = notificationDetails?.node
                if (node != null) {
                    AnimationEditorInspectorLayout.nodeDetailsContentHeight(
                        rect,
                        node,
                        AnimationEditorNotifyCatalog.descriptor(node.typedNotifyType),
                        libraryTemplate = true
                    )
                } else {
                    rect.height
                }
            }
            // The action case applies only under SELECTION focus with no selected nodes, and its
            // height grows with the segment count and the expanded state of the tag rules.
            detailsFocus == DetailsFocus.SELECTION &&
                document.activeActionId != null &&
                document.selectedNodes().isEmpty() -> {
                AnimationEditorInspectorLayout.actionDetailsContentHeight(
                    rect,
                    document.actionSegments.size,
                    actionTagRulesExpanded
                )
            }
            detailsFocus != DetailsFocus.ASSET && document.selectedNodes().size == 1 -> {
                // If the single selected node cannot be resolved, the visible height is used, so
                // no scrollbar appears.
                val node = document.selectedNode() ?: return rect.height
                AnimationEditorInspectorLayout.nodeDetailsContentHeight(rect, node, document.selectedTypedDescriptor())
            }
            else -> rect.height
        }
    }

    /**
     * Draws the action header, the length row, one button row per segment, and then the
     * root-motion and tag-rule sections. Those two sections take their y positions from the
     * layout, based on segment count, and not from the running y used here.
     */
    private fun renderActionDetails(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        actionTagRulesExpanded: Boolean,
        actions: AnimationEditorInspectorRenderActions
    ) {
        host.drawUiString(graphics, aeText("inspector.action"), rect.x + 8, rect.y + 6, 0xFFD7D7D7.toInt(), false)
        var y = rect.y + 24
        host.drawUiString(graphics, aeText("field.name"), rect.x + 8, y + 3, 0xFFA8A8A8.toInt(), false)
        y += 12
        detailRow(graphics, aeText("field.length"), formatFloat(document.timelineLength) + "s", rect.x + 8, y, rect.width - 16)
        y += 18
        host.drawUiString(graphics, aeText("action.segment_list"), rect.x + 8, y, 0xFFA8A8A8.toInt(), false)
        y += 12
        // The segments are sorted into a copy by start time, so the numbers shown follow time
        // order and not the stored order.
        val segments = document.actionSegments.sortedBy { it.startTime }
        if (segments.isEmpty()) {
            host.drawUiString(graphics, aeText("action.segment_empty"), rect.x + 8, y + 3, 0xFFA8A8A8.toInt(), false)
        } else {
            segments.forEachIndexed { index, segment ->
                val duration = document.actionSegmentDuration(segment)
                val selected = segment.id == document.selectedActionSegmentId
                val modeLabel = if (selected) "✓ " else ""
                // Example: index 0, name "Slash", start 0.5, duration 0.25 and speed 1.0 give "1.
                // Slash  0.5-0.75s  x1". A checkmark prefix is added when that segment is
                // selected.
                val label = modeLabel +
                    "${index + 1}. ${document.actionSegmentDisplayName(segment)}  " +
                    "${formatFloat(segment.startTime.toFloat())}-${formatFloat(segment.startTime.toFloat() + duration)}s  " +
                    "x${formatFloat(segment.speedMultiplier.toFloat())}"
                // Each row returns the y for the next one. The label selects the segment, and the
                // two extra buttons change its speed by -0.1 or +0.1.
                y = host.inlineActionRow(
                    graphics,
                    rect.x + 8,
                    y,
                    rect.width - 16,
                    mouseX,
                    mouseY,
                    listOf(
                        host.fitText(label, rect.width - 86) to { actions.selectActionSegment(segment.id) },
                        "－" to { actions.nudgeActionSegmentSpeed(segment.id, -0.1) },
                        "＋" to { actions.nudgeActionSegmentSpeed(segment.id, 0.1) }
                    )
                )
            }
        }

        renderActionRootMotionDetails(graphics, rect, mouseX, mouseY, document, actions)
        renderActionTagRuleDetails(graphics, rect, mouseX, mouseY, document, actionTagRulesExpanded, actions)
    }

    /**
     * Draws the blend and root-motion captions and toggle rows at positions from
     * actionRootMotionFields. Each toggle sends a full copy of the config with a single flag
     * flipped.
     */
    private fun renderActionRootMotionDetails(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        actions: AnimationEditorInspectorRenderActions
    ) {
        val config = document.actionRootMotion
        val layout = AnimationEditorInspectorLayout.actionRootMotionFields(rect, document.actionSegments.size)
        host.drawUiString(graphics, aeText("action.blend"), rect.x + 8, layout.blendTitleY, 0xFFD7D7D7.toInt(), false)
        drawFieldLabel(graphics, aeText("action.enter_time"), layout.enterTime.x, layout.enterTime.y - 11)
        drawFieldLabel(graphics, aeText("action.exit_time"), layout.exitTime.x, layout.exitTime.y - 11)

        host.drawUiString(graphics, aeText("action.root_motion"), rect.x + 8, layout.sectionTitleY, 0xFFD7D7D7.toInt(), false)
        host.inlineActionRow(
            graphics,
            rect.x + 8,
            layout.enabledY,
            rect.width - 16,
            mouseX,
            mouseY,
            listOf(
                aeText("action.root_motion_enabled", onOff(config.enabled)) to {
                    // The lambdas capture the config read for this frame, so a click flips the
                    // value the user saw rendered.
                    actions.updateActionRootMotion(config.copy(enabled = !config.enabled))
                }
            )
        )
        // Each axis button flips one flag in a copy of the axis mask and leaves the other three
        // flags as they are.
        val axes = config.axisMask
        host.inlineActionRow(
            graphics,
            rect.x + 8,
            layout.axesY,
            rect.width - 16,
            mouseX,
            mouseY,
            listOf(
                "X ${onOff(axes.x)}" to {
                    actions.updateActionRootMotion(config.copy(axisMask = axes.copy(x = !axes.x)))
                },
                "Y ${onOff(axes.y)}" to {
                    actions.updateActionRootMotion(config.copy(axisMask = axes.copy(y = !axes.y)))
                },
                "Z ${onOff(axes.z)}" to {
                    actions.updateActionRootMotion(config.copy(axisMask = axes.copy(z = !axes.z)))
                },
                "Yaw ${onOff(axes.yaw)}" to {
                    actions.updateActionRootMotion(config.copy(axisMask = axes.copy(yaw = !axes.yaw)))
                }
            )
        )
        drawFieldLabel(graphics, aeText("action.root_motion_weight"), layout.weight.x, layout.weight.y - 11)
        drawFieldLabel(graphics, aeText("action.root_yaw_scale"), layout.yawScale.x, layout.yawScale.y - 11)
        drawFieldLabel(graphics, aeText("action.vanilla_movement_retention"), layout.vanillaRetention.x, layout.vanillaRetention.y - 11)
        drawFieldLabel(graphics, aeText("action.root_bone"), layout.rootBone.x, layout.rootBone.y - 11)
    }

    /**
     * The expand or collapse row is always drawn. The rule captions and the interruptible toggle
     * appear only when the section is expanded, at positions from actionTagRuleFields.
     */
    private fun renderActionTagRuleDetails(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        expanded: Boolean,
        actions: AnimationEditorInspectorRenderActions
    ) {
        val layout = AnimationEditorInspectorLayout.actionTagRuleFields(rect, document.actionSegments.size)
        host.inlineActionRow(
            graphics,
            rect.x + 8,
            layout.toggleY,
            rect.width - 16,
            mouseX,
            mouseY,
            listOf(
                (if (expanded) aeText("action.tag_rules.collapse") else aeText("action.tag_rules.expand")) to {
                    actions.setActionTagRulesExpanded(!expanded)
                }
            )
        )
        // When collapsed, nothing else is drawn, and that matches the smaller height reported for
        // this state.
        if (!expanded) return

        drawFieldLabel(graphics, aeText("action.tag.identity"), layout.identity.x, layout.identity.y - 11)
        drawFieldLabel(graphics, aeText("action.tag.activation_all"), layout.activationAll.x, layout.activationAll.y - 11)
        drawFieldLabel(graphics, aeText("action.tag.activation_any"), layout.activationAny.x, layout.activationAny.y - 11)
        drawFieldLabel(graphics, aeText("action.tag.activation_none"), layout.activationNone.x, layout.activationNone.y - 11)
        drawFieldLabel(graphics, aeText("action.tag.granted"), layout.granted.x, layout.granted.y - 11)
        drawFieldLabel(graphics, aeText("action.tag.blocked"), layout.blocked.x, layout.blocked.y - 11)
        drawFieldLabel(graphics, aeText("action.tag.cancelled"), layout.cancelled.x, layout.cancelled.y - 11)
        drawFieldLabel(graphics, aeText("action.tag.interrupters"), layout.interrupters.x, layout.interrupters.y - 11)
        // The interruptible button passes actions.toggleActionInterruptible directly as its click
        // handler, and the row shows the current yes or no value.
        host.inlineActionRow(
            graphics,
            rect.x + 8,
            layout.interruptibleY,
            rect.width - 16,
            mouseX,
            mouseY,
            listOf(
                aeText("action.tag.interruptible", if (document.actionTagRules.execution.interruptible) aeText("value.yes") else aeText("value.no")) to actions.toggleActionInterruptible
            )
        )
        host.drawUiString(graphics, aeText("action.tag.section_rules"), rect.x + 8, layout.sectionTitleY, 0xFFD7D7D7.toInt(), false)
        drawFieldLabel(graphics, aeText("action.tag.section_name"), layout.sectionName.x, layout.sectionName.y - 11)
        drawFieldLabel(graphics, aeText("action.tag.section_all"), layout.sectionAll.x, layout.sectionAll.y - 11)
        drawFieldLabel(graphics, aeText("action.tag.section_any"), layout.sectionAny.x, layout.sectionAny.y - 11)
        drawFieldLabel(graphics, aeText("action.tag.section_none"), layout.sectionNone.x, layout.sectionNone.y - 11)
    }

    /**
     * Draws a fixed list of rows from document.assetSummary, each 12 px below the last. The length
     * row combines the formatted length with the name of the loop enum value.
     */
    private fun renderAssetDetails(
        graphics: GuiGraphics,
        rect: Rect,
        document: AnimationEditorDocument,
        asset: AnimationEditorAsset
    ) {
        val summary = document.assetSummary(asset)
        host.drawUiString(graphics, aeText("inspector.animation_asset"), rect.x + 8, rect.y + 6, 0xFFD7D7D7.toInt(), false)
        var y = rect.y + 24
        detailRow(graphics, aeText("field.name"), asset.displayAnimationName(), rect.x + 8, y, rect.width - 16)
        y += 12
        detailRow(graphics, aeText("field.model"), summary.modelIndex.toString(), rect.x + 8, y, rect.width - 16)
        y += 12
        detailRow(graphics, aeText("field.length"), "${formatFloat(summary.length)}s / ${summary.loop.name}", rect.x + 8, y, rect.width - 16)
        y += 12
        detailRow(graphics, aeText("field.rig"), aeText("summary.rig", summary.boneCount, summary.curveCount), rect.x + 8, y, rect.width - 16)
        y += 12
        detailRow(
            graphics,
            aeText("field.events"),
            aeText("summary.events", summary.notifyCount, summary.notifyStateCount, summary.syncMarkerCount),
            rect.x + 8,
            y,
            rect.width - 16
        )
        y += 12
        detailRow(graphics, aeText("field.tracks"), aeText("summary.tracks", summary.trackCount, summary.timelineKeyCount), rect.x + 8, y, rect.width - 16)
        y += 12
        detailRow(graphics, aeText("field.scripts"), aeText("summary.scripts", summary.scriptKeyCount, summary.managedNotifyNameCount), rect.x + 8, y, rect.width - 16)
        y += 16
        host.drawUiString(graphics, host.fitText(aeText("hint.asset_actions"), rect.width - 16), rect.x + 8, y, 0xFFA8A8A8.toInt(), false)
    }

    /**
     * Shows which values the selected nodes share. Each labelValue takes two lines, and the blocks
     * are placed 32 px apart. minOf and maxOf would throw on an empty list, but the caller passes
     * more than one node.
     */
    private fun renderMultiNodeDetails(
        graphics: GuiGraphics,
        rect: Rect,
        document: AnimationEditorDocument,
        nodes: List<AnimationEditorNotifyNode>
    ) {
        host.drawUiString(graphics, host.fitText(aeText("inspector.multi_nodes", nodes.size), rect.width - 16), rect.x + 8, rect.y + 10, 0xFFD7D7D7.toInt(), false)
        labelValue(graphics, aeText("field.types"), commonLabel(nodes.map { it.nodeType.label }), rect.x + 8, rect.y + 34, rect.width - 16)
        labelValue(graphics, aeText("field.tracks"), commonLabel(nodes.map { it.trackIndex.toString() }), rect.x + 8, rect.y + 66, rect.width - 16)
        val startMin = nodes.minOf { it.startTime }
        val startMax = nodes.maxOf { it.startTime }
        labelValue(graphics, aeText("field.start_range"), "${formatFloat(startMin)}s - ${formatFloat(startMax)}s", rect.x + 8, rect.y + 98, rect.width - 16)
        // Durations come only from NOTIFY_STATE nodes. If none are selected, the duration reads
        // "instant" rather than "none".
        val stateNodes = nodes.filter { it.nodeType == AnimationEditorNodeType.NOTIFY_STATE }
        labelValue(
            graphics,
            aeText("field.duration"),
            if (stateNodes.isEmpty()) aeText("value.instant") else commonLabel(stateNodes.map { formatFloat(it.duration) }),
            rect.x + 8,
            rect.y + 130,
            rect.width - 16
        )
        labelValue(graphics, aeText("field.trigger_weight"), commonLabel(nodes.map { formatFloat(it.triggerWeight) }), rect.x + 8, rect.y + 162, rect.width - 16)
        host.drawUiString(graphics, host.fitText(aeText("hint.multi_node_actions"), rect.width - 16), rect.x + 8, rect.y + 198, 0xFFA8A8A8.toInt(), false)
    }

    /**
     * Draws the preview controls from top to bottom, with each inlineActionRow returning the next
     * yy. The rows are: projection, three show flags, floor offset, camera speed with the
     * turntable toggle, and playback-speed presets. Active choices are shown in brackets.
     */
    private fun renderPreviewSettings(
        graphics: GuiGraphics,
        rect: Rect,
        mouseX: Int,
        mouseY: Int,
        document: AnimationEditorDocument,
        actions: AnimationEditorInspectorRenderActions
    ) {
        host.drawUiString(graphics, aeText("preview_settings.title"), rect.x + 8, rect.y + 10, 0xFFD7D7D7.toInt(), false)
        var yy = rect.y + 30
        host.drawUiString(graphics, aeText("preview_settings.view"), rect.x + 8, yy, 0xFFA8A8A8.toInt(), false)
        yy += 12
        yy = host.inlineActionRow(
            graphics,
            rect.x + 8,
            yy,
            rect.width - 16,
            mouseX,
            mouseY,
            AnimationEditorPreviewProjection.entries.map { projection ->
                previewOptionLabel(shortProjectionLabel(projection), projection == document.previewProjection) to {
                    actions.setPreviewProjection(projection)
                }
            }
        )
        host.drawUiString(graphics, aeText("preview_settings.show"), rect.x + 8, yy + 4, 0xFFA8A8A8.toInt(), false)
        yy += 16
        // Only MESH, FLOOR and NOTIFIES get buttons here, laid out as two rows. The other show
        // flags have labels but no buttons in this panel.
        val showFlagRows = listOf(
            listOf(
                AnimationEditorPreviewShowFlag.MESH,
                AnimationEditorPreviewShowFlag.FLOOR
            ),
            listOf(
                AnimationEditorPreviewShowFlag.NOTIFIES
            )
        )
        for (row in showFlagRows) {
            yy = host.inlineActionRow(
                graphics,
                rect.x + 8,
                yy,
                rect.width - 16,
                mouseX,
                mouseY,
                row.map { flag ->
                    previewOptionLabel(shortShowFlagLabel(flag), document.isPreviewShowFlagEnabled(flag)) to {
                        actions.togglePreviewShowFlag(flag)
                    }
                }
            )
        }
        host.drawUiString(graphics, aeText("preview_settings.scene"), rect.x + 8, yy + 4, 0xFFA8A8A8.toInt(), false)
        yy += 16
        yy = host.inlineActionRow(
            graphics,
            rect.x + 8,
            yy,
            rect.width - 16,
            mouseX,
            mouseY,
            listOf(
                aeText("preview_settings.floor_down") to { actions.nudgePreviewFloorOffset(-0.1f) },
                aeText("preview_settings.floor_zero") to actions.resetPreviewFloorOffset,
                aeText("preview_settings.floor_up") to { actions.nudgePreviewFloorOffset(0.1f) }
            )
        )
        yy = host.inlineActionRow(
            graphics,
            rect.x + 8,
            yy,
            rect.width - 16,
            mouseX,
            mouseY,
            listOf(
                aeText("preview_settings.cam_down") to { actions.nudgePreviewCameraSpeed(-0.1f) },
                "x${formatFloat(document.previewCameraSpeed)}" to actions.resetPreviewCameraSpeed,
                aeText("preview_settings.cam_up") to { actions.nudgePreviewCameraSpeed(0.1f) },
                aeText("viewport.menu.turn", onOff(document.previewTurnTable)) to actions.togglePreviewTurnTable
            )
        )
        host.drawUiString(graphics, aeText("preview_settings.playback_speed"), rect.x + 8, yy, 0xFFA8A8A8.toInt(), false)
        yy += 16
        // Split into two rows of four. A preset counts as active when it is within 0.0001 of the
        // current speed, which absorbs float rounding. The labels use Float.toString, so 1.0f
        // reads "x1.0".
        val presets = listOf(0.1f, 0.25f, 0.5f, 0.75f, 1.0f, 2.0f, 5.0f, 10.0f)
        for (row in presets.chunked(4)) {
            yy = host.inlineActionRow(
                graphics,
                rect.x + 8,
                yy,
                rect.width - 16,
                mouseX,
                mouseY,
                row.map { speed ->
                    previewOptionLabel("x$speed", kotlin.math.abs(document.playbackSpeed - speed) < 0.0001F) to {
                        actions.setPlaybackSpeed(speed)
                    }
                }
            )
        }
        // The custom-speed caption is placed from the layout's field rect and not from yy, so it
        // lines up with that field.
        val customArea = AnimationEditorInspectorLayout.previewPlaybackCustomSpeedField(rect)
        host.drawUiString(
            graphics,
            aeText("preview_settings.custom"),
            rect.x + 8,
            customArea.y + 4,
            0xFFA8A8A8.toInt(),
            false
        )
    }

    /**
     * Fills the panel and then draws a 1 px border just inside its edges.
     */
    private fun panel(graphics: GuiGraphics, rect: Rect) {
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, 0xFF252526.toInt())
        border(graphics, rect, 0xFF3A3A3D.toInt())
    }

    /**
     * Four 1 px strips, top, bottom, left and right, all drawn inside the rect.
     */
    private fun border(graphics: GuiGraphics, rect: Rect, color: Int) {
        graphics.fill(rect.x, rect.y, rect.right, rect.y + 1, color)
        graphics.fill(rect.x, rect.bottom - 1, rect.right, rect.bottom, color)
        graphics.fill(rect.x, rect.y, rect.x + 1, rect.bottom, color)
        graphics.fill(rect.right - 1, rect.y, rect.right, rect.bottom, color)
    }

    private fun drawFieldLabel(graphics: GuiGraphics, label: String, x: Int, y: Int) {
        host.drawUiString(graphics, label, x, y, 0xFFA8A8A8.toInt(), false)
    }

    private fun labelValue(graphics: GuiGraphics, label: String, value: String, x: Int, y: Int, width: Int) {
        host.drawUiString(graphics, label, x, y, 0xFFA8A8A8.toInt(), false)
        host.drawUiString(graphics, host.fitText(value, width), x, y + 12, 0xFFD7D7D7.toInt(), false)
    }

    private fun detailRow(graphics: GuiGraphics, label: String, value: String, x: Int, y: Int, width: Int) {
        // The label gets half the width, capped at 48 and at least 1, and the value gets the rest
        // after a 4 px gap. Example: width 200 gives a 48 px label and a 148 px value at x + 52;
        // width 60 gives 30 and 26.
        val labelWidth = (width / 2).coerceAtLeast(1).coerceAtMost(48)
        host.drawUiString(graphics, host.fitText(label, labelWidth), x, y, 0xFFA8A8A8.toInt(), false)
        host.drawUiString(graphics, host.fitText(value, width - labelWidth - 4), x + labelWidth + 4, y, 0xFFD7D7D7.toInt(), false)
    }

    private fun inspectorNodeFields(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        descriptor: AnimNotifyDescriptor? = null,
        libraryTemplate: Boolean = false
    ): InspectorNodeFieldLayout {
        return AnimationEditorInspectorLayout.nodeFields(rect, node, descriptor, libraryTemplate)
    }

    /**
     * No values gives the "none" text, one distinct value is shown as it is, and two or more give
     * the "mixed" text.
     */
    private fun commonLabel(values: List<String>): String {
        val distinct = values.distinct()
        return when (distinct.size) {
            0 -> aeText("value.none")
            1 -> distinct.first()
            else -> aeText("value.mixed")
        }
    }

    /**
     * Rounds to three decimals with Locale.ROOT, so the separator is always '.', and then trims
     * trailing zeros and the dot. Examples: 0.25 gives "0.25", 2.0 gives "2", 1.23456 gives
     * "1.235", and -0.0001 gives "-0".
     */
    private fun formatFloat(value: Float): String = String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }
    private fun onOff(value: Boolean): String = AnimationEditorI18n.onOff(value)
    /**
     * The active option is marked by wrapping its label in square brackets.
     */
    private fun previewOptionLabel(label: String, active: Boolean): String = if (active) "[$label]" else label

    /**
     * Maps each camera mode to its short localized label. The when covers every mode, so a new
     * mode needs a case here.
     */
    private fun shortCameraLabel(mode: AnimationEditorPreviewCameraMode): String {
        return when (mode) {
            AnimationEditorPreviewCameraMode.FREE -> aeText("preview_camera.short.free")
            AnimationEditorPreviewCameraMode.ORBIT_BOUNDS -> aeText("preview_camera.short.orbit_bounds")
            AnimationEditorPreviewCameraMode.ORBIT_ROOT -> aeText("preview_camera.short.orbit_root")
            AnimationEditorPreviewCameraMode.ORBIT_BONE -> aeText("preview_camera.short.orbit_bone")
        }
    }

    /**
     * Provides the projection button labels for the preview row. Every projection value must be
     * handled here.
     */
    private fun shortProjectionLabel(projection: AnimationEditorPreviewProjection): String {
        return when (projection) {
            AnimationEditorPreviewProjection.PERSPECTIVE -> aeText("preview_projection.short.perspective")
            AnimationEditorPreviewProjection.FRONT -> aeText("preview_projection.short.front")
            AnimationEditorPreviewProjection.BACK -> aeText("preview_projection.short.back")
            AnimationEditorPreviewProjection.LEFT -> aeText("preview_projection.short.left")
            AnimationEditorPreviewProjection.RIGHT -> aeText("preview_projection.short.right")
            AnimationEditorPreviewProjection.BOTTOM -> aeText("preview_projection.short.bottom")
            AnimationEditorPreviewProjection.TOP -> aeText("preview_projection.short.top")
        }
    }

    /**
     * Every show flag has a label here, including those that have no button in the preview panel.
     */
    private fun shortShowFlagLabel(flag: AnimationEditorPreviewShowFlag): String {
        return when (flag) {
            AnimationEditorPreviewShowFlag.MESH -> aeText("show_flag.short.mesh")
            AnimationEditorPreviewShowFlag.FLOOR -> aeText("show_flag.short.floor")
            AnimationEditorPreviewShowFlag.GRID -> aeText("show_flag.short.grid")
            AnimationEditorPreviewShowFlag.BONES -> aeText("show_flag.short.bones")
            AnimationEditorPreviewShowFlag.NOTIFIES -> aeText("show_flag.short.notifies")
            AnimationEditorPreviewShowFlag.ROOT_MOTION -> aeText("show_flag.short.root_motion")
            AnimationEditorPreviewShowFlag.CURVES -> aeText("show_flag.short.curves")
            AnimationEditorPreviewShowFlag.BOUNDS -> aeText("show_flag.short.bounds")
        }
    }

    /**
     * Maps each preview character mode to its short localized label.
     */
    private fun shortCharacterLabel(mode: AnimationEditorPreviewCharacterMode): String {
        return when (mode) {
            AnimationEditorPreviewCharacterMode.PREVIEW -> aeText("character.short.preview")
            AnimationEditorPreviewCharacterMode.SOURCE_RAW -> aeText("character.short.source_raw")
            AnimationEditorPreviewCharacterMode.NON_RETARGETED -> aeText("character.short.non_retargeted")
            AnimationEditorPreviewCharacterMode.ADDITIVE_BASE -> aeText("character.short.additive_base")
        }
    }

    /**
     * Auto and debug use localized text, while the three LOD levels are shown as plain digits.
     */
    private fun shortLodLabel(mode: AnimationEditorPreviewLodMode): String {
        return when (mode) {
            AnimationEditorPreviewLodMode.AUTO -> aeText("lod.short.auto")
            AnimationEditorPreviewLodMode.DEBUG -> aeText("lod.short.debug")
            AnimationEditorPreviewLodMode.LOD0 -> "0"
            AnimationEditorPreviewLodMode.LOD1 -> "1"
            AnimationEditorPreviewLodMode.LOD2 -> "2"
        }
    }

}
