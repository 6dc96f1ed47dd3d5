/*
 * Turns one AnimationEditorTimelineContextMenuState into nested ContextAction menus, and every
 * click is handed to the Host. actions is the menu for the track area. notifyTrackActions puts
 * four track edits in front of that same list, and sectionTrackActions is a separate one-entry
 * menu. Labels, check marks and enabled flags are computed when a list is built, so a built menu
 * keeps showing the state it was built from.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.tallenia.spark_core.animation.anim.AnimNotifyKind

/** Builds the timeline's right-click menus: on the track area, on a notify track's header, on the section track. */
internal class AnimationEditorTimelineContextMenuFactory(
    private val host: Host,
) {
    /** Adding nodes and typed notifies at the clicked time, pasting, snapping and the frame/range edits. */
    fun actions(state: AnimationEditorTimelineContextMenuState): List<ContextAction> = listOf(
        ContextAction(aeText("timeline.menu.add_notify"), children = addActions(state)),
        pasteMenu(state),
        ContextAction(aeText("timeline.menu.snap_frames", AnimationEditorI18n.onOff(state.snapToFrames))) { host.toggleSnapToFrames() },
        ContextAction(aeText("timeline.menu.snap_notifies", AnimationEditorI18n.onOff(state.snapToNotifies))) { host.toggleSnapToNotifies() },
        ContextAction(
            aeText("timeline.menu.time_display"),
            children = AnimationEditorTimeDisplayFormat.entries.map { format ->
                ContextAction(if (format == state.timeDisplayFormat) "✓ ${format.label}" else format.label) { host.setTimeDisplayFormat(format) }
            },
        ),
        ContextAction(
            aeText("timeline.menu.frames"),
            children = listOf(
                ContextAction(aeText("timeline.menu.crop_before")) { host.cropBefore(state.time) },
                ContextAction(aeText("timeline.menu.crop_after")) { host.cropAfter(state.time) },
                ContextAction(aeText("timeline.menu.insert_frame")) { host.insertFrame(state.time) },
                ContextAction(aeText("timeline.menu.append_beginning")) { host.appendFrameAtBeginning() },
                ContextAction(aeText("timeline.menu.append_end")) { host.appendFrameAtEnd() },
                ContextAction(aeText("timeline.menu.rezero")) { host.reZeroAt(state.time) },
            ),
        ),
        ContextAction(
            aeText("timeline.menu.ranges"),
            children = listOf(
                ContextAction(aeText("timeline.menu.working_start")) { host.setWorkingRangeStart(state.time) },
                ContextAction(aeText("timeline.menu.working_end")) { host.setWorkingRangeEnd(state.time) },
                ContextAction(aeText("timeline.menu.playback_start")) { host.setPlaybackRangeStart(state.time) },
                ContextAction(aeText("timeline.menu.playback_end")) { host.setPlaybackRangeEnd(state.time) },
                ContextAction(aeText("timeline.menu.reset_ranges")) { host.resetTimelineRanges() },
            ),
        ),
    )

    /** The menu of a notify track's header: rename, add, insert and delete the track, then the track-area menu. */
    fun notifyTrackActions(state: AnimationEditorTimelineContextMenuState): List<ContextAction> = listOf(
        ContextAction(aeText("timeline.menu.rename_track")) { host.startTrackRename(state.track) },
        ContextAction(aeText("timeline.menu.add_track")) { host.addTrackAfter(state.track) },
        ContextAction(aeText("timeline.menu.insert_track")) { host.insertTrack(state.track) },
        ContextAction(aeText("timeline.menu.delete_track")) { host.deleteTrack(state.track) },
    ) + actions(state)

    /**
     * The section track offers only a new action section at the clicked time; it passes no track
     * index to the host.
     */
    fun sectionTrackActions(state: AnimationEditorTimelineContextMenuState): List<ContextAction> = listOf(
        ContextAction(aeText("timeline.menu.add_section")) { host.addActionSection(state.time) },
    )

    /**
     * Builds the Add submenu: one entry per node type, then one submenu per notify category, and
     * every entry targets the clicked time and track.
     */
    private fun addActions(state: AnimationEditorTimelineContextMenuState): List<ContextAction> {
        val nodes = AnimationEditorNodeType.entries.map { type ->
            ContextAction(type.label) { host.addTimelineNode(type, state.time, state.track) }
        }
        // With an Action open, its window and marker types are offered too; dbe:footstep stands for Footstep.
        val byCategory = if (state.actionOpen) {
            (AnimationEditorNotifyCatalog.descriptorsByCategory(includeActionTypes = true).values +
                AnimationEditorNotifyCatalog.libraryCreationDescriptors(AnimNotifyKind.POINT).values).flatten()
                .filterNot { it.type == "Footstep" }.groupBy { it.category }.toList()
        } else {
            // Without an open Action, the legacy descriptors are listed kind by kind in
            // AnimNotifyKind order, with no grouping across kinds. In the other branch, groupBy
            // keeps categories in the order they first appear.
            AnimNotifyKind.entries.flatMap { AnimationEditorNotifyCatalog.legacyTimelineCreationDescriptors(it).toList() }
        }
        // Each (category, descriptors) pair becomes a submenu named by the category, and each
        // descriptor adds its type string through addTypedNotify.
        val typed = byCategory.map { (category, descriptors) ->
            ContextAction(
                category,
                children = descriptors.map { descriptor ->
                    ContextAction(descriptor.displayName) { host.addTypedNotify(descriptor.type, state.time, state.track) }
                },
            )
        }
        // Node-type entries always come before the notify categories.
        return nodes + typed
    }

    /**
     * The three paste entries share the clicked time and track and differ only in
     * AnimationEditorPasteMode.
     */
    private fun pasteMenu(state: AnimationEditorTimelineContextMenuState): ContextAction {
        // An entry is enabled exactly when its disabled reason is null, and that reason is shown
        // as its disabled status.
        fun entry(key: String, disabled: String?, mode: AnimationEditorPasteMode) =
            ContextAction(aeText(key), enabled = disabled == null, disabledStatus = disabled) { host.paste(state.time, state.track, mode) }
        return ContextAction(
            aeText("timeline.menu.paste"),
            children = listOf(
                entry("timeline.menu.paste_cursor", state.pasteDisabled, AnimationEditorPasteMode.RELATIVE_TO_CURSOR),
                entry("timeline.menu.paste_absolute", state.pasteAbsoluteDisabled, AnimationEditorPasteMode.ABSOLUTE_TIME),
                entry("timeline.menu.paste_original", state.pasteOriginalDisabled, AnimationEditorPasteMode.ORIGINAL_TIME),
            ),
        )
    }

    /**
     * Performs every menu action; the factory keeps no state besides this host and reads time and
     * track from the state it is given.
     */
    interface Host {
        fun startTrackRename(track: Int)
        fun addTrackAfter(track: Int)
        fun insertTrack(track: Int)
        fun deleteTrack(track: Int)
        /**
         * AnimationEditorNodeType entries call this with the clicked time and the state's track.
         */
        fun addTimelineNode(type: AnimationEditorNodeType, time: Float, track: Int)
        fun addActionSection(time: Float)
        fun addTypedNotify(type: String, time: Float, track: Int)
        /**
         * The mode is RELATIVE_TO_CURSOR, ABSOLUTE_TIME or ORIGINAL_TIME, depending on which paste
         * entry was chosen.
         */
        fun paste(time: Float, track: Int, mode: AnimationEditorPasteMode)
        fun toggleSnapToFrames()
        fun toggleSnapToNotifies()
        /**
         * The chosen format is the one drawn with a leading check mark the next time the menu is
         * built.
         */
        fun setTimeDisplayFormat(format: AnimationEditorTimeDisplayFormat)
        fun cropBefore(time: Float)
        fun cropAfter(time: Float)
        fun insertFrame(time: Float)
        fun appendFrameAtBeginning()
        fun appendFrameAtEnd()
        fun reZeroAt(time: Float)
        fun setWorkingRangeStart(time: Float)
        fun setWorkingRangeEnd(time: Float)
        fun setPlaybackRangeStart(time: Float)
        fun setPlaybackRangeEnd(time: Float)
        fun resetTimelineRanges()
    }
}
