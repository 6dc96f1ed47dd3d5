/*
 * Runs a full-screen editor for a state-tree authoring document. It combines a node-and-transition
 * canvas, a resizable inspector sidebar, a top bar, a right-click node menu, an event-suggestion
 * popup and a modal unsaved-changes overlay. The screen owns the mutable document, the selection
 * and the buffered blueprint drafts, and hands its many collaborators lambdas that read this state
 * when called, so they always see the current document, size and selection. Rendering and every
 * mouse handler first re-enter through withVirtualLayout, which scales the pose and swaps width
 * and height to a virtual size, so all collaborators work in virtual coordinates. Edits pass
 * through the markDirty helpers, which record history and then notify the save adapter, while
 * blueprint JSON stays in pending write and delete buffers until a save ships them or leaving
 * discards them.
 */
package cn.velvatec.npc.client.gui.screen

import cn.velvatec.blueprint.client.state_tree.bridge.StateTreeBlueprintBindingMerge
import cn.velvatec.blueprint.client.state_tree.bridge.StateTreeBlueprintEditorBridge
import cn.velvatec.blueprint.client.state_tree.bridge.StateTreeBlueprintOpenRequestGate
import cn.velvatec.blueprint.client.state_tree.bridge.StateTreeVariableDirectory
import cn.velvatec.blueprint.client.state_tree.canvas.StateTreeCanvasGeometry
import cn.velvatec.blueprint.client.state_tree.editing.StateTreeEditorGraphActions
import cn.velvatec.blueprint.client.state_tree.editing.StateTreeEditorHistory
import cn.velvatec.blueprint.client.state_tree.editing.StateTreeEditorHistorySideState
import cn.velvatec.blueprint.client.state_tree.editing.StateTreeEditorTransitionActions
import cn.velvatec.blueprint.client.state_tree.interaction.StateTreeCanvasInteractionHandler
import cn.velvatec.blueprint.client.state_tree.menu.StateTreeStructureMenuProvider
import cn.velvatec.blueprint.client.state_tree.model.StateTreeEditorButton
import cn.velvatec.blueprint.client.state_tree.panel.StateTreeEditorInspectorFieldController
import cn.velvatec.blueprint.client.state_tree.panel.StateTreeEditorInspectorFields
import cn.velvatec.blueprint.client.state_tree.panel.StateTreeEditorInspectorPositioner
import cn.velvatec.blueprint.client.state_tree.panel.StateTreeEditorInspectorUi
import cn.velvatec.blueprint.client.state_tree.panel.StateTreeEditorSidebarUi
import cn.velvatec.blueprint.client.state_tree.panel.StateTreeEditorTopBar
import cn.velvatec.blueprint.client.state_tree.popup.StateTreeEventSuggestionPopup
import cn.velvatec.blueprint.client.state_tree.render.StateTreeCanvasRenderer
import cn.velvatec.blueprint.client.state_tree.render.StateTreeEditorDrawing
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorCommandHandler
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorDisplayScale
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorDoubleClickTracker
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorEventHints
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorSelection
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorText
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorUiTools
import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.npc.network.editor.state_tree.C2SConfirmStateTreeBlueprintDraftPayload
import cn.velvatec.npc.network.editor.state_tree.C2SDiscardStateTreeBlueprintDraftsPayload
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintRenamePayload
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintWritePayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeBlueprintEventExtractor
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeEditorVariable
import cn.velvatec.state_tree.authoring.StateTreeElementRules
import cn.velvatec.state_tree.authoring.StateTreeEventCatalog
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import cn.velvatec.storage.state_tree.StateTreeStorageService
import cn.velvatec.tag.client.GameplayTagSidebar
import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import com.mojang.blaze3d.platform.InputConstants
import com.mojang.blaze3d.systems.RenderSystem
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.PacketDistributor

/**
 * treeId is the id the screen was opened with and is what matchesTreeId compares against, even
 * after the id field is edited. initialScxml and initialWarnings seed the publicly readable
 * scxmlXml and warnings. parent is the screen returned to on leave, and its concrete type decides
 * the binding, basic-editor or workspace navigation paths.
 */
class StateTreeEditorScreen(
    val treeId: String,
    initialDocument: StateTreeAuthoringDocument,
    initialScxml: String,
    initialWarnings: List<String>,
    private val parent: Screen? = null,
) : Screen(Component.translatable("screen.dbe_npc.state_tree_editor.title")) {
    /**
     * The document is replaced wholesale by undo/redo (through the history's setDocument) and by
     * server snapshots. Collaborators therefore capture it through { document } lambdas instead of
     * holding the reference, so a swap is seen everywhere at once.
     */
    private var document = initialDocument
    var scxmlXml = initialScxml
        private set
    var warnings = initialWarnings
        private set

    /**
     * The initial selection is the STATE kind with the document's initial state id, or the first
     * node's id when that id is blank. For a document with no nodes, selectedId starts as null
     * while the kind is still STATE.
     */
    private var selectedKind: StateTreeEditorElementKind? = StateTreeEditorElementKind.STATE
    private var selectedId: String? = initialDocument.initialStateId.ifBlank {
        initialDocument.nodes.firstOrNull()?.id
    }
    /**
     * Multi-selection of node ids in insertion order, with selectedId as the primary element.
     * select() reduces it to the single id for a STATE and empties it for a TRANSITION, and
     * normalizeSelectionAfterDocumentChange drops ids whose node no longer exists.
     */
    private val selectedNodeIds = linkedSetOf<String>()
    private var lastMouseX = 0.0
    private var lastMouseY = 0.0
    private var status = ""
    private var statusOk = true
    /**
     * A value of -1 means the status message stays until it is replaced. A positive value is
     * decremented once per tick, and the message is cleared when it reaches zero.
     */
    private var statusClearTicks = -1
    /**
     * Unsaved blueprint JSON keyed by trimmed blueprint ref. captureBlueprintDraft removes its ref
     * from pendingBlueprintDeletes, and queueBlueprintDelete removes its ref from this map, so
     * those two paths never leave one ref both written and deleted.
     */
    private val pendingBlueprintWrites = linkedMapOf<String, String>()
    private val pendingBlueprintDeletes = linkedSetOf<String>()
    /**
     * Id of the one outstanding draft-confirmation request, or 0 when none is pending. A newer
     * request overwrites it, so a reply to an older request is rejected by
     * acceptsBlueprintDraftConfirmation.
     */
    private var blueprintDraftRequestId = 0L
    /**
     * Becomes true once a confirmation request has been sent to the server.
     * discardPendingBlueprintDrafts then still notifies the server on leave, even after the local
     * buffers have been emptied.
     */
    private var serverBlueprintDraftTouched = false
    /**
     * Rebuilt on every frame: render clears it, and the top bar, sidebar, inspector and node menu
     * re-register their buttons while drawing. mouseClicked therefore hit-tests against the layout
     * of the last drawn frame and takes the first registered match.
     */
    private val buttons = mutableListOf<StateTreeEditorButton>()
    /**
     * A non-null value means the modal unsaved-changes overlay is showing and says where to go
     * afterwards. savingAndLeaving is true while a save-and-leave request is in flight, and during
     * that time clicks, Escape and onClose are ignored.
     */
    private var unsavedLeaveTarget: UnsavedLeaveTarget? = null
    private var savingAndLeaving = false
    /**
     * The order matters here: treeIdInput must be initialised before savedTreeId, because
     * currentTreeId() derives the id from treeIdInput, and Kotlin runs property initialisers in
     * declaration order.
     */
    private var treeIdInput = treeIdInputFromId(treeId)
    private var savedTreeId = currentTreeId()
    private val blueprintOpenRequestGate = StateTreeBlueprintOpenRequestGate()
    /**
     * The font!! lambdas are evaluated only when a collaborator draws or measures text, so they
     * need Screen.font only once the screen has been initialised, not during construction.
     */
    private val uiTools = StateTreeEditorUiTools(
        font = { font!! },
        zoom = { document.editor.zoom },
    )
    private val doubleClickTracker = StateTreeEditorDoubleClickTracker()
    /**
     * Collaborators are built in declaration order, and several receive lambdas that reach
     * properties declared further down (eventSuggestionPopup, saveAdapter, sidebarUi,
     * inspectorFieldController). This works only because those lambdas run after construction;
     * passing such a property directly instead of inside a lambda would capture an uninitialised
     * value. The command handler maps shortcuts and top-bar button ids onto the screen's actions.
     */
    private val commandHandler =
        StateTreeEditorCommandHandler(
            hasControlDown = { Screen.hasControlDown() },
            hasShiftDown = { Screen.hasShiftDown() },
            hasFocusedTextField = { hasFocusedTextField() },
            focusedTextField = { focusedInspectorTextField() },
            handleEventSuggestionKey = { keyCode -> eventSuggestionPopup.handleKey(keyCode) },
            clearFieldFocus = { clearFieldFocus() },
            closeEditor = { requestLeaveToParent() },
            leaveToBinding = { requestLeaveToBinding() },
            save = ::save,
            undo = ::undo,
            redo = ::redo,
            deleteSelected = ::deleteSelected,
            selectAllNodes = ::selectAllNodes,
            copySelectedNodes = ::copySelectedNodes,
            pasteNodes = ::pasteNodes,
            addState = ::addState,
            setSelectedAsInitial = ::setSelectedAsInitial,
            openSelectedBlueprint = ::openSelectedBlueprint,
            selectedNode = ::selectedNode,
            makeComposite = ::makeComposite,
            toggleConduit = ::toggleConduit,
            resetView = ::resetView,
            autoLayout = ::autoLayout,
        )
    private val topBar =
        StateTreeEditorTopBar(
            screenWidth = { width },
            topBarHeight = TOP_BAR,
            font = { font!! },
            uiTools = uiTools,
            displayName = { document.displayName },
            saveStatusLabel = { if (saveAdapter.dirty) stText("status.unsaved") else stText("status.saved") },
            registerButton = { buttons.add(it) },
        )
    /**
     * sidebarUi is declared later, so the details-content top is read through a lambda at layout
     * time.
     */
    private val inspectorPositioner = StateTreeEditorInspectorPositioner(
        detailsContentTop = { sidebarUi.detailsContentTop() },
    )
    /**
     * serializeDocument writes the tree id chosen for this save into document.treeId before
     * encoding, so the saved JSON always carries the id that the save request uses.
     * clearPendingBlueprintChanges is wired to clearSavedPendingBlueprintChanges, which also
     * resets the undo history. leaveToParent passes parent to setScreen, and a null parent closes
     * the screen.
     */
    private val saveAdapter =
        StateTreeEditorSaveAdapter(
            parent = parent,
            currentTreeId = ::currentTreeId,
            savedTreeIdProvider = { savedTreeId },
            setSavedTreeId = { savedTreeId = it },
            stateTreeDisplayName = ::stateTreeDisplayName,
            serializeDocument = { activeTreeId ->
                document.treeId = activeTreeId
                StateTreeAuthoringCodec.encode(document)
            },
            pendingBlueprintWrites = ::pendingBlueprintWritePayloads,
            pendingBlueprintDeletes = ::pendingBlueprintDeletePayloads,
            clearPendingBlueprintChanges = ::clearSavedPendingBlueprintChanges,
            flushFocusedInspectorField = ::flushFocusedInspectorField,
            applyServerDocument = ::applyServerDocumentSnapshot,
            setStatus = ::setStatus,
            leaveToParent = { minecraft?.setScreen(parent) },
            registerTree = { activeTreeId, displayName ->
                registerBindingOrBasicTree(activeTreeId, displayName)
            },
            closeUnsavedLeaveOverlay = { closeUnsavedLeaveOverlay() },
        )
    /**
     * The open-request gate is shared with beginSubGraphBlueprintOpenRequest and
     * consumeBlueprintOpenResult. Requests the bridge starts and replies the screen consumes are
     * therefore matched in one place. The bridge flushes the focused inspector field before each
     * request, so pending text reaches the document first.
     */
    private val blueprintBridge =
        StateTreeBlueprintEditorBridge(
            currentTreeId = { currentTreeId() },
            document = { document },
            flushBeforeRequest = { flushFocusedInspectorField() },
            setStatus = { message, ok -> setStatus(message, ok) },
            openRequestGate = blueprintOpenRequestGate,
        )
    private val sidebarUi =
        StateTreeEditorSidebarUi(
            screenWidth = { width },
            screenHeight = { height },
            font = { font!! },
            registerButton = { id, x, y, width, height, label ->
                buttons.add(StateTreeEditorButton(id, x, y, width, height, label))
            },
        )
    /**
     * The arrowhead length is 12 scaled by zoom and clamped to 7..18. For example, zoom 0.5 gives
     * 6, which is raised to 7; zoom 2.0 gives 24, which is capped at 18.
     */
    private val drawing =
        StateTreeEditorDrawing(
            font = { font!! },
            scaledPixel = { value, min -> uiTools.scaledPixel(value, min) },
            arrowHeadLength = { (12.0 * document.editor.zoom).coerceIn(7.0, 18.0) },
        )
    /**
     * Converts between screen and world coordinates for the canvas, which starts at the sidebar's
     * right edge below the top bar. Node sizes and the field height come from the companion
     * constants, so hit-testing and drawing share one set of dimensions.
     */
    private val canvasGeometry =
        StateTreeCanvasGeometry(
            document = { document },
            canvasLeftProvider = { canvasLeft() },
            width = { width },
            height = { height },
            canvasTop = TOP_BAR,
            statusHeight = STATUS_BAR,
            fieldHeight = FIELD_H,
            stateNodeW = STATE_NODE_W,
            stateNodeH = STATE_NODE_H,
            conduitNodeSize = CONDUIT_NODE_SIZE,
        )
    /**
     * The select lambda turns a null id into clearSelection, so a click on empty canvas deselects.
     * Drags bracket their edits with beginHistoryBatch/endHistoryBatch and mark the document dirty
     * with markDirtyDuringDrag, then ask the save adapter for saveAfterDrag once the drag ends.
     */
    private val canvasInteraction: StateTreeCanvasInteractionHandler =
        StateTreeCanvasInteractionHandler(
            document = { document },
            geometry = canvasGeometry,
            zoomStep = ZOOM_STEP,
            zoomMin = ZOOM_MIN,
            zoomMax = ZOOM_MAX,
            beginHistoryBatch = ::beginHistoryBatch,
            endHistoryBatch = ::endHistoryBatch,
            markDirtyDuringDrag = ::markDirtyDuringDrag,
            saveAfterDrag = { saveAdapter.saveAfterDrag() },
            clearFieldFocus = ::clearFieldFocus,
            clearSelection = ::clearSelection,
            selectedNodeIds = { selectedNodeIds },
            select = { kind, id -> if (id != null) select(kind, id) else clearSelection() },
            selectNodes = ::selectNodes,
            bringNodeToFront = ::bringNodeToFront,
            isDoubleClick = { target -> doubleClickTracker.isDoubleClick(target) },
            hasAltDown = { Screen.hasAltDown() },
            hasControlDown = { Screen.hasControlDown() },
            hasShiftDown = { Screen.hasShiftDown() },
            makeComposite = ::makeComposite,
            requestBlueprint = ::requestBlueprint,
            focusTransitionEventField = ::focusTransitionEventField,
            addStateAt = ::addStateAt,
            connectStates = ::connectStates,
            setStatus = ::setStatus,
        )

    /**
     * canvasRightInset reserves the width that the gameplay tag sidebar occupies, so view fitting
     * leaves it uncovered. The remap callbacks let a node rename carry over into canvas
     * interaction state and the inspector's selection key. Deleted blueprints are routed into
     * queueBlueprintDelete so they leave the pending-write buffer.
     */
    private val graphActions: StateTreeEditorGraphActions =
        StateTreeEditorGraphActions(
            document = { document },
            geometry = canvasGeometry,
            screenWidth = { width },
            screenHeight = { height },
            canvasLeft = { canvasLeft() },
            canvasRightInset = { GameplayTagSidebar.occupiedWidth(this) },
            topBarHeight = TOP_BAR,
            statusBarHeight = STATUS_BAR,
            stateNodeWidth = STATE_NODE_W,
            stateNodeHeight = STATE_NODE_H,
            conduitNodeSize = CONDUIT_NODE_SIZE,
            zoomMin = ZOOM_MIN,
            zoomMax = ZOOM_MAX,
            rankSeparation = RANK_SEPARATION,
            nodeSeparation = NODE_SEPARATION,
            selectedKind = { selectedKind },
            selectedId = { selectedId },
            selectedNodeIds = { selectedNodeIds },
            selectedNode = ::selectedNode,
            select = ::select,
            selectNodes = ::selectNodes,
            clearSelection = ::clearSelection,
            markDirtyImmediate = ::markDirtyImmediate,
            markDirtyDelayed = ::markDirtyDelayed,
            setStatus = ::setStatus,
            remapNodeId = { oldId, newId -> canvasInteraction.remapNodeId(oldId, newId) },
            remapNodeSelectionKey = { newId -> inspectorFieldController.remapNodeSelectionKey(newId) },
            queueBlueprintDelete = { queueBlueprintDelete(it) },
        )
    private val transitionActions = StateTreeEditorTransitionActions()

    /**
     * The renderer reads the selection through lambdas on every frame. A missing kind is reported
     * as STATE and a missing id as an empty string, so it never receives nulls.
     */
    private val canvasRenderer =
        StateTreeCanvasRenderer(
            document = { document },
            font = { font!! },
            geometry = canvasGeometry,
            drawing = drawing,
            canvasLeft = { canvasLeft() },
            screenWidth = { width },
            screenHeight = { height },
            displayScale = { editorUiScale },
            selectedKind = { selectedKind ?: StateTreeEditorElementKind.STATE },
            selectedId = { selectedId.orEmpty() },
            selectedNodeIds = { selectedNodeIds },
            selectedTransition = ::selectedTransition,
            transitionDrag = { canvasInteraction.transitionDrag() },
            selectionBox = { canvasInteraction.selectionBox() },
            nodeCanvasTitle = { StateTreeEditorLabels.nodeCanvasTitle(it) },
            taskSummary = { "" },
            transitionLabel = ::transitionLabel,
            fitText = { text, maxWidth -> uiTools.fitText(text, maxWidth) },
            border = { guiGraphics, x, y, width, height, color -> uiTools.border(guiGraphics, x, y, width, height, color) },
            borderThick = { guiGraphics, x, y, width, height, color -> uiTools.borderThick(guiGraphics, x, y, width, height, color) },
            topBar = TOP_BAR,
            statusBar = STATUS_BAR,
            gridBackgroundColor = GRID_BACKGROUND_COLOR,
            gridSmallColor = GRID_SMALL_COLOR,
            gridLargeColor = GRID_LARGE_COLOR,
            gridSmallSize = GRID_SMALL_SIZE,
            gridLargeSize = GRID_LARGE_SIZE,
            gridSmallLodThreshold = GRID_SMALL_LOD_THRESHOLD,
            gridLargeMinScreenSpacing = GRID_LARGE_MIN_SCREEN_SPACING,
        )

    private val inspectorUi =
        StateTreeEditorInspectorUi(
            sidebarUi = sidebarUi,
            drawing = drawing,
            font = { font!! },
            registerButton = { buttons.add(it) },
            border = { guiGraphics, x, y, width, height, color ->
                uiTools.border(guiGraphics, x, y, width, height, color)
            },
            fitText = { text, maxWidth -> uiTools.fitText(text, maxWidth) },
            blueprintDisplayName = { blueprint -> blueprintBridge.displayName(blueprint) },
            nodeTypeLabel = ::nodeTypeLabel,
            nodeSupportsBlueprint = ::nodeSupportsBlueprint,
            transitionLabel = ::transitionLabel,
        )
    /**
     * addRenderableWidget registers the fields with the Screen. However, render never calls
     * super.render, so these widgets are not drawn by the Screen; renderInspectorFields draws the
     * visible ones itself at a raised z.
     */
    private val inspectorFields =
        StateTreeEditorInspectorFields(
            font = { font!! },
            addWidget = { field ->
                addRenderableWidget(field)
            },
            setFocused = { field -> setFocused(field) },
            flushFocusedField = { flushFocusedInspectorField() },
        )
    /**
     * setTreeIdInput also writes currentTreeId() into document.treeId, so the document follows the
     * edited id on every change to the field and not only at save time.
     */
    private val inspectorFieldController =
        StateTreeEditorInspectorFieldController(
            fields = inspectorFields,
            sidebarUi = sidebarUi,
            canvasGeometry = canvasGeometry,
            document = { document },
            selectedKind = { selectedKind },
            selectedId = { selectedId },
            treeIdInput = { treeIdInput },
            setTreeIdInput = { value ->
                treeIdInput = value
                document.treeId = currentTreeId()
            },
            selectedNode = ::selectedNode,
            selectedTransition = ::selectedTransition,
            renameSelectedNode = { node, value -> renameSelectedNode(node, value) },
            updateSelectedNodeTitle = { node, value -> updateSelectedNodeTitle(node, value) },
            transitionEventFieldVisible = ::transitionEventFieldVisible,
            transitionTriggerValue = ::transitionTriggerValue,
            setTransitionTriggerValue = { transition, value -> setTransitionTriggerValue(transition, value) },
            nodeTitleInputValue = { StateTreeEditorLabels.nodeTitleInputValue(it) },
            formatVariables = { StateTreeEditorText.formatVariables(document) },
            sanitizeTreeIdInput = { StateTreeEditorText.sanitizeTreeIdInput(it) },
            splitEditorList = { StateTreeEditorText.splitEditorList(it) },
            parseVariables = { StateTreeEditorText.parseVariables(it) },
            fieldLayout = { inspectorPositioner.fieldLayout() },
            resetEventSuggestions = { eventSuggestionPopup.resetSelection() },
            setFocused = { field -> setFocused(field) },
            markDirtyDelayed = ::markDirtyDelayed,
        )
    private val eventHints =
        StateTreeEditorEventHints(
            document = { document },
            transitionTriggerValue = ::transitionTriggerValue,
            blueprintEventHints = { blueprintBridge.sentEventHints() },
        )
    /**
     * The popup is bounded by the screen's right edge and the sidebar viewport's bottom, and is
     * scaled by editorUiScale like the rest of the UI. Candidates come from
     * eventSuggestionCandidates, and a picked hint goes to acceptEventSuggestion.
     */
    private val eventSuggestionPopup =
        StateTreeEventSuggestionPopup(
            font = { font!! },
            viewportRight = { width },
            viewportBottom = { sidebarUi.viewportBottom() },
            displayScale = { editorUiScale },
            activeField = ::activeEventSuggestionField,
            suggestions = ::eventSuggestionCandidates,
            fitText = { text, maxWidth -> uiTools.fitText(text, maxWidth) },
            border = { guiGraphics, x, y, w, h, color -> uiTools.border(guiGraphics, x, y, w, h, color) },
            accept = ::acceptEventSuggestion,
        )
    /**
     * Each history entry is paired with a snapshot of the pending blueprint write and delete
     * buffers (captureSideState/restoreSideState), so undo and redo also revert blueprint drafts.
     * A restore resets canvas transient state, focus and the selection key, and marks the editor
     * dirty. At most HISTORY_LIMIT entries are kept.
     */
    private val history =
        StateTreeEditorHistory(
            document = { document },
            setDocument = { document = it },
            currentTreeId = ::currentTreeId,
            resetTransientState = { canvasInteraction.resetTransientState() },
            clearFieldFocus = { clearFieldFocus() },
            normalizeSelectionAfterDocumentChange = ::normalizeSelectionAfterDocumentChange,
            resetSelectionKey = { inspectorFieldController.resetSelectionKey() },
            markDirtyAfterHistoryRestore = { saveAdapter.markDirtyImmediate() },
            setStatus = ::setStatus,
            captureSideState = ::captureHistorySideState,
            restoreSideState = ::restoreHistorySideState,
            historyLimit = HISTORY_LIMIT,
        )
    private var resizingSidebar = false
    private var nodeMenu: NodeMenu? = null
    /**
     * The editor's own UI scale. It stays 1.0 until init computes it from the window in
     * refreshEditorUiScale.
     */
    private var editorUiScale = 1.0
    /**
     * True while width and height hold virtual sizes. It lets the overridden handlers tell the
     * outer real-coordinate call from the re-entered virtual one.
     */
    private var virtualLayoutActive = false

    /**
     * The scale must be computed before the fields are created, and creation runs inside
     * withVirtualLayout so the fields are positioned against virtual width and height.
     */
    override fun init() {
        super.init()
        refreshEditorUiScale()
        withVirtualLayout {
            createInspectorFields()
            inspectorFieldController.resetSelectionKey()
        }
    }

    /**
     * This method runs twice per frame. The outer call pushes the pose, scales it by
     * editorUiScale, converts the mouse position to virtual units and re-enters; the inner call,
     * seen with virtualLayoutActive set, does the drawing. Layers are drawn back to front, from
     * canvas up to the unsaved overlay last.
     */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        if (virtualLayoutActive) {
            sidebarUi.clampWidth()
            syncInspectorFields()
            prepareGuiRenderState()
            renderBackground(guiGraphics, mouseX, mouseY, partialTick)
            // The buttons are cleared before any layer draws, because each layer re-registers its
            // clickable areas as it renders.
            buttons.clear()
            renderCanvas(guiGraphics, mouseX, mouseY)
            renderSidebar(guiGraphics, mouseX, mouseY)
            renderTopBar(guiGraphics, mouseX, mouseY)
            renderNodeMenu(guiGraphics, mouseX, mouseY)
            renderInspectorFields(guiGraphics, mouseX, mouseY, partialTick)
            renderEventSuggestions(guiGraphics, mouseX, mouseY)
            renderWarningOverlay(guiGraphics)
            GameplayTagSidebar.render(this, guiGraphics, mouseX, mouseY, displayScale = editorUiScale)
            renderUnsavedLeaveOverlay(guiGraphics, mouseX, mouseY)
            return
        }
        guiGraphics.pose().pushPose()
        guiGraphics.pose().scale(editorUiScale.toFloat(), editorUiScale.toFloat(), 1f)
        try {
            withVirtualLayout {
                render(
                    guiGraphics,
                    virtualCoordinate(mouseX),
                    virtualCoordinate(mouseY),
                    partialTick,
                )
            }
        } finally {
            // popPose sits in finally, so the scale is undone even if the inner render throws, and
            // the pose stack stays balanced.
            guiGraphics.pose().popPose()
        }
    }

    /**
     * Depth testing is turned off, so later fills overdraw earlier ones purely by draw order.
     * Blending is set to the default function, and the shader colour is reset to opaque white so a
     * tint left by earlier drawing does not colour the editor.
     */
    private fun prepareGuiRenderState() {
        RenderSystem.disableDepthTest()
        RenderSystem.enableBlend()
        RenderSystem.defaultBlendFunc()
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
    }

    private fun renderInspectorFields(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        guiGraphics.pose().pushPose()
        // Translating z by 200 lifts the text fields above the sidebar and inspector fills that
        // were drawn earlier in the frame.
        guiGraphics.pose().translate(0.0, 0.0, 200.0)
        inspectorTextFields().forEach { field ->
            if (field.visible) {
                field.render(guiGraphics, mouseX, mouseY, partialTick)
            }
        }
        guiGraphics.pose().popPose()
    }

    private fun renderEventSuggestions(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        eventSuggestionPopup.render(guiGraphics, mouseX, mouseY)
    }

    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Paints an opaque dark fill over the whole screen in place of the default world
        // background.
        guiGraphics.fill(0, 0, width, height, 0xFF15171B.toInt())
    }

    /**
     * Derives the game's GUI scale as the window's pixel width divided by its GUI-scaled width,
     * with the divisor at least 1. For example, 1920 / 480 gives 4.0.
     * StateTreeEditorDisplayScale.forGuiScale then maps this to editorUiScale; without a window
     * the input is 1.0.
     */
    private fun refreshEditorUiScale() {
        val window = minecraft?.window
        val guiScale = if (window == null) {
            1.0
        } else {
            window.width.toDouble() / window.guiScaledWidth.coerceAtLeast(1)
        }
        editorUiScale = StateTreeEditorDisplayScale.forGuiScale(guiScale)
    }

    /**
     * Converts to virtual units and truncates toward zero with toInt, so pixel hit-tests use whole
     * virtual pixels.
     */
    private fun virtualCoordinate(value: Int): Int =
        StateTreeEditorDisplayScale.toVirtual(value.toDouble(), editorUiScale).toInt()

    private fun virtualCoordinate(value: Double): Double =
        StateTreeEditorDisplayScale.toVirtual(value, editorUiScale)

    // Runs block with width/height swapped to the scaled virtual size, restoring them afterwards.
    private inline fun <T> withVirtualLayout(block: () -> T): T {
        // On re-entry the block runs unchanged. Otherwise a nested call would swap the sizes a
        // second time and its finally would restore real sizes partway through the outer call.
        if (virtualLayoutActive) {
            return block()
        }
        val actualWidth = width
        val actualHeight = height
        virtualLayoutActive = true
        // The real sizes are saved first and restored in finally, so code outside the block,
        // including the Screen machinery, always sees real dimensions, even when the block throws.
        width = StateTreeEditorDisplayScale.virtualSize(actualWidth, editorUiScale)
        height = StateTreeEditorDisplayScale.virtualSize(actualHeight, editorUiScale)
        return try {
            block()
        } finally {
            width = actualWidth
            height = actualHeight
            virtualLayoutActive = false
        }
    }

    /**
     * The outer call converts the coordinates and re-enters. The inner call dispatches in a fixed
     * priority: the modal overlay, the tag sidebar, the suggestion popup, the registered buttons,
     * closing the node menu, the sidebar resize handle, the text fields, then the sidebar and
     * finally the canvas. Each step that claims the click returns true, and later handlers never
     * see it.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!virtualLayoutActive) {
            return withVirtualLayout {
                mouseClicked(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button)
            }
        }
        lastMouseX = mouseX
        lastMouseY = mouseY
        if (handleUnsavedLeaveClick(mouseX, mouseY, button)) {
            return true
        }
        if (GameplayTagSidebar.mouseClicked(this, mouseX, mouseY, button)) {
            return true
        }
        if (eventSuggestionPopup.acceptAt(mouseX, mouseY)) {
            return true
        }
        // The focused field is flushed before the button action runs, so actions such as save or
        // delete act on text the user typed but has not committed.
        buttons.firstOrNull { it.contains(mouseX, mouseY) }?.let {
            flushFocusedInspectorField()
            handleButton(it.id)
            return true
        }
        // While the node menu is open, a left click anywhere else only closes it. Clicks on menu
        // rows were already handled above, because each row is registered as a button.
        if (nodeMenu != null && button == 0) {
            nodeMenu = null
            return true
        }
        if (button == 0 && sidebarUi.onResizeHandle(mouseX, mouseY)) {
            resizingSidebar = true
            return true
        }
        if (mouseClickedTextField(mouseX, mouseY, button)) {
            return true
        }
        // A click inside the sidebar that no field or button took only drops focus and the menu.
        // It never reaches the canvas behind the sidebar.
        if (sidebarUi.inside(mouseX, mouseY)) {
            clearFieldFocus()
            nodeMenu = null
            return true
        }
        // A right click opens the node menu only on empty canvas. A right click on a node or port
        // falls through to the canvas interaction handler.
        if (button == 1 && canvasGeometry.insideCanvas(mouseX, mouseY)) {
            if (canvasGeometry.nodeAtScreen(mouseX, mouseY) == null && canvasGeometry.portAtScreen(mouseX, mouseY) == null) {
                openNodeMenu(mouseX, mouseY)
                return true
            }
        }
        nodeMenu = null
        if (canvasInteraction.mouseClicked(mouseX, mouseY, button)) {
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * The drag deltas are converted to virtual units along with the position. While the sidebar is
     * being resized, the sidebar edge follows the mouse x, and the canvas receives no drag.
     */
    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (!virtualLayoutActive) {
            return withVirtualLayout {
                mouseDragged(
                    virtualCoordinate(mouseX),
                    virtualCoordinate(mouseY),
                    button,
                    virtualCoordinate(dragX),
                    virtualCoordinate(dragY),
                )
            }
        }
        lastMouseX = mouseX
        lastMouseY = mouseY
        if (resizingSidebar) {
            sidebarUi.resizeTo(mouseX.toInt())
            return true
        }
        if (canvasInteraction.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    /**
     * The canvas release is always delivered before the resize flag is cleared, so a canvas drag
     * ends even when a sidebar resize was active. Finishing a sidebar resize also closes a history
     * batch.
     */
    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!virtualLayoutActive) {
            return withVirtualLayout {
                mouseReleased(virtualCoordinate(mouseX), virtualCoordinate(mouseY), button)
            }
        }
        lastMouseX = mouseX
        lastMouseY = mouseY
        val canvasHandled = canvasInteraction.mouseReleased(mouseX, mouseY)
        val sidebarHandled = resizingSidebar
        resizingSidebar = false
        if (sidebarHandled) {
            endHistoryBatch()
        }
        if (canvasHandled || sidebarHandled) {
            return true
        }
        return super.mouseReleased(mouseX, mouseY, button)
    }

    /**
     * The scroll amounts are passed through unscaled, and only the position is converted.
     * Scrolling over the sidebar scrolls the inspector and never reaches the canvas zoom.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (!virtualLayoutActive) {
            return withVirtualLayout {
                mouseScrolled(virtualCoordinate(mouseX), virtualCoordinate(mouseY), scrollX, scrollY)
            }
        }
        if (GameplayTagSidebar.mouseScrolled(this, mouseX, mouseY, scrollY)) {
            return true
        }
        if (eventSuggestionPopup.scroll(mouseX, mouseY, scrollY)) {
            return true
        }
        if (sidebarUi.inside(mouseX, mouseY)) {
            sidebarUi.scrollBy(scrollY)
            return true
        }
        if (canvasInteraction.mouseScrolled(mouseX, mouseY, scrollY)) {
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
    }

    /**
     * Key events carry no coordinates, so they are not re-entered through the virtual layout.
     * While the overlay is open, every key is swallowed; Escape closes the overlay unless a
     * save-and-leave is in progress. The command handler returns null for keys it does not claim,
     * and those keys reach the default Screen handling.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (unsavedLeaveTarget != null) {
            if (keyCode == InputConstants.KEY_ESCAPE && !savingAndLeaving) {
                closeUnsavedLeaveOverlay()
            }
            return true
        }
        if (GameplayTagSidebar.keyPressed(this, keyCode, modifiers)) {
            return true
        }
        commandHandler.handleKey(keyCode, scanCode, modifiers)?.let { return it }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * Characters go straight to the focused inspector field. After typing into the transition
     * event field, the suggestion highlight is reset so it applies to the new text.
     */
    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        if (GameplayTagSidebar.charTyped(this, codePoint)) {
            return true
        }
        focusedInspectorTextField()?.let { field ->
            val handled = field.charTyped(codePoint, modifiers)
            if (inspectorFieldController.isTransitionEventField(focusedInspectorTextField())) {
                eventSuggestionPopup.resetSelection()
            }
            return handled
        }
        return super.charTyped(codePoint, modifiers)
    }

    /**
     * Closing never leaves directly; it always goes through the unsaved-changes check. With the
     * overlay open, a close request only dismisses the overlay, and during a save-and-leave it
     * does nothing.
     */
    override fun onClose() {
        if (unsavedLeaveTarget != null) {
            if (!savingAndLeaving) {
                closeUnsavedLeaveOverlay()
            }
            return
        }
        requestLeaveToParent()
    }

    /**
     * Counts down status messages that were set with a positive duration. For example,
     * setStatus(msg, ok, 80) clears the message after 80 ticks and resets the counter to -1.
     */
    override fun tick() {
        super.tick()
        if (statusClearTicks > 0) {
            statusClearTicks--
            if (statusClearTicks == 0) {
                status = ""
                statusOk = true
                statusClearTicks = -1
            }
        }
    }

    override fun isPauseScreen(): Boolean = true

    /**
     * Hands the server's document to the save adapter, which was constructed with
     * applyServerDocumentSnapshot as its apply callback.
     */
    fun applyServerDocument(documentJson: String, scxmlXml: String, warnings: List<String>) {
        saveAdapter.applyServerDocument(documentJson, scxmlXml, warnings)
    }

    /**
     * Returns whether the adapter recognised the result. When the server requires an overwrite,
     * the saving flag is cleared and a confirmation screen opens. A recognised failure clears the
     * flag so the overlay buttons come back. A success leaves the flag set, because leaving is
     * then driven by the adapter's navigation callbacks.
     */
    fun handleSaveResult(
        requestId: Long,
        ok: Boolean,
        overwriteRequired: Boolean,
        message: String,
        savedTreeId: String,
        documentJson: String,
        resultScxmlXml: String,
        resultWarnings: List<String>,
        returnScreen: Screen?,
    ): Boolean {
        val handled = saveAdapter.handleSaveResult(requestId, ok, message, savedTreeId, documentJson, resultScxmlXml, resultWarnings)
        if (handled && overwriteRequired) {
            savingAndLeaving = false
            openOverwriteConfirmation(returnScreen)
        } else if (handled && !ok) {
            savingAndLeaving = false
        }
        return handled
    }

    /**
     * The leave target is captured when the dialog opens. On confirm, the screen goes back to
     * returnScreen, or to this editor when none was given, and the save is retried with
     * overwriteExisting set. The retry is a plain save if no leave was pending, and otherwise a
     * save-and-leave to the captured target. Cancelling only reports that the overwrite was
     * cancelled.
     */
    private fun openOverwriteConfirmation(returnScreen: Screen?) {
        val target = unsavedLeaveTarget
        val targetScreen = returnScreen ?: this
        minecraft?.setScreen(
            ConfirmScreen(
                { confirmed ->
                    minecraft?.setScreen(targetScreen)
                    if (confirmed) {
                        if (target == null) {
                            save(overwriteExisting = true)
                        } else {
                            saveAndLeave(target, overwriteExisting = true)
                        }
                    } else {
                        setStatus(stText("status.overwrite_cancelled"), false)
                    }
                },
                Component.translatable("screen.dbe_npc.state_tree_editor.overwrite.title"),
                Component.translatable("screen.dbe_npc.state_tree_editor.overwrite.message"),
                Component.translatable("screen.dbe_npc.common.overwrite"),
                Component.translatable("screen.dbe_npc.common.cancel"),
            ),
        )
    }

    fun beginSubGraphBlueprintOpenRequest(treeId: String): Long =
        blueprintOpenRequestGate.beginSubGraph(treeId)

    /**
     * Returns null when the gate rejects the reply, for example when the id is stale or the tree
     * differs. A request without an element kind is returned as it is. Otherwise the request is
     * returned only if its element still supports a blueprint in the current document, so a node
     * deleted or changed while the reply was in flight yields null.
     */
    fun consumeBlueprintOpenResult(
        requestId: Long,
        responseTreeId: String,
    ): StateTreeBlueprintOpenRequestGate.PendingRequest? {
        val request = blueprintOpenRequestGate.consume(requestId, responseTreeId, currentTreeId()) ?: return null
        val elementKind = request.elementKind ?: return request
        return request.takeIf { StateTreeElementRules.supportsBlueprint(document, elementKind, request.elementId) }
    }

    /**
     * Requests without an element kind have nothing to merge and count as success. A CHANGED merge
     * marks the document dirty, including a history entry; UNCHANGED succeeds quietly; any other
     * result returns false.
     */
    fun mergeBlueprintOpenBinding(
        request: StateTreeBlueprintOpenRequestGate.PendingRequest,
        documentJson: String,
    ): Boolean {
        val elementKind = request.elementKind ?: return true
        return when (StateTreeBlueprintBindingMerge.merge(document, currentTreeId(), elementKind, request.elementId, documentJson)) {
            StateTreeBlueprintBindingMerge.Result.CHANGED -> {
                markDirtyDelayed()
                true
            }
            StateTreeBlueprintBindingMerge.Result.UNCHANGED -> true
            else -> false
        }
    }

    /**
     * A blank JSON keeps the current document and tree id input, and a blank SCXML keeps the
     * current XML, but the warnings are always replaced. The selection is then normalised because
     * ids may have vanished, and the history baseline moves to the new document.
     */
    private fun applyServerDocumentSnapshot(documentJson: String, scxmlXml: String, warnings: List<String>) {
        if (documentJson.isNotBlank()) {
            document = StateTreeAuthoringCodec.decode(documentJson, currentTreeId())
            treeIdInput = treeIdInputFromId(document.treeId)
        }
        if (scxmlXml.isNotBlank()) {
            this.scxmlXml = scxmlXml
        }
        this.warnings = warnings
        normalizeSelectionAfterDocumentChange()
        inspectorFieldController.resetSelectionKey()
        history.resetBaselineFromCurrentDocument()
    }

    /**
     * The default of -1 keeps the message until it is replaced. A positive value clears it after
     * that many ticks.
     */
    fun setStatus(message: String, ok: Boolean, clearAfterTicks: Int = -1) {
        status = message
        statusOk = ok
        statusClearTicks = clearAfterTicks
    }

    /**
     * Compares against the id the screen was opened with, not the currently edited id.
     */
    fun matchesTreeId(candidate: String): Boolean = saveAdapter.matchesTreeId(candidate, treeId)

    /**
     * Returns fresh variable objects, so callers cannot change the document's list through the
     * result.
     */
    fun stableVariableDrafts(): List<StateTreeEditorVariable> =
        document.variables.map { StateTreeEditorVariable(it.name, it.expr) }

    /**
     * The state id is trimmed, and an unknown state yields an empty list instead of null.
     */
    fun stateVariableDrafts(stateId: String): List<StateTreeEditorVariable> =
        document.node(stateId.trim())?.localVariables?.map { StateTreeEditorVariable(it.name, it.expr) }.orEmpty()

    fun publishVariableDirectory(treeId: String, stateId: String) {
        val cleanStateId = stateId.trim()
        StateTreeVariableDirectory.update(
            treeId = treeId,
            stateId = cleanStateId,
            stableVariables = stableVariableDrafts(),
            localVariables = stateVariableDrafts(cleanStateId),
        )
    }

    /**
     * An unknown state sets an error status for 80 ticks and returns false. Both lists are
     * normalised first. If they already match the document, the directory is only republished and
     * no history entry or dirty mark is made. Otherwise the lists are replaced in place,
     * republished and marked dirty, and a status is shown for 60 ticks.
     */
    fun applyBlueprintVariableDrafts(
        stateId: String,
        stableVariables: List<StateTreeEditorVariable>,
        stateVariables: List<StateTreeEditorVariable>,
    ): Boolean {
        val cleanStateId = stateId.trim()
        val node = document.node(cleanStateId)
        if (node == null) {
            setStatus(stText("error.variable_state_missing"), false, 80)
            return false
        }
        val nextStableVariables = normalizedVariables(stableVariables)
        val nextStateVariables = normalizedVariables(stateVariables)
        if (
            sameVariables(document.variables, nextStableVariables) &&
            sameVariables(node.localVariables, nextStateVariables)
        ) {
            publishVariableDirectory(currentTreeId(), cleanStateId)
            return true
        }
        document.variables.clear()
        document.variables.addAll(nextStableVariables)
        node.localVariables.clear()
        node.localVariables.addAll(nextStateVariables)
        publishVariableDirectory(currentTreeId(), cleanStateId)
        markDirtyDelayed()
        setStatus(stText("status.variables_updated"), true, 60)
        return true
    }

    private fun renderTopBar(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        topBar.render(guiGraphics, mouseX, mouseY)
    }

    private fun requestLeaveToParent() {
        leaveWithUnsavedCheck(UnsavedLeaveTarget.PARENT)
    }

    private fun requestLeaveToBinding() {
        leaveWithUnsavedCheck(UnsavedLeaveTarget.BINDING)
    }

    /**
     * A clean editor leaves at once, and any blueprint drafts are discarded on the way out. A
     * dirty editor flushes the focused field once, drops focus without a second flush, closes the
     * node menu and shows the overlay for the requested target.
     */
    private fun leaveWithUnsavedCheck(target: UnsavedLeaveTarget) {
        if (!saveAdapter.dirty) {
            leaveWithoutSaving(target)
            return
        }
        flushFocusedInspectorField()
        clearFieldFocus(flushField = false)
        nodeMenu = null
        unsavedLeaveTarget = target
        savingAndLeaving = false
    }

    /**
     * The panel is 392 wide and is centred on the screen; it is 126 tall with buttons and 96 while
     * saving. It is drawn at z 400, above the fields at 200, over a translucent fill that dims the
     * whole screen. The three 112-wide buttons with 8-pixel gaps start (392 - 336 - 16) / 2 = 20
     * pixels inside the panel.
     */
    private fun renderUnsavedLeaveOverlay(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val target = unsavedLeaveTarget ?: return
        val panelWidth = 392
        val panelHeight = if (savingAndLeaving) 96 else 126
        val panelX = (width - panelWidth) / 2
        val panelY = (height - panelHeight) / 2
        guiGraphics.pose().pushPose()
        guiGraphics.pose().translate(0.0, 0.0, 400.0)
        guiGraphics.fill(0, 0, width, height, 0xAA000000.toInt())
        guiGraphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xF01F1F1F.toInt())
        uiTools.border(guiGraphics, panelX, panelY, panelWidth, panelHeight, 0xFF707070.toInt())
        guiGraphics.drawCenteredString(font, stText("unsaved.title"), width / 2, panelY + 18, 0xFFFFFFFF.toInt())
        guiGraphics.drawCenteredString(
            font,
            if (savingAndLeaving) stText("unsaved.saving") else stText("unsaved.message"),
            width / 2,
            panelY + 42,
            0xFFD0D0D0.toInt(),
        )
        if (!savingAndLeaving) {
            val buttonWidth = 112
            val gap = 8
            var buttonX = panelX + (panelWidth - buttonWidth * 3 - gap * 2) / 2
            val buttonY = panelY + 78
            drawUnsavedLeaveButton(guiGraphics, mouseX, mouseY, buttonX, buttonY, buttonWidth, stText("unsaved.save_exit"))
            buttonX += buttonWidth + gap
            drawUnsavedLeaveButton(guiGraphics, mouseX, mouseY, buttonX, buttonY, buttonWidth, stText("unsaved.discard_exit"))
            buttonX += buttonWidth + gap
            drawUnsavedLeaveButton(guiGraphics, mouseX, mouseY, buttonX, buttonY, buttonWidth, stText("unsaved.continue"))
            if (target == UnsavedLeaveTarget.BINDING) {
                guiGraphics.drawCenteredString(
                    font,
                    stText("unsaved.target_binding"),
                    width / 2,
                    panelY + 57,
                    0xFF9F9F9F.toInt(),
                )
            }
        }
        guiGraphics.pose().popPose()
    }

    /**
     * The hover test uses inclusive ranges on both ends, matching the inclusive hit-test in
     * unsavedLeaveButtonAt. The button height is fixed at 20.
     */
    private fun drawUnsavedLeaveButton(
        guiGraphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        x: Int,
        y: Int,
        width: Int,
        label: String,
    ) {
        val hovered = mouseX in x..(x + width) && mouseY in y..(y + 20)
        guiGraphics.fill(x, y, x + width, y + 20, if (hovered) 0xFF4A4A4A.toInt() else 0xFF333333.toInt())
        uiTools.border(guiGraphics, x, y, width, 20, 0xFF666666.toInt())
        guiGraphics.drawCenteredString(font, label, x + width / 2, y + 6, 0xFFECECEC.toInt())
    }

    /**
     * The overlay is modal: while it is showing, every click is swallowed. Only a left click
     * outside a save in progress acts, and a click that misses all three buttons does nothing.
     */
    private fun handleUnsavedLeaveClick(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val target = unsavedLeaveTarget ?: return false
        if (button != 0 || savingAndLeaving) {
            return true
        }
        when (unsavedLeaveButtonAt(mouseX, mouseY)) {
            "save" -> saveAndLeave(target)
            "discard" -> {
                closeUnsavedLeaveOverlay()
                leaveWithoutSaving(target)
            }
            "continue" -> closeUnsavedLeaveOverlay()
        }
        return true
    }

    /**
     * This must mirror the geometry in renderUnsavedLeaveOverlay, using the 126-pixel panel height
     * because buttons exist only when not saving. For example, at 800x500: panelX 204, panelY 187,
     * buttonY 265, start 224; save covers 224..336, discard 344..456 and continue 464..576, and x
     * values in the gaps return null.
     */
    private fun unsavedLeaveButtonAt(mouseX: Double, mouseY: Double): String? {
        val panelWidth = 392
        val buttonWidth = 112
        val gap = 8
        val panelX = (width - panelWidth) / 2
        val panelY = (height - 126) / 2
        val buttonY = panelY + 78
        val start = panelX + (panelWidth - buttonWidth * 3 - gap * 2) / 2
        if (mouseY !in buttonY.toDouble()..(buttonY + 20).toDouble()) {
            return null
        }
        return when {
            mouseX in start.toDouble()..(start + buttonWidth).toDouble() -> "save"
            mouseX in (start + buttonWidth + gap).toDouble()..(start + buttonWidth * 2 + gap).toDouble() -> "discard"
            mouseX in (start + (buttonWidth + gap) * 2).toDouble()..(start + buttonWidth * 3 + gap * 2).toDouble() -> "continue"
            else -> null
        }
    }

    /**
     * The flag is set before the request, so the overlay switches to its saving message and
     * ignores input until handleSaveResult clears it.
     */
    private fun saveAndLeave(target: UnsavedLeaveTarget, overwriteExisting: Boolean = false) {
        savingAndLeaving = true
        when (target) {
            UnsavedLeaveTarget.PARENT -> saveAdapter.saveAndLeaveToParent(overwriteExisting)
            UnsavedLeaveTarget.BINDING -> saveAdapter.saveAndLeaveToBinding(overwriteExisting)
        }
    }

    /**
     * Pending drafts are discarded, notifying the server if needed, before the screen changes,
     * while this editor's tree id is still current.
     */
    private fun leaveWithoutSaving(target: UnsavedLeaveTarget) {
        discardPendingBlueprintDrafts()
        when (target) {
            UnsavedLeaveTarget.PARENT -> saveAdapter.leaveToParent()
            UnsavedLeaveTarget.BINDING -> saveAdapter.leaveToBinding()
        }
    }

    private fun closeUnsavedLeaveOverlay() {
        unsavedLeaveTarget = null
        savingAndLeaving = false
    }

    private fun renderCanvas(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        canvasRenderer.render(guiGraphics, mouseX, mouseY)
    }

    /**
     * The panel width is the canvas width minus 24, clamped to 180..620; for example, width 1000
     * with a 300-wide sidebar gives 676, which is capped at 620. Text wraps at the panel width
     * minus 16. The height is 24 plus 11 per wrapped line. The panel sits at the canvas's
     * bottom-left and is never placed above the top bar plus 8.
     */
    private fun renderWarningOverlay(guiGraphics: GuiGraphics) {
        val lines = warningOverlayLines()
        if (lines.isEmpty()) {
            return
        }
        val panelWidth = (width - canvasLeft() - 24).coerceAtLeast(180).coerceAtMost(620)
        val wrappedLines = lines.flatMap { wrapWarningText(it, panelWidth - 16) }
        val lineHeight = 11
        val panelHeight = 24 + wrappedLines.size * lineHeight
        val panelX = canvasLeft() + 10
        val panelY = (height - panelHeight - 10).coerceAtLeast(TOP_BAR + 8)
        guiGraphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xE51F1710.toInt())
        uiTools.border(guiGraphics, panelX, panelY, panelWidth, panelHeight, 0xFFFFC857.toInt())
        guiGraphics.drawString(font, stText("warning"), panelX + 8, panelY + 7, 0xFFFFC857.toInt())
        wrappedLines.forEachIndexed { index, line ->
            guiGraphics.drawString(font, line, panelX + 8, panelY + 20 + index * lineHeight, 0xFFFFE2A8.toInt())
        }
    }

    /**
     * Collects the tree warnings, then blueprint warnings for the selected node and for the
     * selected transition, each with its own prefix text. Identical lines are dropped by distinct.
     */
    private fun warningOverlayLines(): List<String> {
        val result = mutableListOf<String>()
        warnings.forEach { warning ->
            result += stText("warning.state_tree", warning)
        }
        selectedNode()?.let { node ->
            blueprintBridge.warnings(node.blueprint).forEach { warning ->
                result += stText("warning.state_blueprint", warning)
            }
        }
        selectedTransition()?.let { transition ->
            blueprintBridge.warnings(transition.blueprint).forEach { warning ->
                result += stText("warning.condition_blueprint", warning)
            }
        }
        return result.distinct()
    }

    /**
     * Wraps greedily character by character, measuring each candidate with the font. A character
     * that alone exceeds maxWidth still gets a line of its own, because a break happens only when
     * the current line is non-empty. Blank text yields one empty line.
     */
    private fun wrapWarningText(text: String, maxWidth: Int): List<String> {
        if (text.isBlank()) {
            return listOf("")
        }
        val lines = mutableListOf<String>()
        var current = ""
        text.forEach { char ->
            val candidate = current + char
            if (current.isNotEmpty() && font.width(candidate) > maxWidth) {
                lines += current
                current = char.toString()
            } else {
                current = candidate
            }
        }
        if (current.isNotEmpty()) {
            lines += current
        }
        return lines
    }

    /**
     * The sidebar background spans from the top bar down to the status bar. The scrolling
     * inspector content is clipped to the sidebar viewport, and the clip bounds are converted from
     * virtual units with editorUiScale.
     */
    private fun renderSidebar(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        guiGraphics.fill(0, TOP_BAR, sidebarUi.width, height - STATUS_BAR, 0xFF1A1A1A.toInt())
        sidebarUi.renderResizeHandle(guiGraphics, mouseX, mouseY, resizingSidebar)
        val sidebarClipTop = sidebarUi.viewportTop()
        val sidebarClipBottom = sidebarUi.viewportBottom()
        guiGraphics.enableScissor(
            StateTreeEditorDisplayScale.scissorStart(0, editorUiScale),
            StateTreeEditorDisplayScale.scissorStart(sidebarClipTop, editorUiScale),
            StateTreeEditorDisplayScale.scissorEnd(sidebarUi.width, editorUiScale),
            StateTreeEditorDisplayScale.scissorEnd(sidebarClipBottom, editorUiScale),
        )
        val detailsTop = sidebarUi.detailsTop()
        guiGraphics.fill(0, sidebarUi.scrolledY(detailsTop), sidebarUi.width, height - STATUS_BAR, 0xFF202020.toInt())
        guiGraphics.fill(0, sidebarUi.scrolledY(detailsTop), sidebarUi.width, sidebarUi.scrolledY(detailsTop) + 1, 0xFF000000.toInt())
        sidebarUi.renderHeader(guiGraphics, sidebarUi.scrolledY(detailsTop), stText("sidebar.details"))
        val bottom = inspectorUi.render(
            guiGraphics = guiGraphics,
            mouseX = mouseX,
            mouseY = mouseY,
            document = document,
            node = selectedNode(),
            transition = selectedTransition(),
            layout = inspectorPositioner.inspectorLayout(),
        )
        guiGraphics.disableScissor()
        // The inspector returns its bottom in scrolled screen space. Adding back the scroll offset
        // gives the unscrolled content bottom, plus 12 of padding. For example, a bottom of 400 at
        // offset 150 gives 562.
        val maxScrollBase = bottom + sidebarUi.scrollOffset.toInt() + 12
        sidebarUi.updateScroll(maxScrollBase)
        sidebarUi.renderScrollbar(guiGraphics)
    }

    /**
     * The menu is 112 wide, with 20 pixels per item plus 8. Its position is kept 4 pixels inside
     * the right and bottom edges, at least 4 right of the canvas edge and at least y 30. The lower
     * bounds are applied last, so they win on a very small screen. Each row is registered as an
     * 18-pixel button.
     */
    private fun renderNodeMenu(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val menu = nodeMenu ?: return
        val menuWidth = 112
        val rowHeight = 20
        val items = nodeMenuItems()
        val menuHeight = 8 + items.size * rowHeight
        val safeX = menu.x.coerceAtMost(width - menuWidth - 4).coerceAtLeast(canvasLeft() + 4)
        val safeY = menu.y.coerceAtMost(height - menuHeight - 4).coerceAtLeast(30)
        guiGraphics.fill(safeX, safeY, safeX + menuWidth, safeY + menuHeight, 0xF01F1F1F.toInt())
        guiGraphics.fill(safeX, safeY, safeX + menuWidth, safeY + 1, 0xFF4A4A4A.toInt())
        guiGraphics.fill(safeX, safeY + menuHeight - 1, safeX + menuWidth, safeY + menuHeight, 0xFF4A4A4A.toInt())
        guiGraphics.fill(safeX, safeY, safeX + 1, safeY + menuHeight, 0xFF4A4A4A.toInt())
        guiGraphics.fill(safeX + menuWidth - 1, safeY, safeX + menuWidth, safeY + menuHeight, 0xFF4A4A4A.toInt())
        items.forEachIndexed { index, (id, label) ->
            val y = safeY + 4 + index * rowHeight
            val hover = mouseX in (safeX + 4)..(safeX + menuWidth - 4) && mouseY in y..(y + 18)
            if (hover) {
                guiGraphics.fill(safeX + 4, y, safeX + menuWidth - 4, y + 18, 0xFF3A3A3A.toInt())
            }
            buttons += StateTreeEditorButton(id, safeX + 4, y, menuWidth - 8, 18, label)
            guiGraphics.drawString(font, label, safeX + 12, y + 6, 0xFFE6E6E6.toInt())
            guiGraphics.fill(safeX + 4, y + rowHeight - 1, safeX + menuWidth - 4, y + rowHeight, 0xFF333333.toInt())
        }
    }

    /**
     * Ids that name a node kind add that node at the menu's world position. The create-parent id
     * wraps the current selection in a new parent state. All other ids go to the command handler.
     */
    private fun handleButton(id: String) {
        StateTreeStructureMenuProvider.nodeKind(id)?.let { kind ->
            addStateFromMenu(kind)
            return
        }
        if (StateTreeStructureMenuProvider.isCreateParentAction(id)) {
            nodeMenu = null
            createParentStateFromSelection()
            return
        }
        commandHandler.handleButton(id)
    }

    private fun nodeMenuItems(): List<Pair<String, String>> =
        StateTreeStructureMenuProvider.items(selectedNodeIds.size)

    /**
     * The raw click position is stored for drawing, and its world position is stored for
     * placement. Clamping in renderNodeMenu moves only where the menu is drawn, not where the node
     * goes.
     */
    private fun openNodeMenu(mouseX: Double, mouseY: Double) {
        val world = canvasGeometry.screenToWorld(mouseX, mouseY)
        nodeMenu = NodeMenu(
            x = mouseX.toInt(),
            y = mouseY.toInt(),
            worldX = world.first.toDouble(),
            worldY = world.second.toDouble(),
        )
    }

    /**
     * The menu's world point becomes the new node's top-left corner, because addStateAt expects a
     * centre and half the size is added. For example, a state is offset by +90,+43 and a conduit
     * by +52,+52. With no open menu, nothing happens.
     */
    private fun addStateFromMenu(kind: StateTreeNodeKind) {
        val menu = nodeMenu ?: return
        val size = menuNodeSize(kind)
        addStateAt(kind, menu.worldX + size.first / 2.0, menu.worldY + size.second / 2.0)
        nodeMenu = null
    }

    private fun menuNodeSize(kind: StateTreeNodeKind): Pair<Double, Double> =
        if (kind == StateTreeNodeKind.CONDUIT) CONDUIT_NODE_SIZE to CONDUIT_NODE_SIZE
        else STATE_NODE_W to STATE_NODE_H

    private fun addState(kind: StateTreeNodeKind) {
        graphActions.addState(kind)
    }

    private fun addStateAt(kind: StateTreeNodeKind, centerX: Double, centerY: Double) =
        graphActions.addStateAt(kind, centerX, centerY)

    private fun focusNode(node: StateTreeEditorNode) {
        graphActions.focusNode(node)
    }

    private fun resetView() {
        graphActions.resetView()
    }

    private fun autoLayout() {
        graphActions.autoLayout()
    }

    private fun makeComposite(node: StateTreeEditorNode) {
        graphActions.makeComposite(node)
    }

    private fun createParentStateFromSelection() {
        graphActions.createParentStateFromSelection()
    }

    private fun toggleConduit(node: StateTreeEditorNode) {
        graphActions.toggleConduit(node)
    }

    private fun connectStates(sourceId: String, targetId: String): Boolean =
        graphActions.connectStates(sourceId, targetId)

    private fun setSelectedAsInitial() {
        graphActions.setSelectedAsInitial()
    }

    private fun deleteSelected() {
        graphActions.deleteSelected()
    }

    private fun selectAllNodes() {
        graphActions.selectAllNodes()
    }

    private fun copySelectedNodes() {
        graphActions.copySelectedNodes()
    }

    private fun pasteNodes() {
        graphActions.pasteNodes()
    }

    private fun openSelectedBlueprint() {
        blueprintBridge.openSelectedBlueprint(selectedKind, selectedId)
    }

    private fun requestBlueprint(kind: StateTreeEditorElementKind, id: String) {
        blueprintBridge.requestBlueprint(kind, id)
    }

    /**
     * The primary selection and the multi-selection switch to the id that graphActions returns.
     * The new id is added only if the old id was actually in the multi-selection.
     */
    private fun renameSelectedNode(node: StateTreeEditorNode, name: String): String {
        val oldId = node.id
        val newId = graphActions.renameSelectedNode(node, name)
        selectedId = newId
        if (selectedNodeIds.remove(oldId)) {
            selectedNodeIds.add(newId)
        }
        return newId
    }

    /**
     * Blank refs or JSON are ignored. The previous subgraph refs must be read before the new JSON
     * is stored, or previous and next would match. For example, previous {A,B} and next {B,C}: A
     * is queued for deletion, while B and C are removed from pending deletes. The draft marks the
     * document dirty and records a history entry.
     */
    fun captureBlueprintDraft(blueprintRef: String, blueprintJson: String) {
        val ref = blueprintRef.trim()
        if (ref.isBlank() || blueprintJson.isBlank()) {
            return
        }
        val previousSubGraphRefs = referencedSubGraphRefsForDraft(ref)
        val nextSubGraphRefs = referencedSubGraphRefs(ref, blueprintJson)
        val removedSubGraphRefs = previousSubGraphRefs - nextSubGraphRefs
        pendingBlueprintWrites[ref] = blueprintJson
        pendingBlueprintDeletes.remove(ref)
        nextSubGraphRefs.forEach { subGraphRef -> pendingBlueprintDeletes.remove(subGraphRef) }
        removedSubGraphRefs.forEach { subGraphRef -> queueBlueprintDelete(subGraphRef) }
        markDirtyDelayed()
        setStatus(stText("status.blueprint_unsaved"), true)
    }

    /**
     * Request ids come from a counter shared by all editor instances, so a reply meant for another
     * editor or an earlier request cannot match. Only the newest id is kept. The server is flagged
     * as holding drafts, so leaving later sends a discard.
     */
    fun requestBlueprintDraftConfirmation(
        parentRef: String,
        parentJson: String,
        childWrites: List<StateTreeBlueprintWritePayload>,
        childRenames: List<StateTreeBlueprintRenamePayload>,
        activeBlueprintRef: String,
        previousActiveBlueprintRef: String,
        activeBlueprintJson: String,
        activeBlueprintDisplayName: String,
        activeSubGraphId: String,
        activeOwnerKind: String,
        activeOwnerId: String,
        activeParentNodeId: String,
        message: String,
    ) {
        val requestId = BLUEPRINT_DRAFT_REQUEST_IDS.incrementAndGet()
        blueprintDraftRequestId = requestId
        PacketDistributor.sendToServer(
            C2SConfirmStateTreeBlueprintDraftPayload(
                currentTreeId(),
                requestId,
                parentRef,
                parentJson,
                childWrites,
                childRenames,
                activeBlueprintRef,
                previousActiveBlueprintRef,
                activeBlueprintJson,
                activeBlueprintDisplayName,
                activeSubGraphId,
                activeOwnerKind,
                activeOwnerId,
                activeParentNodeId,
                message,
            ),
        )
        serverBlueprintDraftTouched = true
        setStatus(stText("status.blueprint_syncing"), true)
    }

    /**
     * Zero or negative ids and any id other than the outstanding one are rejected. A match resets
     * the outstanding id to 0, so a duplicate reply is rejected.
     */
    fun acceptsBlueprintDraftConfirmation(requestId: Long): Boolean {
        if (requestId <= 0L || requestId != blueprintDraftRequestId) {
            return false
        }
        blueprintDraftRequestId = 0L
        return true
    }

    /**
     * Renames run first, removing each old ref and queuing its deletion, before child writes and
     * finally the parent draft are captured. Each capture goes through captureBlueprintDraft and
     * its subgraph reconciliation. A blank message is replaced by the default synced status.
     */
    fun applyConfirmedBlueprintDrafts(
        parentRef: String,
        parentJson: String,
        childWrites: List<StateTreeBlueprintWritePayload>,
        childRenames: List<StateTreeBlueprintRenamePayload>,
        message: String,
    ) {
        childRenames.forEach { rename ->
            captureBlueprintRenameDraft(rename.oldRef, rename.newRef, rename.json)
        }
        childWrites.forEach { write ->
            captureBlueprintDraft(write.ref, write.json)
        }
        if (parentRef.isNotBlank() && parentJson.isNotBlank()) {
            captureBlueprintDraft(parentRef, parentJson)
        }
        setStatus(message.ifBlank { stText("status.blueprint_synced") }, true)
    }

    /**
     * Blank input is ignored. When the ref really changes, the old ref's draft is dropped and its
     * deletion queued before the JSON is captured under the new ref.
     */
    private fun captureBlueprintRenameDraft(oldRef: String, newRef: String, blueprintJson: String) {
        val oldCleanRef = oldRef.trim()
        val newCleanRef = newRef.trim()
        if (oldCleanRef.isBlank() || newCleanRef.isBlank() || blueprintJson.isBlank()) {
            return
        }
        if (oldCleanRef != newCleanRef) {
            pendingBlueprintWrites.remove(oldCleanRef)
            pendingBlueprintDeletes += oldCleanRef
        }
        captureBlueprintDraft(newCleanRef, blueprintJson)
    }

    fun pendingBlueprintDraft(blueprintRef: String): String? =
        pendingBlueprintWrites[blueprintRef.trim()]

    fun isBlueprintDeletePending(blueprintRef: String): Boolean {
        val cleanRef = blueprintRef.trim()
        return cleanRef.isNotBlank() && cleanRef in pendingBlueprintDeletes
    }

    /**
     * The metadata is supplied only by the parent screen types listed here; any other parent
     * yields an empty map.
     */
    fun animationGraphNavigationMetadata(): Map<String, String> = when (val owner = parent) {
        is NpcBasicEditorScreen -> owner.animationGraphNavigationMetadata()
        is NpcBindingEditorScreen -> owner.animationGraphNavigationMetadata()
        is DbeWorkspaceScreen -> owner.playerAnimationGraphNavigationMetadata()
        else -> emptyMap()
    }

    /**
     * Returns node ids trimmed, with blanks removed and duplicates dropped, in document order.
     */
    fun stateIdsForBlueprintPicker(): List<String> =
        document.nodes.asSequence()
            .map { it.id.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()

    private fun save(statusMessage: String = stText("status.saving_tree", currentTreeId()), overwriteExisting: Boolean = false) {
        saveAdapter.requestSave(statusMessage, overwriteExisting)
    }

    private fun pendingBlueprintWritePayloads(): List<StateTreeBlueprintWritePayload> =
        pendingBlueprintWrites.map { (blueprintRef, blueprintJson) -> StateTreeBlueprintWritePayload(blueprintRef, blueprintJson) }

    /**
     * Refs still used by any node or transition are filtered out when the save is assembled, so a
     * queued deletion of a blueprint that is back in use is never sent.
     */
    private fun pendingBlueprintDeletePayloads(): List<String> {
        val activeRefs = currentDocumentBlueprintRefs()
        return pendingBlueprintDeletes.toList().filterNot { it in activeRefs }
    }

    private fun queueBlueprintDelete(blueprintRef: String) {
        val ref = blueprintRef.trim()
        if (ref.isBlank()) {
            return
        }
        pendingBlueprintWrites.remove(ref)
        pendingBlueprintDeletes += ref
    }

    /**
     * The previous version is the pending draft if there is one, otherwise the generated blueprint
     * in storage. If neither exists, the blueprint counts as referencing no subgraphs.
     */
    private fun referencedSubGraphRefsForDraft(blueprintRef: String): Set<String> {
        val json = pendingBlueprintWrites[blueprintRef] ?: StateTreeStorageService.readGenerated(blueprintRef) ?: return emptySet()
        return referencedSubGraphRefs(blueprintRef, json)
    }

    /**
     * Starts with the explicit subgraph refs in the JSON. If the blueprint ref resolves to an
     * owner and the tree id parses, subgraph ids are also turned into generated refs. An id the
     * storage service fails to build is skipped through runCatching instead of aborting.
     */
    private fun referencedSubGraphRefs(blueprintRef: String, blueprintJson: String): Set<String> {
        val result = StateTreeBlueprintEventExtractor.extractSubGraphRefs(blueprintJson).asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toCollection(linkedSetOf())
        val owner = subGraphOwnerForBlueprintRef(blueprintRef) ?: return result
        val (ownerType, ownerId) = owner
        val treeId = ResourceLocation.tryParse(currentTreeId()) ?: return result
        StateTreeBlueprintEventExtractor.extractSubGraphIds(blueprintJson).asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .mapNotNullTo(result) { subGraphId ->
                runCatching {
                    StateTreeStorageService.generatedSubGraphRef(treeId, ownerType, ownerId, subGraphId).toString()
                }.getOrNull()
            }
        return result
    }

    /**
     * Resolves the owner by trying a generated STATE ref, then a TRANSITION ref, then a generated
     * subgraph ref, which reports its own owner. The first match wins, and an unparsable ref or
     * tree id gives null.
     */
    private fun subGraphOwnerForBlueprintRef(blueprintRef: String): Pair<BlueprintSubGraphOwnerType, String>? {
        val treeId = ResourceLocation.tryParse(currentTreeId()) ?: return null
        val blueprintId = ResourceLocation.tryParse(blueprintRef.trim()) ?: return null
        StateTreeStorageService.generatedElementIdFromRef(blueprintId, treeId, StateTreeEditorElementKind.STATE)
            ?.takeIf { it.isNotBlank() }
            ?.let { return BlueprintSubGraphOwnerType.STATE to it }
        StateTreeStorageService.generatedElementIdFromRef(blueprintId, treeId, StateTreeEditorElementKind.TRANSITION)
            ?.takeIf { it.isNotBlank() }
            ?.let { return BlueprintSubGraphOwnerType.TRANSITION to it }
        val reference = StateTreeStorageService.generatedSubGraphReferenceFromRef(blueprintId, treeId)
            ?: return null
        return reference.owner.ownerType to reference.owner.ownerId
    }

    private fun clearPendingBlueprintChanges() {
        pendingBlueprintWrites.clear()
        pendingBlueprintDeletes.clear()
        serverBlueprintDraftTouched = false
    }

    /**
     * This runs after a save. If it flushed pending drafts, the whole undo history is cleared;
     * otherwise only the history baseline moves to the current document.
     */
    private fun clearSavedPendingBlueprintChanges() {
        val clearedPendingBlueprintChanges = pendingBlueprintWrites.isNotEmpty() || pendingBlueprintDeletes.isNotEmpty()
        clearPendingBlueprintChanges()
        if (clearedPendingBlueprintChanges) {
            history.clearHistoryFromCurrentDocument()
        } else {
            history.resetBaselineFromCurrentDocument()
        }
    }

    /**
     * Both buffers are copied, so later edits to the live buffers cannot change a stored history
     * snapshot.
     */
    private fun captureHistorySideState(): StateTreeEditorHistorySideState =
        StateTreeEditorHistorySideState(
            pendingBlueprintWrites = linkedMapOf<String, String>().apply { putAll(pendingBlueprintWrites) },
            pendingBlueprintDeletes = linkedSetOf<String>().apply { addAll(pendingBlueprintDeletes) },
        )

    private fun restoreHistorySideState(state: StateTreeEditorHistorySideState) {
        pendingBlueprintWrites.clear()
        pendingBlueprintWrites.putAll(state.pendingBlueprintWrites)
        pendingBlueprintDeletes.clear()
        pendingBlueprintDeletes.addAll(state.pendingBlueprintDeletes)
    }

    /**
     * The server is contacted only if it may hold drafts or if local drafts exist, and then the
     * local buffers are cleared.
     */
    private fun discardPendingBlueprintDrafts() {
        if (!serverBlueprintDraftTouched && pendingBlueprintWrites.isEmpty() && pendingBlueprintDeletes.isEmpty()) {
            return
        }
        PacketDistributor.sendToServer(C2SDiscardStateTreeBlueprintDraftsPayload(currentTreeId()))
        clearPendingBlueprintChanges()
    }

    /**
     * Collects trimmed, non-blank blueprint refs from every node and transition.
     */
    private fun currentDocumentBlueprintRefs(): Set<String> {
        val refs = linkedSetOf<String>()
        document.nodes.forEach { node ->
            node.blueprint?.ref?.trim()?.takeIf { it.isNotBlank() }?.let { refs += it }
        }
        document.transitions.forEach { transition ->
            transition.blueprint?.ref?.trim()?.takeIf { it.isNotBlank() }?.let { refs += it }
        }
        return refs
    }

    /**
     * The focused field is flushed before the selection changes, so typed text lands on the
     * element being left. The field's focus is then dropped without a second flush.
     */
    private fun select(kind: StateTreeEditorElementKind, id: String) {
        flushFocusedInspectorField()
        selectedKind = kind
        selectedId = id
        selectedNodeIds.clear()
        if (kind == StateTreeEditorElementKind.STATE) {
            selectedNodeIds += id
        }
        inspectorFieldController.resetSelectionKey()
        clearFieldFocus(flushField = false)
    }

    /**
     * A null primary id also sets the kind to null, so the inspector shows no single element while
     * the node set stays selected.
     */
    private fun selectNodes(ids: Set<String>, primaryId: String?) {
        flushFocusedInspectorField()
        selectedNodeIds.clear()
        selectedNodeIds += ids
        selectedKind = if (primaryId != null) StateTreeEditorElementKind.STATE else null
        selectedId = primaryId
        inspectorFieldController.resetSelectionKey()
        clearFieldFocus(flushField = false)
    }

    /**
     * Unlike select and selectNodes, this neither flushes the focused field nor resets the
     * inspector selection key.
     */
    private fun clearSelection() {
        selectedKind = null
        selectedId = null
        selectedNodeIds.clear()
    }

    /**
     * The three markDirty variants share one order: record the history edit first, then tell the
     * save adapter how urgently the document became dirty.
     */
    private fun markDirtyDelayed() {
        history.recordEdit()
        saveAdapter.markDirtyDelayed()
    }

    private fun markDirtyImmediate(statusMessage: String = stText("status.unsaved_tree", currentTreeId())) {
        history.recordEdit()
        saveAdapter.markDirtyImmediate(statusMessage)
    }

    private fun markDirtyDuringDrag() {
        history.recordEdit()
        saveAdapter.markDirtyDuringDrag()
    }

    private fun beginHistoryBatch() {
        history.beginBatch()
    }

    private fun endHistoryBatch() {
        history.endBatch()
    }

    private fun undo() {
        history.undo()
    }

    private fun redo() {
        history.redo()
    }

    /**
     * The primary selection is dropped if its state or transition no longer exists. Node ids
     * missing from the document are removed from the multi-selection.
     */
    private fun normalizeSelectionAfterDocumentChange() {
        if (selectedKind == StateTreeEditorElementKind.STATE && selectedId?.let(document::node) == null) {
            selectedKind = null
            selectedId = null
        }
        if (selectedKind == StateTreeEditorElementKind.TRANSITION && selectedId?.let(document::transition) == null) {
            selectedKind = null
            selectedId = null
        }
        selectedNodeIds.removeIf { document.node(it) == null }
    }

    private fun createInspectorFields() {
        inspectorFieldController.createFields()
    }

    private fun focusTransitionEventField(transition: StateTreeEditorTransition) {
        inspectorFieldController.focusTransitionEventField(transition)
    }

    private fun syncInspectorFields() {
        inspectorFieldController.syncFields()
    }

    private fun transitionLabel(transition: StateTreeEditorTransition): String =
        StateTreeEditorLabels.transitionLabel(plainTransitionEventValue(transition))

    private fun transitionEventFieldVisible(transition: StateTreeEditorTransition): Boolean =
        StateTreeEditorLabels.transitionEventFieldVisible()

    private fun transitionTriggerValue(transition: StateTreeEditorTransition): String =
        StateTreeEditorLabels.transitionTriggerValue(plainTransitionEventValue(transition))

    private fun setTransitionTriggerValue(transition: StateTreeEditorTransition, value: String) {
        transitionActions.setTransitionTriggerValue(transition, value)
    }

    private fun plainTransitionEventValue(transition: StateTreeEditorTransition): String =
        transitionActions.plainTransitionEventValue(transition)

    private fun focusedInspectorTextField(): EditBox? =
        inspectorFieldController.focusedTextField()

    private fun hasFocusedTextField(): Boolean =
        inspectorFieldController.hasFocusedTextField()

    private fun clearFieldFocus(flushField: Boolean = true) {
        inspectorFieldController.clearFocus(flushField)
    }

    private fun mouseClickedTextField(mouseX: Double, mouseY: Double, button: Int): Boolean =
        inspectorFieldController.mouseClickedTextField(mouseX, mouseY, button)

    private fun flushFocusedInspectorField() {
        inspectorFieldController.flushFocusedField()
    }

    private fun activeEventSuggestionField(): EditBox? =
        inspectorFieldController.activeEventSuggestionField()

    private fun eventSuggestionCandidates(): List<StateTreeEventCatalog.EventHint> =
        eventHints.suggestions(activeEventSuggestionField(), inspectorFieldController.transitionEventText())

    /**
     * Nothing happens when neither the title nor the blueprint's display name would change, so
     * re-syncing an unchanged field adds no history entry. The blueprint display name is
     * recomputed after the trimmed title is written.
     */
    private fun updateSelectedNodeTitle(node: StateTreeEditorNode, title: String) {
        val trimmed = title.trim()
        if (node.title == trimmed && node.blueprint?.displayName == blueprintBridge.nodeDisplayName(node)) {
            return
        }
        node.title = trimmed
        node.blueprint?.displayName = blueprintBridge.nodeDisplayName(node)
        markDirtyDelayed()
    }

    private fun acceptEventSuggestion(suggestion: StateTreeEventCatalog.EventHint) {
        inspectorFieldController.acceptEventSuggestion(suggestion)
        setStatus(stText("status.event_set", suggestion.name), true)
    }

    private fun inspectorTextFields(): List<EditBox> =
        inspectorFieldController.textFields()

    private fun selectedNode(): StateTreeEditorNode? =
        StateTreeEditorSelection.selectedNode(document, selectedKind, selectedId)

    private fun selectedTransition(): StateTreeEditorTransition? =
        StateTreeEditorSelection.selectedTransition(document, selectedKind, selectedId)

    private fun bringNodeToFront(selected: StateTreeEditorNode) {
        graphActions.bringNodeToFront(selected)
    }

    private fun nodeTypeLabel(node: StateTreeEditorNode): String =
        StateTreeEditorLabels.nodeTypeLabel(node)

    private fun nodeSupportsBlueprint(node: StateTreeEditorNode): Boolean =
        StateTreeEditorLabels.nodeSupportsBlueprint(node)

    /**
     * The canvas starts exactly at the sidebar's right edge, so resizing the sidebar shifts the
     * canvas.
     */
    private fun canvasLeft(): Int = sidebarUi.width

    /**
     * The tree id is derived from the editable input, with a fixed default namespace passed to the
     * helper.
     */
    private fun currentTreeId(): String =
        StateTreeEditorText.currentTreeId(treeIdInput, "dbe_npc")

    /**
     * A tree without nodes uses the fixed EMPTY_TREE_DISPLAY_NAME; otherwise the trimmed document
     * name is used.
     */
    private fun stateTreeDisplayName(): String =
        if (document.nodes.isEmpty()) {
            EMPTY_TREE_DISPLAY_NAME
        } else {
            document.displayName.trim()
        }

    private fun sanitizeTreeIdInput(value: String): String =
        StateTreeEditorText.sanitizeTreeIdInput(value)

    private fun treeIdInputFromId(value: String): String =
        StateTreeEditorText.treeIdInputFromId(value)

    /**
     * Names and expressions are trimmed. A blank name becomes a fixed prefix plus the 1-based
     * index, and repeated names get numeric suffixes. For example, names hp, hp and blank become
     * hp, hp2 and the prefix followed by 3.
     */
    private fun normalizedVariables(variables: List<StateTreeEditorVariable>): List<StateTreeEditorVariable> {
        val used = linkedSetOf<String>()
        return variables.mapIndexed { index, variable ->
            val name = variable.name.trim().ifBlank { "变量${index + 1}" }
            StateTreeEditorVariable(uniqueVariableName(name, used), variable.expr.trim())
        }
    }

    /**
     * Suffixes start at 2 and count up until the name is unused. Each accepted name is added to
     * used, so later calls avoid it.
     */
    private fun uniqueVariableName(base: String, used: MutableSet<String>): String {
        if (used.add(base)) {
            return base
        }
        var suffix = 2
        while (true) {
            val candidate = "$base$suffix"
            if (used.add(candidate)) {
                return candidate
            }
            suffix++
        }
    }

    /**
     * The comparison is order-sensitive: the same variables in a different order count as
     * different.
     */
    private fun sameVariables(
        current: List<StateTreeEditorVariable>,
        next: List<StateTreeEditorVariable>,
    ): Boolean =
        current.size == next.size &&
            current.indices.all { index ->
                current[index].name == next[index].name && current[index].expr == next[index].expr
            }

    /**
     * A binding-editor parent receives the tree and is reopened. A basic-editor parent receives
     * the tree and opens its binding screen. A workspace parent is only reopened. Returns false
     * when the parent is none of these.
     */
    private fun registerBindingOrBasicTree(treeId: String, displayName: String): Boolean {
        (parent as? NpcBindingEditorScreen)?.let { bindingEditor ->
            bindingEditor.registerAvailableStateTree(treeId, displayName)
            minecraft?.setScreen(bindingEditor)
            return true
        }
        (parent as? NpcBasicEditorScreen)?.let { basicEditor ->
            basicEditor.registerAvailableStateTree(treeId, displayName)
            basicEditor.openStateTreeBindingScreen()
            return true
        }
        if (parent is DbeWorkspaceScreen) {
            minecraft?.setScreen(parent)
            return true
        }
        return false
    }

    /**
     * x and y are the unclamped screen click position used for drawing, and worldX/worldY are the
     * canvas point where a menu-created node is placed.
     */
    private data class NodeMenu(
        val x: Int,
        val y: Int,
        val worldX: Double,
        val worldY: Double,
    )

    private enum class UnsavedLeaveTarget {
        PARENT,
        BINDING,
    }

    companion object {
        /**
         * Shared by every editor instance. incrementAndGet starts at 1, so 0 can mean that no
         * confirmation request is outstanding.
         */
        private val BLUEPRINT_DRAFT_REQUEST_IDS = AtomicLong()
        private const val TOP_BAR = 26
        /**
         * A status bar height of 0 means no bottom strip is reserved; the canvas and sidebar reach
         * the screen bottom.
         */
        private const val STATUS_BAR = 0
        private const val PANEL_PAD = 8
        private const val FIELD_H = 18
        private const val STATE_NODE_W = 180.0
        private const val STATE_NODE_H = 86.0
        private const val CONDUIT_NODE_SIZE = 104.0
        /**
         * The zoom is bounded to 0.12..2.5 and changes by a factor of 1.10 per scroll step in the
         * canvas interaction handler.
         */
        private const val ZOOM_MIN = 0.12
        private const val ZOOM_MAX = 2.5
        private const val ZOOM_STEP = 1.10
        private const val HISTORY_LIMIT = 50
        private const val EMPTY_TREE_DISPLAY_NAME = "空"

        private const val GRID_BACKGROUND_COLOR = 0xFF121212.toInt()
        private const val GRID_SMALL_COLOR = 0xFF262626.toInt()
        private const val GRID_LARGE_COLOR = 0xFF333333.toInt()
        private const val GRID_SMALL_SIZE = 20.0
        private const val GRID_LARGE_SIZE = 100.0
        /**
         * These values are handed to the canvas renderer for level-of-detail control of the small
         * and large grid lines.
         */
        private const val GRID_SMALL_LOD_THRESHOLD = 0.5
        private const val GRID_LARGE_MIN_SCREEN_SPACING = 10.0

        /**
         * These values are passed to graphActions as the spacing for autoLayout.
         */
        private const val RANK_SEPARATION = 250.0
        private const val NODE_SEPARATION = 100.0
    }
}
