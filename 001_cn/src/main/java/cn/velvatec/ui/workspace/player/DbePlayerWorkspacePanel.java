/*
 * Edits, from the client, the model, the bound state trees and the bound animation graph of the
 * entity named in a server workspace snapshot, using three tabs over one scroll list of option
 * rows. Requests go out as network payloads, and the server's replies come back through the public
 * apply methods. Those methods check the entity id, the request id or the operation gate before
 * they change any state. Each editable value is kept as a baseline, meaning last confirmed by the
 * server, and as a selected copy. The loading, graphListLoading and saving flags block new
 * requests while a reply is pending. After changing state, methods usually call rebuildOptions to
 * recreate the rows, and render lays out every control again on each frame.
 */
package cn.velvatec.ui.workspace.player;

import cn.velvatec.npc.client.ui.animation_editor.AnimationEditorClientDriver;
import cn.velvatec.npc.network.editor.animation_graph.C2SCopyNpcAnimationGraphPayload;
import cn.velvatec.npc.network.editor.animation_graph.C2SCreateNpcAnimationGraphPayload;
import cn.velvatec.npc.network.editor.animation_graph.C2SDeleteNpcAnimationGraphPayload;
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload;
import cn.velvatec.npc.network.editor.animation_graph.C2SRenameNpcAnimationGraphPayload;
import cn.velvatec.npc.network.editor.animation_graph.C2SRequestNpcAnimationGraphListPayload;
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload;
import cn.velvatec.npc.network.editor.animation_graph.NpcAnimationGraphListEntry;
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload;
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphListPayload;
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload;
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload;
import cn.velvatec.npc.network.editor.player.C2SRequestPlayerWorkspaceSnapshotPayload;
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload;
import cn.velvatec.npc.network.editor.player.C2SUnbindPlayerAnimationGraphPayload;
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerStateTreeBindingsPayload;
import cn.velvatec.npc.network.editor.player.S2CPlayerAnimationGraphUnbindResultPayload;
import cn.velvatec.npc.network.editor.player.S2CPlayerModelSwitchResultPayload;
import cn.velvatec.npc.network.editor.player.S2CPlayerStateTreeBindingsResultPayload;
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload;
import cn.velvatec.npc.network.editor.state_tree.C2SCopyStateTreeDocumentPayload;
import cn.velvatec.npc.network.editor.state_tree.C2SCopyStateTreePackagePayload;
import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreeDocumentPayload;
import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreePackagePayload;
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreeDocumentPayload;
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreePackagePayload;
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeEditorPayload;
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreeDisplayNamePayload;
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreePackagePayload;
import cn.velvatec.npc.network.editor.state_tree.C2SSetDefaultStateTreePayload;
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeOperationResultPayload;
import cn.velvatec.ui.DbeUiI18n;
import cn.velvatec.ui.workspace.DbeWorkspaceScreen;
import cn.velvatec.ui.workspace.WorkspaceTheme;
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel;
import cn.tallenia.spark_core.animation.model.ModelIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.UIContext;
import mchorse.bbs_mod.ui.framework.elements.IUIElement;
import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.UIScrollView;
import mchorse.bbs_mod.ui.framework.elements.buttons.UIButton;
import mchorse.bbs_mod.ui.framework.elements.buttons.UIIcon;
import mchorse.bbs_mod.ui.framework.elements.context.UISimpleContextMenu;
import mchorse.bbs_mod.ui.framework.elements.input.text.UITextbox;
import mchorse.bbs_mod.ui.framework.elements.overlay.UIConfirmOverlayPanel;
import mchorse.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import mchorse.bbs_mod.ui.utils.context.ContextMenuManager;
import mchorse.bbs_mod.ui.utils.icons.Icons;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Root panel element. It owns the tab buttons, the action buttons, the name textbox and the option
 * scroll list, and layoutControls places each of them by absolute offsets on every render. Because
 * it holds baseline and selected copies of the server state, any change to a value must update
 * both copies or isDirty and the row markers will drift apart.
 */
public final class DbePlayerWorkspacePanel extends UIElement {
    /**
     * Pixel sizes used by layoutControls and render. The header line sits at area.y + INNER_PAD +
     * TAB_H + 12, which is area.y + 50, and the summary line sits 18 pixels below that.
     */
    private static final int INNER_PAD = 14;
    private static final int TAB_H = 24;
    private static final int BUTTON_H = 22;
    private static final int ROW_H = 38;
    /**
     * Role string sent with every animation graph request and compared against every graph reply,
     * so list and edit results for any other role are ignored.
     */
    private static final String GRAPH_ROLE = "animation";

    /**
     * The array index is the tab number stored in activeTab: 0 is models, 1 is state trees and 2
     * is animation graphs. Those literal numbers are compared throughout the panel.
     */
    private final UIButton[] tabs = new UIButton[3];
    private final UIButton applyButton;
    private final UIIcon refreshButton;
    private final UIButton createPackageButton;
    private final UIButton createItemButton;
    private final UIButton openButton;
    private final UIButton copyButton;
    private final UIButton deleteButton;
    private final UIButton defaultButton;
    private final UIButton reloadButton;
    private final UITextbox packageNameInput;
    private final UIButton renamePackageButton;
    private final UIScrollView optionList;
    /**
     * begin is called just before a request is sent, and complete is called when a reply arrives.
     * A reply is applied only when complete returns true for its kind, and for state tree
     * operations also for its operation string. clearData resets the gate.
     */
    private final PlayerWorkspaceOperationGate operationGate = new PlayerWorkspaceOperationGate();
    private int activeTab;
    /**
     * Seeded from System.nanoTime and increased before each snapshot request and each state tree
     * rename request. Both kinds of request therefore draw ids from one increasing counter.
     */
    private long requestId = System.nanoTime();
    /**
     * Request id of the last snapshot accepted by applySnapshot. It starts at -1 so the first
     * reply can pass.
     */
    private long acceptedRequestId = -1L;
    /**
     * Set to the accepted snapshot's request id when the graph list is requested. It is reset to
     * -1 once the matching list arrives, so later or duplicate lists are dropped.
     */
    private long pendingGraphListRequestId = -1L;
    /**
     * Request id of the outstanding state tree rename, or -1 when none is pending. The submitted
     * name is kept so that syncSelectedNameAfterSnapshot can tell whether the user has typed
     * anything since submitting.
     */
    private long pendingStateTreeRenameRequestId = -1L;
    private String pendingStateTreeRenameSubmittedName = "";
    /**
     * Stays -1 until a successful snapshot. Guards across the panel treat any value of zero or
     * less as having no entity to edit.
     */
    private int entityId = -1;
    /**
     * loading covers the snapshot request and graphListLoading covers the graph list that follows
     * it. saving covers any binding, model or management request waiting for its reply.
     */
    private boolean loading;
    private boolean graphListLoading;
    private boolean saving;
    private String status = DbeUiI18n.text("screen.dbe_npc.workspace.player.status.loading_data");
    /**
     * The baseline fields hold what the server last confirmed, and the selected fields hold the
     * user's pending choice. discardChanges copies each baseline back over its selection.
     */
    private String baselineModel = "";
    private String selectedModel = "";
    private final Set<String> baselineStateTrees = new LinkedHashSet<>();
    private final Set<String> selectedStateTrees = new LinkedHashSet<>();
    /**
     * Package ids whose tree rows are shown under the package row. The set is pruned to the
     * packages present in each snapshot, and it grows whenever a package or one of its trees is
     * selected.
     */
    private final Set<String> expandedStateTreePackages = new LinkedHashSet<>();
    private String baselineGraphId = "";
    private String baselineGraphBlueprint = "";
    private String selectedGraphId = "";
    private String selectedGraphBlueprint = "";
    private String selectedStateTreeId = "";
    private String selectedStateTreePackageId = "";
    /**
     * Decides which selection counts: the package id when true, and the tree id when false. When a
     * tree is selected, selectedStateTreePackageId still holds its owning package, so that
     * creating a tree knows where to put it.
     */
    private boolean stateTreePackageSelected;
    /**
     * Holds one of "bind", "create", "copy", "open", "rename", "delete", "reload" or "unbind"
     * while a graph request is pending. The result handlers read it back to decide what to update,
     * then reset it to empty.
     */
    private String pendingGraphAction = "";
    private String pendingCreatedGraphId = "";
    /**
     * Blueprint name to select once the refreshed graph list arrives. It is set after a create or
     * copy succeeds, because the new graph only appears in the next list.
     */
    private String pendingGraphSelectionBlueprint = "";
    /**
     * Set by openAnimationEditorForCurrentModel. It stays set while a snapshot is loading, and
     * applySnapshot then calls openPendingAnimationEditor.
     */
    private boolean pendingAnimationEditorOpen;
    /**
     * Trimmed text of the shared name box. The box edits a package name, a tree display name or a
     * graph name, depending on the tab and the selection.
     */
    private String packageNameDraft = "";
    /**
     * Set by syncBindingsAfterStateTreeDelete so that applyStateTreeResult refreshes the whole
     * snapshot after the follow-up binding save, instead of only rebuilding the rows.
     */
    private boolean refreshAfterStateTreeBindingSave;
    /**
     * Key and time of the last left click on a quick-action row, used by activateOptionRow to
     * detect a double click.
     */
    private String lastManagedItemClickKey = "";
    private long lastManagedItemClickAtMs;
    /**
     * Each list is replaced as a whole, either with an immutable copy of the payload data or with
     * an empty list. No list is ever edited in place.
     */
    private List<NpcModelOptionPayload> models = List.of();
    private List<NpcStateTreeOptionPayload> stateTrees = List.of();
    private List<NpcAnimationGraphListEntry> animationGraphs = List.of();

    public DbePlayerWorkspacePanel() {
        String[] labelKeys = {
                "screen.dbe_npc.workspace.player.tab.model",
                "screen.dbe_npc.workspace.player.tab.state_tree",
                "screen.dbe_npc.workspace.player.tab.animation_graph"
        };
        for (int i = 0; i < labelKeys.length; i++) {
            // The loop variable changes on each pass and so cannot be captured by the lambda. This
            // effectively final copy gives each tab button its own index.
            int index = i;
            this.tabs[i] = WorkspaceTheme.button(new UIButton(DbeUiI18n.key(labelKeys[i]), button -> this.selectTab(index)));
            this.add(this.tabs[i]);
        }
        this.applyButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.player.apply_model"), button -> this.applySelection()));
        // Goes through requestContextChange so that a refresh over unsaved edits asks before
        // discarding them.
        this.refreshButton = WorkspaceTheme.icon(new UIIcon(Icons.REFRESH, button -> this.requestContextChange(this::refresh)));
        this.refreshButton.tooltip(DbeUiI18n.key("screen.dbe_npc.workspace.player.refresh"));
        this.createPackageButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.player.create_package"), button -> this.createStateTreePackage()));
        this.createItemButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.common.create"), button -> this.createManagedItem()));
        this.openButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.common.open"), button -> this.openManagedItem()));
        this.copyButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.common.copy"), button -> this.copyManagedItem()));
        this.deleteButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.common.delete"), button -> this.deleteManagedItem()));
        this.defaultButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.player.set_default"), button -> this.toggleDefaultStateTree()));
        this.reloadButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.player.validate_load"), button -> this.reloadSelectedAnimationGraph()));
        // With delayedInput, the callback stores the trimmed text in packageNameDraft, treating
        // null as empty. isPackageNameDirty and the rename methods read the textbox text directly,
        // because the draft may not have caught up yet.
        this.packageNameInput = new UITextbox(80, value -> this.packageNameDraft = value == null ? "" : value.trim()).delayedInput();
        this.packageNameInput.background(false);
        this.packageNameInput.setColor(-1512723, false);
        this.renamePackageButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.common.rename"), button -> this.renameSelectedManagedItem()));
        this.optionList = new UIScrollView();
        this.optionList.scroll.scrollSpeed = 43;
        this.optionList.column(5).vertical().stretch().scroll();
        // The option list is added first, and all buttons are added up front. Their visibility and
        // positions are settled later by layoutControls.
        this.add(this.optionList, this.applyButton, this.refreshButton, this.createPackageButton, this.createItemButton, this.openButton, this.copyButton, this.deleteButton, this.defaultButton, this.reloadButton, this.packageNameInput, this.renamePackageButton);
    }

    /**
     * Does nothing while the graph list is still loading. startRefresh also returns on loading or
     * saving, so a refresh started here never overlaps one in flight.
     */
    public void refresh() {
        if (this.graphListLoading) {
            return;
        }
        this.startRefresh();
    }

    /**
     * Unlike refresh, this skips the graphListLoading check. It can therefore start a new snapshot
     * while an older graph list is still outstanding, and that list is then discarded by its
     * request id.
     */
    public void refreshAfterNavigation() {
        this.startRefresh();
    }

    private void refreshAfterOperation() {
        this.startRefresh();
    }

    /**
     * Sets both loading flags before sending, so that rows are disabled and show the loading
     * label. The reply is matched in applySnapshot by the id recorded here.
     */
    private void startRefresh() {
        if (this.saving || this.loading) {
            return;
        }
        this.loading = true;
        this.graphListLoading = true;
        this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.status.loading_data");
        this.rebuildOptions();
        // Pre-increment gives this request an id above every earlier snapshot and rename id.
        // applySnapshot accepts only the reply carrying exactly this value.
        long nextRequestId = ++this.requestId;
        DbeWorkspaceScreen.rememberPlayerWorkspaceSnapshotRequest(nextRequestId);
        PacketDistributor.sendToServer(new C2SRequestPlayerWorkspaceSnapshotPayload(nextRequestId));
    }

    /**
     * Returns true only for the current snapshot when it reports success. Any other reply leaves
     * state untouched and returns false, except a failed current reply, which wipes the data.
     */
    public boolean applySnapshot(S2CPlayerWorkspaceSnapshotPayload payload) {
        // Only the snapshot for the latest request is accepted; stale replies are ignored.
        if (payload.getRequestId() < this.acceptedRequestId || payload.getRequestId() != this.requestId) {
            return false;
        }
        this.acceptedRequestId = payload.getRequestId();
        this.loading = false;
        // A failed snapshot also drops a queued editor open, resets entityId to -1 and clears
        // every list and selection through clearData. The tabs then show the empty placeholder and
        // the server message.
        if (!payload.getOk()) {
            this.pendingAnimationEditorOpen = false;
            this.entityId = -1;
            this.graphListLoading = false;
            this.status = payload.getMessage();
            this.clearData();
            this.rebuildOptions();
            return false;
        }
        this.entityId = payload.getEntityId();
        this.models = List.copyOf(payload.getModels());
        this.stateTrees = List.copyOf(payload.getAvailableStateTrees());
        // Collects the package ids still present, so that packages deleted on the server stop
        // being remembered as expanded.
        Set<String> availablePackageIds = new LinkedHashSet<>();
        this.stateTrees.stream()
                .map(this::packageIdForStateTree)
                .filter(packageId -> !packageId.isBlank())
                .forEach(availablePackageIds::add);
        this.expandedStateTreePackages.retainAll(availablePackageIds);
        this.baselineModel = payload.getCurrentModelIndex();
        this.selectedModel = this.baselineModel;
        this.baselineStateTrees.clear();
        this.baselineStateTrees.addAll(payload.getStateTreeBindings());
        this.selectedStateTrees.clear();
        this.selectedStateTrees.addAll(this.baselineStateTrees);
        // The tree selection is restored first because the name sync after it reads that selection
        // to fill the name box.
        this.restoreStateTreeSelection();
        this.syncSelectedNameAfterSnapshot();
        this.baselineGraphId = payload.getCurrentAnimationGraphId();
        this.baselineGraphBlueprint = payload.getCurrentAnimationGraphBlueprintName();
        this.selectedGraphId = this.baselineGraphId;
        this.selectedGraphBlueprint = this.baselineGraphBlueprint;
        // The graph list is cleared and flagged as loading here. Graph actions stay hidden and
        // graph rows stay disabled until applyAnimationGraphList accepts the matching list.
        this.animationGraphs = List.of();
        this.graphListLoading = true;
        this.status = payload.getMessage();
        this.rebuildOptions();
        // The list request reuses the snapshot's own id, so a list answering an older snapshot
        // fails the id check in applyAnimationGraphList.
        this.pendingGraphListRequestId = payload.getRequestId();
        PacketDistributor.sendToServer(new C2SRequestNpcAnimationGraphListPayload(this.entityId, GRAPH_ROLE, this.pendingGraphListRequestId));
        // Called after loading has been cleared, so that an editor open requested during the load
        // can now go ahead.
        this.openPendingAnimationEditor();
        return true;
    }

    /**
     * Ignored unless it is for the current entity and the gate had a model switch pending. The
     * status text is formatted with the reply's model index.
     */
    public void applyModelResult(S2CPlayerModelSwitchResultPayload payload) {
        if (payload.getEntityId() != this.entityId || !this.operationGate.complete(PlayerWorkspaceOperationGate.Kind.MODEL)) {
            return;
        }
        // saving must be cleared before refreshAfterOperation, because startRefresh returns at
        // once while saving is set.
        this.saving = false;
        this.status = DbeUiI18n.text(payload.getMessage(), payload.getModelIndex());
        if (payload.getOk()) {
            this.baselineModel = payload.getModelIndex();
            this.selectedModel = this.baselineModel;
            this.refreshAfterOperation();
        }
        this.rebuildOptions();
    }

    /**
     * Adopts the server's binding list as both baseline and selection whether or not the save
     * succeeded. Any local toggle the server rejected is therefore undone here.
     */
    public void applyStateTreeResult(S2CPlayerStateTreeBindingsResultPayload payload) {
        if (payload.getEntityId() != this.entityId || !this.operationGate.complete(PlayerWorkspaceOperationGate.Kind.STATE_TREE_BINDING)) {
            return;
        }
        this.saving = false;
        this.status = payload.getMessage();
        this.baselineStateTrees.clear();
        this.baselineStateTrees.addAll(payload.getStateTreeBindings());
        this.selectedStateTrees.clear();
        this.selectedStateTrees.addAll(this.baselineStateTrees);
        // This path follows a delete that removed bound trees. A full refresh reloads the tree
        // list without the deleted entries.
        if (this.refreshAfterStateTreeBindingSave) {
            this.refreshAfterStateTreeBindingSave = false;
            this.refreshAfterOperation();
            return;
        }
        this.rebuildOptions();
    }

    /**
     * Accepted only for this entity, the graph role and the pending list request id. Any other
     * list, including a second copy of the same one, is dropped.
     */
    public void applyAnimationGraphList(S2CNpcAnimationGraphListPayload payload) {
        if (payload.getEntityId() != this.entityId || !GRAPH_ROLE.equals(payload.getGraphRole())) {
            return;
        }
        if (payload.getRequestId() != this.pendingGraphListRequestId) {
            return;
        }
        this.pendingGraphListRequestId = -1L;
        this.graphListLoading = false;
        this.animationGraphs = List.copyOf(payload.getEntries());
        // After a create or a copy, the graph whose blueprint matches the reply becomes selected.
        // The pending blueprint is cleared even when no entry matches.
        if (!this.pendingGraphSelectionBlueprint.isBlank()) {
            this.animationGraphs.stream()
                    .filter(graph -> graph.getBlueprintName().equals(this.pendingGraphSelectionBlueprint))
                    .findFirst()
                    .ifPresent(this::selectGraph);
            this.pendingGraphSelectionBlueprint = "";
        } else if (this.selectedGraphId.isBlank()) {
            this.findGraph(this.baselineGraphId).ifPresent(this::selectGraph);
        }
        // A blank message keeps the current status text.
        if (!payload.getMessage().isBlank()) {
            this.status = payload.getMessage();
        }
        this.rebuildOptions();
    }

    /**
     * Returns false when the reply is for another entity or role, or when no graph operation is
     * pending. Otherwise it returns true after updating state.
     */
    public boolean applyAnimationGraphResult(S2CNpcAnimationGraphEditResultPayload payload) {
        if (payload.getEntityId() != this.entityId || !GRAPH_ROLE.equals(payload.getGraphRole())) {
            return false;
        }
        if (!this.operationGate.complete(PlayerWorkspaceOperationGate.Kind.ANIMATION_GRAPH)) {
            return false;
        }
        // Both pending fields are read and reset before any branch, so that every exit leaves no
        // stale action behind.
        String action = this.pendingGraphAction;
        this.pendingGraphAction = "";
        String createdGraphId = this.pendingCreatedGraphId;
        this.pendingCreatedGraphId = "";
        this.saving = false;
        this.status = payload.getMessage();
        // A successful bind makes the graph the user chose the new baseline, which moves the bound
        // marker on the next rebuild.
        if (payload.getOk() && "bind".equals(action)) {
            this.baselineGraphId = this.selectedGraphId;
            this.baselineGraphBlueprint = this.selectedGraphBlueprint;
        }
        if (payload.getOk() && ("create".equals(action) || "copy".equals(action))) {
            // For a create, both baseline and selection move to the id generated in
            // createAnimationGraph, and the blueprint name comes from the reply. A copy only marks
            // its blueprint for selection after the refresh.
            if ("create".equals(action) && !createdGraphId.isBlank()) {
                this.baselineGraphId = createdGraphId;
                this.baselineGraphBlueprint = payload.getBlueprintName();
                this.selectedGraphId = createdGraphId;
                this.selectedGraphBlueprint = payload.getBlueprintName();
            }
            this.pendingGraphSelectionBlueprint = payload.getBlueprintName();
            this.refreshAfterOperation();
            return true;
        }
        // Other successful actions refresh the snapshot when the reply does not ask to open an
        // editor. Failed replies, and replies that open an editor, only rebuild the rows.
        if (payload.getOk() && !payload.getOpenEditor()) {
            this.refreshAfterOperation();
            return true;
        }
        this.rebuildOptions();
        return true;
    }

    /**
     * The gate is consulted only while an unbind is pending. An unbind reply that arrives with
     * none pending still clears the baseline on success, without touching saving or the gate.
     */
    public void applyAnimationGraphUnbindResult(S2CPlayerAnimationGraphUnbindResultPayload payload) {
        if (payload.getEntityId() != this.entityId) {
            return;
        }
        if ("unbind".equals(this.pendingGraphAction)) {
            if (!this.operationGate.complete(PlayerWorkspaceOperationGate.Kind.ANIMATION_GRAPH)) {
                return;
            }
            this.pendingGraphAction = "";
            this.saving = false;
        }
        if (payload.getOk()) {
            this.baselineGraphId = "";
            this.baselineGraphBlueprint = "";
        }
        if (!payload.getMessage().isBlank()) {
            this.status = payload.getMessage();
        }
        this.rebuildOptions();
    }

    public void applyStateTreeOperationResult(S2CStateTreeOperationResultPayload payload) {
        // Rename replies are also matched on request id, so a reply to an earlier rename is
        // ignored before it can complete the gate.
        boolean stateTreeRename = "rename_tree".equals(payload.getOperation());
        if (stateTreeRename && payload.getRequestId() != this.pendingStateTreeRenameRequestId) {
            return;
        }
        if (!this.operationGate.complete(PlayerWorkspaceOperationGate.Kind.STATE_TREE_OPERATION, payload.getOperation())) {
            return;
        }
        if (stateTreeRename) {
            this.pendingStateTreeRenameRequestId = -1L;
            // A failed rename forgets the submitted name. The next snapshot then fills the name
            // box from the server name rather than keeping the rejected text.
            if (!payload.getOk()) {
                this.pendingStateTreeRenameSubmittedName = "";
            }
        }
        this.saving = false;
        this.status = payload.getMessage();
        if (payload.getOk()) {
            // A successful tree rename changes only a display name, so a refresh is enough. No
            // selection needs to move and no bindings need to be checked.
            if (stateTreeRename) {
                this.refreshAfterOperation();
                return;
            }
            this.selectStateTreeOperationResult(payload);
            // Returns when the delete removed bound trees and a binding save has already started.
            // That save's reply then performs the refresh.
            if (this.syncBindingsAfterStateTreeDelete(payload)) {
                return;
            }
            this.refreshAfterOperation();
            return;
        }
        this.rebuildOptions();
    }

    /**
     * Moves the selection to what the operation produced. Package operations carry the package id
     * in getSourceTreeId, and rename_package prefers getTreeId when it is not blank. Any other
     * operation leaves the selection for restoreStateTreeSelection on the next snapshot.
     */
    private void selectStateTreeOperationResult(S2CStateTreeOperationResultPayload payload) {
        switch (payload.getOperation()) {
            case "create", "copy" -> {
                this.stateTreePackageSelected = false;
                this.selectedStateTreeId = payload.getTreeId();
                this.selectedStateTreePackageId = "";
            }
            case "create_package", "copy_package" -> {
                this.stateTreePackageSelected = true;
                this.selectedStateTreePackageId = payload.getSourceTreeId();
                this.selectedStateTreeId = "";
            }
            case "rename_package" -> {
                this.stateTreePackageSelected = true;
                this.selectedStateTreePackageId = payload.getTreeId().isBlank() ? payload.getSourceTreeId() : payload.getTreeId();
                this.selectedStateTreeId = "";
            }
            default -> {
            }
        }
    }

    /**
     * Works out which tree ids a successful delete removed: one id for "delete", and for
     * "delete_package" every known tree whose package equals the source id, taken from the list
     * before the refresh. It returns true only when that changed the baseline bindings and a new
     * binding list was sent.
     */
    private boolean syncBindingsAfterStateTreeDelete(S2CStateTreeOperationResultPayload payload) {
        Set<String> deletedTreeIds = new LinkedHashSet<>();
        if ("delete".equals(payload.getOperation())) {
            if (!payload.getTreeId().isBlank()) {
                deletedTreeIds.add(payload.getTreeId());
            }
        } else if ("delete_package".equals(payload.getOperation())) {
            this.stateTrees.stream()
                    .filter(stateTree -> this.packageIdForStateTree(stateTree).equals(payload.getSourceTreeId()))
                    .map(NpcStateTreeOptionPayload::getId)
                    .forEach(deletedTreeIds::add);
        }
        if (deletedTreeIds.isEmpty()) {
            return false;
        }
        // The baseline decides whether a save is needed. Deleted ids are also removed from the
        // selection, since the list sent to the server is built from the selection.
        boolean bindingChanged = this.baselineStateTrees.removeAll(deletedTreeIds);
        this.selectedStateTrees.removeAll(deletedTreeIds);
        if (!bindingChanged) {
            return false;
        }
        this.refreshAfterStateTreeBindingSave = true;
        // The caller has already cleared saving, so saving is set again and a binding operation
        // begun, ready for applyStateTreeResult.
        this.saving = true;
        this.operationGate.begin(PlayerWorkspaceOperationGate.Kind.STATE_TREE_BINDING);
        this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.status.payload_update", payload.getMessage());
        this.rebuildOptions();
        PacketDistributor.sendToServer(new C2SUpdatePlayerStateTreeBindingsPayload(this.entityId, new ArrayList<>(this.selectedStateTrees)));
        return true;
    }

    /**
     * Empty when no entity is loaded. Map.of rejects null values, which relies on the selected
     * graph fields holding strings and never null.
     */
    public Map<String, String> animationGraphNavigationMetadata() {
        if (this.entityId <= 0) {
            return Map.of();
        }
        return Map.of(
                "entity_id", Integer.toString(this.entityId),
                "animation_graph_id", this.selectedGraphId,
                "animation_graph_blueprint_name", this.selectedGraphBlueprint,
                "animation_graph_role", GRAPH_ROLE
        );
    }

    /**
     * Runs action at once when nothing is dirty, and refuses while saving. Otherwise it shows a
     * discard prompt, and only if no other overlay is open. On confirm, discardChanges runs before
     * action, so that action sees the baseline values.
     */
    public void requestContextChange(Runnable action) {
        if (this.saving) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.common.saving");
            return;
        }
        if (!this.isDirty()) {
            action.run();
            return;
        }
        UIContext context = this.getContext();
        if (UIOverlay.has(context)) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.common.confirm_first");
            return;
        }
        UIOverlay.addOverlay(context, new UIConfirmOverlayPanel(DbeUiI18n.key("screen.dbe_npc.workspace.unsaved.player_title"), DbeUiI18n.key("screen.dbe_npc.workspace.unsaved.discard_player"), confirmed -> {
            if (confirmed) {
                this.discardChanges();
                action.run();
            }
        }), 340, 140);
    }

    @Override
    public void render(UIContext context) {
        // Layout runs first so that every position used below is current for this frame.
        this.layoutControls(context);
        context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), -601873883);
        int headerY = this.area.y + INNER_PAD + TAB_H + 12;
        context.batcher.text(this.header(), this.area.x + INNER_PAD, headerY, -1512723, false);
        context.batcher.text(this.summary(), this.area.x + INNER_PAD, headerY + 18, -4736063, false);
        context.batcher.text(this.status, this.area.x + INNER_PAD, this.area.ey() - 18, -8025455, false);
        // The label and frame of the name box are drawn before super.render, so that the textbox
        // draws on top of them.
        if (this.packageNameInput.isVisible()) {
            context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.player.field.name"),
                    this.area.x + INNER_PAD, this.packageNameInput.area.y + 5, -4736063, false);
            context.batcher.box(this.packageNameInput.area.x, this.packageNameInput.area.y,
                    this.packageNameInput.area.ex(), this.packageNameInput.area.ey(), -99478763);
            context.batcher.box(this.packageNameInput.area.x, this.packageNameInput.area.y,
                    this.packageNameInput.area.ex(), this.packageNameInput.area.y + 1, -12236466);
            context.batcher.box(this.packageNameInput.area.x, this.packageNameInput.area.ey() - 1,
                    this.packageNameInput.area.ex(), this.packageNameInput.area.ey(), -12236466);
        }
        super.render(context);
        // The underline of the active tab is drawn after the children so that it sits over the tab
        // button.
        UIButton active = this.tabs[this.activeTab];
        context.batcher.box(active.area.x, active.area.ey() - 2, active.area.ex(), active.area.ey(), -6578009);
    }

    private void layoutControls(UIContext context) {
        int tabX = this.area.x + INNER_PAD;
        int tabY = this.area.y + INNER_PAD;
        for (UIButton tab : this.tabs) {
            // Each tab is 24 pixels wider than its label, with a minimum of 70. A 50 pixel label
            // gives a 74 pixel tab, and the next tab starts 82 pixels further right.
            int width = Math.max(70, context.batcher.getFont().getWidth(tab.label.get()) + 24);
            tab.relative(this).xy(tabX - this.area.x, tabY - this.area.y).wh(width, TAB_H);
            tab.resize();
            tabX += width + 8;
        }
        // metaY lies 92 pixels below the panel top, which is under the header line at +50 and the
        // summary line at +68.
        int metaY = tabY + TAB_H + 54;
        // Leaves INNER_PAD, one button height and 18 more pixels above the bottom edge, where
        // render draws the status text at ey() - 18.
        int footerY = this.area.ey() - INNER_PAD - BUTTON_H - 18;
        int actionY = footerY;
        // The name row is shown on tab 1 when its current selection, package or tree, is not
        // blank, and on tab 2 when a graph is selected.
        boolean packageNameVisible = (this.activeTab == 1 && (this.stateTreePackageSelected ? !this.selectedStateTreePackageId.isBlank() : !this.selectedStateTreeId.isBlank()))
                || (this.activeTab == 2 && !this.selectedGraphId.isBlank());
        int packageNameY = actionY - BUTTON_H - 7;
        // On tab 0 the list runs down to the apply button row. Other tabs stop at the name row
        // when it is shown, otherwise at the action row. An 8 pixel gap is kept, and the height is
        // clamped at zero.
        int listBottom = this.activeTab == 0 ? footerY : (packageNameVisible ? packageNameY : actionY);
        this.optionList.relative(this).xy(INNER_PAD, metaY - this.area.y).w(1.0F, -INNER_PAD * 2)
                .h(Math.max(0, listBottom - metaY - 8));
        this.optionList.resize();
        String[] labelKeys = {
                "screen.dbe_npc.workspace.player.apply_model",
                this.stateTreeBindingLabelKey(),
                "screen.dbe_npc.workspace.player.bind_animation_graph"
        };
        // Label precedence is loading, then saving, then the binding label on tab 1, then the
        // tab's apply label when dirty, then "no changes".
        String applyLabelKey = this.loading ? "screen.dbe_npc.workspace.common.loading"
                : this.saving ? "screen.dbe_npc.workspace.common.saving"
                : this.activeTab == 1 ? labelKeys[1]
                : this.isDirty() ? labelKeys[this.activeTab]
                : "screen.dbe_npc.workspace.common.no_changes";
        this.applyButton.label = DbeUiI18n.key(applyLabelKey);
        this.applyButton.relative(this).xy(INNER_PAD, footerY - this.area.y).wh(110, BUTTON_H);
        this.applyButton.setVisible(this.entityId > 0 && this.activeTab == 0);
        this.applyButton.resize();
        // The refresh icon sits one button height above the top of the list, and never closer than
        // 4 pixels to the top of the panel.
        int refreshY = Math.max(4, this.optionList.area.y - this.area.y - BUTTON_H);
        this.refreshButton.relative(this).xy(this.area.w - INNER_PAD - 20, refreshY).wh(20, 20);
        this.refreshButton.resize();
        boolean stateTreeTab = this.activeTab == 1;
        boolean animationGraphTab = this.activeTab == 2;
        // Graph actions stay hidden until the list for the current snapshot has arrived, because
        // they act on entries in animationGraphs.
        boolean animationActionsReady = animationGraphTab && !this.graphListLoading;
        boolean stateTreeSelected = stateTreeTab && !this.stateTreePackageSelected && !this.selectedStateTreeId.isBlank();
        boolean packageSelected = stateTreeTab && this.stateTreePackageSelected;
        // Creating a package is offered on tab 1 unless a single tree is selected, in which case
        // creating a tree inside its package is offered instead.
        this.createPackageButton.setVisible(stateTreeTab && !stateTreeSelected);
        this.createItemButton.setVisible(stateTreeSelected || animationActionsReady);
        this.openButton.setVisible(stateTreeSelected || animationActionsReady);
        this.copyButton.setVisible(packageSelected || stateTreeSelected || animationActionsReady);
        this.deleteButton.setVisible(packageSelected || stateTreeSelected || animationActionsReady);
        this.defaultButton.setVisible(stateTreeSelected);
        this.reloadButton.setVisible(animationActionsReady);
        this.packageNameInput.setVisible(packageNameVisible);
        this.renamePackageButton.setVisible(packageNameVisible);
        if (packageNameVisible) {
            int renameWidth = 64;
            int inputX = INNER_PAD + 38;
            int inputWidth = Math.max(80, this.area.w - inputX - INNER_PAD - renameWidth - 6);
            this.packageNameInput.relative(this).xy(inputX, packageNameY - this.area.y).wh(inputWidth, 20);
            this.packageNameInput.resize();
            this.renamePackageButton.relative(this).xy(inputX + inputWidth + 6, packageNameY - this.area.y).wh(renameWidth, BUTTON_H);
            this.renamePackageButton.resize();
        }
        this.createItemButton.label = DbeUiI18n.key(stateTreeTab ? "screen.dbe_npc.workspace.player.create_tree"
                : "screen.dbe_npc.workspace.common.create");
        this.copyButton.label = DbeUiI18n.key(packageSelected ? "screen.dbe_npc.workspace.player.copy_package"
                : "screen.dbe_npc.workspace.common.copy");
        this.deleteButton.label = DbeUiI18n.key(packageSelected ? "screen.dbe_npc.workspace.player.delete_package"
                : "screen.dbe_npc.workspace.common.delete");
        this.defaultButton.label = DbeUiI18n.key(this.selectedStateTreeIsDefault()
                ? "screen.dbe_npc.workspace.player.clear_default"
                : "screen.dbe_npc.workspace.player.set_default");
        // Only the buttons in this list get positions, from left to right in list order. The
        // others were made invisible above, so their stale positions are never drawn.
        List<UIButton> actions = stateTreeTab
                ? (packageSelected ? List.of(this.createPackageButton, this.copyButton, this.deleteButton)
                : (stateTreeSelected ? List.of(this.createItemButton, this.openButton, this.copyButton,
                this.deleteButton, this.defaultButton) : List.of(this.createPackageButton)))
                : (animationActionsReady ? List.of(this.createItemButton, this.openButton, this.copyButton,
                this.deleteButton, this.reloadButton) : List.of());
        // An equal share of the inner width minus 6 pixel gaps, clamped between 54 and 110. For a
        // 400 pixel panel with five actions, (400 - 28 - 24) / 5 gives 69 pixels each.
        int actionWidth = actions.isEmpty() ? 0
                : Math.min(110, Math.max(54, (this.area.w - INNER_PAD * 2 - (actions.size() - 1) * 6) / actions.size()));
        for (int i = 0; i < actions.size(); i++) {
            UIButton action = actions.get(i);
            action.relative(this).xy(INNER_PAD + i * (actionWidth + 6), actionY - this.area.y).wh(actionWidth, BUTTON_H);
            action.resize();
        }
    }

    @Override
    public boolean subMouseClicked(UIContext context) {
        // A blank click is a left click inside the list, outside its rightmost 8 pixels, and on no
        // row. That case clears the selection instead of passing the click on.
        boolean blankListClick = context.mouseButton == 0 && this.optionList.area.isInside(context)
                && context.mouseX() < this.optionList.area.ex() - 8
                && this.optionList.getChildren().stream().noneMatch(child -> child instanceof UIElement element && element.area.isInside(context));
        if (blankListClick) {
            this.clearManagedSelection();
            return true;
        }
        return super.subMouseClicked(context);
    }

    /**
     * Ignored while loading or saving. On tab 1 it goes through the name prompt so that an edited
     * name is not lost silently. Tab 0 has no selection to clear.
     */
    private void clearManagedSelection() {
        if (this.loading || this.saving) {
            return;
        }
        if (this.activeTab == 1) {
            this.requestPackageNameContextChange(() -> {
                this.stateTreePackageSelected = false;
                this.selectedStateTreeId = "";
                this.selectedStateTreePackageId = "";
                this.setPackageNameDraft("");
                this.status = DbeUiI18n.text("screen.dbe_npc.workspace.common.selection_cancelled");
                this.rebuildOptions();
            });
        } else if (this.activeTab == 2) {
            this.selectedGraphId = "";
            this.selectedGraphBlueprint = "";
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.common.selection_cancelled");
            this.rebuildOptions();
        }
    }

    /**
     * Reselecting the open tab does nothing. Switching tabs goes through requestContextChange, so
     * unsaved edits are confirmed or discarded first.
     */
    private void selectTab(int tab) {
        if (tab == this.activeTab) {
            return;
        }
        this.requestContextChange(() -> {
            this.activeTab = tab;
            this.rebuildOptions();
        });
    }

    private void applySelection() {
        // && binds tighter than ||, so the last term blocks only tab 2 while its graph list loads.
        if (this.entityId <= 0 || this.loading || this.saving || this.activeTab == 2 && this.graphListLoading) {
            return;
        }
        // On tab 1 the apply action toggles the current tree or package binding at once, instead
        // of saving a dirty selection.
        if (this.activeTab == 1) {
            this.toggleSelectedStateTreeBinding();
            return;
        }
        if (!this.isDirty()) {
            return;
        }
        // Binding needs a blueprint name, and a graph from the loaded list that matches the
        // baseline model, before anything is sent.
        if (this.activeTab == 2 && this.selectedGraphBlueprint.isBlank()) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.select_graph");
            this.rebuildOptions();
            return;
        }
        if (this.activeTab == 2) {
            NpcAnimationGraphListEntry graph = this.selectedAnimationGraph();
            if (graph == null || !this.isGraphCompatible(graph)) {
                this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.graph_model_mismatch");
                this.rebuildOptions();
                return;
            }
        }
        this.saving = true;
        this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.status.saving");
        this.rebuildOptions();
        // Each send begins the gate kind its result handler later completes. The graph branch
        // marks the action "bind" and sends a reload request with true as its third argument.
        if (this.activeTab == 0) {
            this.operationGate.begin(PlayerWorkspaceOperationGate.Kind.MODEL);
            PacketDistributor.sendToServer(new C2SSwitchPlayerModelPayload(this.entityId, this.selectedModel));
        } else {
            this.pendingGraphAction = "bind";
            this.operationGate.begin(PlayerWorkspaceOperationGate.Kind.ANIMATION_GRAPH);
            PacketDistributor.sendToServer(new C2SReloadNpcAnimationGraphPayload(this.entityId, this.selectedGraphBlueprint, true, GRAPH_ROLE));
        }
    }

    private void rebuildOptions() {
        // Saves the scroll position because removeAll and the new rows would otherwise reset the
        // list to its top.
        double previousScroll = this.optionList.scroll.getScroll();
        this.optionList.removeAll();
        if (this.activeTab == 0) {
            for (NpcModelOptionPayload model : this.models) {
                // The vanilla entry arrives with a translation key as its display name, so it is
                // translated here. Other model names are shown as given.
                String displayName = "screen.dbe_npc.workspace.player.model.vanilla".equals(model.getDisplayName())
                        ? DbeUiI18n.text(model.getDisplayName())
                        : model.getDisplayName();
                this.addRow(displayName,
                        model.getModelIndex(), model.getModelIndex().equals(this.selectedModel), !this.loading && !this.saving, () -> {
                    this.selectedModel = model.getModelIndex();
                    this.status = this.isDirty() ? DbeUiI18n.text("screen.dbe_npc.workspace.player.status.model_selected")
                            : DbeUiI18n.text("screen.dbe_npc.workspace.player.status.model_active");
                    this.rebuildOptions();
                });
            }
        } else if (this.activeTab == 1) {
            this.buildStateTreeRows();
        } else {
            for (NpcAnimationGraphListEntry graph : this.animationGraphs) {
                boolean compatible = this.isGraphCompatible(graph);
                // bound follows the baseline and drives the marker, while the row highlight
                // follows the current selection. The two differ until a bind succeeds.
                boolean bound = graph.getGraphId().equals(this.baselineGraphId);
                String detail = "· " + this.animationGraphModelLabel(graph);
                if (!compatible) {
                    detail += " " + DbeUiI18n.text("screen.dbe_npc.workspace.player.detail.model_mismatch");
                }
                // A blank display name falls back to the last path segment of the graph id. For
                // example, "dbe_npc:animation_graphs/player_7" shows as "player_7".
                String displayName = graph.getDisplayName().isBlank()
                        ? graph.getGraphId().substring(graph.getGraphId().lastIndexOf('/') + 1)
                        : graph.getDisplayName();
                this.addRow(displayName,
                        detail, graph.getGraphId().equals(this.selectedGraphId), !this.loading && !this.graphListLoading && !this.saving, () -> {
                    this.selectGraph(graph);
                    this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.status.graph_selected");
                    this.rebuildOptions();
                }, OptionRowStyle.ITEM, false, bound, bound ? this::unbindAnimationGraph : () -> this.bindAnimationGraph(graph), null);
            }
        }
        // An empty tab gets one disabled placeholder row, whose text says whether data or graphs
        // are still loading or that nothing exists.
        if (this.optionList.getChildren().isEmpty()) {
            String emptyLabel = this.loading ? DbeUiI18n.text("screen.dbe_npc.workspace.player.status.loading_data")
                    : (this.activeTab == 2 && this.graphListLoading ? DbeUiI18n.text("screen.dbe_npc.workspace.player.status.loading_graphs")
                    : DbeUiI18n.text("screen.dbe_npc.workspace.player.empty"));
            this.addRow(emptyLabel, "", false, false, () -> {
            });
        }
        // The scroll position is restored only after resize has measured the new content.
        this.optionList.resize();
        this.optionList.scroll.setScroll(previousScroll);
    }

    /**
     * The shorter overloads default to an ITEM row that is not expanded and has no marker or
     * disclosure. A null active means no ✓/X marker is drawn.
     */
    private void addRow(String label, String detail, boolean selected, boolean enabled, Runnable action) {
        this.addRow(label, detail, selected, enabled, action, OptionRowStyle.ITEM, false);
    }

    private void addRow(String label, String detail, boolean selected, boolean enabled, Runnable action,
                        OptionRowStyle style, boolean expanded) {
        this.addRow(label, detail, selected, enabled, action, style, expanded, null, null, null);
    }

    private void addRow(String label, String detail, boolean selected, boolean enabled, Runnable action,
                        OptionRowStyle style, boolean expanded, Boolean active, Runnable activationAction, Runnable disclosureAction) {
        OptionRow row = new OptionRow(label, detail, selected, enabled, action, style, expanded, active, activationAction, disclosureAction);
        // Section rows are 22 pixels tall and every other style is 30.
        row.w(1.0F).h(style == OptionRowStyle.SECTION ? 22 : 30).markContainer();
        this.optionList.add(row);
    }

    /**
     * Quick actions, meaning double-click to open and the right-click menu, apply to graph rows on
     * tab 2 and to nested tree rows on tab 1. Unpackaged trees use the ITEM style, so on tab 1
     * they get neither.
     */
    private boolean supportsManagedItemQuickActions(OptionRow row) {
        return this.activeTab == 2 && row.style == OptionRowStyle.ITEM
                || this.activeTab == 1 && row.style == OptionRowStyle.TREE;
    }

    private void activateOptionRow(OptionRow row) {
        // The row's own action always runs first, so the item is selected before any double-click
        // open uses the selection.
        row.action.run();
        if (!this.supportsManagedItemQuickActions(row)) {
            this.lastManagedItemClickKey = "";
            return;
        }
        // A second click on the same row within 350 ms opens the item.
        String key = this.activeTab + ":" + row.label + ":" + row.detail;
        long now = System.currentTimeMillis();
        boolean doubleClick = key.equals(this.lastManagedItemClickKey)
                && now - this.lastManagedItemClickAtMs <= 350L;
        this.lastManagedItemClickKey = key;
        this.lastManagedItemClickAtMs = now;
        if (doubleClick) {
            // The key is cleared after an open so that a third quick click counts as a new first
            // click and does not reopen.
            this.lastManagedItemClickKey = "";
            this.openManagedItem();
        }
    }

    private void openOptionRowContextMenu(OptionRow row, UIContext context) {
        // Selecting the row first makes the menu's open, copy and delete act on the row that was
        // right-clicked. They are the same handlers the action buttons use.
        row.action.run();
        ContextMenuManager menu = new ContextMenuManager();
        menu.action(DbeUiI18n.key("screen.dbe_npc.workspace.common.open"), this::openManagedItem);
        menu.action(Icons.COPY, DbeUiI18n.key("screen.dbe_npc.workspace.common.copy"), this::copyManagedItem);
        menu.action(Icons.TRASH, DbeUiI18n.key("screen.dbe_npc.workspace.common.delete"), this::deleteManagedItem);
        UISimpleContextMenu contextMenu = menu.create();
        context.replaceContextMenu(contextMenu);
        contextMenu.xy(context.mouseX(), context.mouseY());
        contextMenu.resize();
    }

    /**
     * Section rows are disabled headers with a no-op action. Their detail is the translated count
     * of the rows that follow.
     */
    private void addSectionRow(String label, int count) {
        this.addRow(label, DbeUiI18n.text("screen.dbe_npc.workspace.player.count", count), false, false, () -> {
        }, OptionRowStyle.SECTION, false);
    }

    /**
     * Groups trees by package in the order first seen, using a LinkedHashMap. Trees with no
     * package id are collected separately, listed after every package under one section header.
     */
    private void buildStateTreeRows() {
        Map<String, List<NpcStateTreeOptionPayload>> packages = new LinkedHashMap<>();
        List<NpcStateTreeOptionPayload> legacyTrees = new ArrayList<>();
        for (NpcStateTreeOptionPayload stateTree : this.stateTrees) {
            String packageId = this.packageIdForStateTree(stateTree);
            if (packageId.isBlank()) {
                legacyTrees.add(stateTree);
            } else {
                packages.computeIfAbsent(packageId, ignored -> new ArrayList<>()).add(stateTree);
            }
        }
        for (Map.Entry<String, List<NpcStateTreeOptionPayload>> entry : packages.entrySet()) {
            String packageId = entry.getKey();
            List<NpcStateTreeOptionPayload> trees = entry.getValue();
            // Every list in the map was created together with a first element, so getFirst always
            // finds one.
            NpcStateTreeOptionPayload first = trees.getFirst();
            // Uses the first tree's package display name, and falls back to the package id when
            // that is blank.
            String packageName = first.getPackageDisplayName().isBlank() ? packageId : first.getPackageDisplayName();
            boolean defaultPackage = trees.stream().anyMatch(NpcStateTreeOptionPayload::isDefaultPackage);
            // The package marker shows ✓ when at least one of its trees is in the selected
            // bindings, so a partly bound package also shows ✓.
            boolean packageEnabled = trees.stream().anyMatch(tree -> this.selectedStateTrees.contains(tree.getId()));
            boolean expanded = this.expandedStateTreePackages.contains(packageId);
            String detail = DbeUiI18n.text("screen.dbe_npc.workspace.player.state_tree_package_detail", trees.size())
                    + (defaultPackage ? " " + DbeUiI18n.text("screen.dbe_npc.workspace.player.default_marker") : "");
            // A package row has three click targets: the disclosure strip on the left expands it,
            // the marker on the right toggles all its bindings, and the rest selects the package.
            this.addRow(packageName + " (" + packageId + ")", detail,
                    this.stateTreePackageSelected && packageId.equals(this.selectedStateTreePackageId),
                    !this.loading && !this.saving, () -> this.selectStateTreePackage(packageId, packageName),
                    OptionRowStyle.PACKAGE, expanded, packageEnabled, () -> this.toggleStateTreePackageBinding(packageId), () -> {
                        this.toggleStateTreePackageExpanded(packageId);
                        this.rebuildOptions();
                    });
            if (!expanded) {
                continue;
            }
            trees.forEach(stateTree -> this.addStateTreeRow(stateTree, true));
        }
        if (!legacyTrees.isEmpty()) {
            this.addSectionRow(DbeUiI18n.text("screen.dbe_npc.workspace.player.unpacked_state_trees"), legacyTrees.size());
        }
        for (NpcStateTreeOptionPayload stateTree : legacyTrees) {
            this.addStateTreeRow(stateTree, false);
        }
    }

    private void addStateTreeRow(NpcStateTreeOptionPayload stateTree, boolean nested) {
        // Bindings are read from the selection, which a toggle has already changed before the
        // server replies.
        boolean bound = this.selectedStateTrees.contains(stateTree.getId());
        String detail = (stateTree.isDefaultTree() ? DbeUiI18n.text("screen.dbe_npc.workspace.player.default_prefix") : "") + stateTree.getId();
        // The label pairs the display name with the last path segment of the id. The detail shows
        // the full id, prefixed with a marker when the tree is the default.
        String label = stateTree.getDisplayName() + " (" + this.localStateTreeId(stateTree.getId()) + ")";
        this.addRow(label,
                detail,
                !this.stateTreePackageSelected && stateTree.getId().equals(this.selectedStateTreeId),
                !this.loading && !this.saving,
                () -> this.requestPackageNameContextChange(() -> {
                    this.stateTreePackageSelected = false;
                    this.selectedStateTreeId = stateTree.getId();
                    this.selectedStateTreePackageId = this.packageIdForStateTree(stateTree);
                    if (!this.selectedStateTreePackageId.isBlank()) {
                        this.expandedStateTreePackages.add(this.selectedStateTreePackageId);
                    }
                    this.setPackageNameDraft(stateTree.getDisplayName());
                    this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.status.state_tree_selected", stateTree.getDisplayName());
                    this.rebuildOptions();
                }),
                nested ? OptionRowStyle.TREE : OptionRowStyle.ITEM,
                false,
                bound,
                () -> this.toggleStateTreeBinding(stateTree),
                null);
    }

    private void selectStateTreePackage(String packageId, String packageName) {
        // Goes through the name prompt first, because switching the selection replaces the name
        // box text.
        this.requestPackageNameContextChange(() -> {
            this.stateTreePackageSelected = true;
            this.selectedStateTreePackageId = packageId;
            this.selectedStateTreeId = "";
            this.setPackageNameDraft(packageName);
            this.expandedStateTreePackages.add(packageId);
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.status.state_tree_package_selected", packageName);
            this.rebuildOptions();
        });
    }

    private void toggleStateTreePackageBinding(String packageId) {
        // Resolves the package to its tree ids from the current list, then toggles them together.
        List<String> packageTrees = this.stateTrees.stream()
                .filter(stateTree -> this.packageIdForStateTree(stateTree).equals(packageId))
                .map(NpcStateTreeOptionPayload::getId)
                .toList();
        this.toggleStateTreeBindings(packageTrees);
    }

    private void toggleStateTreeBinding(NpcStateTreeOptionPayload stateTree) {
        this.toggleStateTreeBindings(List.of(stateTree.getId()));
    }

    /**
     * If any of the ids is bound, all of them are removed, otherwise all are added. For package
     * trees a and b with only a bound, both end up unbound. The whole selected set is sent, and
     * the row has already flipped its own marker, so no rebuild is done here.
     */
    private void toggleStateTreeBindings(List<String> treeIds) {
        if (this.saving || treeIds.isEmpty()) {
            return;
        }
        if (treeIds.stream().anyMatch(this.selectedStateTrees::contains)) {
            this.selectedStateTrees.removeAll(treeIds);
        } else {
            this.selectedStateTrees.addAll(treeIds);
        }
        this.saving = true;
        this.operationGate.begin(PlayerWorkspaceOperationGate.Kind.STATE_TREE_BINDING);
        this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.status.saving_state_trees");
        PacketDistributor.sendToServer(new C2SUpdatePlayerStateTreeBindingsPayload(this.entityId, new ArrayList<>(this.selectedStateTrees)));
    }

    private void toggleStateTreePackageExpanded(String packageId) {
        // remove returns false when the id was absent, so one call toggles the expansion.
        if (!this.expandedStateTreePackages.remove(packageId)) {
            this.expandedStateTreePackages.add(packageId);
        }
    }

    /**
     * These four dispatchers route the shared buttons and menu items to the tab's handler. On tab
     * 0 they do nothing.
     */
    private void createManagedItem() {
        if (this.activeTab == 1) {
            this.createStateTree();
        } else if (this.activeTab == 2) {
            this.createAnimationGraph();
        }
    }

    private void openManagedItem() {
        if (this.activeTab == 1) {
            this.openSelectedStateTree();
        } else if (this.activeTab == 2) {
            this.openSelectedAnimationGraph();
        }
    }

    private void copyManagedItem() {
        if (this.activeTab == 1) {
            this.copySelectedStateTreeScope();
        } else if (this.activeTab == 2) {
            this.copySelectedAnimationGraph();
        }
    }

    private void deleteManagedItem() {
        if (this.activeTab == 1) {
            this.confirmDeleteSelectedStateTreeScope();
        } else if (this.activeTab == 2) {
            this.confirmDeleteSelectedAnimationGraph();
        }
    }

    private void createStateTreePackage() {
        if (!this.canManage()) {
            return;
        }
        // When the name box holds an unsaved edit, the action is handed to the name prompt and
        // runs again from the start once the user confirms.
        if (this.deferForPackageNameDraft(this::createStateTreePackage)) {
            return;
        }
        // The first new package is "player", then "player_2", "player_3" and so on. Its display
        // name is the translated default name formatted with that id.
        String packageId = this.nextStateTreePackageId("player");
        this.beginStateTreeManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.creating_state_tree_package"), "create_package");
        PacketDistributor.sendToServer(new C2SCreateStateTreePackagePayload(packageId,
                DbeUiI18n.text("screen.dbe_npc.workspace.player.default_package_name", packageId)));
    }

    private void createStateTree() {
        if (!this.canManage()) {
            return;
        }
        if (this.deferForPackageNameDraft(this::createStateTree)) {
            return;
        }
        // Uses the package of the current selection, which is also set when a tree inside that
        // package is selected.
        String packageId = this.selectedStateTreePackageId;
        if (packageId.isBlank()) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.select_state_tree_package");
            this.rebuildOptions();
            return;
        }
        // For package "player", this gives "dbe_npc:state_trees/player/state_tree", and then
        // "state_tree_2" and so on when that id is taken.
        String treeId = this.nextStateTreeId(packageId, "state_tree");
        this.beginStateTreeManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.creating_state_tree"), "create");
        PacketDistributor.sendToServer(new C2SCreateStateTreeDocumentPayload(treeId));
    }

    private void openSelectedStateTree() {
        if (!this.canManage()) {
            return;
        }
        if (this.deferForPackageNameDraft(this::openSelectedStateTree)) {
            return;
        }
        // With a package selected, this opens its entry tree, found by selectedStateTreeForAction.
        String treeId = this.selectedStateTreeForAction();
        if (treeId.isBlank()) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.select_state_tree");
            this.rebuildOptions();
            return;
        }
        this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.status.opening_state_tree_editor");
        this.rebuildOptions();
        // Opening sends a request without setting saving or beginning the gate, so no result
        // handler here waits for it.
        PacketDistributor.sendToServer(new C2SOpenStateTreeEditorPayload(treeId));
    }

    private void copySelectedStateTreeScope() {
        if (!this.canManage()) {
            return;
        }
        if (this.deferForPackageNameDraft(this::copySelectedStateTreeScope)) {
            return;
        }
        // A package selection copies the whole package to "<source>_copy", or "<source>_copy_2"
        // and so on when that id is taken. Otherwise the single selected tree is copied.
        if (this.stateTreePackageSelected) {
            String sourcePackageId = this.selectedStateTreePackageId;
            if (sourcePackageId.isBlank()) {
                this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.legacy_tree_copy");
                this.rebuildOptions();
                return;
            }
            String targetPackageId = this.nextStateTreePackageId(sourcePackageId + "_copy");
            this.beginStateTreeManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.copying_state_tree_package"), "copy_package");
            PacketDistributor.sendToServer(new C2SCopyStateTreePackagePayload(sourcePackageId, targetPackageId));
            return;
        }
        String sourceTreeId = this.selectedStateTreeId;
        if (sourceTreeId.isBlank()) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.select_state_tree");
            this.rebuildOptions();
            return;
        }
        String targetTreeId = this.nextCopiedStateTreeId(sourceTreeId);
        this.beginStateTreeManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.copying_state_tree"), "copy");
        PacketDistributor.sendToServer(new C2SCopyStateTreeDocumentPayload(sourceTreeId, targetTreeId));
    }

    private void confirmDeleteSelectedStateTreeScope() {
        if (!this.canManage()) {
            return;
        }
        // The target and the package flag are captured before the prompt, so the confirmed delete
        // acts on what was selected when the button was pressed.
        String target = this.stateTreePackageSelected ? this.selectedStateTreePackageId : this.selectedStateTreeId;
        if (target.isBlank()) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.select_delete_target");
            this.rebuildOptions();
            return;
        }
        boolean packageSelected = this.stateTreePackageSelected;
        String message = DbeUiI18n.text(packageSelected
                ? "screen.dbe_npc.workspace.player.confirm.delete_package"
                : "screen.dbe_npc.workspace.player.confirm.delete_tree");
        // With an unsaved name edit, one prompt covers both the discard and the delete. The name
        // box is reset before the delete request goes out.
        if (this.isPackageNameDirty()) {
            this.confirm(DbeUiI18n.text("screen.dbe_npc.workspace.player.confirm.delete_title"),
                    DbeUiI18n.text("screen.dbe_npc.workspace.player.confirm.discard_package_name", message), () -> {
                        this.syncSelectedPackageName();
                        this.deleteStateTreeScope(target, packageSelected);
                    });
            return;
        }
        this.confirm(DbeUiI18n.text("screen.dbe_npc.workspace.player.confirm.delete_title"),
                message, () -> this.deleteStateTreeScope(target, packageSelected));
    }

    /**
     * The operation strings given to the gate must equal what the server reports back, because
     * applyStateTreeOperationResult completes the gate with the reply's operation string.
     */
    private void deleteStateTreeScope(String target, boolean packageSelected) {
        if (packageSelected) {
            this.beginStateTreeManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.deleting"), "delete_package");
            PacketDistributor.sendToServer(new C2SDeleteStateTreePackagePayload(target));
        } else {
            this.beginStateTreeManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.deleting"), "delete");
            PacketDistributor.sendToServer(new C2SDeleteStateTreeDocumentPayload(target));
        }
    }

    private void toggleDefaultStateTree() {
        if (!this.canManage() || this.selectedStateTreeId.isBlank()) {
            return;
        }
        // The request sets default when the tree is not the default and clears it when it is. The
        // operation string follows the same choice.
        boolean enabled = !this.selectedStateTreeIsDefault();
        this.beginStateTreeManagement(enabled
                        ? DbeUiI18n.text("screen.dbe_npc.workspace.player.status.setting_default")
                        : DbeUiI18n.text("screen.dbe_npc.workspace.player.status.clearing_default"),
                enabled ? "set_default" : "clear_default");
        PacketDistributor.sendToServer(new C2SSetDefaultStateTreePayload(this.selectedStateTreeId, enabled));
    }

    /**
     * Renames the package or the single tree, according to which one is selected.
     */
    private void renameSelectedStateTreeSelection() {
        if (this.stateTreePackageSelected) {
            this.renameSelectedStateTreePackage();
        } else {
            this.renameSelectedStateTreeDisplayName();
        }
    }

    private void renameSelectedStateTreeDisplayName() {
        if (!this.canManage() || this.stateTreePackageSelected || this.selectedStateTreeId.isBlank()) {
            return;
        }
        // Reads the textbox itself rather than packageNameDraft, so that text not yet delivered by
        // the delayed input still counts. Blank or unchanged names are rejected without a request.
        String displayName = this.packageNameInput.getText() == null ? "" : this.packageNameInput.getText().trim();
        if (displayName.isBlank()) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.state_tree_name_empty");
            this.rebuildOptions();
            return;
        }
        if (displayName.equals(this.selectedStateTreeDisplayName())) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.name_unchanged");
            this.rebuildOptions();
            return;
        }
        // The rename takes its id from the shared counter. applyStateTreeOperationResult accepts
        // only the reply carrying it, and the submitted name is kept for the snapshot that
        // follows.
        long renameRequestId = ++this.requestId;
        this.pendingStateTreeRenameRequestId = renameRequestId;
        this.pendingStateTreeRenameSubmittedName = displayName;
        this.beginStateTreeManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.renaming_state_tree"), "rename_tree");
        PacketDistributor.sendToServer(new C2SRenameStateTreeDisplayNamePayload(
                this.selectedStateTreeId, displayName, renameRequestId));
    }

    private void renameSelectedStateTreePackage() {
        if (!this.canManage() || !this.stateTreePackageSelected || this.selectedStateTreePackageId.isBlank()) {
            return;
        }
        String displayName = this.packageNameInput.getText() == null ? "" : this.packageNameInput.getText().trim();
        if (displayName.isBlank()) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.package_name_empty");
            this.rebuildOptions();
            return;
        }
        if (displayName.equals(this.packageDisplayName(this.selectedStateTreePackageId))) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.package_name_unchanged");
            this.rebuildOptions();
            return;
        }
        this.beginStateTreeManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.renaming_state_tree_package"), "rename_package");
        // The package id is sent as both source and target, so that only the display name changes.
        // The result handler falls back to the source id when the reply has no tree id.
        PacketDistributor.sendToServer(new C2SRenameStateTreePackagePayload(
                this.selectedStateTreePackageId, this.selectedStateTreePackageId, displayName));
    }

    /**
     * Same toggle rule as toggleStateTreeBindings, applied to the current selection. Unlike that
     * method, it rebuilds the rows because it is not started from a row marker.
     */
    private void toggleSelectedStateTreeBinding() {
        if (this.stateTreePackageSelected) {
            List<String> packageTrees = this.stateTrees.stream()
                    .filter(stateTree -> this.packageIdForStateTree(stateTree).equals(this.selectedStateTreePackageId))
                    .map(NpcStateTreeOptionPayload::getId)
                    .toList();
            if (packageTrees.isEmpty()) {
                return;
            }
            if (packageTrees.stream().anyMatch(this.selectedStateTrees::contains)) {
                this.selectedStateTrees.removeAll(packageTrees);
            } else {
                this.selectedStateTrees.addAll(packageTrees);
            }
        } else {
            if (this.selectedStateTreeId.isBlank()) {
                return;
            }
            if (!this.selectedStateTrees.remove(this.selectedStateTreeId)) {
                this.selectedStateTrees.add(this.selectedStateTreeId);
            }
        }
        this.saving = true;
        this.operationGate.begin(PlayerWorkspaceOperationGate.Kind.STATE_TREE_BINDING);
        this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.status.saving_state_trees");
        this.rebuildOptions();
        PacketDistributor.sendToServer(new C2SUpdatePlayerStateTreeBindingsPayload(this.entityId, new ArrayList<>(this.selectedStateTrees)));
    }

    private void createAnimationGraph() {
        if (!this.canManage()) {
            return;
        }
        // For entity 7 this gives "dbe_npc:animation_graphs/player_7", and the blueprint becomes
        // "spark_anim_dbe_npc_animation_graphs_player_7".
        String graphId = this.nextAnimationGraphId();
        ResourceLocation parsed = ResourceLocation.tryParse(graphId);
        if (parsed == null) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.graph_id_failed");
            this.rebuildOptions();
            return;
        }
        String blueprintName = this.defaultBlueprintNameForGraph(parsed);
        this.pendingGraphAction = "create";
        // The generated id is remembered because applyAnimationGraphResult makes it both the
        // baseline and the selection once the create succeeds.
        this.pendingCreatedGraphId = graphId;
        this.beginAnimationGraphManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.creating_graph"));
        PacketDistributor.sendToServer(new C2SCreateNpcAnimationGraphPayload(this.entityId, blueprintName, graphId, GRAPH_ROLE));
    }

    private void openSelectedAnimationGraph() {
        if (!this.canManage() || this.selectedGraphId.isBlank()) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.select_graph");
            this.rebuildOptions();
            return;
        }
        this.pendingGraphAction = "open";
        this.beginAnimationGraphManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.opening_graph_editor"));
        // The result arrives in applyAnimationGraphResult as action "open", and there the reply's
        // open-editor flag decides between a refresh and a plain rebuild.
        PacketDistributor.sendToServer(new C2SResolveNpcAnimationGraphPayload(this.entityId, this.selectedGraphId, GRAPH_ROLE, false));
    }

    private void openSelectedAnimationEditor() {
        NpcAnimationGraphListEntry graph = this.selectedAnimationGraph();
        if (!this.canManage() || graph == null) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.select_graph");
            this.rebuildOptions();
            return;
        }
        if (!AnimationEditorClientDriver.open(graph.getModelIndex(), null)) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.graph_model_missing");
            this.rebuildOptions();
        }
    }

    public void openAnimationEditorForCurrentModel() {
        // The request is remembered first. While a snapshot loads it just waits, since
        // applySnapshot calls openPendingAnimationEditor. While saving it is dropped. Without an
        // entity or model it starts a snapshot, whose success opens the editor.
        this.pendingAnimationEditorOpen = true;
        if (this.loading) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.status.loading_data");
            this.rebuildOptions();
            return;
        }
        if (this.saving) {
            this.pendingAnimationEditorOpen = false;
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.save_busy");
            this.rebuildOptions();
            return;
        }
        if (this.entityId <= 0 || this.baselineModel == null || this.baselineModel.isBlank()) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.status.loading_data");
            this.startRefresh();
            return;
        }
        this.openPendingAnimationEditor();
    }

    private void openPendingAnimationEditor() {
        // The flag is cleared before trying to open, so a failed open reports once and is not
        // retried on the next snapshot.
        if (!this.pendingAnimationEditorOpen || this.loading || this.saving) {
            return;
        }
        // Uses the baseline model, which is the one the server confirmed, not a model selected but
        // not yet applied.
        String modelIndex = this.baselineModel == null ? "" : this.baselineModel.trim();
        this.pendingAnimationEditorOpen = false;
        if (this.entityId <= 0 || modelIndex.isBlank()) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.no_editable_model");
            this.rebuildOptions();
            return;
        }
        if (!AnimationEditorClientDriver.open(modelIndex, null)) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.no_editable_animation");
            this.rebuildOptions();
        }
    }

    /**
     * Tab 2 renames the selected graph. Every other tab goes to the state tree rename.
     */
    private void renameSelectedManagedItem() {
        if (this.activeTab == 2) {
            this.renameSelectedAnimationGraph();
        } else {
            this.renameSelectedStateTreeSelection();
        }
    }

    private void renameSelectedAnimationGraph() {
        NpcAnimationGraphListEntry graph = this.selectedAnimationGraph();
        // Uses the draft, which selectGraph filled and the delayed textbox updates. Every failed
        // check reports the same empty-name message.
        String displayName = this.packageNameDraft.trim();
        if (!this.canManage() || graph == null || displayName.isBlank()) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.graph_name_empty");
            this.rebuildOptions();
            return;
        }
        this.pendingGraphAction = "rename";
        this.beginAnimationGraphManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.renaming_graph"));
        PacketDistributor.sendToServer(new C2SRenameNpcAnimationGraphPayload(this.entityId, graph.getGraphId(), displayName, GRAPH_ROLE));
    }

    private void copySelectedAnimationGraph() {
        if (!this.canManage() || this.selectedGraphId.isBlank()) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.select_graph");
            this.rebuildOptions();
            return;
        }
        // The server chooses the copy's id. The reply's blueprint name then selects the copy after
        // the refresh.
        this.pendingGraphAction = "copy";
        this.beginAnimationGraphManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.copying_graph"));
        PacketDistributor.sendToServer(new C2SCopyNpcAnimationGraphPayload(this.entityId, this.selectedGraphId, GRAPH_ROLE));
    }

    private void confirmDeleteSelectedAnimationGraph() {
        // The graph is resolved before the prompt, and the confirmed delete sends that graph's
        // blueprint and id.
        NpcAnimationGraphListEntry graph = this.selectedAnimationGraph();
        if (!this.canManage() || graph == null) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.select_graph");
            this.rebuildOptions();
            return;
        }
        this.confirm(DbeUiI18n.text("screen.dbe_npc.workspace.player.confirm.delete_title"),
                DbeUiI18n.text("screen.dbe_npc.workspace.player.confirm.delete_graph"), () -> {
                    this.pendingGraphAction = "delete";
                    this.beginAnimationGraphManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.deleting_graph"));
                    PacketDistributor.sendToServer(new C2SDeleteNpcAnimationGraphPayload(
                            this.entityId, graph.getBlueprintName(), graph.getGraphId(), GRAPH_ROLE));
                });
    }

    private void reloadSelectedAnimationGraph() {
        NpcAnimationGraphListEntry graph = this.selectedAnimationGraph();
        if (!this.canManage() || graph == null) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.select_graph");
            this.rebuildOptions();
            return;
        }
        this.pendingGraphAction = "reload";
        this.beginAnimationGraphManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.validating_graph"));
        // false as the third argument asks only to reload the blueprint, where applySelection and
        // bindAnimationGraph pass true for a bind.
        PacketDistributor.sendToServer(new C2SReloadNpcAnimationGraphPayload(this.entityId, graph.getBlueprintName(), false, GRAPH_ROLE));
    }

    /**
     * saving is set and the gate begun before the caller sends its request, so that the reply
     * always finds the operation pending.
     */
    private void beginStateTreeManagement(String message, String operation) {
        this.saving = true;
        this.operationGate.begin(PlayerWorkspaceOperationGate.Kind.STATE_TREE_OPERATION, operation);
        this.status = message;
        this.rebuildOptions();
    }

    private void beginAnimationGraphManagement(String message) {
        this.saving = true;
        this.operationGate.begin(PlayerWorkspaceOperationGate.Kind.ANIMATION_GRAPH);
        this.status = message;
        this.rebuildOptions();
    }

    /**
     * Management needs an entity and no pending load or save. Tab 2 also needs the graph list to
     * have arrived.
     */
    private boolean canManage() {
        return this.entityId > 0 && !this.loading && !this.saving && (this.activeTab != 2 || !this.graphListLoading);
    }

    /**
     * Returns true when the action has been handed to the name prompt. The caller must then return
     * so that the action does not also run now.
     */
    private boolean deferForPackageNameDraft(Runnable action) {
        if (!this.isPackageNameDirty()) {
            return false;
        }
        this.requestPackageNameContextChange(action);
        return true;
    }

    /**
     * On confirm, the name box is reset from the current selection and only then is action run.
     */
    private void requestPackageNameContextChange(Runnable action) {
        if (!this.isPackageNameDirty()) {
            action.run();
            return;
        }
        this.confirm(DbeUiI18n.text("screen.dbe_npc.workspace.player.confirm.unsaved_package_title"),
                DbeUiI18n.text("screen.dbe_npc.workspace.player.confirm.unsaved_package"),
                () -> {
                    this.syncSelectedPackageName();
                    action.run();
                });
    }

    private void confirm(String title, String message, Runnable confirmedAction) {
        UIContext context = this.getContext();
        // Only one overlay is allowed. A second request sets a status asking the user to finish
        // the open prompt first.
        if (UIOverlay.has(context)) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.common.confirm_first");
            return;
        }
        UIOverlay.addOverlay(context, new UIConfirmOverlayPanel(IKey.constant(title), IKey.constant(message), confirmed -> {
            if (confirmed) {
                confirmedAction.run();
            }
        }), 340, 140);
    }

    private void selectGraph(NpcAnimationGraphListEntry graph) {
        this.selectedGraphId = graph.getGraphId();
        this.selectedGraphBlueprint = graph.getBlueprintName();
        // The name box gets the graph's display name, or the last path segment of its id when the
        // display name is blank.
        this.setPackageNameDraft(graph.getDisplayName().isBlank()
                ? graph.getGraphId().substring(graph.getGraphId().lastIndexOf('/') + 1)
                : graph.getDisplayName());
    }

    private String animationGraphModelLabel(NpcAnimationGraphListEntry graph) {
        String modelIndex = graph.getModelIndex() == null ? "" : graph.getModelIndex().trim();
        // Drops a leading "[entity]" only when more text follows. For example, "[entity]ns:hero"
        // shows as "ns:hero", while a bare "[entity]" is shown unchanged.
        if (modelIndex.startsWith("[entity]") && modelIndex.length() > "[entity]".length()) {
            modelIndex = modelIndex.substring("[entity]".length());
        }
        return modelIndex.isBlank() ? DbeUiI18n.text("screen.dbe_npc.workspace.player.model.unspecified") : modelIndex;
    }

    private void bindAnimationGraph(NpcAnimationGraphListEntry graph) {
        // Ignored during any pending request and for the graph that is already bound. The marker
        // click never sends a redundant bind.
        if (this.entityId <= 0 || this.loading || this.saving || this.graphListLoading
                || graph.getGraphId().equals(this.baselineGraphId)) {
            return;
        }
        if (!this.isGraphCompatible(graph)) {
            this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.error.graph_model_mismatch");
            this.rebuildOptions();
            return;
        }
        this.selectGraph(graph);
        // Row markers are updated in place because no rebuild happens until the bind reply
        // arrives.
        this.updateVisibleAnimationGraphMarkers(graph.getGraphId());
        this.saving = true;
        this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.status.binding_graph");
        this.pendingGraphAction = "bind";
        this.operationGate.begin(PlayerWorkspaceOperationGate.Kind.ANIMATION_GRAPH);
        PacketDistributor.sendToServer(new C2SReloadNpcAnimationGraphPayload(
                this.entityId, this.selectedGraphBlueprint, true, GRAPH_ROLE));
    }

    private void unbindAnimationGraph() {
        if (this.entityId <= 0 || this.loading || this.saving || this.graphListLoading || this.baselineGraphId.isBlank()) {
            return;
        }
        this.pendingGraphAction = "unbind";
        this.beginAnimationGraphManagement(DbeUiI18n.text("screen.dbe_npc.workspace.player.status.unbinding_graph"));
        PacketDistributor.sendToServer(new C2SUnbindPlayerAnimationGraphPayload(this.entityId));
    }

    private void updateVisibleAnimationGraphMarkers(String graphId) {
        for (IUIElement child : this.optionList.getChildren()) {
            if (child instanceof OptionRow row && row.active != null) {
                // Sets each marker-bearing row's active flag to whether its detail equals graphId
                // or starts with graphId followed by " ·".
                row.active = row.detail.equals(graphId) || row.detail.startsWith(graphId + " ·");
            }
        }
    }

    private Optional<NpcAnimationGraphListEntry> findGraph(String graphId) {
        return this.animationGraphs.stream().filter(graph -> graph.getGraphId().equals(graphId)).findFirst();
    }

    private NpcAnimationGraphListEntry selectedAnimationGraph() {
        // Returns null when nothing is selected or the selected id is not in the loaded list.
        // Callers treat null as having no graph.
        return this.findGraph(this.selectedGraphId).orElse(null);
    }

    /**
     * ITEM rows are plain, PACKAGE rows get a disclosure arrow and a left click strip, SECTION
     * rows are flat headers, and TREE rows are indented under their package.
     */
    private enum OptionRowStyle {
        ITEM,
        PACKAGE,
        SECTION,
        TREE
    }

    /**
     * An inner, non-static class, so that it can read the panel's saving flag and call back into
     * activateOptionRow and the context menu.
     */
    private final class OptionRow extends UIElement {
        private final String label;
        private final String detail;
        private final boolean selected;
        private final boolean enabled;
        private final Runnable action;
        private final OptionRowStyle style;
        private final boolean expanded;
        /**
         * Null means no marker. It is not final, so that a click and
         * updateVisibleAnimationGraphMarkers can flip it before the next rebuild replaces the row.
         */
        private Boolean active;
        private final Runnable activationAction;
        private final Runnable disclosureAction;

        private OptionRow(String label, String detail, boolean selected, boolean enabled, Runnable action,
                          OptionRowStyle style, boolean expanded, Boolean active, Runnable activationAction,
                          Runnable disclosureAction) {
            this.label = label;
            this.detail = detail;
            this.selected = selected;
            this.enabled = enabled;
            this.action = action;
            this.style = style;
            this.expanded = expanded;
            this.active = active;
            this.activationAction = activationAction;
            this.disclosureAction = disclosureAction;
        }

        @Override
        protected boolean subMouseClicked(UIContext context) {
            // Disabled rows, including placeholders and section headers, pass every click on.
            if (!this.enabled || !this.area.isInside(context)) {
                return false;
            }
            if (context.mouseButton == 0) {
                // A left click in the last 24 pixels is always consumed when the row has a marker.
                // It only flips the marker and runs the action when not saving.
                if (this.active != null && context.mouseX() >= this.area.ex() - 24) {
                    if (this.activationAction != null && !DbePlayerWorkspacePanel.this.saving) {
                        // Flipping the marker first shows the new ✓/X at once. The next rebuild
                        // redraws it from the panel's state.
                        this.active = !Boolean.TRUE.equals(this.active);
                        this.activationAction.run();
                    }
                    return true;
                }
                // Only package rows with a disclosure action react to the leftmost 28 pixels, and
                // they toggle expansion without selecting.
                if (this.style == OptionRowStyle.PACKAGE
                        && this.disclosureAction != null
                        && context.mouseX() < this.area.x + 28) {
                    this.disclosureAction.run();
                    return true;
                }
                DbePlayerWorkspacePanel.this.activateOptionRow(this);
                return true;
            }
            // A right click opens the menu only on rows that support quick actions. Otherwise it
            // is passed on.
            if (context.mouseButton == 1
                    && DbePlayerWorkspacePanel.this.supportsManagedItemQuickActions(this)) {
                DbePlayerWorkspacePanel.this.openOptionRowContextMenu(this, context);
                return true;
            }
            return false;
        }

        @Override
        public void render(UIContext context) {
            // Section rows draw a flat band with a left stripe and the label joined to the count
            // by " · ", and then stop.
            if (this.style == OptionRowStyle.SECTION) {
                context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), -601873883);
                context.batcher.box(this.area.x, this.area.y, this.area.x + 2, this.area.ey(), -12236466);
                context.batcher.text(this.label + " · " + this.detail, this.area.x + 12, this.area.y + 7,
                        -4736063, false);
                super.render(context);
                return;
            }
            boolean hovered = this.enabled && this.area.isInside(context);
            // Tree rows start 16 pixels in, with a thin guide line at +6 that links them to the
            // package above.
            int rowX = this.style == OptionRowStyle.TREE ? this.area.x + 16 : this.area.x;
            int background = this.selected || hovered ? -265671375
                    : (this.style == OptionRowStyle.PACKAGE ? -601873883 : -266658528);
            if (this.style == OptionRowStyle.TREE) {
                context.batcher.box(this.area.x + 6, this.area.y, this.area.x + 7, this.area.ey(), -1723512498);
            }
            context.batcher.box(rowX, this.area.y, this.area.ex(), this.area.ey(), background);
            context.batcher.box(rowX, this.area.y, rowX + 3, this.area.ey(),
                    this.selected ? -6578009 : -12236466);
            int color = this.enabled ? -1512723 : -8025455;
            int textX = rowX + 10;
            if (this.style == OptionRowStyle.PACKAGE) {
                context.batcher.text(this.expanded ? "▼" : "▶", textX, this.area.y + 10, color, false);
                textX += 14;
            }
            String text = this.detail.isBlank() ? this.label : this.label + "  " + this.detail;
            boolean hasActivationState = this.active != null;
            // The clip width reserves 24 pixels for the marker column when one is present, and 8
            // pixels otherwise.
            context.batcher.text(clipText(context, text, this.area.ex() - textX - (hasActivationState ? 24 : 8)),
                    textX, this.area.y + 10, color, false);
            if (hasActivationState) {
                context.batcher.text(Boolean.TRUE.equals(this.active) ? "✓" : "X",
                        this.area.ex() - 14, this.area.y + 10, -1512723, false);
            }
            if (this.selected) {
                context.batcher.box(rowX, this.area.y, this.area.ex(), this.area.y + 1, -1512723);
                context.batcher.box(rowX, this.area.ey() - 1, this.area.ex(), this.area.ey(), -1512723);
                context.batcher.box(rowX, this.area.y, rowX + 1, this.area.ey(), -1512723);
                context.batcher.box(this.area.ex() - 1, this.area.y, this.area.ex(), this.area.ey(), -1512723);
            }
            super.render(context);
        }
    }

    /**
     * An explicit package id wins. Otherwise the path segment after "state_trees" is used, so
     * "ns:state_trees/alpha/walk" gives "alpha", while "ns:trees/walk" or an id that does not
     * parse gives "", which means unpackaged.
     */
    private String packageIdForStateTree(NpcStateTreeOptionPayload stateTree) {
        if (!stateTree.getPackageId().isBlank()) {
            return stateTree.getPackageId();
        }
        ResourceLocation id = ResourceLocation.tryParse(stateTree.getId());
        if (id == null) {
            return "";
        }
        String[] parts = id.getPath().split("/");
        // The i + 1 bound means a path ending in "state_trees", with nothing after it, yields no
        // package.
        for (int i = 0; i + 1 < parts.length; i++) {
            if ("state_trees".equals(parts[i])) {
                return parts[i + 1];
            }
        }
        return "";
    }

    /**
     * Keeps the draft and the textbox text equal, which isPackageNameDirty relies on right after a
     * selection changes.
     */
    private void setPackageNameDraft(String displayName) {
        this.packageNameDraft = displayName == null ? "" : displayName.trim();
        this.packageNameInput.setText(this.packageNameDraft);
    }

    /**
     * Only a selected package puts its saved name in the box. Every other case empties it,
     * including a selected tree.
     */
    private void syncSelectedPackageName() {
        if (this.stateTreePackageSelected && !this.selectedStateTreePackageId.isBlank()) {
            this.setPackageNameDraft(this.packageDisplayName(this.selectedStateTreePackageId));
        } else {
            this.setPackageNameDraft("");
        }
    }

    /**
     * Returns the first non-blank package display name among the package's trees, or the package
     * id when every name is blank.
     */
    private String packageDisplayName(String packageId) {
        return this.stateTrees.stream()
                .filter(stateTree -> this.packageIdForStateTree(stateTree).equals(packageId))
                .map(NpcStateTreeOptionPayload::getPackageDisplayName)
                .filter(name -> !name.isBlank())
                .findFirst()
                .orElse(packageId);
    }

    /**
     * Returns "" when the selected tree is not in the current list.
     */
    private String selectedStateTreeDisplayName() {
        return this.stateTrees.stream()
                .filter(stateTree -> stateTree.getId().equals(this.selectedStateTreeId))
                .map(NpcStateTreeOptionPayload::getDisplayName)
                .findFirst()
                .orElse("");
    }

    /**
     * With a package selected, this picks the first tree whose last path segment equals the
     * package's entry tree, treating a blank entry tree as matching any tree. It falls back to the
     * package's first tree, then to "".
     */
    private String selectedStateTreeForAction() {
        if (!this.stateTreePackageSelected) {
            return this.selectedStateTreeId;
        }
        return this.stateTrees.stream()
                .filter(stateTree -> this.packageIdForStateTree(stateTree).equals(this.selectedStateTreePackageId))
                .filter(stateTree -> stateTree.getPackageEntryTree().isBlank()
                        || this.localStateTreeId(stateTree.getId()).equals(stateTree.getPackageEntryTree()))
                .map(NpcStateTreeOptionPayload::getId)
                .findFirst()
                .orElseGet(() -> this.stateTrees.stream()
                        .filter(stateTree -> this.packageIdForStateTree(stateTree).equals(this.selectedStateTreePackageId))
                        .map(NpcStateTreeOptionPayload::getId)
                        .findFirst()
                        .orElse(""));
    }

    /**
     * For "ns:state_trees/alpha/walk" this returns "walk". An id that does not parse is returned
     * unchanged.
     */
    private String localStateTreeId(String treeId) {
        ResourceLocation id = ResourceLocation.tryParse(treeId);
        if (id == null) {
            return treeId;
        }
        String path = id.getPath();
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Keeps the package selection while that package still exists, or else the tree selection
     * while that tree still exists. Failing both, it picks the first bound tree still listed, or
     * the first listed tree, or "". The owning package of the chosen item is expanded.
     */
    private void restoreStateTreeSelection() {
        if (this.stateTreePackageSelected && this.stateTrees.stream().anyMatch(stateTree ->
                this.packageIdForStateTree(stateTree).equals(this.selectedStateTreePackageId))) {
            this.expandedStateTreePackages.add(this.selectedStateTreePackageId);
            return;
        }
        if (!this.selectedStateTreeId.isBlank() && this.stateTrees.stream().anyMatch(stateTree ->
                stateTree.getId().equals(this.selectedStateTreeId))) {
            this.stateTreePackageSelected = false;
            this.selectedStateTreePackageId = this.stateTrees.stream()
                    .filter(stateTree -> stateTree.getId().equals(this.selectedStateTreeId))
                    .map(this::packageIdForStateTree)
                    .findFirst()
                    .orElse("");
            if (!this.selectedStateTreePackageId.isBlank()) {
                this.expandedStateTreePackages.add(this.selectedStateTreePackageId);
            }
            return;
        }
        // Bindings are searched in their stored order, so the first bound tree that still exists
        // wins over the order of the list.
        this.selectedStateTreeId = this.baselineStateTrees.stream()
                .filter(id -> this.stateTrees.stream().anyMatch(stateTree -> stateTree.getId().equals(id)))
                .findFirst()
                .orElseGet(() -> this.stateTrees.isEmpty() ? "" : this.stateTrees.getFirst().getId());
        this.stateTreePackageSelected = false;
        this.selectedStateTreePackageId = this.stateTrees.stream()
                .filter(stateTree -> stateTree.getId().equals(this.selectedStateTreeId))
                .map(this::packageIdForStateTree)
                .findFirst()
                .orElse("");
        if (!this.selectedStateTreePackageId.isBlank()) {
            this.expandedStateTreePackages.add(this.selectedStateTreePackageId);
        }
    }

    /**
     * Reads the baseline bindings, so the label reflects the server's state rather than a toggle
     * still being saved.
     */
    private String stateTreeBindingLabelKey() {
        if (this.stateTreePackageSelected) {
            boolean enabled = this.stateTrees.stream()
                    .filter(stateTree -> this.packageIdForStateTree(stateTree).equals(this.selectedStateTreePackageId))
                    .anyMatch(stateTree -> this.baselineStateTrees.contains(stateTree.getId()));
            return enabled ? "screen.dbe_npc.workspace.player.disable_package"
                    : "screen.dbe_npc.workspace.player.enable_package";
        }
        if (this.selectedStateTreeId.isBlank()) {
            return "screen.dbe_npc.workspace.player.select_state_tree";
        }
        return this.baselineStateTrees.contains(this.selectedStateTreeId)
                ? "screen.dbe_npc.workspace.player.disable_state_tree"
                : "screen.dbe_npc.workspace.player.enable_state_tree";
    }

    /**
     * False when no tree is selected, because no tree id equals "".
     */
    private boolean selectedStateTreeIsDefault() {
        return this.stateTrees.stream()
                .anyMatch(stateTree -> stateTree.getId().equals(this.selectedStateTreeId) && stateTree.isDefaultTree());
    }

    /**
     * Counts only packaged trees. With "player" and "player_2" taken, a base of "player" yields
     * "player_3", because numbering starts at 2.
     */
    private String nextStateTreePackageId(String base) {
        Set<String> existing = new LinkedHashSet<>();
        for (NpcStateTreeOptionPayload stateTree : this.stateTrees) {
            String packageId = this.packageIdForStateTree(stateTree);
            if (!packageId.isBlank()) {
                existing.add(packageId);
            }
        }
        if (!existing.contains(base)) {
            return base;
        }
        int index = 2;
        while (existing.contains(base + "_" + index)) {
            index += 1;
        }
        return base + "_" + index;
    }

    /**
     * Compares only against trees in the same package, so the same local id may still exist in
     * other packages.
     */
    private String nextStateTreeId(String packageId, String base) {
        Set<String> existing = new LinkedHashSet<>();
        for (NpcStateTreeOptionPayload stateTree : this.stateTrees) {
            if (this.packageIdForStateTree(stateTree).equals(packageId)) {
                existing.add(stateTree.getId());
            }
        }
        String candidate = this.packagedStateTreeId(packageId, base);
        if (!existing.contains(candidate)) {
            return candidate;
        }
        int index = 2;
        while (existing.contains(this.packagedStateTreeId(packageId, base + "_" + index))) {
            index += 1;
        }
        return this.packagedStateTreeId(packageId, base + "_" + index);
    }

    /**
     * Appends "_copy" to the path, so "ns:a/b" becomes "ns:a/b_copy" and then "ns:a/b_copy_2". An
     * id that does not parse just gets the suffix. It is checked against every listed tree id.
     */
    private String nextCopiedStateTreeId(String sourceId) {
        ResourceLocation source = ResourceLocation.tryParse(sourceId);
        String base = source == null
                ? sourceId + "_copy"
                : source.getNamespace() + ":" + source.getPath() + "_copy";
        Set<String> existing = this.stateTrees.stream()
                .map(NpcStateTreeOptionPayload::getId)
                .collect(Collectors.toSet());
        if (!existing.contains(base)) {
            return base;
        }
        int index = 2;
        while (existing.contains(base + "_" + index)) {
            index += 1;
        }
        return base + "_" + index;
    }

    /**
     * Builds a packaged id in the dbe_npc namespace that packageIdForStateTree maps back to
     * packageId.
     */
    private String packagedStateTreeId(String packageId, String localId) {
        return "dbe_npc:state_trees/" + packageId + "/" + localId;
    }

    /**
     * Collects the last path segment of every listed graph, whatever its namespace. For entity 7
     * with "player_7" and "player_7_2" taken, the loop advances to "player_7_3".
     */
    private String nextAnimationGraphId() {
        Set<String> used = new LinkedHashSet<>();
        for (NpcAnimationGraphListEntry graph : this.animationGraphs) {
            ResourceLocation id = ResourceLocation.tryParse(graph.getGraphId());
            if (id != null) {
                String path = id.getPath();
                used.add(path.substring(path.lastIndexOf('/') + 1));
            }
        }
        String base = "player_" + this.entityId;
        String name = base;
        for (int index = 2; used.contains(name); index++) {
            name = base + "_" + index;
        }
        return "dbe_npc:animation_graphs/" + name;
    }

    private String defaultBlueprintNameForGraph(ResourceLocation graphId) {
        // Replaces each character outside letters, digits, '_', '.' and '-' with '_', then trims
        // leading and trailing underscores. If nothing is left, the "animation_graph" fallback is
        // used.
        String safe = (graphId.getNamespace() + "_" + graphId.getPath()).replaceAll("[^A-Za-z0-9_.-]", "_").replaceAll("^_+|_+$", "");
        return "spark_anim_" + (safe.isBlank() ? "animation_graph" : safe);
    }

    /**
     * Compares against the baseline model, and is false when that model does not parse. A graph
     * model that parses, directly or as an "entity" resource location, and is not the default
     * humanoid must equal the baseline. Otherwise a blank skeleton id is accepted, or one equal to
     * the baseline model's location string.
     */
    private boolean isGraphCompatible(NpcAnimationGraphListEntry graph) {
        ModelIndex current = ModelIndex.parse(this.baselineModel);
        if (current == null) {
            return false;
        }
        String rawModel = graph.getModelIndex().trim();
        if (!rawModel.isBlank()) {
            ModelIndex target = ModelIndex.parse(rawModel);
            if (target == null) {
                ResourceLocation location = ResourceLocation.tryParse(rawModel);
                target = location == null ? null : new ModelIndex("entity", location);
            }
            if (target != null && !DefaultHumanoidModel.isDefault(target)) {
                return current.equals(target);
            }
        }
        String skeleton = graph.getSkeletonId().trim();
        return skeleton.isBlank() || current.getLocation().toString().equals(skeleton);
    }

    /**
     * Dirty when the model selection or the binding set differs from the baseline, or when the
     * name box holds an unsaved name on tab 1.
     */
    private boolean isDirty() {
        return !this.selectedModel.equals(this.baselineModel)
                || !this.selectedStateTrees.equals(this.baselineStateTrees)
                || this.isPackageNameDirty();
    }

    /**
     * Only tab 1 can be dirty this way, and only with a selection. The trimmed textbox text, or
     * the draft when the text is null, is compared with the saved package or tree name.
     */
    private boolean isPackageNameDirty() {
        if (this.activeTab != 1) {
            return false;
        }
        String currentText = this.packageNameInput.getText();
        String currentDraft = currentText == null ? this.packageNameDraft : currentText.trim();
        String savedName = this.stateTreePackageSelected
                ? this.packageDisplayName(this.selectedStateTreePackageId)
                : this.selectedStateTreeDisplayName();
        boolean hasSelection = this.stateTreePackageSelected
                ? !this.selectedStateTreePackageId.isBlank()
                : !this.selectedStateTreeId.isBlank();
        return hasSelection && !currentDraft.equals(savedName.trim());
    }

    /**
     * Copies every baseline back over its selection and resets the name box to match. The status
     * then reports the discard.
     */
    private void discardChanges() {
        this.selectedModel = this.baselineModel;
        this.selectedStateTrees.clear();
        this.selectedStateTrees.addAll(this.baselineStateTrees);
        this.selectedGraphId = this.baselineGraphId;
        this.selectedGraphBlueprint = this.baselineGraphBlueprint;
        this.syncSelectedName();
        this.status = DbeUiI18n.text("screen.dbe_npc.workspace.player.status.discarded_changes");
        this.rebuildOptions();
    }

    /**
     * Package selections get their package name from syncSelectedPackageName. A selected tree then
     * overrides that with its own display name.
     */
    private void syncSelectedName() {
        this.syncSelectedPackageName();
        if (!this.stateTreePackageSelected && !this.selectedStateTreeId.isBlank()) {
            this.setPackageNameDraft(this.selectedStateTreeDisplayName());
        }
    }

    /**
     * After a rename, the box adopts the refreshed server name only when it still holds exactly
     * the submitted text. Anything the user typed since is kept as the draft. The submitted name
     * is cleared in both cases.
     */
    private void syncSelectedNameAfterSnapshot() {
        String submittedName = this.pendingStateTreeRenameSubmittedName;
        if (submittedName.isBlank()) {
            this.syncSelectedName();
            return;
        }
        String currentText = this.packageNameInput.getText();
        String currentDraft = currentText == null ? this.packageNameDraft : currentText.trim();
        this.pendingStateTreeRenameSubmittedName = "";
        if (currentDraft.equals(submittedName)) {
            this.syncSelectedName();
        } else {
            this.packageNameDraft = currentDraft;
        }
    }

    /**
     * Resets all data, selections, pending actions, saving and the gate. activeTab, the request
     * counters, loading and entityId are left for the caller to manage.
     */
    private void clearData() {
        this.models = List.of();
        this.stateTrees = List.of();
        this.animationGraphs = List.of();
        this.graphListLoading = false;
        this.pendingGraphListRequestId = -1L;
        this.pendingStateTreeRenameRequestId = -1L;
        this.pendingStateTreeRenameSubmittedName = "";
        this.baselineModel = "";
        this.selectedModel = "";
        this.baselineStateTrees.clear();
        this.selectedStateTrees.clear();
        this.expandedStateTreePackages.clear();
        this.baselineGraphId = "";
        this.baselineGraphBlueprint = "";
        this.selectedGraphId = "";
        this.selectedGraphBlueprint = "";
        this.selectedStateTreeId = "";
        this.selectedStateTreePackageId = "";
        this.stateTreePackageSelected = false;
        this.pendingGraphAction = "";
        this.pendingCreatedGraphId = "";
        this.pendingGraphSelectionBlueprint = "";
        this.packageNameDraft = "";
        this.packageNameInput.setText("");
        this.saving = false;
        this.operationGate.clear();
        this.refreshAfterStateTreeBindingSave = false;
    }

    /**
     * The hint line drawn under the tabs. Any tab number other than 0 or 1 shows the animation
     * graph hint.
     */
    private String header() {
        return switch (this.activeTab) {
            case 0 -> DbeUiI18n.text("screen.dbe_npc.workspace.player.tab_hint.model");
            case 1 -> DbeUiI18n.text("screen.dbe_npc.workspace.player.tab_hint.state_tree");
            default -> DbeUiI18n.text("screen.dbe_npc.workspace.player.tab_hint.animation_graph");
        };
    }

    /**
     * Summaries read the baseline values, so they show what the server confirmed rather than
     * pending choices.
     */
    private String summary() {
        return switch (this.activeTab) {
            case 0 -> DbeUiI18n.text("screen.dbe_npc.workspace.player.summary.model", this.baselineModel);
            case 1 -> DbeUiI18n.text("screen.dbe_npc.workspace.player.summary.state_tree",
                    this.stateTrees.size(), this.baselineStateTrees.size());
            default -> DbeUiI18n.text("screen.dbe_npc.workspace.player.summary.animation_graph",
                    this.baselineGraphId.isBlank()
                            ? DbeUiI18n.text("screen.dbe_npc.workspace.common.unbound")
                            : this.baselineGraphId);
        };
    }

    /**
     * Returns text that fits within width as it is. Otherwise characters are dropped from the end
     * until the rest fits in width minus the width of "...", and "..." is appended. The text can
     * shrink to just "..." when width is very small.
     */
    private static String clipText(UIContext context, String text, int width) {
        if (context.batcher.getFont().getWidth(text) <= width) {
            return text;
        }
        String suffix = "...";
        int available = Math.max(0, width - context.batcher.getFont().getWidth(suffix));
        int end = text.length();
        while (end > 0 && context.batcher.getFont().getWidth(text.substring(0, end)) > available) {
            end -= 1;
        }
        return text.substring(0, end) + suffix;
    }
}
