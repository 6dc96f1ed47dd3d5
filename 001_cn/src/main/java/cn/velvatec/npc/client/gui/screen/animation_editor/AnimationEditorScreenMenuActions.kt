/*
 * Turns context-menu choices from the animation editor into edits and status messages. It serves
 * as the host for the command, viewport, navigator, node and timeline menu factories. Each
 * override either forwards to a screen callback or changes the shared document and then reports
 * the result through callbacks.showStatus. Most document calls that return a Boolean get a status
 * line only when they return true. For timeline menus, it first captures the document's snap,
 * format and paste state into a state object, which the timeline factory then turns into actions.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/**
 * The document and callbacks are held for the object's whole life, so every menu built from it
 * reads and changes the same document.
 */
internal class AnimationEditorScreenMenuActions(
    private val document: AnimationEditorDocument,
    private val callbacks: AnimationEditorScreenMenuCallbacks,
) : AnimationEditorCommandContextMenuFactory.Host,
    AnimationEditorViewportContextMenuFactory.Host,
    AnimationEditorNavigatorContextMenuFactory.Host,
    AnimationEditorNodeContextMenuFactory.Host,
    AnimationEditorTimelineContextMenuFactory.Host {
    /**
     * The factory gets this object as its host, so timeline menu entries call back into the
     * overrides below.
     */
    private val timelineFactory = AnimationEditorTimelineContextMenuFactory(this)

    fun timelineActions(time: Float, track: Int): List<ContextAction> {
        // The clipboard is read each time a menu is built, so the paste entries reflect what is on
        // it at that moment.
        val clipboardNodes = callbacks.clipboardNodesForPaste.invoke()
        return timelineFactory.actions(timelineState(time, track, clipboardNodes))
    }

    fun notifyTrackTimelineActions(time: Float, track: Int): List<ContextAction> {
        val clipboardNodes = callbacks.clipboardNodesForPaste.invoke()
        return timelineFactory.notifyTrackActions(timelineState(time, track, clipboardNodes))
    }

    /**
     * The section track menu passes track 0 and an empty clipboard list, so building it never
     * reads the clipboard.
     */
    fun sectionTrackTimelineActions(time: Float): List<ContextAction> =
        timelineFactory.sectionTrackActions(timelineState(time, 0, emptyList()))

    /**
     * Each of the three paste modes gets its own disabled reason from the same document check.
     * paste() repeats that check when an entry is actually run.
     */
    private fun timelineState(
        time: Float,
        track: Int,
        clipboardNodes: List<AnimationEditorNotifyNode>,
    ): AnimationEditorTimelineContextMenuState = AnimationEditorTimelineContextMenuState(
        time = time,
        track = track,
        snapToFrames = document.snapToFrames,
        snapToNotifies = document.snapToNotifies,
        timeDisplayFormat = document.timeDisplayFormat,
        pasteDisabled = document.pasteNodesDisabledReason(clipboardNodes, time, track, AnimationEditorPasteMode.RELATIVE_TO_CURSOR),
        pasteAbsoluteDisabled = document.pasteNodesDisabledReason(clipboardNodes, time, track, AnimationEditorPasteMode.ABSOLUTE_TIME),
        pasteOriginalDisabled = document.pasteNodesDisabledReason(clipboardNodes, time, track, AnimationEditorPasteMode.ORIGINAL_TIME),
        actionOpen = document.activeAction != null,
    )

    override fun save() {
        callbacks.saveAnimationAsset()
    }

    override fun undo() {
        callbacks.undoFromUi()
    }

    override fun redo() {
        callbacks.redoFromUi()
    }

    override fun resetLayout() {
        callbacks.resetEditorLayout()
        callbacks.showStatus(aeText("status.layout_reset"))
    }

    override fun addCurveKey() {
        callbacks.setCurveKeyFromUi()
    }

    override fun toggleShowFlag(flag: AnimationEditorPreviewShowFlag) {
        // The toggle returns the flag's new state, and the status line reports that value.
        val enabled = document.togglePreviewShowFlag(flag)
        callbacks.showStatus(aeText("status.flag", flag.label, AnimationEditorI18n.onOff(enabled)))
    }

    override fun cycleLodMode() {
        document.cyclePreviewLodMode()
        callbacks.showStatus(aeText("status.lod_mode", document.previewLodMode.label))
    }

    override fun saveDefaultCamera() {
        callbacks.saveDefaultCameraFromUi()
    }

    override fun jumpDefaultCamera() {
        callbacks.jumpDefaultCameraFromUi()
    }

    override fun clearDefaultCamera() {
        callbacks.clearDefaultCameraFromUi()
    }

    override fun cyclePlaybackSpeedPreset() {
        // Whether Shift is held is read at call time and passed to the document's preset cycle.
        // The status line then shows the resulting speed.
        document.cyclePlaybackSpeedPreset(callbacks.hasShiftDown())
        callbacks.showStatus(aeText("status.playback_speed", callbacks.formatFloat(document.playbackSpeed)))
    }

    override fun toggleTurnTable() {
        document.togglePreviewTurnTable()
        callbacks.showStatus(aeText("status.turn_table", AnimationEditorI18n.onOff(document.previewTurnTable)))
    }

    override fun focusCameraOnBone(bone: String) {
        // A false result means the bone could not be focused. On success the message shows the
        // orbit bone the document stored, not the raw argument.
        if (document.setPreviewOrbitBone(bone)) {
            callbacks.showStatus(aeText("status.camera.focused", document.previewOrbitBone))
        } else {
            callbacks.showStatus(aeText("status.camera.focus_unavailable", bone))
        }
    }

    override fun copyBoneName(bone: String) {
        callbacks.setClipboard(bone)
        callbacks.showStatus(aeText("status.copied_bone", bone))
    }

    override fun copyVisibleBoneNames() {
        // The names are joined one per line, and the count in the status line comes from the same
        // filtered list.
        callbacks.setClipboard(document.filteredBones.joinToString("\n"))
        callbacks.showStatus(aeText("status.copied_visible_bones", document.filteredBones.size))
    }

    override fun showBoneDetails(bone: String) {
        callbacks.showSelectionDetails(true)
        callbacks.showStatus(aeText("status.showing_bone", bone))
    }

    override fun openSelectedAsset() {
        // Opening is deferred until any active action is resolved. The "opened" status and
        // follow-up run only if the document reports that the open succeeded.
        callbacks.runAfterActiveActionResolved {
            if (document.openSelectedAsset()) {
                callbacks.afterAssetOpened(aeText("status.opened_animation", document.currentAnimationDisplayName()))
            }
        }
    }

    override fun saveAsset() {
        callbacks.saveAnimationAsset()
    }

    override fun showAssetPath(path: String) {
        callbacks.showStatus(aeText("status.asset_path", path))
    }

    override fun showAssetDetails(assetName: String?) {
        callbacks.showAssetDetails()
        // A null asset name is shown as the localized "none" text.
        callbacks.showStatus(aeText("status.showing_asset", assetName ?: aeText("value.none")))
    }

    override fun stopCurveEdit() {
        // The curve lane is closed only when the document confirms that editing actually stopped.
        if (document.stopEditingSelectedCurves()) {
            callbacks.closeCurveLane()
            callbacks.showStatus(aeText("status.curve_edit_stopped"))
        }
    }

    override fun setCurveKey() {
        callbacks.setCurveKeyFromUi()
    }

    override fun deleteCurveKey() {
        callbacks.deleteCurveKeyFromUi()
    }

    override fun copyCurveKeys() {
        callbacks.copySelectedCurveKeysToClipboard()
    }

    override fun copyCurveToBone() {
        callbacks.beginSelectedCurveCopy()
    }

    override fun pasteCurveKeys() {
        callbacks.pasteCurveKeysFromClipboard()
    }

    override fun resetCurve() {
        // The display name is read before the reset, so the message names the curve as it was. If
        // no curve item is selected, the generic curve text is used.
        val name = document.selectedCurveItem()?.displayName
        if (document.resetSelectedCurve()) {
            callbacks.showStatus(aeText("status.reset_curve", name ?: aeText("curve.fallback")))
        }
    }

    override fun addCurve() {
        callbacks.createCurveFromUi()
    }

    override fun addBoneCurve(boneName: String) {
        callbacks.createBoneCurveFromUi(boneName)
    }

    override fun removeCurve() {
        // As in resetCurve, the name is captured first. The lane is closed and the field selection
        // key cleared only after a successful removal.
        val name = document.selectedCurveItem()?.displayName
        if (document.removeSelectedCurve()) {
            callbacks.closeCurveLane()
            callbacks.clearFieldSelectionKey()
            callbacks.showStatus(aeText("status.removed_curve", name ?: aeText("curve.fallback")))
        }
    }

    override fun startTrackRename(track: Int) {
        callbacks.startTrackInlineRename(track)
    }

    override fun addTrackAfter(track: Int) {
        // Inserting before track + 1 places the new track directly after the clicked one. For
        // example, track 2 becomes an insert before index 3.
        document.insertNotifyTrackBefore(track + 1)
        // The argument true is passed on every successful track or node mutation in this class.
        callbacks.afterSelectionMutation(true)
        callbacks.showStatus(aeText("status.added_track"))
    }

    override fun insertTrack(track: Int) {
        document.insertNotifyTrackBefore(track)
        callbacks.afterSelectionMutation(true)
        callbacks.showStatus(aeText("status.inserted_track"))
    }

    override fun deleteTrack(track: Int) {
        // A false result is reported with the message for a non-empty track, and nothing else
        // changes.
        if (document.deleteNotifyTrack(track)) {
            callbacks.afterSelectionMutation(true)
            callbacks.showStatus(aeText("status.deleted_notify_track"))
        } else {
            callbacks.showStatus(aeText("status.delete_track_nonempty"))
        }
    }

    override fun renameManagedNotify(item: AnimationEditorNotifyNameItem) {
        callbacks.startManagedNotifyInlineRename(item)
    }

    override fun deleteSelectedManagedNotify() {
        if (document.deleteSelectedNotifyName()) {
            callbacks.afterSelectionMutation(true)
            callbacks.showStatus(aeText("status.deleted_notify_references"))
        }
    }

    override fun findReplaceManagedNotify() {
        // Unlike findReplaceReferences, the result of the preparation is ignored here. The tab is
        // always shown, with a reference count taken from the document afterwards.
        document.prepareFindReplaceFromSelection()
        callbacks.showFindReplaceTab()
        callbacks.showStatus(aeText("status.showing_references", document.selectedNotifyReferences().size))
    }

    override fun renameSelection() {
        callbacks.startInlineRenameForSelection()
    }

    override fun focusInspectorField(field: AnimationEditorNodeInspectorField) {
        callbacks.focusNodeInspectorField(field)
    }

    override fun manageSelectedName() {
        callbacks.focusSelectedNodeManagedName()
    }

    override fun addTimelineNode(type: AnimationEditorNodeType, time: Float, track: Int) {
        callbacks.addTimelineNodeFromUi(type, time, track)
    }

    override fun addActionSection(time: Float) {
        callbacks.addActionSectionFromUi(time)
    }

    override fun addTypedNotify(type: String, time: Float, track: Int) {
        callbacks.addTypedNotifyFromUi(type, time, track)
    }

    override fun copySelection() {
        callbacks.copySelectedNodesToClipboard()
    }

    override fun deleteSelection() {
        callbacks.deleteSelectionFromUi()
    }

    override fun alignSelectionHere() {
        callbacks.alignSelectedNodesToCurrentTimeFromUi()
    }

    override fun snapSelectionToFrames() {
        callbacks.snapSelectedNodesToFramesFromUi()
    }

    override fun distributeSelectionEvenly() {
        callbacks.distributeSelectedNodesEvenlyFromUi()
    }

    override fun replaceSelectionType(type: AnimationEditorNodeType) {
        callbacks.replaceSelectedTypeFromUi(type)
    }

    override fun findReplaceReferences() {
        // Here the find-replace tab opens only if the preparation succeeds.
        if (document.prepareFindReplaceFromSelection()) {
            callbacks.showFindReplaceTab()
        }
    }

    override fun paste(time: Float, track: Int, mode: AnimationEditorPasteMode) {
        // The clipboard is read again when the action runs and checked against the chosen mode. A
        // non-null reason is shown as the status, and nothing is pasted.
        val nodes = callbacks.clipboardNodesForPaste()
        val disabledReason = document.pasteNodesDisabledReason(nodes, time, track, mode)
        if (disabledReason != null) {
            callbacks.showStatus(disabledReason)
            return
        }
        // The status line reports the number of nodes that pasteNodesAt returns.
        val count = document.pasteNodesAt(nodes, time, track, mode)
        callbacks.afterSelectionMutation(true)
        callbacks.showStatus(aeText("status.pasted_nodes", count))
    }

    override fun toggleSnapToFrames() {
        document.toggleSnapToFrames()
        // The message uses the snap setting read back from the document after the toggle.
        callbacks.showStatus(aeText("status.snap_frames", onOff(document.snapToFrames)))
    }

    override fun toggleSnapToNotifies() {
        document.toggleSnapToNotifies()
        callbacks.showStatus(aeText("status.snap_notifies", onOff(document.snapToNotifies)))
    }

    override fun setTimeDisplayFormat(format: AnimationEditorTimeDisplayFormat) {
        document.setTimeDisplayFormat(format)
        callbacks.showStatus(aeText("status.time_display", format.label))
    }

    override fun cropBefore(time: Float) {
        // After a successful crop, the field selection key is cleared. The label comes from
        // timelineTimeLabel() with no time, not from the crop time.
        if (document.cropBefore(time)) {
            callbacks.clearFieldSelectionKey()
            callbacks.showStatus(aeText("status.cropped_before", document.timelineTimeLabel()))
        }
    }

    override fun cropAfter(time: Float) {
        if (document.cropAfter(time)) {
            callbacks.clearFieldSelectionKey()
            callbacks.showStatus(aeText("status.cropped_after", document.timelineTimeLabel()))
        }
    }

    override fun insertFrame(time: Float) {
        // Frame insertion and the two append methods run without a success check. They always
        // clear the field selection key and report.
        document.insertFrame(time)
        callbacks.clearFieldSelectionKey()
        callbacks.showStatus(aeText("status.inserted_frame", document.timelineTimeLabel(time)))
    }

    override fun appendFrameAtBeginning() {
        document.appendFrameAtBeginning()
        callbacks.clearFieldSelectionKey()
        callbacks.showStatus(aeText("status.appended_frame_beginning"))
    }

    override fun appendFrameAtEnd() {
        document.appendFrameAtEnd()
        callbacks.clearFieldSelectionKey()
        callbacks.showStatus(aeText("status.appended_frame_end"))
    }

    override fun reZeroAt(time: Float) {
        // The field selection key is cleared and a status shown only when the document accepts the
        // new zero point.
        if (document.reZeroAt(time)) {
            callbacks.clearFieldSelectionKey()
            callbacks.showStatus(aeText("status.rezeroed"))
        }
    }

    override fun setWorkingRangeStart(time: Float) {
        // If the document rejects the time, the range is left as it is and no message is shown.
        // The same holds for the other three range setters.
        if (document.setWorkingRangeStart(time)) {
            callbacks.showStatus(aeText("status.working_start", document.timelineTimeLabel(time)))
        }
    }

    override fun setWorkingRangeEnd(time: Float) {
        if (document.setWorkingRangeEnd(time)) {
            callbacks.showStatus(aeText("status.working_end", document.timelineTimeLabel(time)))
        }
    }

    override fun setPlaybackRangeStart(time: Float) {
        if (document.setPlaybackRangeStart(time)) {
            callbacks.showStatus(aeText("status.playback_start", document.timelineTimeLabel(time)))
        }
    }

    override fun setPlaybackRangeEnd(time: Float) {
        if (document.setPlaybackRangeEnd(time)) {
            callbacks.showStatus(aeText("status.playback_end", document.timelineTimeLabel(time)))
        }
    }

    override fun resetTimelineRanges() {
        // The reset runs unconditionally and always reports.
        document.resetTimelineRanges()
        callbacks.showStatus(aeText("status.reset_ranges"))
    }

    /**
     * This is a short alias for the on/off text used by the snap toggles; other methods call
     * AnimationEditorI18n.onOff directly.
     */
    private companion object {
        fun onOff(value: Boolean): String = AnimationEditorI18n.onOff(value)
    }
}
