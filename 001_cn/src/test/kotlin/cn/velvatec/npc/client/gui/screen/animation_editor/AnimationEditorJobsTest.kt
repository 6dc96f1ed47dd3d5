/*
 * Drives the animation editor end to end under JUnit. Tests load a two-clip model into the global
 * animation registry, open AnimationEditorScreen, and feed it clicks, drags, keys and scrolls at
 * coordinates recomputed from the same layout engines the screen uses. They then read back the
 * document, the stored Actions, categories and input routes, or a saved file. Other tests call
 * AnimationEditorDocument directly for pasting, tracks, cropping, undo, curves and time labels.
 * State is shared through static registries, system properties, Screen.controlDown and storage
 * under one temp game folder, so every test that opens a screen or document calls loadModel first.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.tallenia.spark_core.animation.anim.origin.OAnimation
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.anim.origin.OBoneAnimation
import cn.tallenia.spark_core.animation.anim.origin.OKeyFrame
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary.AnimationClipDictionary
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.authoring.ActionCategoryDefinition
import cn.velvatec.action.input.ActionInputRouteAsset
import cn.velvatec.action.input.ActionInputRouteBinding
import cn.velvatec.action.input.ActionRouteTriggerSource
import cn.velvatec.action.runtime.ActionMarkerEvent
import cn.velvatec.action.runtime.ActionPlaybackEvent
import cn.velvatec.action.runtime.ActionPlaybackSession
import cn.velvatec.action.runtime.ActionPlaybackSignal
import cn.velvatec.action.runtime.ActionWindowEvent
import cn.velvatec.action.runtime.ActionWindowPhase
import cn.velvatec.storage.action.ActionAssetStorage
import cn.velvatec.storage.action.ActionCategoryStorage
import cn.velvatec.storage.input.ActionInputRouteAssetStorage
import cn.velvatec.storage.pack.LocalPackRoots
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import cn.velvatec.npc.client.ui.animation_editor.AnimationEditorClientDriver
import com.mojang.blaze3d.platform.InputConstants
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import net.neoforged.fml.loading.StandInServer
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.gui.screens.Screen
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AnimationEditorJobsTest {
    /**
     * The property is set in the companion's init, which runs once when the class loads. All tests
     * here therefore share one temp game folder and see the Actions, categories and routes that
     * earlier tests stored.
     */
    companion object {
        init {
            // The Actions, categories and routes the editor stores go to a game folder of this test class.
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-animation-editor").toString())
        }
    }

    /**
     * The model key used by every test: loadModel registers the clips under it, and the screens
     * and documents open it.
     */
    private val index = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor_test"))

    /** The model's animation file npc.animation.json holds "npc.idle", 2 s long, one bone keyed at 0 and 1.5 s. */
    private fun loadModel(): OAnimation {
        // The tests only check key times, never key values, so one keyframe parsed through the
        // codec serves both keys.
        val key = OKeyFrame.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, com.google.gson.JsonParser.parseString("[0, 0, 0]")).orThrow
        val bone = OBoneAnimation(rotation = linkedMapOf(0f to key, 1.5f to key))
        val idle = OAnimation(2f, bones = linkedMapOf("body" to bone))
        // The registry entry is replaced on each call. Both clip names map to the same OAnimation
        // object, so "npc.walk" has the same bones and length as "npc.idle".
        OAnimationSet.ORIGINS[index] = OAnimationSet(animations = linkedMapOf("npc.idle" to idle, "npc.walk" to idle))
        // The clip names are recorded against the file name before refresh is called, so the
        // refresh sees both clips.
        AnimationClipDictionary.recordSources(index, "npc.animation.json", listOf("npc.idle", "npc.walk"))
        AnimationClipDictionary.refresh()
        return idle
    }

    /**
     * From the program's start as a client: the editor opens from the client driver (as the
     * workspace panel opens it), and Ctrl+S sends the animation to the server, which writes it and
     * answers; the answer marks the editor saved.
     */
    @Test
    fun editorOpensAndCtrlSSavesTheAnimationThroughTheServer(@TempDir root: Path) {
        // The overlay root points into this test's TempDir and is cleared in the finally block, so
        // later tests do not write into a deleted folder.
        System.setProperty("spark.overlay.root", root.resolve("overlay").toString())
        // The server's output goes to a buffer nobody reads, keeping test logs quiet.
        val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))
        host.start()
        try {
            // The body is kept in its own method so the finally block stops the host and clears
            // the property even when an assertion fails.
            saveThroughTheServer(host)
        } finally {
            host.stop()
            System.clearProperty("spark.overlay.root")
        }
    }

    private fun saveThroughTheServer(host: StandInServer) {
        loadModel()
        // The model key is passed as index.toString(). open reports success with true and leaves
        // the editor as Minecraft's current screen, which the cast on the next line relies on.
        assertTrue(AnimationEditorClientDriver.open(index.toString(), "npc.idle"))
        val screen = Minecraft.getInstance().screen as AnimationEditorScreen
        assertEquals("npc.idle", screen.document.currentAnimationName)

        // Adding a node is the edit that makes the document dirty, so there is something to save.
        screen.document.addNode(AnimationEditorNodeType.NOTIFY, 0.5f, 0, "Footstep")
        assertTrue(screen.document.dirty)
        // Ctrl is faked through the static Screen.controlDown flag. It is reset in finally because
        // it would otherwise stay set for every later test.
        Screen.controlDown = true
        try {
            assertTrue(screen.keyPressed(InputConstants.KEY_S, 0, 0))
        } finally {
            Screen.controlDown = false
        }
        // The server is ticked twice before lastSaveResult is read, so the request sent by Ctrl+S
        // can be handled and answered within these ticks.
        host.tick()
        host.tick()

        assertNotNull(screen.lastSaveResult)
        val result = screen.lastSaveResult!!
        // On failure the assertion message shows the result's message key and arguments.
        assertTrue(result.ok, result.messageKey + " " + result.messageArgs)
        assertFalse(screen.document.dirty)
        val saved = Files.readString(Path.of(result.savedPath))
        // The saved file names the clip "idle", not the editor's "npc.idle", so the lookup uses
        // that key.
        val reloaded = OAnimationSet.parse(saved).animations.getValue("idle")
        // One timeline entry: the notify added above.
        assertEquals(1, reloaded.timeline.size)

        // Another animation and back: the saved notify is still there, and the next save keeps it.
        screen.document.open("npc.walk")
        screen.document.open("npc.idle")
        // The notify count is read after switching away and back, which reloads the clip from its
        // saved state.
        assertEquals(1, screen.document.nodes.size)
    }

    /**
     * One frame is rendered before the screen is returned, because the tests then click at
     * positions computed from the layout of a drawn screen.
     */
    private fun openEditor(): AnimationEditorScreen {
        loadModel()
        val screen = AnimationEditorScreen(null, index, "npc.idle")
        Minecraft.getInstance().setScreen(screen)
        screen.render(GuiGraphics(Minecraft.getInstance(), MultiBufferSource.immediate()), 0, 0, 0f)
        return screen
    }

    /** The default panes (drawer 200, inspector 240, viewport 45 %). */
    private fun layout(screen: Screen) = AnimationEditorLayoutEngine.compute(screen.width, screen.height, true, 200, true, 240, 0.45f)

    /** The timeline (outliner 10 %), whose rows are 18 high and whose view spans the 2 s animation. */
    private fun timeline(screen: Screen) = AnimationEditorTimelineLayout.compute(layout(screen).document, 0.1f)
    /**
     * Maps a time onto the track area, assuming the view spans the 2 s clip, plus half a pixel.
     * For example, with a 400 px wide track, 1 s gives x + 200.5.
     */
    private fun timeX(screen: Screen, time: Float) = timeline(screen).rowTrackArea.let { it.x + it.width * time / 2f + 0.5 }
    /**
     * Rows are 18 px high, and +9 aims at a row's middle. For example, row 3 gives rowsArea.y +
     * 63.
     */
    private fun rowY(screen: Screen, row: Int) = timeline(screen).rowsArea.y + 18.0 * row + 9

    /** Clicks the entries [labels] one after another, each in the deepest open menu, as the player would. */
    private fun AnimationEditorScreen.pick(vararg labels: String) = labels.forEach { label ->
        var menu = contextMenu!!
        // Follows the child chain to the most recently opened submenu, the one the next label must
        // be picked from.
        while (menu.child != null) menu = menu.child!!
        val row = menu.actions.indexOfFirst { it.label == label }
        // A missing label gives index -1 and fails here, with the label as the message.
        assertTrue(row >= 0, label)
        // Offsets by the label's row inside the menu, then adds 7 px to land inside that row
        // rather than on its edge.
        val y = AnimationEditorContextMenuOverlay.visibleY(menu, height) + row * AnimationEditorContextMenuOverlay.MENU_ROW_H + 7
        assertTrue(mouseClicked(AnimationEditorContextMenuOverlay.visibleX(menu, width) + 10.0, y.toDouble(), 0))
    }

    /** Right-clicks the row of Action [id] in the navigator's Action list. */
    private fun AnimationEditorScreen.actionMenu(id: String) {
        // The tab is switched first, because the list geometry below is computed for the Actions
        // tab.
        navigatorTab = NavigatorTab.ACTIONS
        // Rebuilds the navigator rows from storage and the category file, as the screen would, so
        // the row index found here matches the row the screen shows.
        val rows = AnimationEditorNavigatorRows.actions(ActionAssetStorage().listIds().map(::AnimationEditorActionItem), ActionCategoryStorage().read().getOrThrow().categories, emptySet())
        val row = rows.indexOfFirst { it is AnimationEditorActionBrowserRow.Action && it.item.id == id }
        val list = AnimationEditorNavigatorLayout.list(layout(this).drawer, NavigatorTab.ACTIONS)
        // Button 1 is the right button, which opens the Action's context menu.
        assertTrue(mouseClicked(list.rect.x + 10.0, list.rowY(row) + 4.0, 1))
    }

    /** An input route (on an event) that names Action [id]. */
    private fun routeTo(id: String) = ActionInputRouteAssetStorage().writeAndCommit(ActionInputRouteAsset(routes = listOf(
        ActionInputRouteBinding(id = "to_$id", enabled = true, triggerSource = ActionRouteTriggerSource.EVENT, eventId = "damage_applied", targetAction = id, targetSlot = "main"),
    ))).getOrThrow()

    @Test
    fun sectionsWindowAndMarkerAddedToANewActionAreSavedIntoItShownAgainAndPlayButStayOutOfTheNextNewAction() {
        val screen = openEditor()
        // createAction stores a new Action and makes it the document's active Action, whose id the
        // rest of the test uses.
        screen.createAction()
        val id = screen.document.activeActionId!!
        // Row 1 is the Action's animation segment, which takes the sections; row 3 its first notify track.
        listOf(0f, 1f).forEach { time ->
            assertTrue(screen.mouseClicked(timeX(screen, time), rowY(screen, 1), 1))
            // One section is added at 0 s and one at 1 s, so the sort below yields A at 0 s and B
            // at 1 s.
            screen.pick(aeText("timeline.menu.add_section"))
        }
        val window = AnimationEditorNotifyCatalog.descriptor("dbe:default_window")!!
        val marker = AnimationEditorNotifyCatalog.descriptor("dbe:footstep")!!
        listOf(0.2f to window, 0.3f to marker).forEach { (time, descriptor) ->
            assertTrue(screen.mouseClicked(timeX(screen, time), rowY(screen, 3), 1))
            // The notify menu is three levels deep: add notify, then the descriptor's category,
            // then its display name.
            screen.pick(aeText("timeline.menu.add_notify"), descriptor.category, descriptor.displayName)
        }
        // Named in the inspector; B flows back to A.
        val (a, b) = screen.document.nodes.filter { it.isActionSection }.sortedBy { it.startTime }
        a.name = "A"
        b.name = "B"
        // The nextSection field on B names A, which is the jump that playback reports further
        // down.
        b.typedFields = b.typedFields + ("nextSection" to "A")
        screen.saveAnimationAsset()

        // The saved Action is read from official storage, not from the document.
        val stored = ActionAssetStorage().readOfficial(id).getOrThrow()!!
        // Both sections are stored as "dbe:section" markers, sorted by time around the footstep
        // marker at 0.3 s.
        assertEquals(listOf("dbe:section", "dbe:footstep", "dbe:section"), stored.markers.sortedBy { it.time }.map { it.typeId })
        assertEquals(listOf("dbe:default_window"), stored.windows.map { it.typeId })
        // The clip's own timeline stays empty: the nodes went into the Action, not the animation.
        assertTrue(screen.document.buildAnimation().timeline.isEmpty())
        screen.openAction(id)
        // Reopening the Action brings back all four nodes: two sections, the window and the
        // marker.
        assertEquals(4, screen.document.nodes.size)

        val session = ActionPlaybackSession(stored, 2.0).also { it.play() }
        // 42 steps of 0.05 s cover 2.1 s, just past the 2 s length, so the window gets both its
        // enter and exit.
        val events = (1..42).flatMap { session.advance(0.05).events }
        // UPDATE phases are filtered out, since their count depends on the step size.
        assertEquals(listOf(ActionWindowPhase.ENTER, ActionWindowPhase.EXIT), events.filterIsInstance<ActionWindowEvent>().map { it.phase }.filter { it != ActionWindowPhase.UPDATE })
        assertEquals(1, events.filterIsInstance<ActionMarkerEvent>().size)
        // single() also requires that exactly one jump happened within the run.
        val jump = events.filterIsInstance<ActionPlaybackEvent>().single { it.signal == ActionPlaybackSignal.JUMPED }
        assertEquals("B" to "A", jump.sourceSectionName to jump.targetSectionName)

        // An Action created while this one is open starts from its own clip.
        screen.createAction()
        val created = ActionAssetStorage().readOfficial(screen.document.activeActionId!!).getOrThrow()!!
        // The new Action carries over none of the markers or windows of the Action that was open.
        assertEquals(0, created.markers.size + created.windows.size)
    }

    @Test
    fun aWindowDraggedFromTheNotificationLibraryLandsOnTheTimelineInANewAction() {
        // The library entry is created before the screen opens, so the Notifies tab can list it.
        val entry = AnimationEditorNotificationLibrary().create("dbe:default_window").getOrThrow()
        val screen = openEditor()
        screen.navigatorTab = NavigatorTab.NOTIFIES
        val list = AnimationEditorNavigatorLayout.list(layout(screen).drawer, NavigatorTab.NOTIFIES)
        // A separate library instance is refreshed only to find the entry's row index. It relies
        // on listing items in the same order as the screen's library.
        val row = AnimationEditorNotificationLibrary().also { it.refresh() }.visibleItems.indexOfFirst { it.id == entry.id }
        // A left click on the entry starts the drag from the navigator.
        assertTrue(screen.mouseClicked(list.rect.x + 10.0, list.rowY(row) + 4.0, 0))
        // Dragged onto the first notify track (row 1 while no Action is open) at 1 s.
        assertTrue(screen.mouseDragged(timeX(screen, 1f), rowY(screen, 1), 0, 300.0, 100.0))
        assertTrue(screen.mouseReleased(timeX(screen, 1f), rowY(screen, 1), 0))
        val node = screen.document.nodes.single()
        // A window type dropped on the first notify track becomes a NOTIFY_STATE node on track 0.
        assertEquals(Triple("dbe:default_window", AnimationEditorNodeType.NOTIFY_STATE, 0), Triple(node.typedNotifyType, node.nodeType, node.trackIndex))
        assertEquals(1f, node.startTime, 0.05f)
        // The drop also left an Action open, the new Action the test name speaks of.
        assertNotNull(screen.document.activeActionId)
    }

    @Test
    fun anActionMovesIntoACategoryAndBackAndItsCategoryFollowsItsRenameAndDelete() {
        val categories = ActionCategoryStorage()
        // The category is added to the stored file before the editor opens, so the move-to submenu
        // lists "Melee".
        categories.write(categories.read().getOrThrow().let { it.copy(categories = it.categories + ActionCategoryDefinition("melee", "Melee")) }).getOrThrow()
        val screen = openEditor()
        screen.createAction()
        val id = screen.document.activeActionId!!
        screen.actionMenu(id)
        screen.pick(aeText("action.category.move_to"), "Melee")
        // The category's action list holds exactly this id after the move.
        assertEquals(listOf(id), categories.read().getOrThrow().categories.single { it.id == "melee" }.actions)
        screen.actionMenu(id)
        screen.pick(aeText("action.category.unassign"))
        // Unassigning leaves the id in no category at all.
        assertTrue(categories.read().getOrThrow().categories.all { id !in it.actions })

        screen.actionMenu(id)
        screen.pick(aeText("action.category.move_to"), "Melee")
        screen.actionMenu(id)
        screen.pick(aeText("command.rename"))
        // The rename dialog replaces the editor as current screen. Its single EditBox takes the
        // new id, and Enter confirms.
        Minecraft.getInstance().screen!!.let { dialog ->
            dialog.children().filterIsInstance<EditBox>().single().value = "hammer_rise"
            assertTrue(dialog.keyPressed(InputConstants.KEY_RETURN, 0, 0))
        }
        // The rename is written into the category, replacing the old id in place.
        assertEquals(listOf("hammer_rise"), categories.read().getOrThrow().categories.single { it.id == "melee" }.actions)
        screen.actionMenu("hammer_rise")
        screen.pick(aeText("action.delete"))
        // The first Button of the delete dialog is pressed as the confirmation.
        Minecraft.getInstance().screen!!.children().filterIsInstance<Button>().first().onPress()
        // After deletion the category still exists, but its action list is empty.
        assertEquals(emptyList<String>(), categories.read().getOrThrow().categories.single { it.id == "melee" }.actions)
    }

    @Test
    fun aRenamedActionStaysOpenUnderItsNewIdAndItsRouteFollows() {
        val screen = openEditor()
        screen.createAction()
        val id = screen.document.activeActionId!!
        // The route is committed before the rename, so the rename has a stored route to rewrite.
        routeTo(id)
        screen.actionMenu(id)
        screen.pick(aeText("command.rename"))
        val dialog = Minecraft.getInstance().screen!!
        dialog.children().filterIsInstance<EditBox>().single().value = "${id}_renamed"
        assertTrue(dialog.keyPressed(InputConstants.KEY_RETURN, 0, 0))
        // The editor keeps the renamed Action open under its new id.
        assertEquals("${id}_renamed", screen.document.activeActionId)
        // The single route's target follows the new id.
        assertEquals("${id}_renamed", ActionInputRouteAssetStorage().readOfficial().getOrThrow()!!.routes.single().targetAction)
    }

    @Test
    fun deletingAnActionARouteNamesIsRefusedInTheDialog() {
        val screen = openEditor()
        screen.createAction()
        val id = screen.document.activeActionId!!
        routeTo(id)
        screen.actionMenu(id)
        screen.pick(aeText("action.delete"))
        val dialog = Minecraft.getInstance().screen!!
        // The same first button that deletes an unreferenced Action in the category test is
        // pressed here.
        dialog.children().filterIsInstance<Button>().first().onPress()
        // The dialog stays open after the press, so the refusal is shown there rather than closing
        // it.
        assertTrue(Minecraft.getInstance().screen === dialog)
        // The Action is still in storage.
        assertNotNull(ActionAssetStorage().readOfficial(id).getOrThrow())
    }

    /** Clicks the first entry of [menu], the root menu or its open submenu, as the player would. */
    private fun clickFirstEntry(screen: AnimationEditorScreen, menu: ContextMenu) {
        // 10 px in from the menu's left and 7 px down from its top hits the first row.
        val x = AnimationEditorContextMenuOverlay.visibleX(menu, screen.width) + 10
        val y = AnimationEditorContextMenuOverlay.visibleY(menu, screen.height) + 7
        assertTrue(screen.mouseClicked(x.toDouble(), y.toDouble(), 0))
    }

    @Test
    fun rightClickOnATrackAddsANotifyThereAndTheInspectorFieldRetimesIt() {
        loadModel()
        val screen = AnimationEditorScreen(null, index, "npc.idle")
        Minecraft.getInstance().setScreen(screen)
        // Default panes: drawer 200, inspector 240, viewport 45 %, outliner 10 %; the timeline's
        // second row is the first notify track.
        val layout = AnimationEditorLayoutEngine.compute(screen.width, screen.height, true, 200, true, 240, 0.45f)
        // The timeline geometry is computed with the same outliner share, 0.1, that the other
        // tests use.
        val geometry = AnimationEditorTimelineLayout.compute(layout.document, 0.1f)
        // The middle of the track area is 1 s on the 2 s view, which the start-time check below
        // expects.
        val x = geometry.rowTrackArea.x + geometry.rowTrackArea.width / 2
        // rowsArea.y + 18 + 9 is the middle of the second row. Button 1 is a right click.
        assertTrue(screen.mouseClicked(x.toDouble(), (geometry.rowsArea.y + 18 + 9).toDouble(), 1))
        clickFirstEntry(screen, screen.contextMenu!!)
        // The first entry of the root menu opens a submenu, and that submenu's first entry adds
        // the notify.
        clickFirstEntry(screen, screen.contextMenu!!.child!!)
        // Picking a final entry closes the whole menu chain.
        assertNull(screen.contextMenu)
        val node = screen.document.nodes.single()
        assertEquals(AnimationEditorNodeType.NOTIFY, node.nodeType)
        assertEquals(0, node.trackIndex)
        // The 0.05 tolerance absorbs pixel rounding of the click position.
        assertEquals(1f, node.startTime, 0.05f)

        // The inspector shows the selected notify's fields; its start field takes a new time on Enter.
        screen.render(GuiGraphics(Minecraft.getInstance(), MultiBufferSource.immediate()), 0, 0, 0f)
        // The inspector's content area is derived the same way as the screen's, so the field rect
        // matches where it is drawn.
        val content = AnimationEditorLayoutEngine.contentRect(layout.inspector, 18)
        val start = AnimationEditorInspectorLayout.nodeFields(content, node, null).startSeconds
        // The click focuses the start-seconds field of the selected node.
        assertTrue(screen.mouseClicked(start.x + 2.0, start.y + 2.0, 0))
        // The backspaces erase the field's current text before the new value is typed.
        repeat(4) { screen.keyPressed(InputConstants.KEY_BACKSPACE, 0, 0) }
        "0.5".forEach { screen.charTyped(it, 0) }
        assertTrue(screen.keyPressed(InputConstants.KEY_RETURN, 0, 0))
        // Enter applies the typed text to the node's start time.
        assertEquals(0.5f, node.startTime, 0.0001f)
        // Delete removes the node that is still selected in the document.
        assertTrue(screen.keyPressed(InputConstants.KEY_DELETE, 0, 0))
        assertTrue(screen.document.nodes.isEmpty())
    }

    /** A particle window's particle_id is picked in the inspector from the effects the pack files hold. */
    @Test
    fun aParticleWindowPicksItsEffectFromThePackParticles() {
        val particles = LocalPackRoots.ensurePack().resolve("files/others/particles/demo")
        Files.createDirectories(particles)
        // Writes one particle effect file into the pack, under the path the editor's particle
        // picker reads, declaring the identifier "demo:spark".
        Files.writeString(particles.resolve("spark.json"), """{"particle_effect":{"description":{"identifier":"demo:spark"}}}""")
        val screen = openEditor()
        val node = screen.document.addNode(AnimationEditorNodeType.NOTIFY_STATE, 0.2f, 0, "dbe:particle_effect_window")
        // The node must be selected, since the inspector shows only the selected node's fields.
        screen.document.selectNode(node.guid)
        val content = AnimationEditorLayoutEngine.contentRect(layout(screen).inspector, 18)
        // The field sits below the panel's fold: the details scroll 60 px down to it.
        assertTrue(screen.mouseScrolled(content.x + 4.0, content.y + 4.0, 0.0, -5.0))
        screen.render(GuiGraphics(Minecraft.getInstance(), MultiBufferSource.immediate()), 0, 0, 0f)
        val field = AnimationEditorTypedNotifyFieldLayout.controls(content, node, screen.document.selectedTypedDescriptor()!!)
            .single { it.schema.name == "particle_id" }.rect
        // The field rect is laid out unscrolled, so 60 px is subtracted to click where the
        // scrolled panel shows it.
        assertTrue(screen.mouseClicked(field.x + 4.0, field.y - 60 + 4.0, 0))
        // Clicking the field sets particle_id to the only effect the pack holds.
        assertEquals("demo:spark", node.typedFields["particle_id"])
    }

    @Test
    fun savedJsonKeepsNotifiesMarkersAndKeysAndReadsBack() {
        loadModel()
        val document = AnimationEditorDocument(index, "npc.idle")
        document.addNode(AnimationEditorNodeType.NOTIFY_STATE, 0.2f, 1, "Footstep")
        document.addNode(AnimationEditorNodeType.SYNC_MARKER, 1f, 0)
        // The saved JSON is parsed with the codec the game uses, not with the editor's own reader.
        val animation = OAnimation.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, com.google.gson.JsonParser.parseString(document.saveJson())).orThrow
        // The NOTIFY_STATE node goes into the timeline and the SYNC_MARKER into syncMarkers, one
        // each.
        assertEquals(1, animation.timeline.size)
        assertEquals(1, animation.syncMarkers.size)
        // Saving keeps the bone keys at 0 and 1.5 s untouched.
        assertEquals(setOf(0f, 1.5f), animation.bones.getValue("body").rotation.keys)
        // The parsed animation replaces the registry entry, so the next document reads the saved
        // form back.
        OAnimationSet.ORIGINS[index] = OAnimationSet(animations = linkedMapOf("npc.idle" to animation))
        val reread = AnimationEditorDocument(index, "npc.idle")
        assertEquals(document.nodes.map { it.nodeType to it.trackIndex }.toSet(), reread.nodes.map { it.nodeType to it.trackIndex }.toSet())
        // Two tracks come back, because nodes sat on tracks 0 and 1.
        assertEquals(2, reread.trackNames.size)
    }

    @Test
    fun pasteKeepsOffsetsAndRefusesTimesOutsideTheAnimation() {
        loadModel()
        val document = AnimationEditorDocument(index, "npc.idle")
        val a = document.addNode(AnimationEditorNodeType.NOTIFY, 0.1f, 0)
        val b = document.addNode(AnimationEditorNodeType.NOTIFY, 0.4f, 1)
        val copied = listOf(a, b).map { it.copy() }
        // Relative-to-cursor pasting keeps offsets from the earliest copied node and shifts tracks
        // by the target track. For example, 0.1 and 0.4 s on tracks 0 and 1 become 1.0 and 1.3 s
        // on tracks 2 and 3.
        assertEquals(2, document.pasteNodesAt(copied, 1f, 2, AnimationEditorPasteMode.RELATIVE_TO_CURSOR))
        val pasted = document.selectedNodes().sortedBy { it.startTime }
        assertEquals(1f, pasted[0].startTime, 0.0001f)
        assertEquals(1.3f, pasted[1].startTime, 0.0001f)
        assertEquals(listOf(2, 3), pasted.map { it.trackIndex })
        // Pasting onto tracks 2 and 3 grows the document to four tracks.
        assertEquals(4, document.trackNames.size)
        // At 1.8 s the later node would land at 2.1 s, past the 2 s end, so a disabled reason is
        // returned.
        assertNotNull(document.pasteNodesDisabledReason(copied, 1.8f, 0, AnimationEditorPasteMode.RELATIVE_TO_CURSOR))
        // An empty selection is refused whatever the mode.
        assertNotNull(document.pasteNodesDisabledReason(emptyList(), 0f, 0, AnimationEditorPasteMode.ORIGINAL_TIME))
        // Absolute time keeps 0.1 and 0.4 s and ignores the cursor, so 1.8 s does not matter here.
        assertNull(document.pasteNodesDisabledReason(copied, 1.8f, 0, AnimationEditorPasteMode.ABSOLUTE_TIME))
    }

    @Test
    fun tracksDeleteOnlyWhenEmptyAndNotLastAndInsertingShiftsNodes() {
        loadModel()
        val document = AnimationEditorDocument(index, "npc.idle")
        val node = document.addNode(AnimationEditorNodeType.NOTIFY, 0.1f, 0)
        // Track 0 holds the node, so it cannot be deleted.
        assertFalse(document.deleteNotifyTrack(0))
        document.insertNotifyTrackBefore(0)
        // Inserting a track before track 0 moves the node's track index up by one.
        assertEquals(1, node.trackIndex)
        assertTrue(document.deleteNotifyTrack(0))
        // Deleting the new empty track moves the node back to 0.
        assertEquals(0, node.trackIndex)
        // addNode left the node selected, so this empties the remaining track.
        document.deleteSelectedNodes()
        // The one remaining track is refused even though it is empty, because it is the last.
        assertFalse(document.deleteNotifyTrack(0))
    }

    @Test
    fun cropAndInsertFrameRetimeKeysAndNodesAndUndoRestoresAndTracksSaving() {
        val idle = loadModel()
        val document = AnimationEditorDocument(index, "npc.idle")
        val early = document.addNode(AnimationEditorNodeType.NOTIFY, 0.2f, 0)
        val late = document.addNode(AnimationEditorNodeType.NOTIFY, 1.6f, 0)
        // Cropping before 0.5 s shortens 2 s to 1.5 s and shifts everything by −0.5. The bone key
        // at 1.5 s moves to 1 s, the key at 0 s is dropped, the 0.2 s node is removed and the 1.6
        // s node moves to 1.1 s.
        assertTrue(document.cropBefore(0.5f))
        assertEquals(1.5f, document.timelineLength, 0.0001f)
        assertEquals(setOf(1f), document.currentAnimation.bones.getValue("body").rotation.keys)
        assertEquals(listOf(late.guid), document.nodes.map { it.guid })
        assertEquals(1.1f, document.nodes.single().startTime, 0.0001f)
        document.insertFrame(0f)
        // insertFrame lengthens the timeline by one FRAME.
        assertEquals(1.5f + AnimationEditorDocument.FRAME, document.timelineLength, 0.0001f)
        // Cropping after a time past the end changes nothing and reports false.
        assertFalse(document.cropAfter(5f))
        assertTrue(document.undo())
        // The two undos revert insertFrame, then the crop, restoring the clip's length and both
        // nodes.
        assertTrue(document.undo())
        assertEquals(idle.animationLength, document.timelineLength)
        assertEquals(setOf(early.guid, late.guid), document.nodes.map { it.guid }.toSet())
        // Redo reapplies the crop only.
        assertTrue(document.redo())
        assertEquals(1.5f, document.timelineLength, 0.0001f)
        // Saved, then one step undone and another edit made: not the saved state.
        document.markSaved()
        // After markSaved, one undo followed by a new edit leaves a state that differs from the
        // saved one, so the document must be dirty.
        assertTrue(document.undo())
        document.addNode(AnimationEditorNodeType.NOTIFY, 0.3f, 0)
        assertTrue(document.dirty)
    }

    @Test
    fun actionCurvesTakeKeysMoveThemAndCopyOnlyToAnotherBone() {
        loadModel()
        val document = AnimationEditorDocument(index, "npc.idle")
        assertTrue(document.curveNames().isEmpty())
        // Without an open Action there are no curves and none can be created.
        assertNull(document.createCurve())
        document.openAction(ActionAsset(id = "swing", model = ActionModelBinding(index.location.toString(), index.type)))
        val weight = document.createCurve()!!
        // A new weight curve starts with keys at the clip's two ends, 0 and 2 s.
        assertEquals(listOf(0f, 2f), document.curveKeySamples(weight).map { it.time })
        // Setting a value at 1 s, where there is no key yet, adds one there with weight 0.25.
        assertTrue(document.setSelectedCurveKey(1f, 0.25f))
        assertEquals(0.25f, document.selectedCurveKeyValue(1f)!!, 0.0001f)
        assertTrue(document.moveCurveKey(weight, 1f, 1.5f, 0.5f))
        // The key moved from 1 s to 1.5 s with value 0.5, while the end keys keep value 1.
        assertEquals(listOf(0f to 1f, 1.5f to 0.5f, 2f to 1f), document.curveKeySamples(weight).map { it.time to it.value })
        val bone = document.createCurve("body")!!
        // A bone curve reports whether it includes descendants, true here. A plain weight curve
        // gives null on the next line.
        assertEquals(true, document.actionBoneCurveIncludesDescendants(bone))
        assertNull(document.actionBoneCurveIncludesDescendants(weight))
        // Copying a bone curve onto its own bone is refused, and the refusal is not recorded as an
        // edit.
        assertFalse(document.copyCurveToBone(bone, "body"))
        // This undo therefore reverts creating the "body" curve, leaving only the weight curve.
        assertTrue(document.undo())
        assertEquals(listOf(weight), document.curveNames())
    }

    /** A drawing surface that keeps each text drawn on it with its place, and each filled rect. */
    private class RecordingGraphics : GuiGraphics(Minecraft.getInstance(), MultiBufferSource.immediate()) {
        val texts = mutableListOf<Triple<String, Int, Int>>()
        val fills = mutableListOf<Rect>()

        override fun drawString(font: Font, text: String?, x: Int, y: Int, color: Int, dropShadow: Boolean): Int {
            // Null texts are passed on but not recorded. Each recorded text keeps its x and y for
            // the position checks.
            text?.let { texts += Triple(it, x, y) }
            return super.drawString(font, text, x, y, color, dropShadow)
        }

        /**
         * Fills are only recorded, not drawn, as x, y, width and height rects comparable with the
         * layout's Rect values.
         */
        override fun fill(minX: Int, minY: Int, maxX: Int, maxY: Int, color: Int) {
            fills += Rect(minX, minY, maxX - minX, maxY - minY)
        }
    }

    /** The command bar's places as the screen lays them out, measured with the game's font. */
    private fun commandBarGeometry(screen: AnimationEditorScreen): CommandBarGeometry {
        val font = Minecraft.getInstance().font
        // The save label's width depends on the dirty state, and it changes where the command bar
        // places the other items.
        val saveText = if (screen.document.dirty) aeText("command.save_dirty") else aeText("command.save")
        return AnimationEditorCommandBarLayout.compute(layout(screen).commandBar, font.width(aeText("title.short")), font.width(saveText), font.width("..."))
    }

    @Test
    fun commandBarShowsTheOpenAnimationsNameBeforeItsStatus() {
        val screen = openEditor()
        // The window at GUI scale 1, as after a resize: the bar has room for the name beside its status.
        screen.init(Minecraft.getInstance(), 854, 480)
        val graphics = RecordingGraphics()
        screen.render(graphics, 0, 0, 0f)
        val nameRect = commandBarGeometry(screen).nameRect!!
        // The name must be the one text drawn exactly at nameRect's origin.
        val name = graphics.texts.singleOrNull { it.second == nameRect.x && it.third == nameRect.y }
        assertEquals(screen.document.currentAnimationDisplayName(), name?.first, "texts drawn: ${graphics.texts}")
        val status = graphics.texts.single { it.first == aeText(if (screen.document.dirty) "status.unsaved_short" else "status.saved_short") }
        // The name's right edge lies left of where the status text starts.
        assertTrue(nameRect.x + Minecraft.getInstance().font.width(name!!.first) < status.second)
    }

    @Test
    fun commandBarDrawsTheSaveAndMoreButtonsWhereTheirClicksAre() {
        val screen = openEditor()
        // The edit makes the document dirty, so the save button carries the save_dirty label.
        screen.document.addNode(AnimationEditorNodeType.NOTIFY, 0.5f, 0, "Footstep")
        val graphics = RecordingGraphics()
        screen.render(graphics, 0, 0, 0f)
        val command = commandBarGeometry(screen)
        listOf(command.saveRect!! to aeText("command.save_dirty"), command.moreRect!! to aeText("command.more")).forEach { (button, label) ->
            assertTrue(button in graphics.fills, "$button not filled: ${graphics.fills}")
            assertTrue(graphics.texts.any { it.first == label && button.contains(it.second, it.third) }, "$label not drawn in $button: ${graphics.texts}")
        }
    }

    @Test
    fun layoutGivesClosedPanesNoWidthAndRectsExcludeTheirFarEdges() {
        val open = AnimationEditorLayoutEngine.compute(800, 600, true, 200, true, 240, 0.5f)
        // With both panes open, the workspace starts at the drawer splitter's right edge and ends
        // at the inspector splitter.
        assertEquals(open.drawerSplitter.right, open.workspace.x)
        assertEquals(open.inspectorSplitter.x, open.workspace.right)
        assertEquals(open.viewport.bottom, open.splitter.y)
        assertEquals(600, open.document.bottom)
        val closed = AnimationEditorLayoutEngine.compute(800, 600, false, 200, false, 240, 0.5f)
        // With both panes closed, the workspace spans the full width from the command bar's bottom
        // down to 600.
        assertEquals(Rect(0, closed.commandBar.bottom, 800, 600 - closed.commandBar.bottom), closed.workspace)
        val rect = Rect(10, 10, 5, 5)
        assertTrue(rect.contains(10, 14))
        // Rects include their left and top edges but exclude the right and bottom ones. For
        // Rect(10, 10, 5, 5), x 15 and y 15 fall outside, in both the Int and Double forms.
        assertFalse(rect.contains(15, 10))
        assertFalse(rect.contains(10.0, 15.0))
    }

    @Test
    fun timeLabelsFollowTheDisplayFormatAndSnapToFrames() {
        loadModel()
        val document = AnimationEditorDocument(index, "npc.idle")
        assertEquals("0.500s", document.timelineTimeLabel(0.5f))
        document.setTimeDisplayFormat(AnimationEditorTimeDisplayFormat.FRAMES)
        // In frames, 0.5 s shows as #15, which is 30 frames per second.
        assertEquals("#15", document.timelineTimeLabel(0.5f))
        // With snapping on, 0.51 s is 15.3 frames, which rounds to frame 15, or 0.5 s.
        assertEquals(0.5f, document.snapTime(0.51f), 0.0001f)
        document.toggleSnapToFrames()
        // After the toggle, snapping is off and the time passes through unchanged.
        assertEquals(0.51f, document.snapTime(0.51f), 0.0001f)
        document.stepFrames(3)
        // Three frames at 30 per second from scrub time 0 is 0.1 s.
        assertEquals(0.1f, document.scrubTime, 0.0001f)
        document.jumpToEnd()
        // jumpToEnd puts the scrub time at the clip's 2 s length.
        assertEquals(2f, document.scrubTime)
    }
}
