/*
 * Computes the pixel rectangles for the animation editor's inspector panel, with every position
 * derived from the panel's `Rect`. Action details stack in three layers, each built on the last.
 * Blend and root-motion fields sit below the segment rows. `actionTagRuleFields` starts its layout
 * from the root-motion layout, and `actionDetailsContentHeight` ends at the tag-rule layout, so a
 * change to an upper row moves every row below it. Notify-node fields start below a summary block
 * whose row count depends on the node. Their content height picks its bottom edge from one of
 * several layouts, depending on the node's kind. Both content-height functions return at least the
 * panel height.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.tallenia.spark_core.animation.anim.AnimNotifyDescriptor

internal object AnimationEditorInspectorLayout {
    private const val NODE_SUMMARY_START_Y = 24
    private const val NODE_SUMMARY_BOTTOM_GAP = 12
    private const val ACTION_DETAILS_BASE_HEIGHT = 68
    private const val ACTION_SEGMENT_ROW_HEIGHT = 20

    fun detailsNameY(rect: Rect): Int = rect.y + 46

    fun detailsTimeY(rect: Rect): Int = detailsNameY(rect) + 36

    /**
     * Ends 16 pixels below the tag-rule toggle when collapsed, or at the last section field when
     * expanded, then adds 8 pixels of padding.
     */
    fun actionDetailsContentHeight(rect: Rect, segmentCount: Int, tagRulesExpanded: Boolean = false): Int {
        val ruleFields = actionTagRuleFields(rect, segmentCount)
        val bottom = if (tagRulesExpanded) ruleFields.sectionNone.bottom else ruleFields.toggleY + 16
        return (bottom - rect.y + 8).coerceAtLeast(rect.height)
    }

    fun actionRootMotionFields(rect: Rect, segmentCount: Int): ActionRootMotionFieldLayout {
        val x = rect.x + 8
        val width = (rect.width - 16).coerceAtLeast(1)
        // At least one segment row is reserved. With `rect.y` = 0 and no segments, the blend title
        // is at 0 + 68 + 20 + 4 = 92, blend-in at 112 and blend-out at 148.
        val blendTitleY = rect.y + ACTION_DETAILS_BASE_HEIGHT + segmentCount.coerceAtLeast(1) * ACTION_SEGMENT_ROW_HEIGHT + 4
        val blendIn = Rect(x, blendTitleY + 20, width, 16)
        val blendOut = Rect(x, blendIn.y + 36, width, 16)
        val rootMotionTitleY = blendOut.bottom + 8
        val rootMotionToggleY = rootMotionTitleY + 12
        val rootMotionAxesY = rootMotionToggleY + 16 + 4
        val firstFieldY = rootMotionAxesY + 16 + 18
        return ActionRootMotionFieldLayout(
            blendTitleY,
            blendIn,
            blendOut,
            rootMotionTitleY,
            rootMotionToggleY,
            rootMotionAxesY,
            rootMotionField(x, firstFieldY, width, 0),
            rootMotionField(x, firstFieldY, width, 1),
            rootMotionField(x, firstFieldY, width, 2),
            rootMotionField(x, firstFieldY, width, 3),
        )
    }

    fun actionTagRuleFields(rect: Rect, segmentCount: Int): ActionTagRuleFieldLayout {
        val rootMotion = actionRootMotionFields(rect, segmentCount)
        val x = rect.x + 8
        val width = (rect.width - 16).coerceAtLeast(1)
        val tagRuleToggleY = rootMotion.rootBone.bottom + 8
        val firstFieldY = tagRuleToggleY + 16 + 18
        // Row 7 is built on its own so that `interruptibleY` can be placed below it. Rows 0 to 6
        // are built inline in the constructor call.
        val interrupters = tagRuleField(x, firstFieldY, width, 7)
        val interruptibleY = interrupters.bottom + 8
        val sectionTitleY = interruptibleY + 16 + 10
        return ActionTagRuleFieldLayout(
            tagRuleToggleY,
            tagRuleField(x, firstFieldY, width, 0),
            tagRuleField(x, firstFieldY, width, 1),
            tagRuleField(x, firstFieldY, width, 2),
            tagRuleField(x, firstFieldY, width, 3),
            tagRuleField(x, firstFieldY, width, 4),
            tagRuleField(x, firstFieldY, width, 5),
            tagRuleField(x, firstFieldY, width, 6),
            interrupters,
            interruptibleY,
            sectionTitleY,
            tagRuleSectionField(x, sectionTitleY, width, 0),
            tagRuleSectionField(x, sectionTitleY, width, 1),
            tagRuleSectionField(x, sectionTitleY, width, 2),
            tagRuleSectionField(x, sectionTitleY, width, 3),
        )
    }

    /**
     * Turns a node into layout flags. Sync markers never get a payload row, even when they use the
     * raw payload editor.
     */
    fun nodeFields(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        typedDescriptor: AnimNotifyDescriptor?,
        libraryTemplate: Boolean = false,
    ): InspectorNodeFieldLayout = nodeFields(
        rect = rect,
        hasDuration = node.nodeType == AnimationEditorNodeType.NOTIFY_STATE,
        hasPayload = node.nodeType != AnimationEditorNodeType.SYNC_MARKER && node.usesRawPayloadEditor,
        summaryRows = nodeSummaryRowCount(node, typedDescriptor),
        libraryTemplate = libraryTemplate,
    )

    fun nodeFields(
        rect: Rect,
        hasDuration: Boolean,
        hasPayload: Boolean,
        summaryRows: Int = 0,
        libraryTemplate: Boolean = false,
    ): InspectorNodeFieldLayout {
        val gap = 6
        val x = rect.x + 8
        // Splits the inner width into two columns with a 6-pixel gap. For a 216-wide panel: (216 -
        // 16 - 6) / 2 = 97, so the track column starts at x + 103.
        val splitWidth = ((rect.width - 16 - gap) / 2).coerceAtLeast(48)
        val trackX = x + splitWidth + gap
        val nameY = nodeDetailsNameY(rect, summaryRows)
        val timeY = nameY + 36
        // Library templates skip the 36-pixel step, so their duration rect shares the time row's
        // y. Later rows also move up.
        val durationY = timeY + if (libraryTemplate) 0 else 36
        val triggerY = durationY + if (hasDuration) 36 else 0
        // The payload row is only spaced out when a payload exists and the node is not a library
        // template.
        val payloadY = triggerY + if (hasPayload && !libraryTemplate) 36 else 0
        return InspectorNodeFieldLayout(
            Rect(x, nameY, (rect.width - 16).coerceAtLeast(1), 16),
            Rect(x, timeY, splitWidth, 16),
            Rect(0, 0, 1, 16),
            Rect(trackX, timeY, (rect.right - 8 - trackX).coerceAtLeast(38), 16),
            Rect(x, durationY, (rect.width - 16).coerceAtLeast(1), 16),
            Rect(0, 0, 1, 16),
            Rect(x, triggerY, (rect.width - 16).coerceAtLeast(1), 16),
            Rect(x, payloadY, (rect.width - 16).coerceAtLeast(1), 16),
        )
    }

    fun nodeSummaryStartY(rect: Rect): Int =
        rect.y + NODE_SUMMARY_START_Y

    /**
     * Two summary rows always, plus one for a typed notify that has a descriptor.
     */
    fun nodeSummaryRowCount(node: AnimationEditorNotifyNode, typedDescriptor: AnimNotifyDescriptor?): Int =
        2 + if (node.isTypedNotify && typedDescriptor != null) 1 else 0

    /**
     * Zero or negative rows fall back to the fixed `detailsNameY`. Three rows give `rect.y` + 24 +
     * 36 + 12 = `rect.y` + 72.
     */
    private fun nodeDetailsNameY(rect: Rect, summaryRows: Int): Int {
        if (summaryRows <= 0) return detailsNameY(rect)
        return nodeSummaryStartY(rect) +
            summaryRows * 12 +
            NODE_SUMMARY_BOTTOM_GAP
    }

    fun nodeDetailsContentHeight(
        rect: Rect,
        node: AnimationEditorNotifyNode,
        typedDescriptor: AnimNotifyDescriptor?,
        libraryTemplate: Boolean = false,
    ): Int {
        val fields = nodeFields(rect, node, typedDescriptor, libraryTemplate)
        // The first matching case wins. A sync marker ends at its track row even when it also uses
        // the raw payload editor. Custom hitbox layouts take priority over the typed field layout.
        val bottom = when {
            node.nodeType == AnimationEditorNodeType.SYNC_MARKER -> fields.track.bottom
            node.usesRawPayloadEditor -> fields.payload.bottom
            node.supportsAttackHitboxCustomFields && typedDescriptor != null && !libraryTemplate ->
                AnimationEditorCustomPayloadLayout.contentBottom(rect, node, typedDescriptor)
            typedDescriptor != null && typedDescriptor.fields.isNotEmpty() ->
                AnimationEditorTypedNotifyFieldLayout.contentBottom(rect, node, typedDescriptor, libraryTemplate)
            else -> fields.triggerWeight.bottom
        }
        return (bottom - rect.y + 8).coerceAtLeast(rect.height)
    }

    /**
     * Returns null for a negative index, or when the row would start at or past the notifies
     * list's clip bottom.
     */
    fun managedNotifyNameField(rect: Rect, visibleIndex: Int): Rect? {
        if (visibleIndex < 0) return null
        val list = AnimationEditorNavigatorLayout.list(rect, NavigatorTab.NOTIFIES)
        val rowTop = list.rowY(visibleIndex)
        if (rowTop >= list.clipBottom) return null
        return Rect(
            rect.x + 26,
            rowTop - 1,
            (rect.width - 70).coerceAtLeast(32),
            16,
        )
    }

    // Steps past the preceding preview sections: each one is a title line followed by its rows.
    fun previewPlaybackCustomSpeedField(rect: Rect): Rect {
        // With 20-pixel rows the field lands at `rect.y` + 30 + 32 + 56 + 76 + 56 + 56 + 56 =
        // `rect.y` + 362.
        val rowHeight = 16 + 4
        var y = rect.y + 30
        y += 12 + rowHeight
        y += 16 + rowHeight * 2
        y += 16 + rowHeight * 3
        y += 16 + rowHeight * 2
        y += 16 + rowHeight * 2
        y += 16 + rowHeight * 2
        return Rect(rect.x + 54, y, (rect.width - 62).coerceAtLeast(40), 16)
    }

    /**
     * Root-motion and tag-rule rows are 16 pixels tall and spaced 36 pixels apart.
     */
    private fun rootMotionField(x: Int, firstFieldY: Int, width: Int, row: Int): Rect =
        Rect(x, firstFieldY + row * 36, width, 16)

    private fun tagRuleField(x: Int, firstFieldY: Int, width: Int, row: Int): Rect =
        Rect(x, firstFieldY + row * 36, width, 16)

    /**
     * Section fields start 20 pixels below the section title.
     */
    private fun tagRuleSectionField(x: Int, sectionTitleY: Int, width: Int, row: Int): Rect =
        Rect(x, sectionTitleY + 20 + row * 36, width, 16)
}
