/*
 * Each frame, render recomputes the pane layout, clears the button registry and lets every
 * renderer register its clickable areas again, so the mouse handlers test clicks against what the
 * last frame drew. A press selects one of several drag modes: splitter, scrub, notify handle,
 * node, viewport orbit, curve key or library notification. mouseDragged advances whichever mode is
 * set, and mouseReleased applies the drop and clears every mode. Edits go through the shared
 * document, while Actions and their categories are read and written directly through the storage
 * objects. Menus, keys and renderers call back into the screen through callback objects and the
 * inner Host, and tick moves the playhead that the preview model is posed at.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.model.AnimationPreviewPoseSampler
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.renderer.render
import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.authoring.ActionCategoryDefinition
import cn.velvatec.action.authoring.ActionRenameService
import cn.velvatec.storage.action.ActionAssetStorage
import cn.velvatec.storage.action.ActionCategoryStorage
import cn.velvatec.storage.combat.CombatReactionTableStorage
import cn.velvatec.npc.network.editor.animation.C2SSaveAnimationEditorDocumentPayload
import cn.velvatec.npc.network.editor.animation.S2CAnimationEditorSaveResultPayload
import com.mojang.blaze3d.platform.InputConstants
import java.util.Locale
import java.util.UUID
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.LightTexture
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor
import org.joml.Matrix4f

/**
 * The animation editor of one model: the command bar, the navigator drawer (assets, Actions,
 * skeleton, notify names, curves), the preview viewport, the timeline with its notify tracks and
 * the curve lane, and the inspector. It keeps the editor state and routes the mouse and keys to the
 * document; saving sends the animation to the server, whose answer arrives in [applySaveResult].
 */
class AnimationEditorScreen(
    private val parent: Screen?,
    index: ModelIndex,
    animationName: String?,
) : Screen(Component.literal(aeText("title"))) {
    /**
     * Holds the edited animation, the selection, the view range, the playhead and the undo state.
     * Every pane reads from it, and the edits made here go through it.
     */
    internal val document = AnimationEditorDocument(index, animationName)
    /**
     * refresh runs once, at construction; this screen never calls it again.
     */
    private val notificationLibrary = AnimationEditorNotificationLibrary().also { it.refresh() }
    /**
     * Rebuilt every frame: render clears it, and each drawn button adds its rect, enabled flag,
     * tooltip and action. mouseClicked then hit-tests against these entries.
     */
    private val buttons = AnimationEditorButtonRegistry()
    private val previewScene = AnimationEditorPreviewScene()
    private val particlePreview = AnimationEditorParticlePreviewController()
    /** The model of the preview, on the local player, posed at the playhead. */
    internal var previewModel: ModelInstance? = null
        private set
    /**
     * Decides whether a repeated click on the same node, bone or asset counts as a double click.
     * Node renaming, focusing the camera on a bone and opening an asset depend on it.
     */
    private val doubleClicks = AnimationEditorDoubleClickTracker()
    private val actionStorage = ActionAssetStorage()
    private val actionCategories = ActionCategoryStorage()
    /**
     * Listed once at construction and again after createAction and actionsChanged. A failed first
     * listing leaves the list empty.
     */
    private var actionIds: List<String> = runCatching { actionStorage.listIds() }.getOrDefault(emptyList())
    /**
     * Keys of the Action categories folded in the navigator; clicking a category row toggles its
     * key in or out.
     */
    private val collapsedActionCategories = mutableSetOf<String>()

    /**
     * Maps each combat reaction table id to its display name. A table that cannot be read maps to
     * an empty string, and a failed listing gives no tables at all.
     */
    init {
        val tables = CombatReactionTableStorage()
        document.reactionTables = runCatching { tables.listIds() }.getOrDefault(emptyList())
            .associateWith { id -> tables.readCurrent(id).getOrNull()?.displayName.orEmpty() }
    }

    // Layout and panes
    private var drawerOpen = true
    private var inspectorOpen = true
    private var curveLaneOpen = false
    /**
     * The widths as the user dragged them. The layout clamps the drawer to 120 px up to a third of
     * the screen and the inspector to 140 px up to a third, so a stored value can lie outside what
     * is drawn.
     */
    private var drawerWidth = DEFAULT_DRAWER_WIDTH
    private var inspectorWidth = DEFAULT_INSPECTOR_WIDTH
    /**
     * Share of the body height given to the viewport; the layout keeps it between 0.2 and 0.8
     * whatever is stored here.
     */
    private var viewportRatio = DEFAULT_VIEWPORT_RATIO
    /**
     * Share of the timeline width taken by the row outliner, passed to
     * AnimationEditorTimelineLayout at every use.
     */
    private var outlinerRatio = DEFAULT_OUTLINER_RATIO
    internal var navigatorTab = NavigatorTab.ASSETS
    internal var rightTab = RightTopTab.DETAILS
    internal var documentTab = DocumentTab.TIMELINE
    internal var detailsFocus = DetailsFocus.SELECTION
    /**
     * The layout of the last render. The input handlers use it so their hit tests match what was
     * drawn, and they compute a fresh one only when no frame has rendered yet.
     */
    private var layout: EditorLayout? = null

    // Lists and scrolling
    private var navigatorScroll = AnimationEditorNavigatorRenderResult(0, 0, 0, 0, 0)
    /**
     * Inspector scroll in pixels. The wheel moves it 12 px per unit, it never goes below 0, and
     * clearFieldSelectionKey resets it to 0.
     */
    private var detailsScroll = 0
    /**
     * Timeline scroll in rows. Each renderTimeline writes back the value the row window clamps it
     * to.
     */
    private var timelineRowScroll = 0
    private val collapsedBones = mutableSetOf<String>()
    private val collapsedAssetGroups = mutableSetOf<String>()
    private var actionTagRulesExpanded = false

    // Interaction
    internal var contextMenu: ContextMenu? = null
    internal var status: String? = null
    /**
     * Cleared at the start of every render. Renderers and the context menu set it, and when set it
     * wins over the hovered button's tooltip.
     */
    private var tooltip: String? = null
    internal var playbackMode = AnimationEditorPlaybackMode.STOPPED
    /**
     * Node and handle hit rects from the last timeline render. clickTimeline tests them with
     * lastOrNull, so the one drawn last, on top, wins.
     */
    private var nodeHits: List<NodeHitRect> = emptyList()
    private var handleHits: List<NotifyStateHandleHit> = emptyList()
    /**
     * Drag state. mouseDragged acts on the first mode set, in a fixed order (splitter, scrub,
     * handle, node, viewport, notification, curve key), and mouseReleased clears every mode.
     */
    private var dragNode: UUID? = null
    private var dragHandle: NotifyStateHandleHit? = null
    /**
     * Timeline time under the pointer at the previous drag step. Each step moves the selected
     * nodes by the difference from it.
     */
    private var dragLastTime = 0f
    private var draggingViewport = false
    private var curveDrag: CurveKeyDrag? = null
    /**
     * Where the dragged curve key started, in time and in mouse y. On release the key is written
     * only if one of them changed.
     */
    private var curveDragFrom = 0f
    private var curveDragStartY = 0.0
    private var splitterDrag: Splitter? = null
    private var scrubbing = false
    private var notificationDrag: AnimationEditorNotificationDragSession? = null
    internal var clipboardNodes: List<AnimationEditorNotifyNode> = emptyList()
    /**
     * A curve waiting for its target bone. beginSelectedCurveCopy sets it, the next click on a
     * skeleton row consumes it, and while it is set the navigator shows copy mode.
     */
    private var curveCopySource: String? = null
    /**
     * While this holds a failed answer, the viewport's status border is drawn red instead of blue.
     */
    internal var lastSaveResult: S2CAnimationEditorSaveResultPayload? = null

    /**
     * Built during construction, with callbacks into this screen. The node, viewport, navigator
     * and command-bar menus all share it, so their entries run the same operations.
     */
    private val menuActions = AnimationEditorScreenMenuActions(document, menuCallbacks())
    private val nodeMenu = AnimationEditorNodeContextMenuFactory(menuActions)
    private val viewportMenu = AnimationEditorViewportContextMenuFactory(menuActions)
    private val navigatorMenu = AnimationEditorNavigatorContextMenuFactory(menuActions)
    private val host = Host()
    /**
     * The state lambda is read on every call, so the bar always shows the current name, dirty
     * flag, undo, redo and curve availability. The last lambda lets the bar open its own context
     * menu.
     */
    private val commandBar = AnimationEditorCommandBarComponent(
        host,
        AnimationEditorCommandContextMenuFactory(menuActions),
        { AnimationEditorCommandBarComponentState(document.currentAnimationDisplayName(), document.dirty, document.canUndo, document.canRedo, document.selectedCurveName != null) },
        { width },
        { contextMenu = it },
    )
    private val navigatorRenderer = AnimationEditorNavigatorRenderer(host)
    private val inspectorRenderer = AnimationEditorInspectorRenderer(host)
    private val viewportRenderer = AnimationEditorViewportRenderer(host)
    private val nodeRenderer = AnimationEditorNotifyNodeRenderer(host)
    private val curveLane = AnimationEditorCurveLaneComponent(host)
    /**
     * Gets the keys that no focused text field takes, together with a snapshot of the screen state
     * built in keyPressed.
     */
    private val keyboard = AnimationEditorKeyboardController(document, keyboardCallbacks())

    // Text fields: the navigator's search, and the selected node's fields in the inspector
    private var searchField: AnimationEditorPropertyTextField? = null
    /**
     * One widget per NodeField, recreated in init. The map keeps enum order, which is the order
     * layoutFields places and fills them in.
     */
    private val nodeFields = LinkedHashMap<NodeField, AnimationEditorPropertyTextField>()
    /**
     * Identifies what the node fields last showed: a node guid or a track or notify name, paired
     * with the document revision. Setting it to null makes the next frame reload the fields.
     */
    private var nodeFieldsFor: Any? = null
    /**
     * The navigator tab whose query the search field last loaded; null forces a reload.
     */
    private var searchFieldTab: NavigatorTab? = null

    /** The pane borders the mouse can drag. */
    private enum class Splitter { DRAWER, INSPECTOR, VIEWPORT, OUTLINER }

    /**
     * The selected node's values the inspector edits, each committed with Enter; the name field
     * also renames the selected notify track or managed notify name when no node is selected.
     */
    private enum class NodeField { NAME, START, TRACK, DURATION, TRIGGER_WEIGHT }

    /**
     * Minecraft calls init when the screen opens and again on each resize, after it has removed
     * the old widgets. So the fields are created anew here, and both caches are reset so the next
     * frame fills the fields again.
     */
    override fun init() {
        // Each edit of the search text writes the query of the current tab. The Actions tab
        // ignores it, and the notify tab's query goes to the library even though layoutFields
        // keeps the field hidden there.
        searchField = addRenderableWidget(AnimationEditorPropertyTextField(font, 64) { query ->
            when (navigatorTab) {
                NavigatorTab.SKELETON -> document.skeletonSearchQuery = query
                NavigatorTab.ASSETS -> document.assetSearchQuery = query
                NavigatorTab.CURVES -> document.curveSearchQuery = query
                NavigatorTab.NOTIFIES -> notificationLibrary.searchQuery = query
                NavigatorTab.ACTIONS -> Unit
            }
        })
        nodeFields.clear()
        // Each field's own change callback does nothing; a value reaches the document only when
        // Enter sends the field through keyPressed to commitField.
        NodeField.entries.forEach { nodeFields[it] = addRenderableWidget(AnimationEditorPropertyTextField(font, 128) {}) }
        nodeFieldsFor = null
        searchFieldTab = null
    }

    /** Places the text fields for this frame and shows the selected node's values in them while none is being edited. */
    private fun layoutFields(layout: EditorLayout) {
        // The search field starts after its label, 22 px below the content top. It is shown only
        // while the drawer is open on the skeleton, assets or curves tab.
        searchField?.let { field ->
            val content = AnimationEditorLayoutEngine.contentRect(layout.drawer, 18)
            val label = aeText("field.search")
            val x = content.x + 14 + font.width(label)
            val searchable = navigatorTab != NavigatorTab.ACTIONS && navigatorTab != NavigatorTab.NOTIFIES
            field.configure(Rect(x, content.y + 22, content.right - 8 - x, 14), layout.drawerOpen && searchable)
            // The text is loaded only when the tab changes, so typing is not overwritten every
            // frame and each tab shows its own query from the document.
            if (searchFieldTab != navigatorTab) {
                searchFieldTab = navigatorTab
                field.setText(
                    when (navigatorTab) {
                        NavigatorTab.SKELETON -> document.skeletonSearchQuery
                        NavigatorTab.ASSETS -> document.assetSearchQuery
                        NavigatorTab.CURVES -> document.curveSearchQuery
                        else -> ""
                    },
                )
            }
        }
        // A node's values are shown only while the inspector is open on the details of the
        // selection.
        val node = document.selectedNode()?.takeIf {
            layout.inspectorOpen && rightTab == RightTopTab.DETAILS && detailsFocus == DetailsFocus.SELECTION
        }
        val content = AnimationEditorLayoutEngine.contentRect(layout.inspector, 18)
        // Moving the content top up by detailsScroll, and growing it by the same amount, lays the
        // fields out where the scrolled inspector draws them. For example, with a scroll of 30
        // every field moves 30 px up.
        val scrolled = content.copy(y = content.y - detailsScroll, height = content.height + detailsScroll)
        val rects = node?.let { AnimationEditorInspectorLayout.nodeFields(scrolled, it, document.selectedTypedDescriptor()) }
        // With no node selected, the name field instead edits an editable notify name item, or
        // failing that the selected track's name. This happens only while no Action is open.
        val otherName = if (node == null && layout.inspectorOpen && rightTab == RightTopTab.DETAILS && detailsFocus == DetailsFocus.SELECTION && document.activeActionId == null) {
            document.selectedNotifyNameItem()?.takeIf { it.isEditable }?.name ?: document.selectedTrackName()
        } else {
            null
        }
        NodeField.entries.forEach { key ->
            val field = nodeFields[key] ?: return@forEach
            val rect = when (key) {
                // The name field for a track or notify name takes the details name row, inset 8 px
                // on both sides.
                NodeField.NAME -> rects?.name ?: otherName?.let { Rect(scrolled.x + 8, AnimationEditorInspectorLayout.detailsNameY(scrolled), scrolled.width - 16, 16) }
                NodeField.START -> rects?.startSeconds
                NodeField.TRACK -> rects?.track
                // A duration field is placed only for notify states; for other node types it stays
                // hidden.
                NodeField.DURATION -> rects?.durationSeconds?.takeIf { node?.nodeType == AnimationEditorNodeType.NOTIFY_STATE }
                NodeField.TRIGGER_WEIGHT -> rects?.triggerWeight
            }
            // A field with no place, or one that is not wholly inside the inspector content, is
            // parked as a hidden 1x1 rect, so scrolled fields never draw over the header.
            field.configure(rect ?: Rect(0, 0, 1, 1), rect != null && rect.y >= content.y && rect.bottom <= content.bottom)
        }
        // Pairing the shown item with the document revision makes any document change, an undo for
        // example, reload the fields with the current values.
        val key = node?.let { it.guid to document.revision } ?: otherName?.let { it to document.revision }
        // Text is loaded only while no node field has focus, so what the user is typing survives
        // edits made elsewhere.
        if (otherName != null && key != nodeFieldsFor && nodeFields.values.none { it.isFocused }) {
            nodeFields[NodeField.NAME]?.setText(otherName)
            nodeFieldsFor = key
        }
        if (node != null && key != nodeFieldsFor && nodeFields.values.none { it.isFocused }) {
            nodeFields[NodeField.NAME]?.setText(node.name)
            nodeFields[NodeField.START]?.setText(formatFloat(node.startTime))
            nodeFields[NodeField.TRACK]?.setText(node.trackIndex.toString())
            nodeFields[NodeField.DURATION]?.setText(formatFloat(node.duration))
            nodeFields[NodeField.TRIGGER_WEIGHT]?.setText(formatFloat(node.triggerWeight))
            nodeFieldsFor = key
        }
    }

    /** Writes what [field] holds into the selected node; text that does not parse changes nothing. */
    private fun commitField(field: AnimationEditorPropertyTextField) {
        // Fields are matched by identity; a field that is not one of the node fields is ignored.
        val key = nodeFields.entries.firstOrNull { it.value === field }?.key ?: return
        val text = field.text.trim()
        val node = document.selectedNode()
        if (node == null) {
            // Without a node only the name field commits. It renames the selected notify name item
            // when there is one, counting it renamed when more than zero uses changed, and
            // otherwise renames the selected track by its index.
            val renamed = key == NodeField.NAME && when {
                document.selectedNotifyNameItem() != null -> document.renameSelectedNotifyName(text) > 0
                else -> document.selectedTrackIndex?.let { document.renameTrack(it, text) } == true
            }
            if (!renamed) showStatus(aeText("status.field_unchanged"))
            // Clearing the key makes the next frame show the stored value again, so rejected text
            // is replaced as well.
            nodeFieldsFor = null
            return
        }
        val changed = when (key) {
            NodeField.NAME -> document.renameNode(node.guid, text)
            // The new start is snapped through the document. Text such as "abc" fails to parse,
            // gives false and shows the unchanged status.
            NodeField.START -> text.toFloatOrNull()?.let { value -> document.editNode(node.guid) { it.startTime = document.snapTime(value) } } ?: false
            NodeField.TRACK -> text.toIntOrNull()?.let { value -> document.editNode(node.guid) { it.trackIndex = value } } ?: false
            NodeField.DURATION -> text.toFloatOrNull()?.let { value -> document.editNode(node.guid) { it.duration = value } } ?: false
            // Weights are clamped to 0..1, so "1.7" is stored as 1.
            NodeField.TRIGGER_WEIGHT -> text.toFloatOrNull()?.let { value -> document.editNode(node.guid) { it.triggerWeight = value.coerceIn(0f, 1f) } } ?: false
        }
        if (!changed) showStatus(aeText("status.field_unchanged"))
        // Reloads the fields next frame from what the document now holds.
        nodeFieldsFor = null
    }

    // ---- Frame ----

    private fun computeLayout(): EditorLayout =
        AnimationEditorLayoutEngine.compute(width, height, drawerOpen, drawerWidth, inspectorOpen, inspectorWidth, viewportRatio)

    /** The timeline, or the part above the curve lane when the lane is open. */
    private fun timelineRect(layout: EditorLayout): Rect {
        // When the lane is open, the timeline keeps only the part above it, and at least 1 px.
        val lane = AnimationEditorCurveLaneLayout.laneRect(layout.document, curveLaneOpen) ?: return layout.document
        return Rect(layout.document.x, layout.document.y, layout.document.width, (lane.y - layout.document.y).coerceAtLeast(1))
    }

    /**
     * Runs once per client tick: the playhead moves by 0.05 s times playbackSpeed and wraps inside
     * the playback range. For example, at speed 2 with the playhead at 1.95 and the range ending
     * at 2.0, the next value 2.05 passes the end, so playback jumps to the range start.
     */
    override fun tick() {
        val step = TICK_SECONDS * document.playbackSpeed
        when (playbackMode) {
            AnimationEditorPlaybackMode.FORWARD -> {
                val next = document.scrubTime + step
                document.scrubTime = if (next > document.playbackRangeEnd) document.playbackRangeStart else next
            }
            AnimationEditorPlaybackMode.REVERSE -> {
                val next = document.scrubTime - step
                // Reverse playback that passes the range start wraps to the range end.
                document.scrubTime = if (next < document.playbackRangeStart) document.playbackRangeEnd else next
            }
            AnimationEditorPlaybackMode.STOPPED -> Unit
        }
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The layout is stored so the input handlers between frames test against this frame's
        // rects.
        val layout = computeLayout().also { layout = it }
        // Buttons are cleared before anything is drawn, so only buttons drawn this frame can be
        // hit.
        buttons.clear()
        tooltip = null
        // The text fields are placed before the panes are drawn. Their visibility is then current
        // when the fields are painted and clicked.
        layoutFields(layout)
        commandBar.render(graphics, layout, mouseX, mouseY, partialTick)
        renderCommandButtons(graphics, layout.commandBar, mouseX, mouseY)
        if (layout.drawerOpen) {
            renderNavigatorTabs(graphics, layout.drawer, mouseX, mouseY)
            // The renderer returns the scroll values it clamped. Storing them keeps the wheel and
            // click row lookups in step with what is shown.
            navigatorScroll = navigatorRenderer.render(graphics, layout.drawer, mouseX, mouseY, document, navigatorState(), navigatorActions())
        }
        viewportRenderer.render(graphics, layout.viewport, mouseX, mouseY, partialTick, viewportState())
        // The find tab replaces the timeline, while the curve lane, when open, is still drawn
        // below either of them.
        if (documentTab == DocumentTab.FIND_REPLACE) {
            renderFindReplace(graphics, timelineRect(layout), mouseX, mouseY)
        } else {
            renderTimeline(graphics, timelineRect(layout), mouseX, mouseY)
        }
        AnimationEditorCurveLaneLayout.laneRect(layout.document, curveLaneOpen)?.let { curveLane.render(graphics, it, mouseX, mouseY, document) }
        if (layout.inspectorOpen) {
            inspectorRenderer.render(
                graphics, layout.inspector, mouseX, mouseY, document,
                AnimationEditorInspectorRenderState(rightTab, detailsFocus, detailsScroll, notificationLibrary.selectedDetails(), actionTagRulesExpanded),
                inspectorActions(),
            )
        }
        // The menu is drawn after the panes so it covers them, and its hover text replaces any
        // tooltip a pane set.
        contextMenu?.let { menu ->
            AnimationEditorContextMenuOverlay.render(graphics, font, menu, width, height, mouseX, mouseY)?.let { tooltip = it }
        }
        (listOfNotNull(searchField) + nodeFields.values).filter { it.isVisible }.forEach { field ->
            graphics.fill(field.x - 2, field.y - 1, field.x + field.width, field.y + field.height, if (field.isFocused) 0xFF3A3D42.toInt() else 0xFF2A2A2D.toInt())
            // The screen paints the field text itself, cut to the field width with an ellipsis. A
            // focused field gets the lighter background.
            graphics.drawString(font, host.fitText(field.renderText, field.width - 2), field.x, field.y + 4, 0xFFD7D7D7.toInt(), false)
        }
        // A tooltip set by a renderer or the menu wins over the tooltip of the hovered button.
        val hover = tooltip ?: buttons.topTooltip(mouseX.toDouble(), mouseY.toDouble())
        hover?.let { graphics.drawString(font, it, mouseX + 8, mouseY + 8, 0xFFD7D7D7.toInt()) }
        // The status line stays at the bottom left until a later status replaces it or the host
        // dismisses it.
        status?.let { graphics.drawString(font, it, 6, height - 10, 0xFFA8A8A8.toInt()) }
    }

    /**
     * The buttons of the command bar: the pane toggles and undo/redo at its left (the title starts
     * 188 px in), and the save and more buttons where the bar's layout puts them.
     */
    private fun renderCommandButtons(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int) {
        // tinyButton returns the x after the button it drew, which chains the toggles and undo and
        // redo from left to right.
        var x = rect.x + 4
        x = host.tinyButton(graphics, x, rect.y + 4, "☰", mouseX, mouseY, true, aeText("command.toggle_navigator")) { drawerOpen = !drawerOpen }
        x = host.tinyButton(graphics, x, rect.y + 4, "ⓘ", mouseX, mouseY, true, aeText("command.toggle_inspector")) { inspectorOpen = !inspectorOpen }
        x = host.tinyButton(graphics, x, rect.y + 4, "∿", mouseX, mouseY, true, aeText("command.toggle_curves")) {
            curveLaneOpen = !curveLaneOpen
            // The lane is told to open only when the toggle opens it; closing only hides it.
            if (curveLaneOpen) curveLane.open()
        }
        x = host.tinyButton(graphics, x, rect.y + 4, "↶", mouseX, mouseY, document.canUndo, aeText("command.undo"), ::undoFromUi)
        host.tinyButton(graphics, x, rect.y + 4, "↷", mouseX, mouseY, document.canRedo, aeText("command.redo"), ::redoFromUi)
        val saveText = if (document.dirty) aeText("command.save_dirty") else aeText("command.save")
        // The bar's layout places save and more from the measured widths; a rect it leaves null
        // gets no button.
        val command = AnimationEditorCommandBarLayout.compute(rect, font.width(aeText("title.short")), font.width(saveText), font.width("..."))
        command.saveRect?.let { buttons.add(it, true, saveText, ::saveAnimationAsset) }
        command.moreRect?.let { more -> buttons.add(more, true, aeText("command.more")) { commandBar.openMenuAt(more.x, more.bottom) } }
    }

    /** The navigator's tab strip, in the places the navigator draws the active tab's connector; curves last. */
    private fun renderNavigatorTabs(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int) {
        val tabs = listOf(NavigatorTab.ASSETS, NavigatorTab.ACTIONS, NavigatorTab.SKELETON, NavigatorTab.NOTIFIES)
        // The tabs share the width less 10 px, with at least 28 px each. For example, a 200 px
        // drawer gives (190 / 4) = 47 px tabs, spaced 2 px apart.
        val tabWidth = ((rect.width - 10).coerceAtLeast(1) / tabs.size).coerceAtLeast(28)
        tabs.forEachIndexed { index, tab ->
            val tabRect = Rect(rect.x + 2 + index * (tabWidth + 2), rect.y + 2, tabWidth, 14)
            buttons.add(tabRect, true, tab.label) { navigatorTab = tab }
            graphics.drawString(font, host.fitText(tab.label, tabWidth - 4), tabRect.x + 2, tabRect.y + 3, if (tab == navigatorTab) 0xFFD7D7D7.toInt() else 0xFFA8A8A8.toInt(), false)
        }
    }

    /** The find tab of the document area: the notifies whose name matches the find text; a click selects one. */
    private fun renderFindReplace(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int) {
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, 0xFF1F2023.toInt())
        val next = host.tinyButton(graphics, rect.x + 4, rect.y + 4, DocumentTab.TIMELINE.label, mouseX, mouseY, true, DocumentTab.TIMELINE.label) { documentTab = DocumentTab.TIMELINE }
        graphics.drawString(font, aeText("find.query", document.findQuery), next + 4, rect.y + 7, 0xFFD7D7D7.toInt(), false)
        // Matches are listed 16 px apart from 24 px below the top. The first row that would pass
        // the bottom ends the loop, so later matches are neither drawn nor clickable.
        document.findMatches().forEachIndexed { index, node ->
            val row = Rect(rect.x + 4, rect.y + 24 + index * 16, rect.width - 8, 15)
            if (row.bottom > rect.bottom) return
            // Clicking a match selects the node, moves the playhead to its start and shows its
            // details.
            buttons.add(row, true, document.timelineTimeLabel(node.startTime)) {
                document.selectNode(node.guid)
                document.scrubTime = node.startTime
                detailsFocus = DetailsFocus.SELECTION
            }
            graphics.drawString(font, "${node.name}  ${document.timelineTimeLabel(node.startTime)}  ${AnimationEditorI18n.displayTrackName(document.trackNames.getOrElse(node.trackIndex) { "" }, node.trackIndex + 1)}", row.x + 4, row.y + 4, 0xFFD7D7D7.toInt(), false)
        }
    }

    /** The rows of the timeline outliner: the Action's segments, the notify tracks, the curves. */
    private fun timelineRows(): List<AnimationEditorTimelineRow> = buildList {
        // Segment rows appear only while an Action is open, and the curves root only when curves
        // exist. clickTimeline and dropNotification classify against this same list, so row
        // indexes agree with the drawing.
        if (document.activeActionId != null) {
            add(AnimationEditorTimelineRow(AnimationEditorTimelineRowKind.ROOT, AnimationEditorTimelineRoot.ANIMATION_SEGMENTS.label, AnimationEditorTimelineRoot.ANIMATION_SEGMENTS))
            document.actionSegments.forEach {
                add(AnimationEditorTimelineRow(AnimationEditorTimelineRowKind.ACTION_ANIMATION_SEGMENT, document.actionSegmentDisplayName(it), AnimationEditorTimelineRoot.ANIMATION_SEGMENTS, 1))
            }
        }
        add(AnimationEditorTimelineRow(AnimationEditorTimelineRowKind.ROOT, AnimationEditorTimelineRoot.NOTIFIES.label, AnimationEditorTimelineRoot.NOTIFIES))
        document.trackNames.forEachIndexed { index, name ->
            add(AnimationEditorTimelineRow(AnimationEditorTimelineRowKind.NOTIFY_TRACK, AnimationEditorI18n.displayTrackName(name, index + 1), AnimationEditorTimelineRoot.NOTIFIES, 1, notifyTrackIndex = index))
        }
        val curves = document.curveNames()
        if (curves.isNotEmpty()) {
            add(AnimationEditorTimelineRow(AnimationEditorTimelineRowKind.ROOT, AnimationEditorTimelineRoot.CURVES.label, AnimationEditorTimelineRoot.CURVES))
            curves.forEach { add(AnimationEditorTimelineRow(AnimationEditorTimelineRowKind.CURVE, document.curveDisplayName(it), AnimationEditorTimelineRoot.CURVES, 1, curveName = it)) }
        }
    }

    private fun renderTimeline(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int) {
        // The ruler ticks, row areas and outliner all come from the same geometry that
        // clickTimeline computes, so drawing and hit testing agree.
        val geometry = AnimationEditorTimelineLayout.compute(rect, outlinerRatio)
        graphics.fill(rect.x, rect.y, rect.right, rect.bottom, 0xFF1F2023.toInt())
        AnimationEditorTimelineRuler.ticks(geometry.ruler, geometry.rowTrackArea, document.viewStart, document.viewEnd, { document.timelineTimeLabel(it) }, font::width)
            .forEach { tick ->
                graphics.fill(tick.x, geometry.ruler.bottom - 5, tick.x + 1, geometry.ruler.bottom, 0xFF6F6F6F.toInt())
                tick.label?.let { graphics.drawString(font, it, tick.x + 2, geometry.ruler.y + 4, 0xFFA8A8A8.toInt(), false) }
            }
        // The transport buttons are added to the frame's registry, and a click runs the matching
        // action through runTransport.
        AnimationEditorTimelineTransport.plan(geometry.transport, playbackMode, true).buttons.forEach { button ->
            buttons.add(button.rect, button.enabled, button.tooltip) { runTransport(button.action) }
            graphics.drawString(font, button.label, button.rect.x + 4, button.rect.y + 3, 0xFFD7D7D7.toInt(), false)
        }
        // The row window clamps the scroll to the rows that exist, and the clamped value is kept
        // for the next frame.
        val window = AnimationEditorTimelineRows.window(rect, timelineRows(), timelineRowScroll)
        timelineRowScroll = window.scroll
        // The selected guids are captured once per frame, so every node draws its selection state
        // from the same snapshot.
        val nodeState = AnimationEditorNotifyNodeRenderState(
            document.selectedNodes().map { it.guid }.toSet(), document.viewStart, document.viewEnd,
            { document.timelineTimeLabel(it) }, ::formatFloat,
        )
        val hits = mutableListOf<NodeHitRect>()
        val handles = mutableListOf<NotifyStateHandleHit>()
        window.visibleRows.forEach { visible ->
            val row = visible.row
            graphics.drawString(font, host.fitText(row.label, geometry.outliner.width - 8 - row.depth * 8), geometry.outliner.x + 4 + row.depth * 8, visible.y + 5, 0xFFD7D7D7.toInt(), false)
            // Only notify track rows carry nodes; root, segment and curve rows just draw their
            // label.
            val track = row.notifyTrackIndex ?: return@forEach
            // Nodes outside the visible time range are skipped, so they get no hit rects either.
            document.nodes.filter { it.trackIndex == track && AnimationEditorTimelineNodes.intersectsView(it, document.viewStart, document.viewEnd) }.forEach { node ->
                val result = nodeRenderer.render(graphics, geometry.rowTrackArea, visible.y, node, mouseX, mouseY, nodeState)
                result.nodeHit?.let(hits::add)
                handles += result.handleHits
                result.tooltip?.let { tooltip = it }
            }
        }
        // Kept for the next clicks: nodes and notify state handles are hit-tested against these
        // frame rects.
        nodeHits = hits
        handleHits = handles
        // The playhead line runs from the ruler down to the bottom of the rows area.
        val scrubX = AnimationEditorTimelineScale.timeToX(geometry.rowTrackArea, document.viewStart, document.viewEnd, document.scrubTime)
        graphics.fill(scrubX, geometry.ruler.y, scrubX + 1, geometry.rowsArea.bottom, 0xFFE0604F.toInt())
    }

    private fun runTransport(action: TimelineTransportAction) {
        when (action) {
            TimelineTransportAction.JUMP_START -> document.jumpToStart()
            TimelineTransportAction.JUMP_END -> document.jumpToEnd()
            TimelineTransportAction.STEP_BACK -> document.stepFrames(-1)
            TimelineTransportAction.STEP_FORWARD -> document.stepFrames(1)
            TimelineTransportAction.FORWARD -> toggleForward()
            TimelineTransportAction.REVERSE -> playbackMode =
                if (playbackMode == AnimationEditorPlaybackMode.REVERSE) AnimationEditorPlaybackMode.STOPPED else AnimationEditorPlaybackMode.REVERSE
            // Record and loop are offered by the transport but change nothing here.
            TimelineTransportAction.RECORD, TimelineTransportAction.LOOP -> Unit
        }
    }

    /**
     * From reverse this switches straight to forward; only forward goes back to stopped.
     */
    internal fun toggleForward() {
        playbackMode = if (playbackMode == AnimationEditorPlaybackMode.FORWARD) AnimationEditorPlaybackMode.STOPPED else AnimationEditorPlaybackMode.FORWARD
    }

    /**
     * Scroll values come from the last render result, and the collapsed sets are passed as live
     * references.
     */
    private fun navigatorState() = AnimationEditorNavigatorRenderState(
        tab = navigatorTab,
        skeletonScroll = navigatorScroll.skeletonScroll,
        assetScroll = navigatorScroll.assetScroll,
        actionScroll = navigatorScroll.actionScroll,
        actionRows = actionRows(),
        selectedActionId = document.activeActionId,
        notificationItems = notificationLibrary.visibleItems,
        selectedNotificationId = notificationLibrary.selectedId,
        notificationSourceFilter = notificationLibrary.sourceFilter,
        notificationTypeFilter = notificationLibrary.typeFilter,
        collapsedBones = collapsedBones,
        collapsedAssetGroups = collapsedAssetGroups,
        notifyNameScroll = navigatorScroll.notifyNameScroll,
        curveScroll = navigatorScroll.curveScroll,
        curveCopyMode = curveCopySource != null,
    )

    private fun navigatorActions() = AnimationEditorNavigatorRenderActions(
        openPreviousAsset = { openAdjacentAsset(-1) },
        openNextAsset = { openAdjacentAsset(1) },
        createAction = ::createAction,
        createActionCategory = {
            minecraft.setScreen(AnimationEditorActionCategoryNameScreen(this, null) { name ->
                val id = generateSequence(0) { it + 1 }.map { if (it == 0) categoryId(name) else "${categoryId(name)}_$it" }
                    .first { candidate -> actionCategories.read().getOrNull()?.categories?.none { it.id == candidate } != false }
                categoryResult(editCategories { it + ActionCategoryDefinition(id, name) }, "action.category.created", name)
            })
        },
        createNotification = { notificationResult(notificationLibrary.create()) },
        createDefaultNotification = { notificationResult(notificationLibrary.createDefaultFromSelected()) },
        openNotification = { detailsFocus = DetailsFocus.NOTIFICATION_LIBRARY },
        setNotificationSourceFilter = { notificationLibrary.sourceFilter = it },
        setNotificationTypeFilter = { notificationLibrary.typeFilter = it },
    )

    /**
     * A created notification is selected and shown in the inspector. A failure shows its message,
     * or a generic failure text when it has none.
     */
    private fun notificationResult(result: Result<AnimationEditorNotificationItem>) {
        result.onSuccess {
            notificationLibrary.select(it.id)
            detailsFocus = DetailsFocus.NOTIFICATION_LIBRARY
            showStatus(it.displayName)
        }.onFailure { showStatus(it.message ?: aeText("action.status.failed")) }
    }

    /**
     * Opens the previous or next asset of the filtered list, wrapping around. When the open
     * animation is not in the list, its index is -1, so step 1 opens the first asset and step -1
     * on five assets opens index (-2).mod(5) = 3.
     */
    private fun openAdjacentAsset(step: Int) {
        val assets = document.filteredAssets
        if (assets.isEmpty()) return
        val current = assets.indexOfFirst { it.animationName == document.currentAnimationName }
        document.selectedAssetName = assets[(current + step).mod(assets.size)].animationName
        menuActions.openSelectedAsset()
    }

    /**
     * Built fresh each frame. Instant notifies count as active for one FRAME after their start, so
     * the viewport shows them while the playhead is on that frame.
     */
    private fun viewportState(): AnimationEditorViewportRenderState {
        val (yaw, pitch) = previewScene.viewRotation(document.previewProjection, document.previewTurnTable, document.previewCameraSpeed)
        return AnimationEditorViewportRenderState(
            showMesh = document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.MESH),
            showBounds = document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.BOUNDS),
            showBones = document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.BONES),
            showCurves = document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.CURVES),
            showNotifies = document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.NOTIFIES),
            projection = document.previewProjection,
            viewYawRadians = yaw,
            viewPitchRadians = pitch,
            curveCount = document.curveNames().size,
            activeNotifyNodes = document.nodes.filter { document.scrubTime in it.startTime..maxOf(it.endTime, it.startTime + AnimationEditorDocument.FRAME) },
            scrubTime = document.scrubTime,
            animationLength = document.timelineLength,
            timeLabel = document.timelineTimeLabel(),
            statusMessage = status,
            statusBorderColor = if (lastSaveResult?.ok == false) 0xFFE0604F.toInt() else 0xFF5A8FE0.toInt(),
            frameLabelAt = { document.timelineTimeLabel(it) },
            formatFloat = ::formatFloat,
        )
    }

    /**
     * Most entries write the document or screen state directly. The LOD entry cycles the mode
     * until it equals the requested one, and the camera speed is kept within 0.1..5.
     */
    private fun inspectorActions() = AnimationEditorInspectorRenderActions(
        closeInspector = { inspectorOpen = false },
        selectTab = { rightTab = it },
        setPreviewViewMode = { document.previewViewMode = it },
        setPreviewCameraMode = { document.previewCameraMode = it },
        setPreviewProjection = { document.previewProjection = it },
        saveDefaultCamera = { showStatus(aeText("status.camera.saved")) },
        jumpDefaultCamera = { previewScene.reset() },
        clearDefaultCamera = { previewScene.reset() },
        togglePreviewShowFlag = { menuActions.toggleShowFlag(it) },
        setPreviewCharacterMode = { document.previewCharacterMode = it },
        setPreviewLodMode = { mode -> while (document.previewLodMode != mode) document.cyclePreviewLodMode() },
        nudgePreviewFloorOffset = { document.previewFloorOffset += it },
        resetPreviewFloorOffset = { document.previewFloorOffset = 0f },
        nudgePreviewCameraSpeed = { document.previewCameraSpeed = (document.previewCameraSpeed + it).coerceIn(0.1f, 5f) },
        resetPreviewCameraSpeed = { document.previewCameraSpeed = 1f },
        togglePreviewTurnTable = { menuActions.toggleTurnTable() },
        setPlaybackSpeed = { document.playbackSpeed = it },
        updateTypedField = { field, value -> document.updateSelectedTypedField(field, value) },
        addCustomField = { after ->
            document.updateSelectedCustomPayload { payload ->
                val name = generateSequence(1) { it + 1 }.map { "field$it" }.first { it !in payload }
                // Rebuilds the payload in order and inserts the new empty field right after the
                // key "after". The new name is the first fieldN not yet used, so keys a, b, field1
                // with after = a give a, field2, b, field1.
                LinkedHashMap<String, Any>().apply {
                    payload.forEach { (key, value) -> put(key, value); if (key == after) put(name, "") }
                    // When "after" is not among the keys, the new field is appended at the end.
                    if (name !in this) put(name, "")
                }
            }
        },
        removeCustomField = { name -> document.updateSelectedCustomPayload { it - name } },
        selectActionSegment = { document.selectedActionSegmentId = it },
        nudgeActionSegmentSpeed = { id, delta -> document.nudgeActionSegmentSpeed(id, delta) },
        updateActionRootMotion = { if (document.updateActionRootMotion(it)) showStatus(aeText("action.status.root_motion_updated")) },
        setActionTagRulesExpanded = { actionTagRulesExpanded = it },
        toggleActionInterruptible = { document.toggleActionInterruptible() },
    )

    // ---- Input ----

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // An open context menu takes every click before anything else.
        contextMenu?.let { menu ->
            val result = AnimationEditorContextMenuOverlay.click(menu, width, height, mouseX, mouseY)
            // A click the menu does not consume, one outside it, only closes the menu and is
            // swallowed.
            if (!result.consumed) {
                contextMenu = null
                return true
            }
            result.status?.let(::showStatus)
            // A submenu replaces the open menu. The menu is closed before an action runs, so an
            // action that opens another menu or screen keeps it.
            result.nextMenu?.let { contextMenu = it }
            result.action?.let { action ->
                contextMenu = null
                action.action()
            }
            return true
        }
        // Before the first render there is no stored layout, so one is computed for this click.
        val layout = layout ?: computeLayout()
        // Widgets such as the text fields get the click first.
        if (children().any { it.isMouseOver(mouseX, mouseY) }) return super.mouseClicked(mouseX, mouseY, button)
        // Clicking anywhere else takes focus from the text fields, so further keys go to the
        // editor.
        setFocused(null)
        if (button == 0) {
            // With the left button, the buttons registered last frame come first. A disabled one
            // shows why it is disabled instead of running.
            buttons.firstHit(mouseX, mouseY)?.let { hit ->
                if (hit.enabled) hit.action() else showStatus(AnimationEditorI18n.disabled(hit.tooltip))
                return true
            }
        }
        val x = mouseX.toInt()
        val y = mouseY.toInt()
        // Only a left press on a splitter starts a resize drag. Splitters are tested before the
        // panes they border, so the pane underneath never sees the press.
        splitterDrag = when {
            button != 0 -> null
            layout.drawerOpen && layout.drawerSplitter.contains(mouseX, mouseY) -> Splitter.DRAWER
            layout.inspectorOpen && layout.inspectorSplitter.contains(mouseX, mouseY) -> Splitter.INSPECTOR
            layout.splitter.contains(mouseX, mouseY) -> Splitter.VIEWPORT
            AnimationEditorTimelineLayout.compute(timelineRect(layout), outlinerRatio).splitter.contains(mouseX, mouseY) -> Splitter.OUTLINER
            else -> null
        }
        if (splitterDrag != null) return true
        return when {
            layout.commandBar.contains(mouseX, mouseY) -> {
                // A right click in the command bar opens its menu at the pointer, and any click on
                // the bar is consumed.
                if (button == 1) commandBar.openMenuAt(x, y)
                true
            }
            layout.drawerOpen && layout.drawer.contains(mouseX, mouseY) -> clickNavigator(layout.drawer, mouseX, mouseY, button)
            layout.viewport.contains(mouseX, mouseY) -> {
                // In the viewport a right click opens its menu, and any other button starts
                // orbiting the camera.
                if (button == 1) openMenu(x, y, viewportMenu.actions(document)) else draggingViewport = true
                true
            }
            // The curve lane is tested after the timeline, which at that point covers only the
            // area above the lane.
            timelineRect(layout).contains(mouseX, mouseY) -> clickTimeline(timelineRect(layout), mouseX, mouseY, button)
            AnimationEditorCurveLaneLayout.laneRect(layout.document, curveLaneOpen)?.takeIf { it.contains(mouseX, mouseY) } != null ->
                clickCurveLane(AnimationEditorCurveLaneLayout.laneRect(layout.document, curveLaneOpen)!!, mouseX, mouseY, button)
            else -> super.mouseClicked(mouseX, mouseY, button)
        }
    }

    private fun clickTimeline(rect: Rect, mouseX: Double, mouseY: Double, button: Int): Boolean {
        val rows = timelineRows()
        val hit = AnimationEditorTimelineInput.classify(rect, rows, timelineRowScroll, outlinerRatio, mouseX, mouseY, includeBottomRange = false, includeSplitter = false)
        // The time under the pointer is snapped, then used by whichever region takes the press.
        val time = document.snapTime(AnimationEditorTimelineScale.rawTimeAt(hit.geometry.rowTrackArea, document.viewStart, document.viewEnd, mouseX), emptySet())
        // A press on the ruler moves the playhead and starts scrubbing, which mouseDragged
        // continues.
        if (hit.geometry.ruler.contains(mouseX, mouseY)) {
            document.scrubTime = time
            scrubbing = true
            return true
        }
        // The notify state handles are tested before node bodies, so grabbing a handle resizes the
        // node instead of moving it.
        handleHits.lastOrNull { it.rect.contains(mouseX, mouseY) }?.let { handle ->
            document.selectNode(handle.nodeGuid)
            dragHandle = handle
            // beginEdit is called once, when the drag starts and before mouseDragged changes any
            // node values.
            document.beginEdit()
            return true
        }
        nodeHits.lastOrNull { it.rect.contains(mouseX, mouseY) }?.let { nodeHit ->
            if (button == 1) {
                // Right-clicking a node that is already selected keeps the whole selection, so the
                // menu acts on every selected node.
                if (nodeHit.nodeGuid !in document.selectedNodes().map { it.guid }) document.selectNode(nodeHit.nodeGuid)
                openMenu(mouseX.toInt(), mouseY.toInt(), nodeMenu.actions(AnimationEditorNodeContextMenuState(document.selectedNodes().size)))
            } else {
                // The second press of a double click finds the node already selected by the first,
                // so the rename shows that node.
                if (doubleClicks.acceptNode(nodeHit.nodeGuid)) startInlineRenameForSelection()
                document.selectNode(nodeHit.nodeGuid, additive = hasShiftDown())
                detailsFocus = DetailsFocus.SELECTION
                dragNode = nodeHit.nodeGuid
                // Records the grab time, from which mouseDragged measures its deltas.
                dragLastTime = time
                document.beginEdit()
            }
            return true
        }
        when (val region = hit.region) {
            is TimelineHitRegion.Outliner -> {
                val track = region.row?.notifyTrackIndex
                val curve = region.row?.curveName
                when {
                    // A left click on a track row in the outliner selects the track; a right click
                    // opens that track's menu at the playhead time.
                    track != null && button == 1 -> openMenu(mouseX.toInt(), mouseY.toInt(), menuActions.notifyTrackTimelineActions(document.scrubTime, track))
                    track != null -> {
                        document.clearSelection()
                        document.selectedTrackIndex = track
                    }
                    // The curves root row opens the navigator on its curves tab.
                    curve == null && region.row?.root == AnimationEditorTimelineRoot.CURVES -> {
                        navigatorTab = NavigatorTab.CURVES
                        drawerOpen = true
                    }
                    curve != null -> {
                        document.selectedCurveName = curve
                        curveLaneOpen = true
                        curveLane.open()
                    }
                }
            }
            is TimelineHitRegion.Track -> {
                val row = region.row
                val track = row?.notifyTrackIndex
                when {
                    // Right-clicking an animation segment row opens the section menu. Any other
                    // row opens the timeline menu for its track, or track 0 for rows without one.
                    button == 1 && row?.kind == AnimationEditorTimelineRowKind.ACTION_ANIMATION_SEGMENT -> openMenu(mouseX.toInt(), mouseY.toInt(), menuActions.sectionTrackTimelineActions(time))
                    button == 1 -> openMenu(mouseX.toInt(), mouseY.toInt(), menuActions.timelineActions(time, track ?: 0))
                    else -> {
                        // A left press in empty track space clears the selection, selects the
                        // row's track, moves the playhead and starts scrubbing.
                        document.clearSelection()
                        document.selectedTrackIndex = track
                        document.scrubTime = time
                        scrubbing = true
                    }
                }
            }
            else -> Unit
        }
        return true
    }

    /** A key of the curve lane starts a drag of it; a curve's row or line selects that curve and moves the time there. */
    private fun clickCurveLane(lane: Rect, mouseX: Double, mouseY: Double, button: Int): Boolean {
        // A press on a key selects its curve, moves the playhead to the key and starts a key drag.
        curveLane.keyAt(lane, document, mouseX, mouseY)?.let { key ->
            document.selectedCurveName = key.curveName
            document.scrubTime = key.time
            // The value range is captured at the press, so the release maps mouse y with the same
            // scale the drag started with.
            curveDrag = CurveKeyDrag(key.curveName, key.time, curveLane.selectedValueRange(document, key.curveName))
            curveDragFrom = key.time
            curveDragStartY = mouseY
            return true
        }
        // A press on a curve line wins over a press on its row. A press on neither is still
        // consumed.
        val curve = curveLane.curveLineAt(lane, document, mouseX, mouseY) ?: curveLane.curveAt(lane, document, mouseY) ?: return true
        document.selectedCurveName = curve
        if (button == 1) {
            // The curve menu is built as having a selection, since the curve was just selected.
            openMenu(mouseX.toInt(), mouseY.toInt(), navigatorMenu.curveActions(true))
        } else {
            val graph = curveLane.graphRect(lane, document, curve)
            // A left click moves the playhead to the snapped time on that curve's graph.
            document.scrubTime = document.snapTime(AnimationEditorTimelineScale.rawTimeAt(graph, document.viewStart, document.viewEnd, mouseX), emptySet())
        }
        return true
    }

    private fun clickNavigator(rect: Rect, mouseX: Double, mouseY: Double, button: Int): Boolean {
        val list = AnimationEditorNavigatorLayout.list(rect, navigatorTab)
        val x = mouseX.toInt()
        val y = mouseY.toInt()
        when (navigatorTab) {
            NavigatorTab.SKELETON -> {
                val rows = AnimationEditorNavigatorRows.bones(document, collapsedBones)
                // Rows are resolved through the stored scroll; a press below the last row is
                // consumed and does nothing.
                val row = list.rowAt(mouseY, navigatorScroll.skeletonScroll)?.let(rows::getOrNull) ?: return true
                val copyFrom = curveCopySource
                when {
                    // In copy mode the clicked bone becomes the target and copy mode ends, whether
                    // or not the copy succeeds.
                    copyFrom != null -> {
                        curveCopySource = null
                        showStatus(if (document.copyCurveToBone(copyFrom, row.name)) aeText("status.curve_copied_to_bone", row.name) else aeText("status.curve_copy_failed"))
                    }
                    button == 1 -> openMenu(x, y, navigatorMenu.boneActions(row.name))
                    doubleClicks.accept("bone", row.name) -> menuActions.focusCameraOnBone(row.name)
                    else -> {
                        document.selectedBone = row.name
                        // A click on a collapsed bone expands it; a click on an expanded one
                        // collapses it only if it has children.
                        if (row.name in collapsedBones) collapsedBones -= row.name else if (row.hasChildren) collapsedBones += row.name
                    }
                }
            }
            NavigatorTab.ASSETS -> {
                val rows = AnimationEditorNavigatorRows.assets(document, collapsedAssetGroups)
                // A source group row folds or unfolds: remove returns false when the key was
                // absent, and it is then added.
                when (val row = list.rowAt(mouseY, navigatorScroll.assetScroll)?.let(rows::getOrNull)) {
                    is AnimationEditorAssetBrowserRow.SourceGroup -> if (!collapsedAssetGroups.remove(row.key)) collapsedAssetGroups += row.key
                    is AnimationEditorAssetBrowserRow.Animation -> {
                        document.selectedAssetName = row.asset.animationName
                        detailsFocus = DetailsFocus.ASSET
                        when {
                            // The asset path offered in the menu is the first source file, or null
                            // when there is none.
                            button == 1 -> openMenu(x, y, navigatorMenu.assetActions(row.asset.animationName, row.asset.sourceFiles.firstOrNull()))
                            doubleClicks.accept("asset", row.asset.animationName) -> menuActions.openSelectedAsset()
                        }
                    }
                    else -> Unit
                }
            }
            NavigatorTab.NOTIFIES -> {
                // A press selects the library entry and shows its details. A left press also
                // starts a drag session that mouseReleased drops on the timeline once the drag is
                // active.
                val item = list.rowAt(mouseY, navigatorScroll.notifyNameScroll)?.let(notificationLibrary.visibleItems::getOrNull) ?: return true
                notificationLibrary.select(item.id)
                detailsFocus = DetailsFocus.NOTIFICATION_LIBRARY
                if (button == 1) openMenu(x, y, notificationActions(item))
                // A press that moves on becomes a drag of the entry towards the timeline.
                else notificationDrag = notificationLibrary.snapshot(item.id).getOrNull()
                    ?.let { AnimationEditorNotificationDragSession(AnimationEditorNotificationDragSource.LibraryEntry(it), mouseX, mouseY) }
            }
            NavigatorTab.CURVES -> {
                // A curve row opens the lane on that curve.
                val item = list.rowAt(mouseY, navigatorScroll.curveScroll)?.let(document.filteredCurveItems()::getOrNull)
                if (item != null) {
                    document.selectedCurveName = item.name
                    curveLaneOpen = true
                    curveLane.open()
                }
                // A right click opens the curve menu even below the last row. It is enabled by
                // whether any curve is selected.
                if (button == 1) openMenu(x, y, navigatorMenu.curveActions(document.selectedCurveName != null))
            }
            NavigatorTab.ACTIONS -> when (val row = list.rowAt(mouseY, navigatorScroll.actionScroll)?.let(actionRows()::getOrNull)) {
                is AnimationEditorActionBrowserRow.Category -> when {
                    button == 1 && row.editable -> openMenu(x, y, categoryActions(row))
                    // Any other click on a category row folds or unfolds it, including a right
                    // click on a category that cannot be edited.
                    !collapsedActionCategories.remove(row.key) -> collapsedActionCategories += row.key
                }
                is AnimationEditorActionBrowserRow.Action -> if (button == 1) openMenu(x, y, actionActions(row.item.id)) else openAction(row.item.id)
                null -> Unit
            }
        }
        return true
    }

    // ---- Actions ----

    private fun actionRows(): List<AnimationEditorActionBrowserRow> = AnimationEditorNavigatorRows.actions(
        actionIds.map(::AnimationEditorActionItem),
        actionCategories.read().getOrNull()?.categories.orEmpty(),
        collapsedActionCategories,
    )

    /** Opens the Action [id] (its draft, else the official one) beside its first segment's animation. */
    internal fun openAction(id: String) {
        // The draft of an Action is preferred; the official version is read only when the draft
        // cannot be read.
        val action = actionStorage.readDraft(id).getOrNull() ?: actionStorage.readOfficial(id).getOrNull()
        when {
            action == null -> showStatus(aeText("action.status.missing"))
            // Actions bound to another model are refused, since their segments and bones belong to
            // that model.
            action.model != modelBinding() -> showStatus(aeText("action.status.model_mismatch"))
            else -> {
                // Only the first segment's animation is opened. A blank name leaves the current
                // animation open, while a name missing from the assets stops the opening
                // altogether.
                val animation = action.segments.firstOrNull()?.animationName?.takeIf { it.isNotBlank() }
                if (animation != null && document.assets.none { it.animationName == animation }) {
                    showStatus(aeText("action.status.animation_missing", animation))
                    return
                }
                animation?.let(document::open)
                // The Action is opened after its animation, so the document takes its windows on
                // top of the newly opened clip.
                document.openAction(action)
                showStatus(aeText("action.status.opened", id))
            }
        }
    }

    /** Creates an Action of this model that plays the open animation, stores it and opens it. */
    internal fun createAction() {
        // The first free id of the form action_N, counted from 1; with action_1 and action_3
        // taken, this gives action_2.
        val id = generateSequence(1) { it + 1 }.map { "action_$it" }.first { it !in actionIds }
        // The timeline's sections, windows and markers are the open Action's while one is open; a new Action takes them only from its own clip.
        val action = ActionAsset(id = id, model = modelBinding(), segments = listOf(ActionAnimationSegment(animationName = document.currentAnimationName)))
            .let { if (document.activeAction == null) document.withActionNotifies(it) else it }
        // The draft is committed only after it was written, and both steps must report ok for the
        // Action to count as stored.
        val stored = actionStorage.writeDraft(id, action).getOrNull()?.ok == true && actionStorage.commit(id).ok
        if (!stored) {
            showStatus(aeText("action.status.failed"))
            return
        }
        // The id list is read again so the navigator shows the new Action.
        actionIds = actionStorage.listIds()
        document.openAction(action)
        showStatus(aeText("action.status.created_named", id))
    }

    /** The menu of an Action row: rename (the routes and graphs follow), copy, delete and its category, each stored at once. */
    private fun actionActions(id: String): List<ContextAction> = listOf(
        ContextAction(aeText("command.rename")) {
            // After a rename the category lists follow the new id, and an open Action is reopened
            // under its new name. The dialog callback returns null on success and the failure
            // message otherwise.
            minecraft.setScreen(AnimationEditorActionRenameScreen(this, id) { next ->
                ActionRenameService.rename(actionStorage.packId, id, next).fold({
                    renameInCategories(id, it.destinationId)
                    if (document.activeActionId == id) openAction(next)
                    null.also { actionsChanged("action.status.saved", next) }
                }, { it.message })
            })
        },
        ContextAction(aeText("action.category.move_to"), children = actionCategories.read().getOrNull()?.categories.orEmpty().map { category ->
            ContextAction(category.displayName) { moveToCategory(id, category.id) }
        }),
        ContextAction(aeText("action.category.unassign")) { moveToCategory(id, null) },
        ContextAction(aeText("action.copy")) {
            // A copy gets the id with _copy1, _copy2 and so on, the first one not in use.
            val copy = generateSequence(1) { it + 1 }.map { "${id}_copy$it" }.first { it !in actionIds }
            if (actionStorage.copyAndCommit(id, copy).ok) actionsChanged("action.status.copied") else showStatus(aeText("action.status.failed"))
        },
        ContextAction(aeText("action.delete")) {
            // A delete that throws shows the exception's message and counts as not deleted. A
            // successful delete takes the id out of every category and closes the Action if it is
            // open.
            minecraft.setScreen(AnimationEditorActionDeleteConfirmScreen(this, id) {
                // A refused delete (an input route still names the Action) is answered in the dialog.
                runCatching { actionStorage.deleteAndCommit(id).ok }.onFailure { showStatus(it.message.orEmpty()) }.getOrDefault(false).also { deleted ->
                    if (deleted) {
                        renameInCategories(id, null)
                        if (document.activeActionId == id) document.openAction(null)
                        actionsChanged("action.status.deleted")
                    }
                }
            })
        },
    )

    /** The menu of an Action category: rename and delete; its Actions stay, uncategorized. */
    private fun categoryActions(row: AnimationEditorActionBrowserRow.Category): List<ContextAction> = listOf(
        ContextAction(aeText("action.category.rename")) {
            // Renames only the display name; the category id and its Action list stay as they
            // were.
            minecraft.setScreen(AnimationEditorActionCategoryNameScreen(this, row.label) { name ->
                categoryResult(editCategories { list -> list.map { if (it.id == row.key) it.copy(displayName = name) else it } }, "action.category.renamed", name)
            })
        },
        ContextAction(aeText("action.category.delete")) {
            minecraft.setScreen(AnimationEditorActionCategoryDeleteConfirmScreen(this, row.label) {
                // The deletion status is shown only when the categories were written.
                editCategories { list -> list.filterNot { it.id == row.key } }.also { if (it) showStatus(aeText("action.category.deleted", row.label)) }
            })
        },
    )

    /** The menu of a notification of the library: rename and delete. */
    private fun notificationActions(item: AnimationEditorNotificationItem): List<ContextAction> = listOf(
        ContextAction(aeText("command.rename"), enabled = item.editable) {
            // The rename callback returns null on success and otherwise the failure's message, or
            // an empty string when it has none.
            minecraft.setScreen(AnimationEditorNotificationRenameScreen(this, item.displayName, item.localId, item.editable) { name, localId ->
                notificationLibrary.renameSelected(name, localId).fold({ null }, { it.message ?: "" })
            })
        },
        ContextAction(aeText("command.delete"), enabled = item.editable) {
            // The dialog gets back whether deleting the selected library entry succeeded.
            minecraft.setScreen(AnimationEditorNotificationDeleteConfirmScreen(this, item.displayName) { notificationLibrary.deleteSelected().isSuccess })
        },
    )

    /**
     * When listing fails, the previous ids are kept.
     */
    private fun actionsChanged(statusKey: String, vararg args: Any?) {
        actionIds = runCatching { actionStorage.listIds() }.getOrDefault(actionIds)
        showStatus(aeText(statusKey, *args))
    }

    /**
     * Reads the category asset, applies the change to its list and writes it back. This returns
     * false when reading fails or the write is not ok.
     */
    private fun editCategories(change: (List<ActionCategoryDefinition>) -> List<ActionCategoryDefinition>): Boolean {
        val asset = actionCategories.read().getOrNull() ?: return false
        return actionCategories.write(asset.copy(categories = change(asset.categories))).getOrNull()?.ok == true
    }

    /** Renames Action [id] to [next] in its category, or takes it out when [next] is null. */
    private fun renameInCategories(id: String, next: String?) {
        // Maps the id in every category, e.g. [a, b] with a renamed to c gives [c, b]; a null next
        // drops a from the list.
        editCategories { list -> list.map { it.copy(actions = it.actions.mapNotNull { action -> if (action == id) next else action }) } }
    }

    /** Puts Action [id] into category [target] only, or into none. */
    private fun moveToCategory(id: String, target: String?) {
        // Takes the id out of every category and appends it to the target only. For example, X [a,
        // b] and Y [c] with a moved to Y give X [b] and Y [c, a], and a null target leaves a in
        // none.
        if (editCategories { list -> list.map { it.copy(actions = it.actions - id + listOfNotNull(id.takeIf { _ -> it.id == target })) } }) {
            showStatus(aeText("action.category.moved", id))
        } else {
            showStatus(aeText("action.category.save_failed"))
        }
    }

    /**
     * Follows the dialog convention: null means saved, after the status is shown, and a string is
     * the error for the dialog.
     */
    private fun categoryResult(saved: Boolean, statusKey: String, name: String): String? =
        if (saved) null.also { showStatus(aeText(statusKey, name)) } else aeText("action.category.save_failed")

    /**
     * Lowercases the name, replaces each run of other characters with one underscore and trims
     * outer underscores. For example, "My Cat!" gives "my_cat", and a name with no usable
     * characters gives "category".
     */
    private fun categoryId(name: String): String =
        name.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_]+"), "_").trim('_').ifBlank { "category" }

    /**
     * The binding that openAction compares against and that createAction stores; it is built from
     * the model location and type.
     */
    private fun modelBinding() = ActionModelBinding(document.modelIndex.location.toString(), document.modelIndex.type)

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        val layout = layout ?: return false
        // The time under the pointer is measured on the timeline's track area for every drag mode,
        // even when the pointer has left it.
        val track = AnimationEditorTimelineLayout.compute(timelineRect(layout), outlinerRatio).rowTrackArea
        val time = AnimationEditorTimelineScale.rawTimeAt(track, document.viewStart, document.viewEnd, mouseX)
        when {
            splitterDrag != null -> when (splitterDrag!!) {
                Splitter.DRAWER -> drawerWidth = mouseX.toInt()
                Splitter.INSPECTOR -> inspectorWidth = width - mouseX.toInt()
                // The ratio is the pointer's share of the workspace height. For example, with the
                // workspace at y 22 and 300 px high, mouseY 172 gives 0.5; the layout later clamps
                // it to 0.2..0.8.
                Splitter.VIEWPORT -> viewportRatio = ((mouseY - layout.workspace.y) / layout.workspace.height.coerceAtLeast(1)).toFloat()
                // The timeline layout returns null for a pointer it cannot use, and the ratio is
                // then kept.
                Splitter.OUTLINER -> AnimationEditorTimelineLayout.outlinerRatioForDrag(timelineRect(layout), mouseX)?.let { outlinerRatio = it }
            }
            scrubbing -> document.scrubTime = document.snapTime(time, emptySet())
            dragHandle != null -> {
                val handle = dragHandle!!
                val node = document.node(handle.nodeGuid) ?: return true
                // A handle lands on a snapped time within 0 to the timeline length.
                val snapped = document.snapTime(time).coerceIn(0f, document.timelineLength)
                if (handle.edge == NotifyStateHandleEdge.START) {
                    val end = node.endTime
                    // Dragging the start keeps the end fixed and leaves at least one FRAME. For
                    // example, a node at 1.0 with duration 0.5 dragged to 1.6 gets its start at
                    // 1.5 minus FRAME.
                    node.startTime = snapped.coerceAtMost(end - AnimationEditorDocument.FRAME)
                    node.duration = end - node.startTime
                } else {
                    // Dragging the end keeps the start and leaves at least one FRAME of duration.
                    node.duration = (snapped - node.startTime).coerceAtLeast(AnimationEditorDocument.FRAME)
                }
            }
            dragNode != null -> {
                // Every selected node moves by the pointer's change since the last step, clamped
                // to the timeline. Snapping waits for the release.
                val delta = time - dragLastTime
                document.selectedNodes().forEach { it.startTime = (it.startTime + delta).coerceIn(0f, document.timelineLength) }
                dragLastTime = time
            }
            draggingViewport -> previewScene.orbit(dragX.toFloat(), dragY.toFloat())
            notificationDrag != null -> notificationDrag!!.update(mouseX, mouseY)
            curveDrag != null -> {
                val drag = curveDrag!!
                val lane = AnimationEditorCurveLaneLayout.laneRect(layout.document, curveLaneOpen) ?: return true
                val graph = curveLane.graphRect(lane, document, drag.curveName)
                // During the drag only the key's time moves, snapped; its value is read from the
                // pointer on release.
                drag.time = document.snapTime(AnimationEditorTimelineScale.rawTimeAt(graph, document.viewStart, document.viewEnd, mouseX), emptySet())
            }
            else -> return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
        }
        return true
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Nodes that were dragged are snapped once, on release.
        if (dragNode != null) document.selectedNodes().forEach { it.startTime = document.snapTime(it.startTime) }
        curveDrag?.let { drag ->
            val lane = layout?.let { AnimationEditorCurveLaneLayout.laneRect(it.document, curveLaneOpen) }
            // The key is moved only if its time or the mouse y changed, so a simple click on a key
            // does not write it.
            if (lane != null && (drag.time != curveDragFrom || mouseY != curveDragStartY)) {
                val value = curveLane.valueAt(curveLane.graphRect(lane, document, drag.curveName), mouseY, drag.valueRange)
                document.moveCurveKey(drag.curveName, curveDragFrom, drag.time, value)
            }
        }
        // A notification is placed only when its drag became active and ended over the timeline.
        notificationDrag?.takeIf { it.active }?.let { drag ->
            layout?.let(::timelineRect)?.takeIf { it.contains(mouseX, mouseY) }?.let { dropNotification(drag.source, it, mouseX, mouseY) }
        }
        // Read before the drag modes are cleared, so the release is consumed when any drag was
        // running.
        val wasDragging = dragNode != null || dragHandle != null || scrubbing || draggingViewport || curveDrag != null || splitterDrag != null || notificationDrag != null
        notificationDrag = null
        curveDrag = null
        splitterDrag = null
        dragNode = null
        dragHandle = null
        scrubbing = false
        draggingViewport = false
        return wasDragging || super.mouseReleased(mouseX, mouseY, button)
    }

    /** Places a library notification dropped on the timeline: at the time under the pointer, on the track there or a new one; an Action is created when none is open. */
    private fun dropNotification(source: AnimationEditorNotificationDragSource, rect: Rect, mouseX: Double, mouseY: Double) {
        // Only library entries carry a transfer to import.
        val transfer = (source as? AnimationEditorNotificationDragSource.LibraryEntry)?.transfer ?: return
        val hit = AnimationEditorTimelineInput.classify(rect, timelineRows(), timelineRowScroll, outlinerRatio, mouseX, mouseY, includeBottomRange = false, includeSplitter = false)
        val time = document.snapTime(AnimationEditorTimelineScale.rawTimeAt(hit.geometry.rowTrackArea, document.viewStart, document.viewEnd, mouseX), emptySet())
        // The drop policy chooses from the track row under the pointer and the current track
        // count.
        val track = AnimationEditorTimelineDropPolicy.resolveTrackIndex((hit.region as? TimelineHitRegion.Track)?.row?.notifyTrackIndex, document.trackNames.size)
        // Without an open Action one is created first. If that fails and no Action is open, the
        // drop is abandoned.
        val created = if (document.activeAction == null) {
            createAction()
            document.activeActionId ?: return
        } else {
            null
        }
        val result = AnimationEditorActionNotificationImportResult(document.importNotification(transfer, NotificationWindowDrop(time, track)), created)
        // The entry's graph, when it has one, is stored as a notify graph draft under the
        // reference the imported node received.
        transfer.graphJson?.let { actionStorage.writeNotifyGraphDraft(document.activeActionId!!, result.node.notifyGraphRef, it) }
        detailsFocus = DetailsFocus.SELECTION
        // The status names the created Action when one was made, else the new node.
        showStatus(result.createdActionId?.let { aeText("action.status.created_named", it) } ?: result.node.name)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        contextMenu?.let {
            // While a menu is open, the wheel scrolls the menu and nothing else.
            contextMenu = AnimationEditorContextMenuOverlay.scroll(it, height, scrollY)
            return true
        }
        val layout = layout ?: return false
        val timeline = timelineRect(layout)
        val geometry = AnimationEditorTimelineLayout.compute(timeline, outlinerRatio)
        val lane = AnimationEditorCurveLaneLayout.laneRect(layout.document, curveLaneOpen)
        when {
            // Zooming is tested first, so it wins over row scrolling in the same area.
            AnimationEditorTimelineInput.shouldZoomTimeline(geometry, mouseX, mouseY, hasControlDown(), scrollY) -> {
                val pivot = AnimationEditorTimelineScale.rawTimeAt(geometry.rowTrackArea, document.viewStart, document.viewEnd, mouseX)
                // Zooming keeps the time under the pointer in place. For example, view 0..10 with
                // pivot 5 and wheel up gives 1..9, and wheel down gives -1.25..11.25.
                val factor = if (scrollY > 0) 0.8f else 1.25f
                document.setView(pivot - (pivot - document.viewStart) * factor, pivot + (document.viewEnd - pivot) * factor)
            }
            timeline.contains(mouseX, mouseY) ->
                timelineRowScroll = (timelineRowScroll + AnimationEditorTimelineInput.rowScrollDelta(scrollY)).coerceAtLeast(0)
            lane != null && lane.contains(mouseX, mouseY) -> curveLane.scrollRows(lane, document, AnimationEditorTimelineInput.rowScrollDelta(scrollY))
            layout.viewport.contains(mouseX, mouseY) -> previewScene.dolly(scrollY)
            // The navigator moves one row per wheel event, up for a positive scroll and down
            // otherwise.
            layout.drawerOpen && layout.drawer.contains(mouseX, mouseY) -> scrollNavigator(if (scrollY > 0) -1 else 1)
            // A positive scroll moves the inspector up by 12 px per unit.
            layout.inspectorOpen && layout.inspector.contains(mouseX, mouseY) -> detailsScroll = (detailsScroll - (scrollY * 12).toInt()).coerceAtLeast(0)
            else -> return false
        }
        return true
    }

    /** Moves the open navigator list by [delta] rows; the renderer clamps it to the list. */
    private fun scrollNavigator(delta: Int) {
        val s = navigatorScroll
        navigatorScroll = when (navigatorTab) {
            NavigatorTab.SKELETON -> s.copy(skeletonScroll = (s.skeletonScroll + delta).coerceAtLeast(0))
            NavigatorTab.ASSETS -> s.copy(assetScroll = (s.assetScroll + delta).coerceAtLeast(0))
            NavigatorTab.ACTIONS -> s.copy(actionScroll = (s.actionScroll + delta).coerceAtLeast(0))
            NavigatorTab.NOTIFIES -> s.copy(notifyNameScroll = (s.notifyNameScroll + delta).coerceAtLeast(0))
            NavigatorTab.CURVES -> s.copy(curveScroll = (s.curveScroll + delta).coerceAtLeast(0))
        }
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val field = focused as? AnimationEditorPropertyTextField
        // A focused field that takes input keeps every key, except Enter, which commits it, and
        // Escape, which makes the next frame reload the stored values. Both of these then drop the
        // focus.
        if (field != null && field.canConsumeInput()) {
            when (keyCode) {
                InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> commitField(field)
                InputConstants.KEY_ESCAPE -> nodeFieldsFor = null
                else -> return super.keyPressed(keyCode, scanCode, modifiers)
            }
            setFocused(null)
            return true
        }
        // The controller gets a snapshot, so it decides from the state at the time of the key.
        val state = AnimationEditorKeyboardState(
            contextMenuOpen = contextMenu != null,
            inspectorOpen = inspectorOpen,
            drawerOpen = drawerOpen,
            curveLaneOpen = curveLaneOpen,
            documentTab = documentTab,
            navigatorTab = navigatorTab,
            controlDown = hasControlDown(),
            shiftDown = hasShiftDown(),
        )
        // Keys the controller does not handle fall through to Screen.
        return keyboard.keyPressed(keyCode, state) || super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * Escape does not close the screen by itself; the keyboard controller decides, and can call
     * onClose through closeParentScreen.
     */
    override fun shouldCloseOnEsc(): Boolean = false

    /**
     * Returning false keeps the game running behind the editor instead of pausing it.
     */
    override fun isPauseScreen(): Boolean = false

    /** Leaving with an Action changed since its last save asks first whether to save it. */
    override fun onClose() {
        if (document.activeAction != null && document.dirty) {
            // The dialog's save choice saves and proceeds and the discard choice proceeds; the
            // last callback releases the preview when the editor is left.
            minecraft.setScreen(AnimationEditorActionUnsavedScreen(this, parent, { saveAnimationAsset(); true }, { true }) { closePreview() })
            return
        }
        closePreview()
        minecraft.setScreen(parent)
    }

    /**
     * Releases the preview scene, the pose sampler's data and the preview particles.
     */
    private fun closePreview() {
        previewScene.close()
        AnimationPreviewPoseSampler.clear()
        particlePreview.clear()
    }

    internal fun openMenu(x: Int, y: Int, actions: List<ContextAction>) {
        // The x is kept within the screen width so the menu stays on screen; y is used as given.
        contextMenu = ContextMenu(AnimationEditorContextMenuOverlay.coerceX(x, width), y, actions)
    }

    internal fun showStatus(message: String) {
        status = message
    }

    // ---- Editing from the UI ----

    /** Sends the edited animation to the server, which checks and writes it and answers with [applySaveResult]. */
    internal fun saveAnimationAsset() {
        // An animation with a blank name is not sent.
        if (document.currentAnimationName.isBlank()) {
            showStatus(aeText("status.nothing_to_save"))
            return
        }
        // The whole document JSON goes to the server; the document stays dirty until
        // applySaveResult hears back.
        PacketDistributor.sendToServer(C2SSaveAnimationEditorDocumentPayload(document.modelIndex, document.currentAnimationName, document.saveJson()))
        showStatus(aeText("status.saving", document.currentAnimationDisplayName()))
        // An open Action with notifies to commit is written and committed locally, and its status
        // replaces the saving message.
        document.commitActionNotifies()?.let { action ->
            val stored = actionStorage.writeDraft(action.id, action).getOrNull()?.ok == true && actionStorage.commit(action.id).ok
            showStatus(if (stored) aeText("action.status.saved", action.id) else aeText("action.status.failed"))
        }
    }

    /** The server's answer to a save: a save of this animation that succeeded marks the document saved. */
    fun applySaveResult(payload: S2CAnimationEditorSaveResultPayload) {
        // Stored for every answer, so the viewport border reflects the latest result.
        lastSaveResult = payload
        // Only a successful answer for this model and the currently open animation marks the
        // document saved; answers for anything else just show their message.
        if (payload.ok && payload.modelIndex == document.modelIndex && payload.animationName == document.currentAnimationName) {
            // The saved animation replaces the one listed when the editor opened.
            document.reloadAssets()
            document.markSaved()
        }
        showStatus(Component.translatable(payload.messageKey, *payload.messageArgs.toTypedArray()).string)
    }

    internal fun undoFromUi() {
        showStatus(if (document.undo()) aeText("status.undo") else aeText("status.nothing_to_undo"))
    }

    internal fun redoFromUi() {
        showStatus(if (document.redo()) aeText("status.redo") else aeText("status.nothing_to_redo"))
    }

    internal fun deleteSelectionFromUi() {
        // Nothing is reported when no node was deleted.
        val count = document.deleteSelectedNodes()
        if (count > 0) showStatus(aeText("status.deleted_nodes", count))
    }

    /**
     * Deletes the selected curve only from the drawer's curves tab while no nodes are selected.
     * The lane closes when removal succeeds, and the result tells the controller whether the key
     * was used.
     */
    private fun deleteNavigatorSelectionFromUi(): Boolean =
        navigatorTab == NavigatorTab.CURVES && drawerOpen && document.selectedNodes().isEmpty() && document.selectedCurveName != null &&
            document.removeSelectedCurve().also { if (it) closeCurveLane() }

    internal fun copySelectionToClipboard() {
        val selected = document.selectedNodes()
        if (selected.isEmpty()) return
        clipboardNodes = selected.map { it.copy() }
        minecraft.keyboardHandler.setClipboard(selected.joinToString("\n") { "${it.name}@${formatFloat(it.startTime)}" })
        showStatus(aeText("status.copied_nodes", selected.size))
    }

    internal fun pasteClipboardAtCursor() {
        // Pasted nodes go to the selected track, else to the lowest track among the copied nodes,
        // else to track 0.
        menuActions.paste(document.scrubTime, document.selectedTrackIndex ?: clipboardNodes.minOfOrNull { it.trackIndex } ?: 0, AnimationEditorPasteMode.RELATIVE_TO_CURSOR)
    }

    internal fun setCurveKeyFromUi() {
        if (document.setSelectedCurveKey()) showStatus(aeText("status.curve_key_set", document.timelineTimeLabel()))
    }

    private fun deleteCurveKeyFromUi() {
        if (document.deleteSelectedCurveKey()) showStatus(aeText("status.curve_key_deleted", document.timelineTimeLabel()))
    }

    /** Starts renaming the selected node, which the inspector's name field shows. */
    private fun startInlineRenameForSelection(): Boolean {
        // Opens the inspector on the selection's details, whose name field then shows the node;
        // without a selected node it returns false and changes nothing.
        val node = document.selectedNode() ?: return false
        inspectorOpen = true
        rightTab = RightTopTab.DETAILS
        detailsFocus = DetailsFocus.SELECTION
        showStatus(aeText("status.renaming", node.name))
        return true
    }

    private fun closeCurveLane() {
        curveLaneOpen = false
    }

    /**
     * Restores the panes and sizes only; the tabs and the curve lane stay as they are.
     */
    private fun resetEditorLayout() {
        drawerOpen = true
        inspectorOpen = true
        drawerWidth = DEFAULT_DRAWER_WIDTH
        inspectorWidth = DEFAULT_INSPECTOR_WIDTH
        viewportRatio = DEFAULT_VIEWPORT_RATIO
        outlinerRatio = DEFAULT_OUTLINER_RATIO
    }

    /**
     * A count of zero means nothing was selected, and the user is asked to select nodes first.
     */
    private fun afterNodesChanged(count: Int, key: String) {
        if (count > 0) showStatus(aeText(key, count)) else showStatus(aeText("status.select_nodes_first"))
    }

    private fun keyboardCallbacks() = AnimationEditorKeyboardCallbacks(
        clearContextMenu = { contextMenu = null },
        closeInspector = { inspectorOpen = false },
        closeDrawer = { drawerOpen = false },
        closeCurveLane = ::closeCurveLane,
        closeFindReplace = { documentTab = DocumentTab.TIMELINE },
        closeParentScreen = ::onClose,
        toggleForward = ::toggleForward,
        deleteNavigatorSelectionFromUi = ::deleteNavigatorSelectionFromUi,
        deleteSelectionFromUi = ::deleteSelectionFromUi,
        showSelectionDetails = { detailsFocus = DetailsFocus.SELECTION },
        clearFieldSelectionKey = { detailsScroll = 0 },
        clearFieldFocus = { setFocused(null) },
        copySelectionToClipboard = ::copySelectionToClipboard,
        pasteClipboardAtCursor = ::pasteClipboardAtCursor,
        saveAnimationAsset = ::saveAnimationAsset,
        undoFromUi = ::undoFromUi,
        redoFromUi = ::redoFromUi,
        duplicateSelectionFromUi = { afterNodesChanged(document.duplicateSelectedNodes(), "status.duplicated_nodes") },
        setCurveKeyFromUi = ::setCurveKeyFromUi,
        startInlineRenameForSelection = ::startInlineRenameForSelection,
        afterAssetOpened = ::showStatus,
        openSelectedAsset = { menuActions.openSelectedAsset() },
        showStatus = ::showStatus,
    )

    /**
     * The screen side of the menu actions. The curve key clipboard format is one "time,value" line
     * per key, so "0.5,1.2" pastes a key at 0.5 with value 1.2; lines that do not split into two
     * numbers are skipped, and the status reports how many keys were parsed.
     */
    private fun menuCallbacks() = AnimationEditorScreenMenuCallbacks(
        saveAnimationAsset = ::saveAnimationAsset,
        undoFromUi = ::undoFromUi,
        redoFromUi = ::redoFromUi,
        resetEditorLayout = ::resetEditorLayout,
        setCurveKeyFromUi = ::setCurveKeyFromUi,
        deleteCurveKeyFromUi = ::deleteCurveKeyFromUi,
        copySelectedCurveKeysToClipboard = {
            val keys = document.selectedCurveName?.let(document::curveKeySamples).orEmpty()
            minecraft.keyboardHandler.setClipboard(keys.joinToString("\n") { "${it.time},${it.value}" })
            showStatus(aeText("status.curve_keys_copied", keys.size))
        },
        beginSelectedCurveCopy = {
            curveCopySource = document.selectedCurveName?.takeIf { document.actionBoneCurveIncludesDescendants(it) != null }
            if (curveCopySource != null) {
                // Only curves for which the document reports a descendants flag can be copied. The
                // skeleton tab is shown so the next bone click picks the target.
                navigatorTab = NavigatorTab.SKELETON
                drawerOpen = true
                showStatus(aeText("status.curve_copy_choose_bone", document.curveDisplayName(curveCopySource!!)))
            } else {
                showStatus(aeText("curve.copy_to_bone.disabled"))
            }
        },
        pasteCurveKeysFromClipboard = {
            val keys = minecraft.keyboardHandler.getClipboard().lines().mapNotNull { line ->
                line.split(',').takeIf { it.size == 2 }?.let { (t, v) -> t.trim().toFloatOrNull()?.let { time -> v.trim().toFloatOrNull()?.let { time to it } } }
            }
            keys.forEach { (time, value) -> document.setSelectedCurveKey(time, value) }
            showStatus(aeText("status.curve_keys_pasted", keys.size))
        },
        createCurveFromUi = { document.createCurve()?.let { curveLaneOpen = true; curveLane.open() } ?: showStatus(aeText("status.curve_create_failed")) },
        createBoneCurveFromUi = { bone -> document.createCurve(bone)?.let { curveLaneOpen = true; curveLane.open() } ?: showStatus(aeText("status.curve_create_failed")) },
        saveDefaultCameraFromUi = { showStatus(aeText("status.camera.saved")) },
        jumpDefaultCameraFromUi = { previewScene.reset() },
        clearDefaultCameraFromUi = { previewScene.reset() },
        afterAssetOpened = { message ->
            timelineRowScroll = 0
            curveLaneOpen = false
            showStatus(message)
        },
        runAfterActiveActionResolved = { it() },
        afterTimelineNodeAdded = { node, rename -> if (rename) startInlineRenameForSelection() else showStatus(node.name) },
        showSelectionDetails = { open ->
            detailsFocus = DetailsFocus.SELECTION
            if (open) inspectorOpen = true
        },
        showAssetDetails = {
            detailsFocus = DetailsFocus.ASSET
            inspectorOpen = true
        },
        showStatus = ::showStatus,
        setClipboard = { minecraft.keyboardHandler.setClipboard(it) },
        hasShiftDown = { hasShiftDown() },
        closeCurveLane = ::closeCurveLane,
        clearFieldSelectionKey = { detailsScroll = 0 },
        clipboardNodesForPaste = { clipboardNodes },
        startTrackInlineRename = { track ->
            document.clearSelection()
            document.selectedTrackIndex = track
            inspectorOpen = true
        },
        afterSelectionMutation = { showDetails -> if (showDetails) detailsFocus = DetailsFocus.SELECTION },
        startManagedNotifyInlineRename = { item ->
            document.selectedNotifyNameKey = item.key
            inspectorOpen = true
        },
        showFindReplaceTab = { documentTab = DocumentTab.FIND_REPLACE },
        startInlineRenameForSelection = ::startInlineRenameForSelection,
        focusNodeInspectorField = {
            inspectorOpen = true
            rightTab = RightTopTab.DETAILS
        },
        focusSelectedNodeManagedName = {
            val node = document.selectedNode()
            if (node != null) document.selectedNotifyNameKey = AnimationEditorNotifyNameItem(node.nodeType, node.name, 0).key
            node != null
        },
        addTimelineNodeFromUi = { type, time, track -> document.addNode(type, time, track) },
        addTypedNotifyFromUi = { type, time, track -> document.addNode(AnimationEditorNodeType.NOTIFY, time, track, type) },
        addActionSectionFromUi = { time -> document.addNode(AnimationEditorNodeType.NOTIFY, time, 0, "dbe:section") },
        copySelectedNodesToClipboard = ::copySelectionToClipboard,
        deleteSelectionFromUi = ::deleteSelectionFromUi,
        alignSelectedNodesToCurrentTimeFromUi = { afterNodesChanged(document.alignSelectedNodesTo(document.scrubTime), "status.aligned_nodes") },
        snapSelectedNodesToFramesFromUi = { afterNodesChanged(document.snapSelectedNodesToFrames(), "status.snapped_nodes") },
        distributeSelectedNodesEvenlyFromUi = {
            if (document.distributeSelectedNodesEvenly()) showStatus(aeText("status.distributed_nodes")) else showStatus(aeText("status.select_three_nodes"))
        },
        replaceSelectedTypeFromUi = { type -> afterNodesChanged(document.replaceSelectedType(type), "status.replaced_type") },
        formatFloat = ::formatFloat,
    )

    /**
     * Draws for the renderers and records the buttons they lay out, so that clicks find them; the
     * stand-in host draws nothing but keeps the hit areas.
     */
    private inner class Host :
        AnimationEditorCommandBarRenderer.Host,
        AnimationEditorNavigatorRenderer.Host,
        AnimationEditorInspectorRenderer.Host,
        AnimationEditorViewportRenderer.Host,
        AnimationEditorNotifyNodeRenderer.Host,
        AnimationEditorCurveLaneComponent.Host {
        // Set by the renderers around scrolled panels; while set, tinyButton skips buttons that
        // are not wholly inside it.
        private var dynamicClip: Rect? = null

        override fun drawUiString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, shadow: Boolean) {
            graphics.drawString(font, text, x, y, color, shadow)
        }

        override fun drawCenteredUiString(graphics: GuiGraphics, text: String, centerX: Int, y: Int, color: Int) {
            graphics.drawCenteredString(font, text, centerX, y, color)
        }

        override fun drawScaledString(graphics: GuiGraphics, text: String, x: Int, y: Int, color: Int, scale: Float, shadow: Boolean) {
            graphics.drawString(font, text, x, y, color, shadow)
        }

        override fun uiTextWidth(text: String): Int = font.width(text)

        override fun scaledTextWidth(text: String, scale: Float): Int = (font.width(text) * scale).toInt()

        override fun scaledLineHeight(scale: Float): Int = (font.lineHeight * scale).toInt()

        override fun fitText(value: String, maxWidth: Int): String = fitScaledText(value, maxWidth, 1f)

        /** [value] cut to [maxWidth] with an ellipsis when it does not fit. */
        override fun fitScaledText(value: String, maxWidth: Int, scale: Float): String {
            // With no room the text becomes empty. Otherwise characters are dropped from the end
            // until the rest plus "..." fits, so at worst only "..." remains.
            if (maxWidth <= 0) return ""
            if (scaledTextWidth(value, scale) <= maxWidth) return value
            var end = value.length
            while (end > 0 && scaledTextWidth(value.substring(0, end) + "...", scale) > maxWidth) end--
            return value.substring(0, end) + "..."
        }

        override fun border(graphics: GuiGraphics, rect: Rect, color: Int) {
            graphics.renderOutline(rect.x, rect.y, rect.width, rect.height, color)
        }

        override fun panel(graphics: GuiGraphics, rect: Rect) {
            graphics.fill(rect.x, rect.y, rect.right, rect.bottom, 0xFF252526.toInt())
            border(graphics, rect, 0xFF3A3A3D.toInt())
        }

        override fun setTooltip(value: String) {
            tooltip = value
        }

        override fun setHoverTooltip(value: String) {
            tooltip = value
        }

        // Sets the tooltip only when nothing earlier in the frame set one.
        override fun offerHoverTooltip(value: String) {
            if (tooltip == null) tooltip = value
        }

        override fun showStatus(message: String) = this@AnimationEditorScreen.showStatus(message)

        // Clears the status line until the next message.
        override fun dismissStatus() {
            status = null
        }

        /** A button of the text's width; clipped away when it falls outside the clip of a scrolled panel. Returns the x after it. */
        override fun tinyButton(graphics: GuiGraphics, x: Int, y: Int, text: String, mouseX: Int, mouseY: Int, enabled: Boolean, tooltip: String, action: () -> Unit): Int {
            // The button is 8 px wider than its text and 14 px high. It registers and draws only
            // when it lies wholly inside the clip, yet always returns its right edge plus 3, so a
            // row keeps its spacing when one button is clipped.
            val rect = Rect(x, y, font.width(text) + 8, 14)
            val clip = dynamicClip
            if (clip == null || (rect.y >= clip.y && rect.bottom <= clip.bottom)) {
                buttons.add(rect, enabled, tooltip, action)
                graphics.fill(rect.x, rect.y, rect.right, rect.bottom, if (enabled) 0xFF3A3A3D.toInt() else 0xFF2A2A2D.toInt())
                graphics.drawString(font, text, x + 4, y + 3, if (enabled) 0xFFD7D7D7.toInt() else 0xFF6F6F6F.toInt(), false)
            }
            return rect.right + 3
        }

        override fun tinySelector(graphics: GuiGraphics, x: Int, y: Int, text: String, mouseX: Int, mouseY: Int, enabled: Boolean, tooltip: String, action: () -> Unit): Int =
            tinyButton(graphics, x, y, "$text ▾", mouseX, mouseY, enabled, tooltip, action)

        /** Lays the buttons out left to right, wrapping to a new line at [width]; returns the y below them. */
        override fun inlineActionRow(graphics: GuiGraphics, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int, actions: List<Pair<String, () -> Unit>>): Int {
            var cx = x
            var cy = y
            actions.forEach { (label, action) ->
                val w = font.width(label) + 11
                if (cx > x && cx + w > x + width) {
                    cx = x
                    cy += 16
                }
                cx = tinyButton(graphics, cx, cy, label, mouseX, mouseY, true, label, action)
            }
            // Returns the y 16 px below the last line.
            return cy + 16
        }

        override fun inlineButtonRow(graphics: GuiGraphics, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int, labels: List<String>, onClick: (String) -> Unit): Int =
            inlineActionRow(graphics, x, y, width, mouseX, mouseY, labels.map { label -> label to { onClick(label) } })

        override fun setDynamicButtonClip(rect: Rect?) {
            dynamicClip = rect
        }

        override fun renderTabs(graphics: GuiGraphics, x: Int, y: Int, width: Int, labels: List<String>, selected: Int, mouseX: Int, mouseY: Int, onSelect: (Int) -> Unit) {
            if (labels.isEmpty()) return
            // Each tab gets an equal share of the width, at least 1 px.
            val tabWidth = (width / labels.size).coerceAtLeast(1)
            labels.forEachIndexed { index, label ->
                val rect = Rect(x + index * tabWidth, y, tabWidth, 14)
                buttons.add(rect, true, label) { onSelect(index) }
                graphics.fill(rect.x, rect.y, rect.right, rect.bottom, if (index == selected) 0xFF3A3A3D.toInt() else 0xFF2A2A2D.toInt())
                graphics.drawString(font, fitText(label, tabWidth - 6), rect.x + 3, rect.y + 3, 0xFFD7D7D7.toInt(), false)
            }
        }

        override fun addButton(rect: Rect, tooltip: String, action: () -> Unit) {
            buttons.add(rect, true, tooltip, action)
        }

        /**
         * The preview stage: the ground of the preview scene and, with the mesh shown, the model
         * posed at the playhead, with the particle windows of the timeline played around it.
         */
        override fun renderPreviewModel(graphics: GuiGraphics, rect: Rect, partialTick: Float): Boolean {
            // beginRender and endRender always bracket the drawing, even when no model is drawn.
            val state = previewScene.beginRender(graphics, rect, document.previewProjection, document.previewTurnTable, document.previewCameraSpeed)
            previewScene.renderGround(
                graphics,
                document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.FLOOR),
                document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.GRID),
                document.previewFloorOffset,
            )
            val player = minecraft.player
            // The model is created once, from the local player with the edited model index, and
            // then kept for the life of the screen.
            val model = previewModel ?: player?.let { ModelInstance(it as IAnimatable<*>, document.modelIndex) }?.also { previewModel = it }
            // The model is drawn only with a player, at least one bone and the mesh flag on. The
            // return value tells the viewport whether it was drawn.
            val rendered = player != null && model != null && model.origin.bones.isNotEmpty() &&
                document.isPreviewShowFlagEnabled(AnimationEditorPreviewShowFlag.MESH)
            if (player != null && model != null && rendered) {
                // The pose is sampled at the playhead. The particle preview gets the sampler too,
                // so it can pose the model at the times it needs.
                val samplePoseAt = { time: Float -> AnimationPreviewPoseSampler.applySample(model, document.currentAnimationName, time) }
                samplePoseAt(document.scrubTime)
                particlePreview.tick(player, player.level(), model, document.nodes, document.scrubTime, playbackMode, samplePoseAt)
                model.ensureRenderFrameCache(partialTick)
                val pose = graphics.pose().last()
                model.origin.render(
                    model.pose, Matrix4f(pose.pose()), pose.normal(),
                    graphics.bufferSource().getBuffer(RenderType.entityTranslucent(model.textureLocation)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1, partialTick, useTexture = true,
                )
                val (yaw, pitch) = previewScene.viewRotation(document.previewProjection, document.previewTurnTable, document.previewCameraSpeed)
                particlePreview.render(graphics, yaw, pitch, partialTick, playbackMode)
            }
            previewScene.endRender(graphics, state)
            return rendered
        }

        override fun renderToolbar(graphics: GuiGraphics, rect: Rect, mouseX: Int, mouseY: Int) {
            var x = rect.x + 4
            x = tinyButton(graphics, x, rect.y + 3, document.previewProjection.label, mouseX, mouseY, true, aeText("viewport.toolbar.projection.tooltip", document.previewProjection.label)) {
                val values = AnimationEditorPreviewProjection.entries
                // Each click moves to the next projection, wrapping from the last to the first.
                selectProjection(values[(document.previewProjection.ordinal + 1) % values.size])
            }
            tinyButton(graphics, x, rect.y + 3, document.previewLodMode.label, mouseX, mouseY, true, aeText("status.lod_mode", document.previewLodMode.label)) { menuActions.cycleLodMode() }
        }

        override fun selectProjection(projection: AnimationEditorPreviewProjection) {
            document.previewProjection = projection
        }

        // Gives a rect the horizontal extent of the timeline's track area, so the curve lane's
        // times line up with the timeline above.
        override fun timelineTrackArea(rect: Rect): Rect {
            val layout = layout ?: computeLayout()
            val track = AnimationEditorTimelineLayout.compute(timelineRect(layout), outlinerRatio).rowTrackArea
            return Rect(track.x, rect.y, track.width, rect.height)
        }

        override fun setCurveKey() = setCurveKeyFromUi()

        override fun deleteCurveKey() = deleteCurveKeyFromUi()

        override fun openCurveScopeMenu(curveName: String, includesDescendants: Boolean, x: Int, y: Int) {
            // Offers both scopes and disables the current one. The status is shown only when the
            // document accepts the change.
            openMenu(x, y, listOf(true, false).map { descendants ->
                ContextAction(aeText(if (descendants) "curve.scope.descendants" else "curve.scope.self_only"), enabled = descendants != includesDescendants) {
                    if (document.setActionBoneCurveIncludesDescendants(curveName, descendants)) {
                        showStatus(aeText("status.curve_scope", aeText(if (descendants) "curve.scope.descendants" else "curve.scope.self_only")))
                    }
                }
            })
        }

        override fun closeCurveLane() = this@AnimationEditorScreen.closeCurveLane()

        // Indexes past the palette wrap around, so curves share colours once there are more curves
        // than colours.
        override fun curveColor(index: Int): Int = CURVE_COLORS[index % CURVE_COLORS.size]

        override fun formatFloat(value: Float): String = this@AnimationEditorScreen.formatFloat(value)

        override fun niceTickStep(span: Float): Float = AnimationEditorTimelineScale.niceTickStep(span)
    }

    /**
     * Prints up to three decimals and drops trailing zeros and a bare point, so 1.5 gives "1.5", 2
     * gives "2" and 0.1234 gives "0.123".
     */
    private fun formatFloat(value: Float): String = String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.')

    private companion object {
        // Starting sizes of the panes, which resetEditorLayout restores; the layout then clamps
        // them.
        const val DEFAULT_DRAWER_WIDTH = 200
        const val DEFAULT_INSPECTOR_WIDTH = 240
        const val DEFAULT_VIEWPORT_RATIO = 0.45f
        const val DEFAULT_OUTLINER_RATIO = 0.1f
        // One client tick at 20 ticks a second, the playhead step per tick at speed 1.
        const val TICK_SECONDS = 0.05f
    }
}
