package cn.velvatec.npc.mixin.client;

import cn.velvatec.blueprint.client.BlueprintEditorClient;
import cn.velvatec.blueprint.client.MgmcBlueprintEditorEntry;
import cn.velvatec.blueprint.client.MgmcBlueprintEditorSession;
import cn.velvatec.blueprint.client.SparkAnimationGraphAssetSidebar;
import cn.velvatec.blueprint.client.SparkAnimationGraphBlueprintEditorEntry;
import cn.velvatec.blueprint.client.SparkAnimationGraphBlueprintEditorSession;
import cn.velvatec.blueprint.client.action.ActionNotifyGraphDraftOwner;
import cn.velvatec.blueprint.client.action.ActionNotifyGraphEditorSession;
import cn.velvatec.blueprint.client.mgmc.MgmcInputChoicePopup;
import cn.velvatec.blueprint.client.notification.NotificationLibraryGraphEditorSession;
import cn.velvatec.blueprint.client.state_tree.bridge.StateTreeMgmcEventEntryPorts;
import cn.velvatec.blueprint.client.state_tree.bridge.StateTreeSubGraphBlueprintSidebar;
import cn.velvatec.blueprint.client.state_tree.bridge.StateTreeSubGraphEditorSession;
import cn.velvatec.blueprint.client.state_tree.bridge.StateTreeSubGraphSessionInfo;
import cn.velvatec.blueprint.mgmc.menu.bridge.MgmcBlueprintMenuAccess;
import cn.velvatec.blueprint.mgmc.menu.bridge.MgmcBlueprintMenuContext;
import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphReference;
import cn.velvatec.blueprint.subgraph.transform.StateTreeMgmcSubGraphWrapper;
import cn.velvatec.npc.DbeNpc;
import cn.velvatec.npc.client.gui.screen.StateTreeEditorScreen;
import cn.velvatec.npc.client.gui.screen.animation_editor.AnimationEditorScreen;
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload;
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeSubGraphPayload;
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintRenamePayload;
import cn.velvatec.npc.network.editor.state_tree.StateTreeBlueprintWritePayload;
import cn.velvatec.state_tree.authoring.StateTreeBlueprintEventExtractor;
import cn.velvatec.state_tree.authoring.StateTreeEditorVariable;
import cn.velvatec.storage.animation_graph.AnimationGraphFileStore;
import cn.velvatec.storage.state_tree.StateTreeStorageService;
import cn.velvatec.tag.client.GameplayTagSidebar;
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet;
import cn.tallenia.spark_core.animation.model.ModelIndex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState;
import ltd.opens.mg.mc.client.gui.components.GuiNode;
import ltd.opens.mg.mc.client.gui.screens.BlueprintHelpScreen;
import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Declared abstract so the Invoker methods below need no body; Mixin supplies them and merges the
 * unique fields and handlers into BlueprintScreen.
 */
@Mixin(value = BlueprintScreen.class, remap = false)
public abstract class MgmcBlueprintScreenMixin {

    /**
     * Key for every session registry lookup (state tree, sub-graph, action notify, notification
     * library, animation) and for the menu context set on input.
     */
    @Shadow(remap = false) @Final private String blueprintName;
    /**
     * Live editor model: nodes, connections, selection, viewport, menu flags and the dirty flag
     * that the handlers read and write directly.
     */
    @Shadow(remap = false) @Final private BlueprintState state;
    /**
     * Screen that close and back actions return to; dbeNpc$stateTreeEditorParent walks this chain
     * upward through nested BlueprintScreens to find the state-tree editor.
     */
    @Shadow(remap = false) @Final private Screen parent;

    /**
     * Node id of the last left click on an openable node; it is reset to empty after each open so
     * that a third quick click does not open the target again.
     */
    @Unique private String dbeNpc$lastSparkOpenClickNodeId = "";
    /**
     * Time of that click from System.currentTimeMillis; a second click on the same node within 350
     * ms counts as a double click.
     */
    @Unique private long dbeNpc$lastSparkOpenClickTimeMs = 0L;
    /**
     * Null unless SparkAnimationGraphAssetSidebar.create returned an instance on the last load;
     * many branches treat a non-null value as "animation sidebar active".
     */
    @Unique private SparkAnimationGraphAssetSidebar dbeNpc$sparkAnimationSidebar;
    /**
     * Copy of a multi-selection taken at the head of mouseClicked when the click lands on an
     * already selected animation node; the tail handler uses it once and then clears it.
     */
    @Unique private List<GuiNode> dbeNpc$sparkAnimationSelectionBeforeNodeClick = List.of();
    /**
     * Set after each load when a sidebar exists; the render head handler tries every frame until
     * the view has been centred or there is nothing to centre.
     */
    @Unique private boolean dbeNpc$sparkAnimationCenterViewPending;
    /**
     * Remaining frames to wait for real node sizes before centring with default sizes; it is reset
     * to 8 on each load and counted down only while some node still reports a size of 1 or less.
     */
    @Unique private int dbeNpc$sparkAnimationCenterViewWaitFrames;
    /**
     * When true the unsaved-leave overlay is modal: clicks and keys are swallowed, and onClose is
     * cancelled until the user picks save, discard or continue.
     */
    @Unique private boolean dbeNpc$sparkAnimationUnsavedLeaveOpen;
    /**
     * True from the save request until its callback, so repeated clicks, Esc and onClose cannot
     * start a second save or leave halfway.
     */
    @Unique private boolean dbeNpc$sparkAnimationSavingAndLeaving;
    /**
     * Open flag of the one-item "create sub-graph" popup; while it is set, render forces the stock
     * node menu off.
     */
    @Unique private boolean dbeNpc$stateTreeSubGraphMenuOpen;
    /**
     * Popup anchor in screen pixels, truncated from the right-click position; the popup's hit box
     * is 120 by 22 pixels from here.
     */
    @Unique private int dbeNpc$stateTreeSubGraphMenuX;
    @Unique private int dbeNpc$stateTreeSubGraphMenuY;
    /**
     * Trimmed node ids present just before a state-tree paste; only nodes outside this set count
     * as pasted.
     */
    @Unique private Set<String> dbeNpc$stateTreeSubGraphPrePasteNodeIds = Set.of();
    /**
     * True only between a paste key at the head of keyPressed and its tail handler; any other key
     * or any failed capture clears it, so stale snapshots are never used.
     */
    @Unique private boolean dbeNpc$stateTreeSubGraphPasteBaselineReady;
    /**
     * Same snapshot as above for animation sessions, used to find newly pasted sparkcore:sub_graph
     * nodes.
     */
    @Unique private Set<String> dbeNpc$sparkAnimationSubGraphPrePasteNodeIds = Set.of();
    @Unique private boolean dbeNpc$sparkAnimationSubGraphPasteBaselineReady;
    /**
     * Sub-graph top-bar layout, right-aligned with an 8 px margin: the row is 20+20+40+70+50 plus
     * four 3 px gaps = 212 px wide, so on a 480 px wide screen help, settings, auto_layout,
     * reset_view and save start at x 260, 283, 306, 349 and 422.
     */
    @Unique private static final int DBE_NPC_SUBGRAPH_SAVE_BUTTON_WIDTH = 50;
    @Unique private static final int DBE_NPC_SUBGRAPH_TOP_BUTTON_Y = 3;
    @Unique private static final int DBE_NPC_SUBGRAPH_TOP_BUTTON_HEIGHT = 20;
    @Unique private static final int DBE_NPC_SUBGRAPH_TOP_BUTTON_GAP = 3;
    @Unique private static final int DBE_NPC_SUBGRAPH_HELP_BUTTON_WIDTH = 20;
    @Unique private static final int DBE_NPC_SUBGRAPH_SETTINGS_BUTTON_WIDTH = 20;
    @Unique private static final int DBE_NPC_SUBGRAPH_RESET_VIEW_BUTTON_WIDTH = 70;
    @Unique private static final int DBE_NPC_SUBGRAPH_AUTO_LAYOUT_BUTTON_WIDTH = 40;
    /**
     * Lower edge of the top bar; clicks between the top button y and this are treated as top-bar
     * clicks, and view centring uses the space below it.
     */
    @Unique private static final int DBE_NPC_SUBGRAPH_TOP_BAR_BOTTOM = 26;
    /**
     * Left edge of the animation status text in the top bar; its right limit comes from the button
     * being drawn.
     */
    @Unique private static final int DBE_NPC_SPARK_ANIMATION_TOP_STATUS_LEFT = 80;
    @Unique private static final int DBE_NPC_SPARK_ANIMATION_TOP_STATUS_Y = 9;
    @Unique private static final int DBE_NPC_SPARK_ANIMATION_STATS_Y = 32;
    /**
     * Up to 8 frames are spent waiting for measured node sizes before the default box is used for
     * centring.
     */
    @Unique private static final int DBE_NPC_SPARK_ANIMATION_CENTER_WAIT_FRAMES = 8;
    /**
     * 只用于“还没有可用节点尺寸”时的极端兜底。正常初始居中应使用 renderer 计算出的真实节点尺寸。
     */
    @Unique private static final float DBE_NPC_SPARK_ANIMATION_DEFAULT_NODE_WIDTH = 160.0F;
    /**
     * Height used with the default width above for nodes whose measured height is still 1 or less.
     */
    @Unique private static final float DBE_NPC_SPARK_ANIMATION_DEFAULT_NODE_HEIGHT = 72.0F;
    /**
     * Order gives left-to-right placement; x positions and total row width are both computed by
     * walking this array, so reordering moves the buttons without other changes.
     */
    @Unique private static final String[] DBE_NPC_SUBGRAPH_TOP_BUTTON_ORDER = {"help", "settings", "auto_layout", "reset_view", "save"};

    /**
     * Calls the screen's own private renderCustomButton; the render redirect uses it for every
     * button it does not replace, so those draw as before.
     */
    @Invoker("renderCustomButton")
    protected abstract void dbeNpc$callRenderCustomButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y, int width, int height, Component label, String action);

    /**
     * Calls the private saveBlueprint, which still passes through the head injector below, so the
     * session routing there applies to toolbar saves as well.
     */
    @Invoker("saveBlueprint")
    protected abstract void dbeNpc$callSaveBlueprint();

    /**
     * Reloads the canvas from JSON; it is used after binding normalization rewrote the parent
     * graph, and it fires the load tail handler again (sidebar rebuilt, ports reapplied).
     */
    @Invoker("loadFromNetwork")
    protected abstract void dbeNpc$callLoadFromNetwork(String blueprintJson, long version);

    /**
     * Sends a save to the session that owns this blueprint, checked in order: notification
     * library, action-notify draft, state-tree sub-graph, animation sidebar. Each of the first
     * three always cancels the stock save; the sidebar cancels it only when saveFromMgmcButton
     * reports it handled the save, otherwise the stock save runs.
     */
    @Inject(method = "saveBlueprint", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$saveSparkAnimationGraphThroughSidecar(CallbackInfo ci) {
        // Runs before any branch, so pending variable edits in the sub-graph sidebar reach the
        // state-tree editor even when the stock save is what runs.
        dbeNpc$commitStateTreeVariableDrafts();
        if (NotificationLibraryGraphEditorSession.isSession(blueprintName)) {
            String json = dbeNpc$serializeCurrentBlueprint();
            // A blank string means reflective serialization failed, so the save counts as failed
            // without calling the session.
            boolean saved = !json.isBlank() && NotificationLibraryGraphEditorSession.save(blueprintName, json);
            state.showNotification(saved ? "通知库已保存" : "通知库保存失败");
            if (saved) {
                state.isDirty = false;
            }
            ci.cancel();
            return;
        }
        if (ActionNotifyGraphEditorSession.isSession(blueprintName)) {
            String json = dbeNpc$serializeCurrentBlueprint();
            // The draft owner is passed only when the parent screen implements
            // ActionNotifyGraphDraftOwner; otherwise the session receives null.
            ActionNotifyGraphDraftOwner draftOwner = parent instanceof ActionNotifyGraphDraftOwner actionNotifyDraftOwner
                    ? actionNotifyDraftOwner
                    : null;
            boolean saved = !json.isBlank() && ActionNotifyGraphEditorSession.save(blueprintName, json, draftOwner);
            state.showNotification(saved ? "已保存通知子图草稿" : "通知子图草稿保存失败");
            if (saved) {
                state.isDirty = false;
            }
            ci.cancel();
            return;
        }
        // Sub-graph saves go through the state-tree editor's draft confirmation, not the stock
        // network save; the dirty flag is left for that flow.
        if (dbeNpc$isStateTreeSubGraphBlueprintSession()) {
            dbeNpc$saveStateTreeSubGraphBlueprintNow();
            ci.cancel();
            return;
        }
        // If the sidebar returns false, the stock save runs and onSaveResult later tells the
        // sidebar about success.
        if (dbeNpc$sparkAnimationSidebar != null && dbeNpc$sparkAnimationSidebar.saveFromMgmcButton()) {
            state.isDirty = false;
            ci.cancel();
        }
    }

    /**
     * Runs after init because init can put focus on a widget; clearing it for animation sessions
     * lets keys reach the screen's keyPressed handlers.
     */
    @Inject(method = "init", at = @At("TAIL"), remap = false)
    private void dbeNpc$resetSparkAnimationInputStateOnInit(CallbackInfo ci) {
        if (dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            dbeNpc$resetSparkAnimationInputStateForKeyboard();
        }
    }

    /**
     * Runs after every load, including the reloads triggered from this class, so per-load state is
     * rebuilt each time: sidebar, pending centring, input reset, sub-graph sidebar and event entry
     * ports.
     */
    @Inject(method = "loadFromNetwork", at = @At("TAIL"), remap = false)
    private void dbeNpc$applyEventEntryPortsAfterLoad(String blueprintJson, long version, CallbackInfo ci) {
        // Called for every blueprint, not only animation ones; a null result keeps every
        // sidebar-dependent branch off for this load.
        dbeNpc$sparkAnimationSidebar = SparkAnimationGraphAssetSidebar.create((Screen) (Object) this, state, blueprintName, blueprintJson);
        if (dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            DbeNpc.LOGGER.debug(
                    "mgmc.animation_load_trace blueprint={} jsonLength={} sidebar={} nodes={} connections={}",
                    blueprintName,
                    blueprintJson == null ? 0 : blueprintJson.length(),
                    dbeNpc$sparkAnimationSidebar != null,
                    state.nodes.size(),
                    state.connections.size()
            );
        }
        // Centring is armed only when a sidebar exists, and the frame budget is reset so a reload
        // waits again for node sizes.
        dbeNpc$sparkAnimationCenterViewPending = dbeNpc$sparkAnimationSidebar != null;
        dbeNpc$sparkAnimationCenterViewWaitFrames = DBE_NPC_SPARK_ANIMATION_CENTER_WAIT_FRAMES;
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$resetSparkAnimationInputStateForKeyboard();
        }
        // The load replaced the nodes, so event entry ports removed for serialization or not yet
        // applied are put back on the new state.
        StateTreeSubGraphBlueprintSidebar.refresh(blueprintName);
        StateTreeMgmcEventEntryPorts.reapply(blueprintName, state);
    }

    /**
     * Closes the overlay, the create menu and any input choice popup, then clears focus now and
     * again on the next client task. The deferred call checks that this screen is still the
     * current one so it never clears focus on a screen opened in between.
     */
    @Unique
    private void dbeNpc$resetSparkAnimationInputStateForKeyboard() {
        dbeNpc$sparkAnimationUnsavedLeaveOpen = false;
        dbeNpc$sparkAnimationSavingAndLeaving = false;
        dbeNpc$stateTreeSubGraphMenuOpen = false;
        MgmcInputChoicePopup.close();
        Screen self = (Screen) (Object) this;
        self.setFocused(null);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (minecraft.screen == self) {
                self.setFocused(null);
            }
        });
    }

    /**
     * After a successful stock save, the sidebar is told so it can commit its own files, and
     * state-tree sessions re-capture their draft so the parent editor matches the saved graph.
     * Failures change nothing here.
     */
    @Inject(method = "onSaveResult", at = @At("TAIL"), remap = false)
    private void dbeNpc$saveStateTreeAfterBlueprintSave(boolean success, String message, long version, CallbackInfo ci) {
        if (success && dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.onBlueprintSaveConfirmed();
        }
        if (success && dbeNpc$isStateTreeBlueprintSession()) {
            dbeNpc$captureStateTreeBlueprintDraft();
        }
    }

    /**
     * The five head injectors on onClose each act only for their session kind; any one that
     * cancels keeps the stock close from running. For state-tree sessions, variables and the draft
     * are committed before the session is forgotten and the parent is shown.
     */
    @Inject(method = "onClose", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$returnStateTreeBlueprintToParent(CallbackInfo ci) {
        if (!dbeNpc$isStateTreeBlueprintSession()) {
            return;
        }
        ci.cancel();
        dbeNpc$commitStateTreeVariableDrafts();
        dbeNpc$captureStateTreeBlueprintDraft();
        dbeNpc$returnToParent();
    }

    /**
     * Action-notify sub-graph close: never closes without a parent; a clean graph closes its
     * session without saving; a dirty graph is saved as a draft and closed, and if that fails the
     * user stays on this screen.
     */
    @Inject(method = "onClose", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$returnActionNotifyGraphToParent(CallbackInfo ci) {
        if (!ActionNotifyGraphEditorSession.isSession(blueprintName)) {
            return;
        }
        ci.cancel();
        // With no parent there is nowhere to return to, so the content stays on screen and a
        // notice is shown.
        if (parent == null) {
            state.showNotification("通知子图返回失败，编辑内容仍保留在当前界面");
            return;
        }
        if (!state.isDirty) {
            ActionNotifyGraphEditorSession.closeWithoutSave(blueprintName);
            Minecraft.getInstance().setScreen(parent);
            return;
        }
        String json = dbeNpc$serializeCurrentBlueprint();
        ActionNotifyGraphDraftOwner draftOwner = parent instanceof ActionNotifyGraphDraftOwner actionNotifyDraftOwner
                ? actionNotifyDraftOwner
                : null;
        boolean drafted = !json.isBlank()
                && ActionNotifyGraphEditorSession.saveAndClose(blueprintName, json, draftOwner);
        if (!drafted) {
            state.showNotification("通知子图草稿保存失败，未离开当前界面");
            return;
        }
        state.isDirty = false;
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * The notification library session decides how to close (it gets this screen, the parent and
     * the dirty flag); only a refusal or a failed serialization leaves a notice here.
     */
    @Inject(method = "onClose", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$returnNotificationLibraryGraphToParent(CallbackInfo ci) {
        if (!NotificationLibraryGraphEditorSession.isSession(blueprintName)) {
            return;
        }
        ci.cancel();
        String json = dbeNpc$serializeCurrentBlueprint();
        boolean handled = !json.isBlank()
                && NotificationLibraryGraphEditorSession.requestClose(
                (Screen) (Object) this,
                parent,
                blueprintName,
                json,
                state.isDirty
        );
        if (!handled) {
            state.showNotification("通知库返回失败，编辑内容仍保留在当前界面");
        }
    }

    /**
     * A sidebar that hides the save button marks an animation sub-graph view; such views save
     * nothing here and go straight back to the parent after capturing the draft.
     */
    @Inject(method = "onClose", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$returnSparkAnimationSubGraphToParent(CallbackInfo ci) {
        if (dbeNpc$sparkAnimationSidebar != null && dbeNpc$sparkAnimationSidebar.shouldHideMgmcSaveButton()) {
            ci.cancel();
            dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
            Minecraft.getInstance().setScreen(dbeNpc$redirectSparkAnimationGraphBlueprintSelection(parent));
        }
    }

    /**
     * Opens the modal unsaved-leave overlay instead of closing when the main animation graph has
     * unsaved changes. With the overlay already open, the close is swallowed; with no changes, the
     * stock close goes ahead and reaches the setScreen redirects below.
     */
    @Inject(method = "onClose", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$showSparkAnimationUnsavedLeaveOverlay(CallbackInfo ci) {
        if (dbeNpc$sparkAnimationSidebar == null || dbeNpc$sparkAnimationSidebar.shouldHideMgmcSaveButton()) {
            return;
        }
        if (dbeNpc$sparkAnimationUnsavedLeaveOpen) {
            ci.cancel();
            return;
        }
        if (!dbeNpc$sparkAnimationSidebar.hasUnsavedChanges(state.isDirty)) {
            return;
        }
        dbeNpc$sparkAnimationUnsavedLeaveOpen = true;
        dbeNpc$sparkAnimationSavingAndLeaving = false;
        ci.cancel();
    }

    /**
     * Changes the stock close's setScreen call for animation sessions. An input modal, or any
     * screen whose class name contains "confirm", is shown unchanged so the stock prompt still
     * appears; any other target first captures the draft and rolls back temporary files, and a
     * blueprint selection target is replaced with the parent.
     */
    @Redirect(
            method = "onClose",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;setScreen(Lnet/minecraft/client/gui/screens/Screen;)V"),
            remap = false,
            require = 0
    )
    private void dbeNpc$returnSparkAnimationGraphCloseToParent(Minecraft minecraft, Screen nextScreen) {
        if (dbeNpc$sparkAnimationSidebar != null && dbeNpc$isCloseIntermediateScreen(nextScreen)) {
            minecraft.setScreen(nextScreen);
            return;
        }
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
            dbeNpc$sparkAnimationSidebar.rollbackTemporaryFilesBeforeLeavingMain();
        }
        minecraft.setScreen(dbeNpc$redirectSparkAnimationGraphBlueprintSelection(nextScreen));
    }

    /**
     * Same redirect for the lambda body inside onClose that also calls setScreen; no
     * intermediate-screen check is needed there, so the draft is captured and temporary files are
     * rolled back whenever a sidebar exists.
     */
    @Redirect(
            method = "lambda$onClose$1",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;setScreen(Lnet/minecraft/client/gui/screens/Screen;)V"),
            remap = false,
            require = 0
    )
    private void dbeNpc$returnSparkAnimationGraphConfirmCloseToParent(Minecraft minecraft, Screen nextScreen) {
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
            dbeNpc$sparkAnimationSidebar.rollbackTemporaryFilesBeforeLeavingMain();
        }
        minecraft.setScreen(dbeNpc$redirectSparkAnimationGraphBlueprintSelection(nextScreen));
    }

    /**
     * Called once for each toolbar button drawn by render. The animation status text is drawn from
     * here (using the button's x as its right limit), then the save button is hidden for main
     * state-tree, action-notify and animation sub-graph sessions; it is relabelled for main
     * animation graphs; sub-graph sessions get their own right-aligned layout. All other buttons
     * draw unchanged.
     */
    @Redirect(
            method = "render",
            at = @At(value = "INVOKE", target = "Lltd/opens/mg/mc/client/gui/screens/BlueprintScreen;renderCustomButton(Lnet/minecraft/client/gui/GuiGraphics;IIIIIILnet/minecraft/network/chat/Component;Ljava/lang/String;)V"),
            remap = false,
            require = 0
    )
    private void dbeNpc$hideStateTreeBlueprintSaveButton(BlueprintScreen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y, int width, int height, Component label, String action) {
        if (dbeNpc$sparkAnimationSidebar != null && !dbeNpc$sparkAnimationSidebar.shouldHideMgmcSaveButton()) {
            dbeNpc$renderSparkAnimationTopStatusInTopLayer(guiGraphics, x, y, height);
        }
        // Main state-tree blueprints have no save button because their edits go back to the parent
        // editor as drafts; sub-graph sessions keep it.
        if (dbeNpc$isStateTreeBlueprintSession() && !dbeNpc$isStateTreeSubGraphBlueprintSession() && "save".equals(action)) {
            return;
        }
        if (ActionNotifyGraphEditorSession.isSession(blueprintName) && "save".equals(action)) {
            return;
        }
        if (dbeNpc$sparkAnimationSidebar != null && "save".equals(action) && dbeNpc$sparkAnimationSidebar.shouldHideMgmcSaveButton()) {
            return;
        }
        if (dbeNpc$sparkAnimationSidebar != null && "save".equals(action) && !dbeNpc$sparkAnimationSidebar.shouldHideMgmcSaveButton()) {
            dbeNpc$renderStateTreeStyleTopButton(
                    guiGraphics,
                    mouseX,
                    mouseY,
                    x,
                    y,
                    width,
                    height,
                    Component.literal(dbeNpc$sparkAnimationSidebar.mgmcSaveButtonLabel(state.isDirty))
            );
            return;
        }
        // For sub-graph sessions the incoming x and y are ignored and the button is placed from
        // the fixed row order, which is the same geometry the sub-graph click handler tests
        // against.
        if (dbeNpc$isStateTreeSubGraphBlueprintSession() && dbeNpc$isSubGraphTopButtonAction(action)) {
            dbeNpc$renderSubGraphTopButton(guiGraphics, mouseX, mouseY, dbeNpc$subGraphTopButtonX(action), dbeNpc$subGraphTopButtonWidth(action), label, action);
            return;
        }
        dbeNpc$callRenderCustomButton(guiGraphics, mouseX, mouseY, x, y, width, height, label, action);
    }

    /**
     * Draws only for toolbar buttons in the top band (y at most 26 and not fully above the
     * screen). The width is limited by the button passed in: for a button at x 300 the text may
     * use 300-80-8 = 212 px, and if 12 px or less remain nothing is drawn.
     */
    @Unique
    private void dbeNpc$renderSparkAnimationTopStatusInTopLayer(GuiGraphics guiGraphics, int rightBound, int y, int height) {
        if (dbeNpc$sparkAnimationSidebar == null || dbeNpc$sparkAnimationSidebar.shouldHideMgmcSaveButton()) {
            return;
        }
        if (y > DBE_NPC_SUBGRAPH_TOP_BAR_BOTTOM || y + height < 0) {
            return;
        }
        String status = dbeNpc$sparkAnimationSidebar.topBarStatusLabel();
        if (status == null || status.isBlank()) {
            return;
        }
        int x = DBE_NPC_SPARK_ANIMATION_TOP_STATUS_LEFT;
        int maxWidth = rightBound - x - 8;
        if (maxWidth <= 12) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        String text = dbeNpc$fitTopBarText(status, maxWidth);
        guiGraphics.drawString(minecraft.font, text, x, DBE_NPC_SPARK_ANIMATION_TOP_STATUS_Y, 0xFFE6E6E6, false);
    }

    /**
     * Flat button: fully transparent fill and no border unless hovered; the label is centred
     * horizontally and placed 6 px below the top.
     */
    @Unique
    private void dbeNpc$renderStateTreeStyleTopButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y, int width, int height, Component label) {
        boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        guiGraphics.fill(x, y, x + width, y + height, hovered ? 0xFF3B3B3D : 0x00121212);
        if (hovered) {
            dbeNpc$drawBorder(guiGraphics, x, y, width, height, 0xFF4A4A4A);
        }
        Minecraft minecraft = Minecraft.getInstance();
        String text = label.getString();
        guiGraphics.drawString(minecraft.font, text, x + width / 2 - minecraft.font.width(text) / 2, y + 6, 0xFFE6E6E6, false);
    }

    /**
     * Four 1 px strips inside the given box (top, bottom, left, right); the corners are drawn
     * twice, which is harmless for opaque colours.
     */
    @Unique
    private void dbeNpc$drawBorder(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
        guiGraphics.fill(x, y, x + width, y + 1, color);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, color);
        guiGraphics.fill(x, y, x + 1, y + height, color);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Returns the text unchanged if it fits, otherwise the longest prefix that fits in the width
     * left after "..." and then the ellipsis. That body width is clamped to at least 1 px, so a
     * very narrow limit still gives a stub plus "...", which can overflow it.
     */
    @Unique
    private String dbeNpc$fitTopBarText(String text, int maxWidth) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int bodyWidth = Math.max(1, maxWidth - minecraft.font.width(ellipsis));
        return minecraft.font.plainSubstrByWidth(text, bodyWidth) + ellipsis;
    }

    /**
     * Runs first for mouse clicks so the overlay, when open, consumes every click before any other
     * handler sees it.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$handleSparkAnimationUnsavedLeaveClick(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (dbeNpc$handleSparkAnimationUnsavedLeaveClick(mouseX, mouseY, button)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Returns false only when the overlay is closed. Right or middle clicks, clicks during a save,
     * and left clicks outside the three buttons are all consumed with no effect.
     */
    @Unique
    private boolean dbeNpc$handleSparkAnimationUnsavedLeaveClick(double mouseX, double mouseY, int button) {
        if (!dbeNpc$sparkAnimationUnsavedLeaveOpen) {
            return false;
        }
        if (button != 0 || dbeNpc$sparkAnimationSavingAndLeaving) {
            return true;
        }
        String action = dbeNpc$sparkAnimationUnsavedLeaveButtonAt(mouseX, mouseY);
        if ("save".equals(action)) {
            dbeNpc$saveSparkAnimationAndLeave();
        } else if ("discard".equals(action)) {
            dbeNpc$leaveSparkAnimationWithoutSaving();
        } else if ("continue".equals(action)) {
            dbeNpc$sparkAnimationUnsavedLeaveOpen = false;
            dbeNpc$sparkAnimationSavingAndLeaving = false;
        }
        return true;
    }

    /**
     * Must match the geometry in the overlay renderer: a 392x126 panel centred on screen, three
     * 112x20 buttons with 8 px gaps at panel top + 78. On a 480x270 screen the panel is at
     * (44,72), the buttons at y 150..170, and save, discard and continue span x 64..176, 184..296
     * and 304..416.
     */
    @Unique
    private String dbeNpc$sparkAnimationUnsavedLeaveButtonAt(double mouseX, double mouseY) {
        int panelWidth = 392;
        int panelHeight = 126;
        int buttonWidth = 112;
        int buttonGap = 8;
        int panelX = (dbeNpc$screenWidth() - panelWidth) / 2;
        int panelY = (dbeNpc$screenHeight() - panelHeight) / 2;
        int buttonY = panelY + 78;
        int startX = panelX + (panelWidth - buttonWidth * 3 - buttonGap * 2) / 2;
        if (mouseY < buttonY || mouseY > buttonY + 20) {
            return null;
        }
        if (mouseX >= startX && mouseX <= startX + buttonWidth) {
            return "save";
        }
        if (mouseX >= startX + buttonWidth + buttonGap && mouseX <= startX + buttonWidth * 2 + buttonGap) {
            return "discard";
        }
        if (mouseX >= startX + (buttonWidth + buttonGap) * 2 && mouseX <= startX + buttonWidth * 3 + buttonGap * 2) {
            return "continue";
        }
        return null;
    }

    /**
     * Sets the saving flag before asking the sidebar to save, so the overlay shows its saving
     * state and blocks input until the callback runs. If the sidebar refuses the request, the
     * failure path runs at once and reopens the choice.
     */
    @Unique
    private void dbeNpc$saveSparkAnimationAndLeave() {
        if (dbeNpc$sparkAnimationSidebar == null || dbeNpc$sparkAnimationSavingAndLeaving) {
            return;
        }
        dbeNpc$sparkAnimationSavingAndLeaving = true;
        boolean requested = dbeNpc$sparkAnimationSidebar.saveFromMgmcButtonWithResult(success ->
                dbeNpc$finishSparkAnimationSaveAndLeave(Boolean.TRUE.equals(success)));
        if (!requested) {
            dbeNpc$finishSparkAnimationSaveAndLeave(false);
        }
    }

    /**
     * Always clears the saving flag. On failure the overlay stays open with a notice so the user
     * can choose again; on success the dirty flag is cleared and the draft captured before leaving
     * to the parent.
     */
    @Unique
    private void dbeNpc$finishSparkAnimationSaveAndLeave(boolean success) {
        dbeNpc$sparkAnimationSavingAndLeaving = false;
        if (!success) {
            dbeNpc$sparkAnimationUnsavedLeaveOpen = true;
            state.showNotification("保存失败");
            return;
        }
        state.isDirty = false;
        dbeNpc$sparkAnimationUnsavedLeaveOpen = false;
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
        }
        Minecraft.getInstance().setScreen(dbeNpc$redirectSparkAnimationGraphBlueprintSelection(parent));
    }

    /**
     * Leaves without capturing the draft; temporary files are rolled back so unsaved work is not
     * kept.
     */
    @Unique
    private void dbeNpc$leaveSparkAnimationWithoutSaving() {
        dbeNpc$sparkAnimationUnsavedLeaveOpen = false;
        dbeNpc$sparkAnimationSavingAndLeaving = false;
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.rollbackTemporaryFilesBeforeLeavingMain();
        }
        Minecraft.getInstance().setScreen(dbeNpc$redirectSparkAnimationGraphBlueprintSelection(parent));
    }

    /**
     * Handles left clicks in the sub-graph top bar. The menu context is updated for every click
     * before the session check; save is tested first, then the back button at x 5..45, then the
     * row buttons, and any other left click in the band is consumed so the stock toolbar under it
     * cannot act.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$handleStateTreeSubGraphTopRightSaveClick(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        MgmcBlueprintMenuContext.setActiveBlueprintName(blueprintName);
        if (!dbeNpc$isStateTreeSubGraphBlueprintSession() || button != 0) {
            return;
        }
        if (dbeNpc$isInSubGraphTopButton(mouseX, mouseY, "save")) {
            dbeNpc$saveStateTreeSubGraphBlueprintNow();
            cir.setReturnValue(true);
            return;
        }
        if (mouseY < DBE_NPC_SUBGRAPH_TOP_BUTTON_Y || mouseY > DBE_NPC_SUBGRAPH_TOP_BAR_BOTTOM) {
            return;
        }
        if (dbeNpc$isInTopButton(mouseX, mouseY, 5, 40)) {
            ((BlueprintScreen) (Object) this).onClose();
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$isInSubGraphTopButton(mouseX, mouseY, "help")) {
            Minecraft.getInstance().setScreen(new BlueprintHelpScreen((Screen) (Object) this));
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$isInSubGraphTopButton(mouseX, mouseY, "settings")) {
            state.showSettings = !state.showSettings;
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$isInSubGraphTopButton(mouseX, mouseY, "auto_layout")) {
            // Auto layout and reset view are not run here; a long press is armed on the state
            // (target, progress 0, mouse down) like the stock toolbar's hold-to-confirm buttons.
            dbeNpc$beginTopButtonLongPress("auto_layout");
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$isInSubGraphTopButton(mouseX, mouseY, "reset_view")) {
            dbeNpc$beginTopButtonLongPress("reset_view");
            cir.setReturnValue(true);
            return;
        }
        cir.setReturnValue(true);
    }

    /**
     * Back button for animation sub-graph views: the draft is captured and the parent shown,
     * skipping the stock close path. Clicks elsewhere in the band fall through.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$handleSparkAnimationSubGraphTopLeftReturn(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (dbeNpc$sparkAnimationSidebar == null || !dbeNpc$sparkAnimationSidebar.shouldHideMgmcSaveButton() || button != 0) {
            return;
        }
        if (mouseY < DBE_NPC_SUBGRAPH_TOP_BUTTON_Y || mouseY > DBE_NPC_SUBGRAPH_TOP_BAR_BOTTOM) {
            return;
        }
        if (dbeNpc$isInTopButton(mouseX, mouseY, 5, 40)) {
            dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
            Minecraft.getInstance().setScreen(dbeNpc$redirectSparkAnimationGraphBlueprintSelection(parent));
            cir.setReturnValue(true);
        }
    }

    /**
     * Replaces the stock toolbar's saveBlueprint call. Action-notify sessions skip it, sub-graph
     * sessions skip it (their save is handled by the top-bar click handler), main state-tree
     * sessions capture a draft instead, and everything else runs the real save.
     */
    @Redirect(
            method = "mouseClicked",
            at = @At(value = "INVOKE", target = "Lltd/opens/mg/mc/client/gui/screens/BlueprintScreen;saveBlueprint()V"),
            remap = false,
            require = 0
    )
    private void dbeNpc$skipStateTreeBlueprintToolbarSave(BlueprintScreen screen) {
        if (ActionNotifyGraphEditorSession.isSession(blueprintName)) {
            return;
        }
        if (dbeNpc$isStateTreeBlueprintSession()) {
            if (dbeNpc$isStateTreeSubGraphBlueprintSession()) {
                return;
            }
            dbeNpc$captureStateTreeBlueprintDraft();
            return;
        }
        dbeNpc$callSaveBlueprint();
    }

    /**
     * Only x and width come from the caller; y and height are the fixed top-bar values, which must
     * stay equal to the hit test in dbeNpc$isInTopButton.
     */
    @Unique
    private void dbeNpc$renderSubGraphTopButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int width, Component label, String action) {
        dbeNpc$callRenderCustomButton(guiGraphics, mouseX, mouseY, x, DBE_NPC_SUBGRAPH_TOP_BUTTON_Y, width, DBE_NPC_SUBGRAPH_TOP_BUTTON_HEIGHT, label, action);
    }

    /**
     * Null-safe membership test against the row order; callers use it before asking for positions.
     */
    @Unique
    private boolean dbeNpc$isSubGraphTopButtonAction(String action) {
        if (action == null) {
            return false;
        }
        for (String candidate : DBE_NPC_SUBGRAPH_TOP_BUTTON_ORDER) {
            if (candidate.equals(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts at screenWidth - 8 - rowWidth and adds each earlier button's width plus a 3 px gap.
     * An action not in the row would get the x just past the row's end, but callers check
     * membership first.
     */
    @Unique
    private int dbeNpc$subGraphTopButtonX(String action) {
        int x = dbeNpc$screenWidth() - 8 - dbeNpc$subGraphTopButtonRowWidth();
        for (String candidate : DBE_NPC_SUBGRAPH_TOP_BUTTON_ORDER) {
            if (candidate.equals(action)) {
                return x;
            }
            x += dbeNpc$subGraphTopButtonWidth(candidate) + DBE_NPC_SUBGRAPH_TOP_BUTTON_GAP;
        }
        return x;
    }

    /**
     * Total of all button widths plus one gap between each pair: 212 px with the current
     * constants.
     */
    @Unique
    private int dbeNpc$subGraphTopButtonRowWidth() {
        int width = 0;
        for (int i = 0; i < DBE_NPC_SUBGRAPH_TOP_BUTTON_ORDER.length; i++) {
            if (i > 0) {
                width += DBE_NPC_SUBGRAPH_TOP_BUTTON_GAP;
            }
            width += dbeNpc$subGraphTopButtonWidth(DBE_NPC_SUBGRAPH_TOP_BUTTON_ORDER[i]);
        }
        return width;
    }

    /**
     * Width 0 for unknown actions, so they add nothing to the row or the hit area.
     */
    @Unique
    private int dbeNpc$subGraphTopButtonWidth(String action) {
        return switch (action) {
            case "help" -> DBE_NPC_SUBGRAPH_HELP_BUTTON_WIDTH;
            case "settings" -> DBE_NPC_SUBGRAPH_SETTINGS_BUTTON_WIDTH;
            case "auto_layout" -> DBE_NPC_SUBGRAPH_AUTO_LAYOUT_BUTTON_WIDTH;
            case "reset_view" -> DBE_NPC_SUBGRAPH_RESET_VIEW_BUTTON_WIDTH;
            case "save" -> DBE_NPC_SUBGRAPH_SAVE_BUTTON_WIDTH;
            default -> 0;
        };
    }

    /**
     * Inclusive box test in screen pixels; the vertical range is fixed to y 3..23, whatever the
     * caller's button, so it only suits top-bar buttons.
     */
    @Unique
    private boolean dbeNpc$isInTopButton(double mouseX, double mouseY, int x, int width) {
        return mouseX >= x
                && mouseX <= x + width
                && mouseY >= DBE_NPC_SUBGRAPH_TOP_BUTTON_Y
                && mouseY <= DBE_NPC_SUBGRAPH_TOP_BUTTON_Y + DBE_NPC_SUBGRAPH_TOP_BUTTON_HEIGHT;
    }

    /**
     * Progress starts at zero with the mouse marked down, so the action only runs once the hold
     * completes.
     */
    @Unique
    private void dbeNpc$beginTopButtonLongPress(String action) {
        state.buttonLongPressTarget = action;
        state.buttonLongPressProgress = 0;
        state.isMouseDown = true;
    }

    @Unique
    private boolean dbeNpc$isInSubGraphTopButton(double mouseX, double mouseY, String action) {
        if (!dbeNpc$isSubGraphTopButtonAction(action)) {
            return false;
        }
        return dbeNpc$isInTopButton(mouseX, mouseY, dbeNpc$subGraphTopButtonX(action), dbeNpc$subGraphTopButtonWidth(action));
    }

    /**
     * Both screen-size helpers use GUI-scaled pixels, the same units as the mouse coordinates and
     * render positions used here.
     */
    @Unique
    private int dbeNpc$screenWidth() {
        return Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    @Unique
    private int dbeNpc$screenHeight() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    /**
     * Draws the sub-graph or blueprint display name as a large faint (0x22 alpha) label just
     * before regions are drawn, so regions and nodes drawn afterwards appear on top. Only sessions
     * of kind "state_tree" get it; the anchor is a fixed point and the scale is 5.5.
     */
    @Inject(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lltd/opens/mg/mc/client/gui/blueprint/render/BlueprintRenderer;drawRegions(Lnet/minecraft/client/gui/GuiGraphics;Ljava/util/List;Lnet/minecraft/client/gui/Font;Lltd/opens/mg/mc/client/gui/blueprint/Viewport;)V",
                    shift = At.Shift.BEFORE
            ),
            remap = false,
            require = 0
    )
    private void dbeNpc$renderStateTreeBlueprintWatermark(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        if (session == null || !"state_tree".equals(session.getKind())) {
            return;
        }
        String displayName = dbeNpc$blueprintDisplayName(session);
        Minecraft minecraft = Minecraft.getInstance();
        float[] anchor = dbeNpc$blueprintWatermarkAnchor();
        float scale = 5.5F;
        int textWidth = minecraft.font.width(displayName);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(anchor[0], anchor[1], 0.0F);
        guiGraphics.pose().scale(scale, scale, 1.0F);
        // Shifted left by half the unscaled text width, so after scaling the text is centred on
        // the anchor.
        guiGraphics.drawString(minecraft.font, displayName, -textWidth / 2, 0, 0x22FFFFFF, false);
        guiGraphics.pose().popPose();
    }

    /**
     * Reads of the screen title in render return a translated editor title for state-tree
     * sessions; others read the real title.
     */
    @Redirect(
            method = "render",
            at = @At(value = "FIELD", target = "Lltd/opens/mg/mc/client/gui/screens/BlueprintScreen;title:Lnet/minecraft/network/chat/Component;", opcode = org.objectweb.asm.Opcodes.GETFIELD),
            remap = false
    )
    private net.minecraft.network.chat.Component dbeNpc$stateTreeBlueprintTitle(BlueprintScreen screen) {
        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        if (session != null && "state_tree".equals(session.getKind())) {
            return Component.translatable("screen.dbe_npc.blueprint_editor.title");
        }
        return screen.getTitle();
    }

    /**
     * The ordinal picks the third fill call in render; for animation sessions that fill is skipped
     * because dbeNpc$renderSparkAnimationCornerLabels draws its own backgrounds. Changing the
     * order of fills in render changes which call is matched.
     */
    @Redirect(
            method = "render",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;fill(IIIII)V", ordinal = 2),
            remap = false,
            require = 0
    )
    private void dbeNpc$skipSparkAnimationNativeStatsBackground(GuiGraphics guiGraphics, int minX, int minY, int maxX, int maxY, int color) {
        if (dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            return;
        }
        guiGraphics.fill(minX, minY, maxX, maxY, color);
    }

    /**
     * Skips the fourth fill call in render for animation sessions, for the same reason as above.
     */
    @Redirect(
            method = "render",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;fill(IIIII)V", ordinal = 3),
            remap = false,
            require = 0
    )
    private void dbeNpc$skipSparkAnimationNativeTitleBackground(GuiGraphics guiGraphics, int minX, int minY, int maxX, int maxY, int color) {
        if (dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            return;
        }
        guiGraphics.fill(minX, minY, maxX, maxY, color);
    }

    /**
     * Skips the first drawString in render for animation sessions and returns 0 as the drawn
     * width.
     */
    @Redirect(
            method = "render",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)I", ordinal = 0),
            remap = false,
            require = 0
    )
    private int dbeNpc$skipSparkAnimationNativeStatsText(GuiGraphics guiGraphics, Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            return 0;
        }
        return guiGraphics.drawString(font, text, x, y, color, dropShadow);
    }

    /**
     * Skips the second drawString in render for animation sessions and returns 0 as the drawn
     * width.
     */
    @Redirect(
            method = "render",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)I", ordinal = 1),
            remap = false,
            require = 0
    )
    private int dbeNpc$skipSparkAnimationNativeTitleText(GuiGraphics guiGraphics, Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            return 0;
        }
        return guiGraphics.drawString(font, text, x, y, color, dropShadow);
    }

    /**
     * Key handling chain, where the first consumer wins: the overlay, the gameplay tag sidebar,
     * the input choice popup, the create menu, the sub-graph sidebar and the Ctrl+G shortcut.
     * Paste snapshots are then taken, then Escape handling for animation sessions, the animation
     * sidebar, and finally Escape for other sessions.
     */
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$closeRootNodeMenuWithEsc(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        MgmcBlueprintMenuContext.setActiveBlueprintName(blueprintName);
        // With the overlay open every key is consumed; GLFW key 256 (Escape) only closes it when
        // no save is running.
        if (dbeNpc$sparkAnimationUnsavedLeaveOpen) {
            if (keyCode == 256 && !dbeNpc$sparkAnimationSavingAndLeaving) {
                dbeNpc$sparkAnimationUnsavedLeaveOpen = false;
            }
            cir.setReturnValue(true);
            return;
        }
        if (GameplayTagSidebar.supportsBlueprint(blueprintName) && GameplayTagSidebar.keyPressed((Screen) (Object) this, keyCode, modifiers, GameplayTagSidebar.packIdForBlueprint(blueprintName))) {
            cir.setReturnValue(true);
            return;
        }
        if (MgmcInputChoicePopup.keyPressed(blueprintName, keyCode, modifiers)) {
            cir.setReturnValue(true);
            return;
        }
        // Escape closes the create-sub-graph menu before anything else can treat Escape as closing
        // the screen.
        if (keyCode == 256 && dbeNpc$stateTreeSubGraphMenuOpen) {
            dbeNpc$stateTreeSubGraphMenuOpen = false;
            cir.setReturnValue(true);
            return;
        }
        if (StateTreeSubGraphBlueprintSidebar.keyPressed(
                blueprintName,
                keyCode,
                modifiers,
                this::dbeNpc$applySubGraphSettingsEdits,
                this::dbeNpc$applyStateTreeVariableDrafts
        )) {
            cir.setReturnValue(true);
            return;
        }
        // GLFW key 71 (G) with the Ctrl bit (modifiers & 2) makes a sub-graph from the selection.
        if (dbeNpc$createStateTreeSubGraphShortcut(keyCode, modifiers)) {
            cir.setReturnValue(true);
            return;
        }
        // Taken at the head so the ids are recorded before the stock paste adds nodes. Any key
        // other than Ctrl+V (GLFW 86 with the Ctrl bit) clears both snapshots, so the tail
        // handlers only act right after a paste.
        dbeNpc$rememberStateTreeSubGraphPasteBaseline(keyCode, modifiers);
        dbeNpc$rememberSparkAnimationSubGraphPasteBaseline(keyCode, modifiers);
        // In animation sessions Escape first closes the node menu when it is at its root category
        // with an empty search. Otherwise it calls onClose, which may open the overlay instead of
        // closing. While a save is running the key is not consumed and goes on to the stock
        // handler.
        if (keyCode == 256 && dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            if (state.showNodeMenu && state.menu != null && state.menu.getSearchQuery().isEmpty()
                    && "node_category".equals(state.menu.getCurrentPath())) {
                state.showNodeMenu = false;
                state.menu.setScrollAmount(0.0);
                state.menu.setSubScrollAmount(0.0);
                // Hover is cleared and held off until the mouse moves, so the menu does not reopen
                // a category under a cursor that has not moved.
                if (state.menu instanceof MgmcBlueprintMenuAccess access) {
                    access.dbeNpc$clearHoveredCategory();
                    access.dbeNpc$suppressHoverUntilMouseMove();
                }
                cir.setReturnValue(true);
                return;
            }
            if (!dbeNpc$sparkAnimationSavingAndLeaving) {
                ((BlueprintScreen) (Object) this).onClose();
                cir.setReturnValue(true);
            }
            return;
        }
        if (dbeNpc$sparkAnimationSidebar != null && dbeNpc$sparkAnimationSidebar.keyPressed(keyCode, scanCode, modifiers)) {
            cir.setReturnValue(true);
            return;
        }
        if (keyCode != 256) {
            return;
        }
        // Same root-menu close as above for non-animation sessions; Escape inside a sub-category
        // or with a search query falls through to the stock handler.
        if (state.showNodeMenu && state.menu != null && state.menu.getSearchQuery().isEmpty()
                && "node_category".equals(state.menu.getCurrentPath())) {
            state.showNodeMenu = false;
            state.menu.setScrollAmount(0.0);
            state.menu.setSubScrollAmount(0.0);
            if (state.menu instanceof MgmcBlueprintMenuAccess access) {
                access.dbeNpc$clearHoveredCategory();
                access.dbeNpc$suppressHoverUntilMouseMove();
            }
            cir.setReturnValue(true);
            return;
        }
        // With a sidebar but no animation session match, Escape still closes through onClose
        // unless a save is running.
        if (dbeNpc$sparkAnimationSidebar != null && !dbeNpc$sparkAnimationSavingAndLeaving) {
            ((BlueprintScreen) (Object) this).onClose();
            cir.setReturnValue(true);
        }
    }

    /**
     * After a Ctrl+V in a state-tree session, pasted sub-graph nodes that still point at an
     * existing child get their own copy of that child. The paste snapshot is cleared on every
     * path, and the change goes through the editor's confirmation with a "copied sub-graph"
     * message. Nothing is sent when the parent ref, the editor or the serialized JSON is missing.
     */
    @Inject(method = "keyPressed", at = @At("TAIL"), remap = false)
    private void dbeNpc$forkStateTreeSubGraphsAfterPaste(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        if (keyCode != 86 || (modifiers & 2) == 0) {
            return;
        }
        if (!dbeNpc$isStateTreeBlueprintSession()) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }
        if (!dbeNpc$stateTreeSubGraphPasteBaselineReady) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }
        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        if (session == null || stateTreeEditor == null) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }
        String parentRef = session.getMetadata().getOrDefault("state_tree_ref", "").trim();
        if (parentRef.isBlank()) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }
        // Serialized with event entry ports removed, which is the form the wrapper and storage
        // work on.
        String parentJson = dbeNpc$serializeCurrentStateTreeBlueprintForSave();
        if (parentJson.isBlank()) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }
        Map<String, String> childJsonByRef = dbeNpc$stateTreeSubGraphChildJsonByRef(
                stateTreeEditor,
                parentJson,
                session.getMetadata().getOrDefault("tree_id", "").trim(),
                session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim(),
                session.getMetadata().getOrDefault("current_state_id", "").trim()
        );
        // Nodes not in the snapshot are the pasted ones; the wrapper gives them new sub-graph ids
        // and returns the child blueprints to write, using childJsonByRef as the source content.
        StateTreeMgmcSubGraphWrapper.ParentForkResult pasted = StateTreeMgmcSubGraphWrapper.forkCopiedSubGraphNodes(
                parentJson,
                dbeNpc$stateTreeSubGraphPrePasteNodeIds,
                session.getMetadata().getOrDefault("tree_id", "").trim(),
                session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim(),
                session.getMetadata().getOrDefault("current_state_id", "").trim(),
                childJsonByRef
        );
        dbeNpc$resetStateTreeSubGraphPasteBaseline();
        // If any source child could not be found, the paste is left as is and nothing is sent, so
        // no copies pointing at missing content are written.
        if (!pasted.getMissingSourceRefs().isEmpty()) {
            state.showNotification("复制子图失败：找不到原子图内容");
            DbeNpc.LOGGER.warn("state_tree.subgraph copy_missing_source blueprint={} missing={}", blueprintName, pasted.getMissingSourceRefs());
            return;
        }
        if (!pasted.getChanged()) {
            return;
        }
        dbeNpc$requestStateTreeBlueprintDraftConfirmation(
                stateTreeEditor,
                parentRef,
                pasted.getParentJson(),
                dbeNpc$stateTreeBlueprintWritePayloads(pasted.getChildWrites()),
                List.of(),
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "已复制子图"
        );
    }

    /**
     * Records the ids only for Ctrl+V in a state-tree session; any other key, another session
     * kind, or a failed reflective read clears the snapshot instead.
     */
    @Unique
    private void dbeNpc$rememberStateTreeSubGraphPasteBaseline(int keyCode, int modifiers) {
        if (keyCode != 86 || (modifiers & 2) == 0) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }
        if (!dbeNpc$isStateTreeBlueprintSession()) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }
        Set<String> nodeIds = dbeNpc$currentBlueprintNodeIds();
        if (nodeIds == null) {
            dbeNpc$resetStateTreeSubGraphPasteBaseline();
            return;
        }
        dbeNpc$stateTreeSubGraphPrePasteNodeIds = nodeIds;
        dbeNpc$stateTreeSubGraphPasteBaselineReady = true;
    }

    @Unique
    private void dbeNpc$resetStateTreeSubGraphPasteBaseline() {
        dbeNpc$stateTreeSubGraphPrePasteNodeIds = Set.of();
        dbeNpc$stateTreeSubGraphPasteBaselineReady = false;
    }

    /**
     * Animation counterpart of the post-paste fork: the copies are renamed on the canvas itself,
     * then the graph is marked dirty and the sidebar draft captured so the new ids survive
     * navigation. The snapshot is cleared whatever the outcome.
     */
    @Inject(method = "keyPressed", at = @At("TAIL"), remap = false)
    private void dbeNpc$forkSparkAnimationSubGraphsAfterPaste(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        if (keyCode != 86 || (modifiers & 2) == 0) {
            return;
        }
        if (!dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            dbeNpc$resetSparkAnimationSubGraphPasteBaseline();
            return;
        }
        if (!dbeNpc$sparkAnimationSubGraphPasteBaselineReady) {
            dbeNpc$resetSparkAnimationSubGraphPasteBaseline();
            return;
        }
        int changed = dbeNpc$forkPastedSparkAnimationSubGraphNodes();
        dbeNpc$resetSparkAnimationSubGraphPasteBaseline();
        if (changed > 0) {
            state.markDirty();
            if (dbeNpc$sparkAnimationSidebar != null) {
                dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
            }
            state.showNotification("已复制动画子图: " + changed);
        }
    }

    /**
     * Same capture rules as the state-tree snapshot, for animation sessions.
     */
    @Unique
    private void dbeNpc$rememberSparkAnimationSubGraphPasteBaseline(int keyCode, int modifiers) {
        if (keyCode != 86 || (modifiers & 2) == 0) {
            dbeNpc$resetSparkAnimationSubGraphPasteBaseline();
            return;
        }
        if (!dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            dbeNpc$resetSparkAnimationSubGraphPasteBaseline();
            return;
        }
        Set<String> nodeIds = dbeNpc$currentBlueprintNodeIds();
        if (nodeIds == null) {
            dbeNpc$resetSparkAnimationSubGraphPasteBaseline();
            return;
        }
        dbeNpc$sparkAnimationSubGraphPrePasteNodeIds = nodeIds;
        dbeNpc$sparkAnimationSubGraphPasteBaselineReady = true;
    }

    @Unique
    private void dbeNpc$resetSparkAnimationSubGraphPasteBaseline() {
        dbeNpc$sparkAnimationSubGraphPrePasteNodeIds = Set.of();
        dbeNpc$sparkAnimationSubGraphPasteBaselineReady = false;
    }

    /**
     * Gives each pasted sparkcore:sub_graph node that points into this session's owner graph a
     * new, unused sub-graph id, and returns how many nodes changed. Nodes from the snapshot, nodes
     * of other kinds, and references to other owners are left alone. Returns 0 when the session
     * graph id is missing or unparsable.
     */
    @Unique
    private int dbeNpc$forkPastedSparkAnimationSubGraphNodes() {
        SparkAnimationGraphBlueprintEditorEntry session = SparkAnimationGraphBlueprintEditorSession.get(blueprintName);
        String sessionGraphIdText = session == null || session.getGraphId() == null ? "" : session.getGraphId().trim();
        ResourceLocation sessionGraphId = ResourceLocation.tryParse(sessionGraphIdText);
        if (sessionGraphId == null) {
            return 0;
        }
        ResourceLocation ownerGraphId = dbeNpc$animationOwnerGraphId(sessionGraphId);
        // Built once, with each new id added as it is used, so two nodes pasted from the same
        // source in one paste get different targets.
        Set<String> reserved = dbeNpc$currentSparkAnimationGraphRefs(ownerGraphId);
        int changed = 0;
        for (GuiNode node : state.nodes) {
            // Nodes that existed before the paste keep their reference; only the new copies are
            // moved to fresh ids.
            if (node == null || node.id == null || dbeNpc$sparkAnimationSubGraphPrePasteNodeIds.contains(node.id)) {
                continue;
            }
            if (!"sparkcore:sub_graph".equals(dbeNpc$sparkImplId(node))) {
                continue;
            }
            String sourceGraphIdText = dbeNpc$getFirstNodeInputString(node, "sub_graph_id", "subGraphId");
            ResourceLocation sourceGraphId = ResourceLocation.tryParse(sourceGraphIdText);
            // Only sub-graphs under the same owner graph are copied; a reference to another
            // owner's graph stays shared.
            if (sourceGraphId == null || !dbeNpc$animationOwnerGraphId(sourceGraphId).equals(ownerGraphId)) {
                continue;
            }
            ResourceLocation targetGraphId = dbeNpc$nextCopiedSparkSubGraphId(ownerGraphId, sourceGraphId, node.id, reserved);
            if (targetGraphId == null || targetGraphId.equals(sourceGraphId)) {
                continue;
            }
            // Writes the canonical key and removes the camelCase alias, so the first-key lookup
            // reads the new id; _copied_from_graph keeps the source id that
            // dbeNpc$openSparkSubGraph later sends as the copy source.
            node.inputValues.addProperty("sub_graph_id", targetGraphId.toString());
            node.inputValues.remove("subGraphId");
            node.inputValues.addProperty("_copied_from_graph", sourceGraphId.toString());
            reserved.add(targetGraphId.toString());
            changed++;
        }
        return changed;
    }

    /**
     * Ids that a new copy must not take: every sub-graph id on the canvas, plus every stored graph
     * source under the same owner. Any exception from the file store is ignored, leaving only the
     * canvas ids.
     */
    @Unique
    private Set<String> dbeNpc$currentSparkAnimationGraphRefs(ResourceLocation ownerGraphId) {
        Set<String> refs = new LinkedHashSet<>();
        for (GuiNode node : state.nodes) {
            if (node == null) {
                continue;
            }
            String subGraphId = dbeNpc$getFirstNodeInputString(node, "sub_graph_id", "subGraphId");
            if (!subGraphId.isBlank()) {
                refs.add(subGraphId);
            }
        }
        try {
            for (AnimationGraphFileStore.AnimationGraphSource source : AnimationGraphFileStore.INSTANCE.listSources(true)) {
                ResourceLocation graphId = source.getGraphId();
                if (graphId != null && dbeNpc$animationOwnerGraphId(graphId).equals(ownerGraphId)) {
                    refs.add(graphId.toString());
                }
            }
        } catch (Exception ignored) {
        }
        return refs;
    }

    /**
     * For ids of the form animation_graphs/<name>/..., returns namespace plus
     * animation_graphs/<name>; for example ns:animation_graphs/hero/subgraphs/run gives
     * ns:animation_graphs/hero. Any other id is its own owner.
     */
    @Unique
    private ResourceLocation dbeNpc$animationOwnerGraphId(ResourceLocation graphId) {
        String[] segments = graphId.getPath().split("/");
        if (segments.length >= 2 && "animation_graphs".equals(segments[0])) {
            return ResourceLocation.fromNamespaceAndPath(graphId.getNamespace(), segments[0] + "/" + segments[1]);
        }
        return graphId;
    }

    /**
     * Builds <owner>/subgraphs/<leaf>_<node> and adds _2 up to _999 until the id is neither
     * reserved nor the source. For owner ns:animation_graphs/hero, source leaf "run" and node
     * "n7", it tries ns:animation_graphs/hero/subgraphs/run_n7, then run_n7_2, and returns null if
     * all 999 are taken.
     */
    @Unique
    private ResourceLocation dbeNpc$nextCopiedSparkSubGraphId(ResourceLocation ownerGraphId, ResourceLocation sourceGraphId, String nodeId, Set<String> reserved) {
        String sourcePath = sourceGraphId.getPath();
        int slash = sourcePath.lastIndexOf('/');
        String sourceLeaf = slash >= 0 ? sourcePath.substring(slash + 1) : sourcePath;
        String base = dbeNpc$safeAnimationGraphPathSegment(sourceLeaf);
        // If the leaf is empty once cleaned, the node id becomes the base (and is also added again
        // as the suffix below); if both are empty, "sub_graph" is used.
        if (base.isBlank()) {
            base = dbeNpc$safeAnimationGraphPathSegment(nodeId);
        }
        if (base.isBlank()) {
            base = "sub_graph";
        }
        String nodeSuffix = dbeNpc$safeAnimationGraphPathSegment(nodeId);
        if (!nodeSuffix.isBlank()) {
            base = base + "_" + nodeSuffix;
        }
        String root = ownerGraphId.getPath() + "/subgraphs/" + base;
        for (int index = 1; index <= 999; index++) {
            String path = index == 1 ? root : root + "_" + index;
            ResourceLocation candidate = ResourceLocation.fromNamespaceAndPath(ownerGraphId.getNamespace(), path);
            if (!reserved.contains(candidate.toString()) && !candidate.equals(sourceGraphId)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Lowercases, turns every character outside a-z 0-9 _ . - into "_", then strips leading and
     * trailing _ . - characters. " My Node#1 " becomes "my_node_1"; "__x__" becomes "x"; null
     * gives an empty string.
     */
    @Unique
    private String dbeNpc$safeAnimationGraphPathSegment(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        value = value.replaceAll("^[_\\.-]+", "").replaceAll("[_\\.-]+$", "");
        return value;
    }

    /**
     * Reads the nodes list by reflection and collects trimmed, non-blank ids in order. Returns
     * null when the field cannot be read or is not iterable, which callers treat as "no snapshot".
     */
    @Unique
    private Set<String> dbeNpc$currentBlueprintNodeIds() {
        try {
            Object nodes = dbeNpc$stateField("nodes");
            if (!(nodes instanceof Iterable<?> iterable)) {
                return null;
            }
            Set<String> ids = new LinkedHashSet<>();
            for (Object entry : iterable) {
                if (entry instanceof GuiNode node && node.id != null && !node.id.isBlank()) {
                    ids.add(node.id.trim());
                }
            }
            return ids;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Every frame: updates the menu context, keeps the stock node menu closed while the create
     * menu is open, and retries any pending view centring before the canvas is drawn.
     */
    @Inject(method = "render", at = @At("HEAD"), remap = false)
    private void dbeNpc$suppressNativeNodeMenuForStateTreeSubGraphMenu(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        MgmcBlueprintMenuContext.setActiveBlueprintName(blueprintName);
        if (dbeNpc$stateTreeSubGraphMenuOpen) {
            state.showNodeMenu = false;
        }
        dbeNpc$centerSparkAnimationGraphViewIfPending();
    }

    /**
     * Draw order after the stock render, so later layers appear on top: animation sidebar, corner
     * labels, sub-graph sidebar, input choice popup, create menu, gameplay tag sidebar, and
     * finally the unsaved-leave overlay.
     */
    @Inject(method = "render", at = @At("TAIL"), remap = false)
    private void dbeNpc$renderStateTargetPopup(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.render(guiGraphics, mouseX, mouseY, partialTick);
        }
        dbeNpc$renderSparkAnimationCornerLabels(guiGraphics);
        StateTreeSubGraphBlueprintSidebar.render(
                guiGraphics,
                (Screen) (Object) this,
                state,
                blueprintName,
                dbeNpc$stateTreeEditorParent(),
                mouseX,
                mouseY
        );
        Minecraft minecraft = Minecraft.getInstance();
        MgmcInputChoicePopup.render(
                guiGraphics,
                blueprintName,
                minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight(),
                mouseX,
                mouseY
        );
        dbeNpc$renderStateTreeSubGraphCreateMenu(guiGraphics, mouseX, mouseY);
        if (GameplayTagSidebar.supportsBlueprint(blueprintName)) {
            GameplayTagSidebar.render((Screen) (Object) this, guiGraphics, mouseX, mouseY, GameplayTagSidebar.packIdForBlueprint(blueprintName));
        }
        dbeNpc$renderSparkAnimationUnsavedLeaveOverlay(guiGraphics, mouseX, mouseY);
    }

    /**
     * Modal panel drawn at z 420 over a dimmed full screen. While a save runs the panel is 96 px
     * tall and shows a saving message with no buttons; otherwise it is 126 px with the three
     * buttons the click handler tests against.
     */
    @Unique
    private void dbeNpc$renderSparkAnimationUnsavedLeaveOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!dbeNpc$sparkAnimationUnsavedLeaveOpen) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        int screenWidth = dbeNpc$screenWidth();
        int screenHeight = dbeNpc$screenHeight();
        int panelWidth = 392;
        int panelHeight = dbeNpc$sparkAnimationSavingAndLeaving ? 96 : 126;
        int x = (screenWidth - panelWidth) / 2;
        int y = (screenHeight - panelHeight) / 2;
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0.0F, 0.0F, 420.0F);
        guiGraphics.fill(0, 0, screenWidth, screenHeight, 0xAA000000);
        guiGraphics.fill(x, y, x + panelWidth, y + panelHeight, 0xF01F1F1F);
        dbeNpc$drawBorder(guiGraphics, x, y, panelWidth, panelHeight, 0xFF707070);
        guiGraphics.drawCenteredString(minecraft.font, Component.translatable("screen.dbe_npc.animation_graph.unsaved.title"), screenWidth / 2, y + 18, 0xFFFFFFFF);
        guiGraphics.drawCenteredString(
                minecraft.font,
                Component.translatable(dbeNpc$sparkAnimationSavingAndLeaving
                        ? "screen.dbe_npc.animation_graph.unsaved.saving"
                        : "screen.dbe_npc.animation_graph.unsaved.message"),
                screenWidth / 2,
                y + 42,
                0xFFD0D0D0
        );
        if (!dbeNpc$sparkAnimationSavingAndLeaving) {
            int buttonWidth = 112;
            int buttonGap = 8;
            int buttonY = y + 78;
            int startX = x + (panelWidth - buttonWidth * 3 - buttonGap * 2) / 2;
            dbeNpc$drawSparkAnimationLeaveButton(guiGraphics, mouseX, mouseY, startX, buttonY, buttonWidth, Component.translatable("screen.dbe_npc.animation_graph.unsaved.save_exit").getString());
            dbeNpc$drawSparkAnimationLeaveButton(guiGraphics, mouseX, mouseY, startX + buttonWidth + buttonGap, buttonY, buttonWidth, Component.translatable("screen.dbe_npc.animation_graph.unsaved.discard_exit").getString());
            dbeNpc$drawSparkAnimationLeaveButton(guiGraphics, mouseX, mouseY, startX + (buttonWidth + buttonGap) * 2, buttonY, buttonWidth, Component.translatable("screen.dbe_npc.animation_graph.unsaved.continue").getString());
        }
        guiGraphics.pose().popPose();
    }

    /**
     * 112x20 button with a border and a hover tint; the 20 px height matches the overlay hit test.
     */
    @Unique
    private void dbeNpc$drawSparkAnimationLeaveButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y, int width, String label) {
        boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + 20;
        guiGraphics.fill(x, y, x + width, y + 20, hovered ? 0xFF4A4A4A : 0xFF333333);
        dbeNpc$drawBorder(guiGraphics, x, y, width, 20, 0xFF666666);
        Minecraft minecraft = Minecraft.getInstance();
        guiGraphics.drawCenteredString(minecraft.font, label, x + width / 2, y + 6, 0xFFECECEC);
    }

    /**
     * For animation sessions, replaces the stock stats and title (skipped by the render redirects)
     * with a right-aligned node/connection count at y 32 and the graph id in the bottom-right
     * corner, each on a dark background. On a 480 px wide screen with 100 px of stats text, the
     * text starts at x 372 and its background spans 368..476.
     */
    @Unique
    private void dbeNpc$renderSparkAnimationCornerLabels(GuiGraphics guiGraphics) {
        if (!dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        int screenWidth = dbeNpc$screenWidth();
        int screenHeight = dbeNpc$screenHeight();

        String stats = Component.translatable(
                "screen.dbe_npc.animation_graph.canvas.stats",
                state.nodes.size(),
                state.connections.size()
        ).getString();
        // 右侧统计：始终与画布右边缘对齐，并避开顶部状态区。
        int statsMaxWidth = Math.max(24, screenWidth - 16);
        String fittedStats = dbeNpc$fitTopBarText(stats, statsMaxWidth);
        int statsWidth = minecraft.font.width(fittedStats);
        int statsX = screenWidth - statsWidth - 8;
        int statsY = DBE_NPC_SPARK_ANIMATION_STATS_Y;
        guiGraphics.fill(statsX - 4, statsY - 3, screenWidth - 4, statsY + 11, 0x88000000);
        guiGraphics.drawString(minecraft.font, fittedStats, statsX, statsY, 0xFFAAAAAA, false);

        String title = Component.translatable(
                "screen.dbe_npc.animation_graph.canvas.graph_id",
                dbeNpc$currentSparkAnimationGraphId()
        ).getString();
        // 右下角图 ID：贴到画布右边缘，过长时截断并加省略号。
        int titleMaxWidth = Math.max(24, screenWidth - 8);
        String fittedTitle = dbeNpc$fitTopBarText(title, titleMaxWidth);
        int titleWidth = minecraft.font.width(fittedTitle);
        int titleX = screenWidth - titleWidth - 2;
        int titleY = screenHeight - 11;
        // The left edge is clamped to 0 so a title that fills the whole width does not start its
        // background off screen.
        guiGraphics.fill(Math.max(0, titleX - 4), titleY - 3, screenWidth, screenHeight, 0x88000000);
        guiGraphics.drawString(minecraft.font, fittedTitle, titleX, titleY, 0xFFFFFFFF, false);
    }

    /**
     * Fallback order: the animation session's graph id, then the editor session's
     * animation_graph_id metadata, then the blueprint name with a trailing ".json" removed
     * ("hero_anim.json" shows as "hero_anim"), and a fixed placeholder if all are blank.
     */
    @Unique
    private String dbeNpc$currentSparkAnimationGraphId() {
        SparkAnimationGraphBlueprintEditorEntry sparkSession = SparkAnimationGraphBlueprintEditorSession.get(blueprintName);
        if (sparkSession != null && sparkSession.getGraphId() != null && !sparkSession.getGraphId().isBlank()) {
            return sparkSession.getGraphId();
        }
        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        if (session != null) {
            String graphId = session.getMetadata().getOrDefault("animation_graph_id", "").trim();
            if (!graphId.isBlank()) {
                return graphId;
            }
        }
        String fallback = blueprintName == null ? "" : blueprintName.trim();
        if (fallback.endsWith(".json")) {
            fallback = fallback.substring(0, fallback.length() - 5);
        }
        return fallback.isBlank() ? "未知" : fallback;
    }

    /**
     * Pans the viewport so the nodes' bounding box is centred in the canvas area to the right of
     * the sidebar and below the top bar, keeping the current zoom. For nodes spanning x 100..500
     * and y 50..250 at zoom 1, on a 480x270 screen with a 120 px sidebar inset, the target centre
     * is (300, 148), which gives panX 0 and panY -2.
     */
    @Unique
    private void dbeNpc$centerSparkAnimationGraphViewIfPending() {
        if (!dbeNpc$sparkAnimationCenterViewPending || dbeNpc$sparkAnimationSidebar == null) {
            return;
        }
        int screenWidth = dbeNpc$screenWidth();
        int screenHeight = dbeNpc$screenHeight();
        // A window with no size yet leaves the request pending so a later frame can try again.
        if (screenWidth <= 0 || screenHeight <= DBE_NPC_SUBGRAPH_TOP_BAR_BOTTOM) {
            return;
        }
        // An empty graph has nothing to centre, so the request is dropped and the default view
        // kept.
        if (state.nodes == null || state.nodes.isEmpty()) {
            dbeNpc$sparkAnimationCenterViewPending = false;
            return;
        }
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        boolean found = false;
        boolean waitingForNodeSize = false;
        for (GuiNode node : state.nodes) {
            if (node == null) {
                continue;
            }
            float nodeWidth = node.width;
            float nodeHeight = node.height;
            // 首帧节点可能还没有算出尺寸；此时先等待若干帧，避免用默认尺寸算出偏移的中心。
            if (nodeWidth <= 1.0F || nodeHeight <= 1.0F) {
                waitingForNodeSize = true;
            }
            nodeWidth = nodeWidth > 1.0F ? nodeWidth : DBE_NPC_SPARK_ANIMATION_DEFAULT_NODE_WIDTH;
            nodeHeight = nodeHeight > 1.0F ? nodeHeight : DBE_NPC_SPARK_ANIMATION_DEFAULT_NODE_HEIGHT;

            minX = Math.min(minX, node.x);
            minY = Math.min(minY, node.y);
            maxX = Math.max(maxX, node.x + nodeWidth);
            maxY = Math.max(maxY, node.y + nodeHeight);
            found = true;
        }
        if (!found) {
            dbeNpc$sparkAnimationCenterViewPending = false;
            return;
        }
        // While any node lacks a measured size, waits up to the frame budget; once it runs out,
        // the default 160x72 box stands in for unmeasured nodes.
        if (waitingForNodeSize && dbeNpc$sparkAnimationCenterViewWaitFrames > 0) {
            dbeNpc$sparkAnimationCenterViewWaitFrames--;
            return;
        }
        // A zero or negative zoom is treated as 1 so the pan stays finite.
        float zoom = state.viewport.zoom <= 0.0F ? 1.0F : state.viewport.zoom;
        float graphCenterX = (minX + maxX) / 2.0F;
        float graphCenterY = (minY + maxY) / 2.0F;
        int leftInset = Math.max(0, dbeNpc$sparkAnimationSidebar.visibleCanvasLeftInset());
        float screenCenterX = leftInset + (screenWidth - leftInset) / 2.0F;
        float screenCenterY = DBE_NPC_SUBGRAPH_TOP_BAR_BOTTOM + (screenHeight - DBE_NPC_SUBGRAPH_TOP_BAR_BOTTOM) / 2.0F;
        state.viewport.panX = screenCenterX - graphCenterX * zoom;
        state.viewport.panY = screenCenterY - graphCenterY * zoom;
        dbeNpc$sparkAnimationCenterViewPending = false;
    }

    /**
     * Mouse click chain, first consumer wins: gameplay tag sidebar, input choice popup (which gets
     * every click position first), animation sidebar, sub-graph sidebar, an open create menu,
     * right-click to open that menu, and left-click double-click to open a node's target.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$handleStateTargetPopupClick(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (GameplayTagSidebar.supportsBlueprint(blueprintName)
                && GameplayTagSidebar.mouseClicked((Screen) (Object) this, mouseX, mouseY, button, GameplayTagSidebar.packIdForBlueprint(blueprintName))) {
            cir.setReturnValue(true);
            return;
        }
        MgmcInputChoicePopup.rememberMouse(mouseX, mouseY);
        if (MgmcInputChoicePopup.mouseClicked(blueprintName, mouseX, mouseY, button)) {
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$sparkAnimationSidebar != null && dbeNpc$sparkAnimationSidebar.mouseClicked(mouseX, mouseY, button)) {
            cir.setReturnValue(true);
            return;
        }
        if (StateTreeSubGraphBlueprintSidebar.mouseClicked(
                (Screen) (Object) this,
                blueprintName,
                mouseX,
                mouseY,
                button,
                this::dbeNpc$applySubGraphSettingsEdits,
                this::dbeNpc$applyStateTreeVariableDrafts
        )) {
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$handleStateTreeSubGraphCreateMenuClick(mouseX, mouseY, button)) {
            cir.setReturnValue(true);
            return;
        }
        if (button == 1 && dbeNpc$openStateTreeSubGraphCreateMenu(mouseX, mouseY)) {
            cir.setReturnValue(true);
            return;
        }
        if (button == 0 && dbeNpc$openSparkNodeTargetOnDoubleClick(mouseX, mouseY)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Scroll goes to the tag sidebar, then the input choice popup, then the animation sidebar; if
     * none takes it, the stock zoom or scroll handling runs.
     */
    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$handleStateTargetPopupScroll(double mouseX, double mouseY, double scrollX, double scrollY, CallbackInfoReturnable<Boolean> cir) {
        MgmcBlueprintMenuContext.setActiveBlueprintName(blueprintName);
        if (GameplayTagSidebar.supportsBlueprint(blueprintName)
                && GameplayTagSidebar.mouseScrolled((Screen) (Object) this, mouseX, mouseY, scrollY, GameplayTagSidebar.packIdForBlueprint(blueprintName))) {
            cir.setReturnValue(true);
            return;
        }
        if (MgmcInputChoicePopup.mouseScrolled(blueprintName, mouseX, mouseY, scrollY)) {
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$sparkAnimationSidebar != null && dbeNpc$sparkAnimationSidebar.mouseScrolled(mouseX, mouseY, scrollY)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Keeps a multi-selection when one of its animation nodes is clicked: the selection is copied
     * here, before the stock handler can change it, and restored by the tail handler. The copy is
     * cleared at the start of every click, so it never carries over to the next one.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), remap = false)
    private void dbeNpc$rememberSparkSelectionBeforeNodeClick(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        dbeNpc$sparkAnimationSelectionBeforeNodeClick = List.of();
        if (dbeNpc$sparkAnimationSidebar == null || button != 0 || state.selectedNodes.size() <= 1) {
            return;
        }
        GuiNode node = dbeNpc$findNodeAt(mouseX, mouseY);
        if (node == null || !dbeNpc$isSparkAnimationNode(node) || !state.selectedNodes.contains(node)) {
            return;
        }
        dbeNpc$sparkAnimationSelectionBeforeNodeClick = new ArrayList<>(state.selectedNodes);
    }

    /**
     * After the stock click, for a left click on an animation node: restores the multi-selection
     * copied at the head if it contained this node; otherwise makes the clicked node the only
     * selection unless it is already selected, so the sidebar sees exactly one node.
     */
    @Inject(method = "mouseClicked", at = @At("TAIL"), remap = false)
    private void dbeNpc$syncSparkNodeSelectionForSidebar(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (dbeNpc$sparkAnimationSidebar == null || button != 0) {
            return;
        }
        GuiNode node = dbeNpc$findNodeAt(mouseX, mouseY);
        if (node == null || !dbeNpc$isSparkAnimationNode(node)) {
            return;
        }
        if (dbeNpc$restoreSparkSelectionAfterNodeClick(node)) {
            return;
        }
        if (state.selectedNodes.contains(node) && node.isSelected) {
            return;
        }
        for (GuiNode selected : state.selectedNodes) {
            selected.isSelected = false;
        }
        state.selectedNodes.clear();
        node.isSelected = true;
        state.selectedNodes.add(node);
    }

    /**
     * Uses the stored copy only once. It reselects only nodes still on the canvas and reports
     * false when none remain, in which case the caller falls back to selecting the clicked node
     * alone.
     */
    @Unique
    private boolean dbeNpc$restoreSparkSelectionAfterNodeClick(GuiNode clickedNode) {
        if (dbeNpc$sparkAnimationSelectionBeforeNodeClick.isEmpty()) {
            return false;
        }
        List<GuiNode> previousSelection = dbeNpc$sparkAnimationSelectionBeforeNodeClick;
        dbeNpc$sparkAnimationSelectionBeforeNodeClick = List.of();
        if (!previousSelection.contains(clickedNode)) {
            return false;
        }
        for (GuiNode selected : state.selectedNodes) {
            selected.isSelected = false;
        }
        state.selectedNodes.clear();
        for (GuiNode selected : previousSelection) {
            if (!state.nodes.contains(selected)) {
                continue;
            }
            selected.isSelected = true;
            state.selectedNodes.add(selected);
        }
        return !state.selectedNodes.isEmpty();
    }

    /**
     * Drag and release go to the sub-graph sidebar first, then the animation sidebar; the stock
     * canvas drag only runs if neither claims the event.
     */
    @Inject(method = "mouseDragged", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$mouseDraggedSparkAnimationSidebar(double mouseX, double mouseY, int button, double dragX, double dragY, CallbackInfoReturnable<Boolean> cir) {
        if (StateTreeSubGraphBlueprintSidebar.mouseDragged((Screen) (Object) this, blueprintName, mouseX, button)) {
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$sparkAnimationSidebar != null && dbeNpc$sparkAnimationSidebar.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "mouseReleased", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$mouseReleasedSparkAnimationSidebar(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (StateTreeSubGraphBlueprintSidebar.mouseReleased(blueprintName, button)) {
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$sparkAnimationSidebar != null && dbeNpc$sparkAnimationSidebar.mouseReleased(mouseX, mouseY, button)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Typed characters go to the tag sidebar, the input choice popup, the sub-graph sidebar and
     * the animation sidebar in that order.
     */
    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true, remap = false)
    private void dbeNpc$charTypedSparkAnimationSidebar(char codePoint, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        MgmcBlueprintMenuContext.setActiveBlueprintName(blueprintName);
        if (GameplayTagSidebar.supportsBlueprint(blueprintName)
                && GameplayTagSidebar.charTyped((Screen) (Object) this, codePoint, GameplayTagSidebar.packIdForBlueprint(blueprintName))) {
            cir.setReturnValue(true);
            return;
        }
        if (MgmcInputChoicePopup.charTyped(blueprintName, codePoint)) {
            cir.setReturnValue(true);
            return;
        }
        if (StateTreeSubGraphBlueprintSidebar.charTyped(blueprintName, codePoint)) {
            cir.setReturnValue(true);
            return;
        }
        if (dbeNpc$sparkAnimationSidebar != null && dbeNpc$sparkAnimationSidebar.charTyped(codePoint, modifiers)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Besides answering the question, each call records the current event entry ports on the
     * state, so every caller of this check (render paths, input, isPauseScreen) also refreshes
     * that record.
     */
    @Unique
    private boolean dbeNpc$isStateTreeBlueprintSession() {
        boolean stateTreeSession = StateTreeSubGraphEditorSession.isStateTreeSession(blueprintName);
        if (stateTreeSession) {
            StateTreeMgmcEventEntryPorts.remember(blueprintName, state);
        }
        return stateTreeSession;
    }

    @Unique
    private boolean dbeNpc$isStateTreeSubGraphBlueprintSession() {
        return StateTreeSubGraphEditorSession.isSubGraphSession(blueprintName);
    }

    /**
     * Saves an open sub-graph by asking the state-tree editor to confirm a single write of this
     * graph's JSON under its ref, with no parent update. The active fields name this sub-graph so
     * the editor knows which blueprint is open. Each failed precondition shows a notice and sends
     * nothing.
     */
    @Unique
    private void dbeNpc$saveStateTreeSubGraphBlueprintNow() {
        StateTreeSubGraphSessionInfo subGraphSession = StateTreeSubGraphEditorSession.subGraphSession(blueprintName);
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        if (subGraphSession == null || stateTreeEditor == null) {
            state.showNotification("无法保存子图：状态树编辑器不存在");
            return;
        }
        String ref = subGraphSession.getRef();
        if (ref.isBlank()) {
            state.showNotification("无法保存子图：引用无效");
            return;
        }
        String json = dbeNpc$serializeCurrentStateTreeBlueprintForSave();
        if (json.isBlank()) {
            state.showNotification("无法保存子图：内容为空");
            return;
        }
        String subGraphId = subGraphSession.getSubGraphId();
        String displayName = subGraphSession.getDisplayName();
        stateTreeEditor.requestBlueprintDraftConfirmation(
                "",
                "",
                List.of(new StateTreeBlueprintWritePayload(ref, json)),
                List.of(),
                ref,
                "",
                json,
                displayName,
                subGraphId,
                subGraphSession.getOwnerKind(),
                subGraphSession.getOwnerId(),
                subGraphSession.getParentNodeId(),
                "已保存子图"
        );
        state.showNotification("正在保存子图");
    }

    /**
     * Pushes the current state-tree graph back to the parent editor as a draft. The parent JSON
     * goes through three wrapper passes: sync sub-graph nodes with their children, normalize
     * bindings, then fork duplicated sub-graph nodes. If no child writes or renames result, the
     * draft is captured directly; otherwise everything goes through confirmation. Missing child
     * content stops the whole capture.
     */
    @Unique
    private void dbeNpc$captureStateTreeBlueprintDraft() {
        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        if (session == null || stateTreeEditor == null) {
            return;
        }
        String ref = session.getMetadata().get("state_tree_ref");
        if (ref == null || ref.isBlank()) {
            return;
        }
        String json = dbeNpc$serializeCurrentStateTreeBlueprintForSave();
        if (json.isBlank()) {
            return;
        }
        // Child content comes from the editor's pending drafts first, then storage, for every
        // sub-graph the parent links to.
        Map<String, String> childJsonByRef = dbeNpc$stateTreeSubGraphChildJsonByRef(
                stateTreeEditor,
                json,
                session.getMetadata().getOrDefault("tree_id", "").trim(),
                session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim(),
                session.getMetadata().getOrDefault("current_state_id", "").trim()
        );
        StateTreeMgmcSubGraphWrapper.ParentForkResult synced = StateTreeMgmcSubGraphWrapper.synchronizeParentSubGraphNodes(
                json,
                session.getMetadata().getOrDefault("tree_id", "").trim(),
                session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim(),
                session.getMetadata().getOrDefault("current_state_id", "").trim(),
                childJsonByRef
        );
        if (!synced.getMissingSourceRefs().isEmpty()) {
            state.showNotification("子图同步失败：找不到原子图内容");
            DbeNpc.LOGGER.warn("state_tree.subgraph parent_sync_missing_source blueprint={} missing={}", blueprintName, synced.getMissingSourceRefs());
            return;
        }
        List<StateTreeBlueprintWritePayload> syncedChildWrites = new ArrayList<>();
        List<StateTreeBlueprintRenamePayload> syncedChildRenames = new ArrayList<>();
        if (synced.getChanged()) {
            json = synced.getParentJson();
            syncedChildWrites.addAll(dbeNpc$stateTreeBlueprintWritePayloads(synced.getChildWrites()));
            syncedChildRenames.addAll(dbeNpc$stateTreeBlueprintRenamePayloads(synced.getChildRenames()));
            // Folds the synced child JSON into the map so the duplicate fork below copies the
            // updated children, not the stale ones.
            dbeNpc$rememberSubGraphChildDrafts(childJsonByRef, syncedChildWrites, syncedChildRenames);
        }
        StateTreeMgmcSubGraphWrapper.BindingNormalizeResult canonical = StateTreeMgmcSubGraphWrapper.normalizeSubGraphBindings(
                json,
                session.getMetadata().getOrDefault("tree_id", "").trim(),
                session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim(),
                session.getMetadata().getOrDefault("current_state_id", "").trim()
        );
        // Normalization only changes the parent JSON; it produces no child writes.
        if (canonical.getChanged()) {
            json = canonical.getParentJson();
        }
        StateTreeMgmcSubGraphWrapper.ParentForkResult forkedDuplicates = StateTreeMgmcSubGraphWrapper.forkDuplicateSubGraphNodes(
                json,
                session.getMetadata().getOrDefault("tree_id", "").trim(),
                session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim(),
                session.getMetadata().getOrDefault("current_state_id", "").trim(),
                childJsonByRef
        );
        if (!forkedDuplicates.getMissingSourceRefs().isEmpty()) {
            state.showNotification("复制子图失败：找不到原子图内容");
            DbeNpc.LOGGER.warn("state_tree.subgraph duplicate_sync_missing_source blueprint={} missing={}", blueprintName, forkedDuplicates.getMissingSourceRefs());
            return;
        }
        if (forkedDuplicates.getChanged()) {
            json = forkedDuplicates.getParentJson();
            List<StateTreeBlueprintWritePayload> forkedWrites = dbeNpc$stateTreeBlueprintWritePayloads(forkedDuplicates.getChildWrites());
            syncedChildWrites.addAll(forkedWrites);
            dbeNpc$rememberSubGraphChildDrafts(childJsonByRef, forkedWrites, List.of());
        }
        // The usual case: nothing changed in any child, so the parent draft is stored without
        // asking the user.
        if (syncedChildWrites.isEmpty() && syncedChildRenames.isEmpty()) {
            stateTreeEditor.captureBlueprintDraft(ref, json);
            return;
        }
        dbeNpc$requestStateTreeBlueprintDraftConfirmation(
                stateTreeEditor,
                ref,
                json,
                syncedChildWrites,
                syncedChildRenames,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "已同步子图草稿"
        );
    }

    /**
     * Calls the BlueprintIO serialize method reflectively with the state's nodes, connections and
     * regions lists. Any reflective failure, or a null result, gives an empty string, which every
     * caller treats as a failed serialization.
     */
    @Unique
    private String dbeNpc$serializeCurrentBlueprint() {
        try {
            Object nodes = dbeNpc$stateField("nodes");
            Object connections = dbeNpc$stateField("connections");
            Object regions = dbeNpc$stateField("regions");
            Object json = Class.forName("ltd.opens.mg.mc.client.gui.blueprint.io.BlueprintIO")
                    .getMethod("serialize", List.class, List.class, List.class)
                    .invoke(null, nodes, connections, regions);
            return json == null ? "" : json.toString();
        } catch (ReflectiveOperationException exception) {
            return "";
        }
    }

    /**
     * Walks up from the state's runtime class through its superclasses until a declared field with
     * this name is found, so inherited fields can be read; if none is found, NoSuchFieldException
     * is thrown.
     */
    @Unique
    private Object dbeNpc$stateField(String name) throws ReflectiveOperationException {
        Class<?> type = state.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(state);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Serializes another BlueprintScreen (for example the parent graph) through its private state
     * field; for this screen it uses the direct path.
     */
    @Unique
    private String dbeNpc$serializeBlueprintScreen(Screen screen) {
        if (screen == (Object) this) {
            return dbeNpc$serializeCurrentBlueprint();
        }
        try {
            Object stateObject = dbeNpc$blueprintScreenField(screen, "state");
            Object nodes = dbeNpc$objectField(stateObject, "nodes");
            Object connections = dbeNpc$objectField(stateObject, "connections");
            Object regions = dbeNpc$objectField(stateObject, "regions");
            Object json = Class.forName("ltd.opens.mg.mc.client.gui.blueprint.io.BlueprintIO")
                    .getMethod("serialize", List.class, List.class, List.class)
                    .invoke(null, nodes, connections, regions);
            return json == null ? "" : json.toString();
        } catch (ReflectiveOperationException exception) {
            return "";
        }
    }

    /**
     * Removes event entry ports before serializing so the saved JSON leaves them out, then
     * reapplies them in finally so the canvas keeps them even if serialization throws.
     */
    @Unique
    private String dbeNpc$serializeCurrentStateTreeBlueprintForSave() {
        boolean restoredEventEntryPorts = StateTreeMgmcEventEntryPorts.restore(state);
        try {
            return dbeNpc$serializeCurrentBlueprint();
        } finally {
            if (restoredEventEntryPorts) {
                StateTreeMgmcEventEntryPorts.reapply(blueprintName, state);
            }
        }
    }

    /**
     * Same removal and reapplication for another screen's state, keyed by that screen's own
     * blueprint name. A state that is not a BlueprintState is serialized as is, and a blank name
     * skips the reapply.
     */
    @Unique
    private String dbeNpc$serializeStateTreeBlueprintScreenForSave(Screen screen) {
        if (screen == (Object) this) {
            return dbeNpc$serializeCurrentStateTreeBlueprintForSave();
        }
        try {
            Object stateObject = dbeNpc$blueprintScreenField(screen, "state");
            if (!(stateObject instanceof BlueprintState blueprintState)) {
                return dbeNpc$serializeBlueprintScreen(screen);
            }
            String screenBlueprintName = dbeNpc$blueprintName(screen);
            boolean restoredEventEntryPorts = StateTreeMgmcEventEntryPorts.restore(blueprintState);
            try {
                return dbeNpc$serializeBlueprintScreen(screen);
            } finally {
                if (restoredEventEntryPorts && !screenBlueprintName.isBlank()) {
                    StateTreeMgmcEventEntryPorts.reapply(screenBlueprintName, blueprintState);
                }
            }
        } catch (ReflectiveOperationException exception) {
            return "";
        }
    }

    /**
     * Reads another screen's private blueprintName; an empty string on failure makes callers treat
     * the screen as having no session.
     */
    @Unique
    private String dbeNpc$blueprintName(Screen screen) {
        try {
            Object value = dbeNpc$blueprintScreenField(screen, "blueprintName");
            return value instanceof String name ? name : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * Reloads another screen through its public loadFromNetwork with version -1; reflective
     * failures are ignored.
     */
    @Unique
    private void dbeNpc$loadBlueprintScreen(Screen screen, String json) {
        try {
            Class.forName("ltd.opens.mg.mc.client.gui.screens.BlueprintScreen")
                    .getMethod("loadFromNetwork", String.class, long.class)
                    .invoke(screen, json, -1L);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Looks only at fields declared on BlueprintScreen itself, not its superclasses, which suits
     * the private fields read by name here.
     */
    @Unique
    private Object dbeNpc$blueprintScreenField(Screen screen, String name) throws ReflectiveOperationException {
        Field field = BlueprintScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    @Unique
    private Object dbeNpc$objectField(Object target, String name) throws ReflectiveOperationException {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Sessions without a display_name get a fixed fallback label.
     */
    @Unique
    private String dbeNpc$blueprintDisplayName(MgmcBlueprintEditorEntry session) {
        String displayName = session.getMetadata().get("display_name");
        if (displayName != null && !displayName.isBlank()) {
            return displayName;
        }
        return "蓝图";
    }

    @Unique
    private float[] dbeNpc$blueprintWatermarkAnchor() {
        return new float[]{300.0F, 180.0F};
    }

    /**
     * Opens only in a state-tree session with at least two nodes selected and a right click on
     * empty canvas; a right click on a node still reaches the stock node handling.
     */
    @Unique
    private boolean dbeNpc$openStateTreeSubGraphCreateMenu(double mouseX, double mouseY) {
        if (!dbeNpc$isStateTreeBlueprintSession()) {
            return false;
        }
        if (state.selectedNodes.size() < 2 || dbeNpc$findNodeAt(mouseX, mouseY) != null) {
            return false;
        }
        state.showNodeMenu = false;
        dbeNpc$stateTreeSubGraphMenuOpen = true;
        dbeNpc$stateTreeSubGraphMenuX = (int) mouseX;
        dbeNpc$stateTreeSubGraphMenuY = (int) mouseY;
        return true;
    }

    /**
     * While open, the menu takes the next click: any non-left button just closes it, and a left
     * click closes it and creates the sub-graph only if it lands inside the 120x22 item.
     */
    @Unique
    private boolean dbeNpc$handleStateTreeSubGraphCreateMenuClick(double mouseX, double mouseY, int button) {
        if (!dbeNpc$stateTreeSubGraphMenuOpen) {
            return false;
        }
        if (button != 0) {
            dbeNpc$stateTreeSubGraphMenuOpen = false;
            return true;
        }
        int x = dbeNpc$stateTreeSubGraphMenuX;
        int y = dbeNpc$stateTreeSubGraphMenuY;
        boolean inside = mouseX >= x && mouseX <= x + 120 && mouseY >= y && mouseY <= y + 22;
        dbeNpc$stateTreeSubGraphMenuOpen = false;
        if (inside) {
            dbeNpc$createStateTreeSubGraphFromSelection();
        }
        return true;
    }

    @Unique
    private void dbeNpc$renderStateTreeSubGraphCreateMenu(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!dbeNpc$stateTreeSubGraphMenuOpen) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        int x = dbeNpc$stateTreeSubGraphMenuX;
        int y = dbeNpc$stateTreeSubGraphMenuY;
        int width = 120;
        int height = 22;
        boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        guiGraphics.fill(x, y, x + width, y + height, 0xEE181A20);
        guiGraphics.fill(x, y, x + width, y + 1, 0xFF4A90E2);
        if (hovered) {
            guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0x334A90E2);
        }
        guiGraphics.drawString(minecraft.font, "创建子图", x + 10, y + 7, 0xFFFFFFFF, false);
    }

    /**
     * Wraps the selected nodes into a new sub-graph. It needs the tree id, the owner state id and
     * the parent ref from session metadata; wrapSelection returns the parent graph with the
     * selection replaced and the new child blueprint, and both go to the editor as one
     * confirmation. Wrapper failures show its message and change nothing.
     */
    @Unique
    private void dbeNpc$createStateTreeSubGraphFromSelection() {
        MgmcBlueprintEditorEntry session = StateTreeSubGraphEditorSession.stateTreeSession(blueprintName);
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        if (session == null || stateTreeEditor == null) {
            state.showNotification("无法确定状态树编辑上下文");
            return;
        }
        String treeId = session.getMetadata().getOrDefault("tree_id", "").trim();
        String ownerKind = session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim();
        String ownerId = session.getMetadata().getOrDefault("current_state_id", "").trim();
        String ownerDisplayName = StateTreeSubGraphEditorSession.ownerDisplayName(session, ownerId);
        String parentRef = session.getMetadata().getOrDefault("state_tree_ref", "").trim();
        if (treeId.isBlank() || ownerId.isBlank() || parentRef.isBlank()) {
            state.showNotification("无法确定当前子图归属状态");
            return;
        }
        Set<String> selectedIds = dbeNpc$selectedNodeIds();
        String parentJson = dbeNpc$serializeCurrentStateTreeBlueprintForSave();
        StateTreeMgmcSubGraphWrapper.WrapResult result = StateTreeMgmcSubGraphWrapper.wrapSelection(
                parentJson,
                selectedIds,
                treeId,
                ownerKind,
                ownerId,
                ownerDisplayName
        );
        if (!result.getOk()) {
            state.showNotification(result.getMessage());
            return;
        }
        dbeNpc$requestStateTreeBlueprintDraftConfirmation(
                stateTreeEditor,
                parentRef,
                result.getParentJson(),
                List.of(new StateTreeBlueprintWritePayload(result.getSubGraphRef(), result.getSubGraphJson())),
                List.of(),
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                result.getMessage()
        );
    }

    /**
     * Keyboard path to the same wrapping; it does nothing while the stock node menu is open, so
     * the shortcut does not fire while the menu has focus.
     */
    @Unique
    private boolean dbeNpc$createStateTreeSubGraphShortcut(int keyCode, int modifiers) {
        if (keyCode != 71 || (modifiers & 2) == 0) {
            return false;
        }
        if (!dbeNpc$isStateTreeBlueprintSession() || state.selectedNodes.size() < 2 || state.showNodeMenu) {
            return false;
        }
        dbeNpc$stateTreeSubGraphMenuOpen = false;
        dbeNpc$createStateTreeSubGraphFromSelection();
        return true;
    }

    /**
     * Trimmed, non-blank ids in selection order, without duplicates.
     */
    @Unique
    private Set<String> dbeNpc$selectedNodeIds() {
        List<String> ids = new ArrayList<>();
        for (GuiNode node : state.selectedNodes) {
            if (node.id != null && !node.id.isBlank()) {
                ids.add(node.id.trim());
            }
        }
        return new LinkedHashSet<>(ids);
    }

    /**
     * Renames the open sub-graph and updates its parent in one confirmation. An empty new display
     * name becomes the new id; a blank generated ref means the id has invalid characters. The
     * parent must be a BlueprintScreen with its own state-tree session and ref, and the new ref
     * must not already be in use (checked only when it differs from the old one). Returns false
     * with a notice on any failure so the settings dialog stays open.
     */
    @Unique
    private boolean dbeNpc$applySubGraphSettingsEdits(String nextSubGraphId, String nextDisplayName) {
        StateTreeSubGraphSessionInfo subGraphSession = StateTreeSubGraphEditorSession.subGraphSession(blueprintName);
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        if (subGraphSession == null || stateTreeEditor == null) {
            return false;
        }
        String treeId = subGraphSession.getTreeId();
        String ownerKind = subGraphSession.getOwnerKind();
        String ownerId = subGraphSession.getOwnerId();
        String oldSubGraphId = subGraphSession.getSubGraphId();
        String oldRef = subGraphSession.getRef();
        String parentSubGraphNodeId = subGraphSession.getParentNodeId();
        String newSubGraphId = nextSubGraphId == null ? "" : nextSubGraphId.trim();
        String newDisplayName = nextDisplayName == null ? "" : nextDisplayName.trim();
        if (newDisplayName.isBlank()) {
            newDisplayName = newSubGraphId;
        }
        String newRef = StateTreeMgmcSubGraphWrapper.generatedSubGraphRef(treeId, ownerKind, ownerId, newSubGraphId);
        if (newRef.isBlank()) {
            state.showNotification("子图 ID 只能使用小写字母、数字、下划线或横线");
            return false;
        }
        Screen parentBlueprint = parent instanceof BlueprintScreen ? parent : null;
        if (parentBlueprint == null) {
            state.showNotification("无法找到父图，不能改名子图");
            return false;
        }
        String parentBlueprintName = dbeNpc$blueprintName(parentBlueprint);
        MgmcBlueprintEditorEntry parentSession = parentBlueprintName.isBlank()
                ? null
                : StateTreeSubGraphEditorSession.stateTreeSession(parentBlueprintName);
        if (parentSession == null) {
            state.showNotification("无法确定父图编辑上下文");
            return false;
        }
        String parentRef = parentSession.getMetadata().getOrDefault("state_tree_ref", "").trim();
        if (parentRef.isBlank()) {
            state.showNotification("父图引用无效，不能改名子图");
            return false;
        }
        // The parent is serialized from its live screen rather than from storage, so unsaved edits
        // in the parent survive the rename.
        String parentJson = dbeNpc$serializeStateTreeBlueprintScreenForSave(parentBlueprint);
        if (parentJson.isBlank()) {
            state.showNotification("无法同步父图，不能改名子图");
            return false;
        }
        if (!newRef.equals(oldRef) && dbeNpc$subGraphRefAlreadyOccupied(stateTreeEditor, newRef)) {
            state.showNotification("子图 ID 已存在，请换一个 ID");
            return false;
        }
        String currentChildJson = dbeNpc$serializeCurrentStateTreeBlueprintForSave();
        StateTreeMgmcSubGraphWrapper.RenameResult rename = StateTreeMgmcSubGraphWrapper.renameSubGraph(
                parentJson,
                currentChildJson,
                treeId,
                ownerKind,
                ownerId,
                oldSubGraphId,
                oldRef,
                newSubGraphId,
                newDisplayName,
                parentSubGraphNodeId
        );
        if (!rename.getOk()) {
            state.showNotification(rename.getMessage());
            return false;
        }
        // Sends the renamed parent JSON plus one rename payload moving the child from the old ref
        // to the new one; the old ref is passed as the previous active blueprint so the editor can
        // swap the open view.
        dbeNpc$requestStateTreeBlueprintDraftConfirmation(
                stateTreeEditor,
                parentRef,
                rename.getParentJson(),
                List.of(),
                List.of(new StateTreeBlueprintRenamePayload(rename.getOldRef(), rename.getNewRef(), rename.getChildJson())),
                rename.getNewRef(),
                oldRef,
                rename.getChildJson(),
                rename.getDisplayName(),
                rename.getSubGraphId(),
                ownerKind,
                ownerId,
                parentSubGraphNodeId,
                rename.getMessage()
        );
        return true;
    }

    /**
     * A ref counts as taken if it has a pending draft, a pending delete or stored content; a
     * pending delete blocks reuse until it is resolved.
     */
    @Unique
    private boolean dbeNpc$subGraphRefAlreadyOccupied(StateTreeEditorScreen stateTreeEditor, String ref) {
        if (stateTreeEditor.pendingBlueprintDraft(ref) != null) {
            return true;
        }
        if (stateTreeEditor.isBlueprintDeletePending(ref)) {
            return true;
        }
        return StateTreeStorageService.INSTANCE.readGenerated(ref) != null;
    }

    /**
     * Forgets the sub-graph sidebar, the remembered ports and the editor session before showing
     * the parent, so nothing from this screen stays registered under its name.
     */
    @Unique
    private void dbeNpc$returnToParent() {
        StateTreeSubGraphBlueprintSidebar.forget(blueprintName);
        StateTreeMgmcEventEntryPorts.forget(state);
        MgmcBlueprintEditorSession.forget(blueprintName);
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Walks up through at most 8 BlueprintScreen parents to the first StateTreeEditorScreen; any
     * other screen type, or a chain longer than that, gives null.
     */
    @Unique
    private StateTreeEditorScreen dbeNpc$stateTreeEditorParent() {
        Screen current = parent;
        int guard = 0;
        while (current != null && guard++ < 8) {
            if (current instanceof StateTreeEditorScreen stateTreeEditor) {
                return stateTreeEditor;
            }
            if (!(current instanceof BlueprintScreen)) {
                return null;
            }
            current = dbeNpc$blueprintParent(current);
        }
        return null;
    }

    /**
     * Callback used by the sub-graph sidebar; variable edits are applied to the owning editor, or
     * rejected when there is none.
     */
    @Unique
    private boolean dbeNpc$applyStateTreeVariableDrafts(String stateId, List<StateTreeEditorVariable> stableVariables, List<StateTreeEditorVariable> stateVariables) {
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        return stateTreeEditor != null
                && stateTreeEditor.applyBlueprintVariableDrafts(stateId, stableVariables, stateVariables);
    }

    @Unique
    private void dbeNpc$commitStateTreeVariableDrafts() {
        StateTreeSubGraphBlueprintSidebar.commitVariables(
                blueprintName,
                this::dbeNpc$applyStateTreeVariableDrafts
        );
    }

    /**
     * Reads another BlueprintScreen's private parent; it gives null on failure or when the value
     * is not a Screen, which ends the upward walk.
     */
    @Unique
    private Screen dbeNpc$blueprintParent(Screen screen) {
        try {
            Field field = BlueprintScreen.class.getDeclaredField("parent");
            field.setAccessible(true);
            Object value = field.get(screen);
            return value instanceof Screen parentScreen ? parentScreen : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * For animation sessions, a move to the stock blueprint selection screen (found by class name)
     * is replaced by the parent and the editor session is forgotten. Any other target, or no
     * parent, is returned unchanged.
     */
    @Unique
    private Screen dbeNpc$redirectSparkAnimationGraphBlueprintSelection(Screen nextScreen) {
        if (parent == null || !dbeNpc$isBlueprintSelectionScreen(nextScreen)) {
            return nextScreen;
        }
        if (!dbeNpc$isSparkAnimationGraphBlueprintSession()) {
            return nextScreen;
        }
        MgmcBlueprintEditorSession.forget(blueprintName);
        return parent;
    }

    @Unique
    private boolean dbeNpc$isBlueprintSelectionScreen(Screen screen) {
        return screen != null
                && "ltd.opens.mg.mc.client.gui.screens.BlueprintSelectionScreen".equals(((Object) screen).getClass().getName());
    }

    /**
     * Screens that the close flow may show before leaving: the input modal, or any class whose
     * name contains "confirm", whatever its case.
     */
    @Unique
    private boolean dbeNpc$isCloseIntermediateScreen(Screen screen) {
        if (screen == null) {
            return false;
        }
        String className = ((Object) screen).getClass().getName();
        return "ltd.opens.mg.mc.client.gui.screens.InputModalScreen".equals(className)
                || className.toLowerCase(java.util.Locale.ROOT).contains("confirm");
    }

    /**
     * True when the animation session registry knows this blueprint, or when the generic session's
     * asset_kind metadata is spark_animation_graph.
     */
    @Unique
    private boolean dbeNpc$isSparkAnimationGraphBlueprintSession() {
        if (SparkAnimationGraphBlueprintEditorSession.get(blueprintName) != null) {
            return true;
        }
        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        return session != null && "spark_animation_graph".equals(session.getMetadata().get("asset_kind"));
    }

    /**
     * Opens a node's target when the same openable node is left-clicked twice within 350 ms.
     * Clicking empty space or a non-openable node clears the stored click. Targets are checked in
     * order: animation sub-graph, state-tree sub-graph, clip or player animation, state machine or
     * blend space through the sidebar, then play_animation. A false return lets the stock click
     * handling run.
     */
    @Unique
    private boolean dbeNpc$openSparkNodeTargetOnDoubleClick(double mouseX, double mouseY) {
        GuiNode node = dbeNpc$findSparkOpenableNode(mouseX, mouseY);
        if (node == null || node.id == null) {
            dbeNpc$lastSparkOpenClickNodeId = "";
            return false;
        }

        long now = System.currentTimeMillis();
        boolean doubleClick = node.id.equals(dbeNpc$lastSparkOpenClickNodeId)
                && now - dbeNpc$lastSparkOpenClickTimeMs <= 350L;
        dbeNpc$lastSparkOpenClickNodeId = node.id;
        dbeNpc$lastSparkOpenClickTimeMs = now;
        if (!doubleClick) {
            return false;
        }

        String implId = dbeNpc$sparkImplId(node);
        if ("sparkcore:sub_graph".equals(implId)) {
            return dbeNpc$openSparkSubGraph(node);
        }
        if (dbeNpc$isStateTreeSubGraphNode(node)) {
            return dbeNpc$openStateTreeSubGraph(node);
        }
        if ("sparkcore:clip".equals(implId) || "sparkcore:animation_player".equals(implId)) {
            return dbeNpc$openSparkClipAnimation(node);
        }
        if (dbeNpc$sparkAnimationSidebar != null
                && ("sparkcore:state_machine".equals(implId)
                || "sparkcore:blend_space_player".equals(implId))) {
            return dbeNpc$sparkAnimationSidebar.openNodeTarget(node);
        }
        if (dbeNpc$isStateTreePlayAnimationNode(node)) {
            return dbeNpc$openStateTreeAnimationGraph(node);
        }
        return false;
    }

    /**
     * Opens an animation sub-graph through the server. The draft is captured first, the return
     * target is registered before the request is sent, and the request carries any local drafts of
     * both the copy source and the target so a copied sub-graph starts from its source's unsaved
     * content. Invalid ids and a missing session show a notice but still consume the click.
     */
    @Unique
    private boolean dbeNpc$openSparkSubGraph(GuiNode node) {
        String subGraphId = dbeNpc$getNodeInputString(node, "sub_graph_id");
        if (subGraphId.isBlank()) {
            state.showNotification("SubGraph 节点缺少 sub_graph_id");
            return true;
        }
        if (ResourceLocation.tryParse(subGraphId) == null) {
            state.showNotification("SubGraph 图 ID 无效: " + subGraphId);
            return true;
        }
        SparkAnimationGraphBlueprintEditorEntry session = SparkAnimationGraphBlueprintEditorSession.get(blueprintName);
        if (session == null) {
            state.showNotification("请从 NPC 编辑器打开主动画图后再跳转子图");
            return true;
        }
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
        }
        String copySourceGraphId = dbeNpc$getNodeInputString(node, "_copied_from_graph");
        SparkAnimationGraphBlueprintEditorSession.BlueprintDraft copySourceDraft =
                SparkAnimationGraphBlueprintEditorSession.blueprintDraftForGraph(copySourceGraphId);
        SparkAnimationGraphBlueprintEditorSession.BlueprintDraft targetDraft =
                SparkAnimationGraphBlueprintEditorSession.blueprintDraftForGraph(subGraphId);
        SparkAnimationGraphBlueprintEditorSession.expectReturnTo(
                session.getEntityId(),
                blueprintName,
                "animation",
                (Screen) (Object) this
        );
        PacketDistributor.sendToServer(new C2SResolveNpcAnimationGraphPayload(
                session.getEntityId(),
                subGraphId,
                "animation",
                true,
                copySourceGraphId,
                copySourceDraft == null ? "" : copySourceDraft.getBlueprintJson(),
                copySourceDraft == null ? "" : copySourceDraft.getConfig().toString(),
                targetDraft == null ? "" : targetDraft.getBlueprintJson(),
                targetDraft == null ? "" : targetDraft.getConfig().toString()
        ));
        state.showNotification("正在打开子图: " + subGraphId);
        dbeNpc$lastSparkOpenClickNodeId = "";
        return true;
    }

    /**
     * Opens a state-tree sub-graph node. The parent graph is first synced, forked and normalized;
     * if that changed anything, the result goes through draft confirmation, with the clicked
     * node's (possibly re-forked) sub-graph set as the one to open, and the method stops there.
     * Otherwise the target ref is resolved, the draft captured, and the child opened from a
     * pending draft or storage, with a server request as the last resort. Every path after the
     * session check returns true.
     */
    @Unique
    private boolean dbeNpc$openStateTreeSubGraph(GuiNode node) {
        MgmcBlueprintEditorEntry session = StateTreeSubGraphEditorSession.stateTreeSession(blueprintName);
        if (session == null) {
            return false;
        }
        // The sub-graph id and an explicit ref are each read from the first non-blank of several
        // input keys.
        String subStateId = dbeNpc$getFirstNodeInputString(node, "sub_state_id", "subgraph_id", "sub_graph_id");
        String explicitSubGraphRef = dbeNpc$getFirstNodeInputString(node, "subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref");
        String displayName = dbeNpc$getFirstNodeInputString(node, "display_name", "title");
        String treeId = session.getMetadata().getOrDefault("tree_id", "").trim();
        String ownerKind = session.getMetadata().getOrDefault("state_tree_owner_kind", "STATE").trim();
        String ownerId = session.getMetadata().getOrDefault("current_state_id", "").trim();
        String parentRef = session.getMetadata().getOrDefault("state_tree_ref", "").trim();
        String inheritedEventName = session.getMetadata().getOrDefault("state_tree_event_name", "").trim();
        String inheritedEventMemberPorts = session.getMetadata().getOrDefault("state_tree_event_member_ports", "");
        if (treeId.isBlank() || ownerId.isBlank()) {
            state.showNotification("无法确定当前子图归属状态");
            return true;
        }
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        String clickedNodeId = node.id == null ? "" : node.id.trim();
        String parentJson = dbeNpc$serializeCurrentStateTreeBlueprintForSave();
        if (!parentJson.isBlank()) {
            if (stateTreeEditor != null) {
                Map<String, String> childJsonByRef = dbeNpc$stateTreeSubGraphChildJsonByRef(stateTreeEditor, parentJson, treeId, ownerKind, ownerId);
                StateTreeMgmcSubGraphWrapper.ParentForkResult synced = StateTreeMgmcSubGraphWrapper.synchronizeParentSubGraphNodes(
                        parentJson,
                        treeId,
                        ownerKind,
                        ownerId,
                        childJsonByRef
                );
                if (!synced.getMissingSourceRefs().isEmpty()) {
                    state.showNotification("子图同步失败：找不到原子图内容");
                    DbeNpc.LOGGER.warn("state_tree.subgraph open_missing_source blueprint={} missing={}", blueprintName, synced.getMissingSourceRefs());
                    return true;
                }
                List<StateTreeBlueprintWritePayload> syncedChildWrites = new ArrayList<>();
                List<StateTreeBlueprintRenamePayload> syncedChildRenames = new ArrayList<>();
                boolean needsDraftConfirmation = false;
                if (synced.getChanged()) {
                    parentJson = synced.getParentJson();
                    syncedChildWrites.addAll(dbeNpc$stateTreeBlueprintWritePayloads(synced.getChildWrites()));
                    syncedChildRenames.addAll(dbeNpc$stateTreeBlueprintRenamePayloads(synced.getChildRenames()));
                    dbeNpc$rememberSubGraphChildDrafts(childJsonByRef, syncedChildWrites, syncedChildRenames);
                    needsDraftConfirmation = true;
                }
                StateTreeMgmcSubGraphWrapper.ParentForkResult forkedDuplicates = StateTreeMgmcSubGraphWrapper.forkDuplicateSubGraphNodes(
                        parentJson,
                        treeId,
                        ownerKind,
                        ownerId,
                        childJsonByRef
                );
                if (!forkedDuplicates.getMissingSourceRefs().isEmpty()) {
                    state.showNotification("复制子图失败：找不到原子图内容");
                    DbeNpc.LOGGER.warn("state_tree.subgraph open_duplicate_missing_source blueprint={} missing={}", blueprintName, forkedDuplicates.getMissingSourceRefs());
                    return true;
                }
                String activeSubGraphId = subStateId;
                String activeDisplayName = displayName.isBlank() ? subStateId : displayName;
                if (forkedDuplicates.getChanged()) {
                    parentJson = forkedDuplicates.getParentJson();
                    List<StateTreeBlueprintWritePayload> forkedWrites = dbeNpc$stateTreeBlueprintWritePayloads(forkedDuplicates.getChildWrites());
                    syncedChildWrites.addAll(forkedWrites);
                    dbeNpc$rememberSubGraphChildDrafts(childJsonByRef, forkedWrites, List.of());
                    // When forking gave the clicked node a new id, that copy is the one opened,
                    // not the shared original.
                    if (!clickedNodeId.isBlank() && forkedDuplicates.getNodeSubGraphIds().containsKey(clickedNodeId)) {
                        activeSubGraphId = forkedDuplicates.getNodeSubGraphIds().get(clickedNodeId);
                        activeDisplayName = forkedDuplicates.getNodeDisplayNames().getOrDefault(clickedNodeId, activeSubGraphId);
                    }
                    needsDraftConfirmation = true;
                }
                StateTreeMgmcSubGraphWrapper.BindingNormalizeResult openedCanonical = StateTreeMgmcSubGraphWrapper.normalizeSubGraphBindings(
                        parentJson,
                        treeId,
                        ownerKind,
                        ownerId
                );
                if (openedCanonical.getChanged()) {
                    parentJson = openedCanonical.getParentJson();
                    needsDraftConfirmation = true;
                }
                if (needsDraftConfirmation) {
                    if (parentRef.isBlank()) {
                        state.showNotification("无法同步子图草稿：父图引用无效");
                        return true;
                    }
                    // Looks for the active child's JSON in this order: this pass's writes, its
                    // renames, the collected child map, the editor's pending draft, then storage.
                    String activeSubGraphRef = "";
                    String activeSubGraphJson = "";
                    if (!activeSubGraphId.isBlank()) {
                        activeSubGraphRef = StateTreeMgmcSubGraphWrapper.generatedSubGraphRef(treeId, ownerKind, ownerId, activeSubGraphId);
                        for (StateTreeBlueprintWritePayload write : syncedChildWrites) {
                            if (activeSubGraphRef.equals(write.getRef())) {
                                activeSubGraphJson = write.getJson();
                                break;
                            }
                        }
                        if (activeSubGraphJson.isBlank()) {
                            for (StateTreeBlueprintRenamePayload rename : syncedChildRenames) {
                                if (activeSubGraphRef.equals(rename.getNewRef())) {
                                    activeSubGraphJson = rename.getJson();
                                    break;
                                }
                            }
                        }
                        if (activeSubGraphJson.isBlank() && childJsonByRef.containsKey(activeSubGraphRef)) {
                            activeSubGraphJson = childJsonByRef.get(activeSubGraphRef);
                        }
                        if (activeSubGraphJson.isBlank() && !activeSubGraphRef.isBlank()) {
                            String pendingJson = stateTreeEditor.pendingBlueprintDraft(activeSubGraphRef);
                            activeSubGraphJson = pendingJson == null ? "" : pendingJson;
                        }
                        if (activeSubGraphJson.isBlank() && !activeSubGraphRef.isBlank()) {
                            String storedJson = StateTreeStorageService.INSTANCE.readGenerated(activeSubGraphRef);
                            activeSubGraphJson = storedJson == null ? "" : storedJson;
                        }
                    }
                    dbeNpc$requestStateTreeBlueprintDraftConfirmation(
                            stateTreeEditor,
                            parentRef,
                            parentJson,
                            syncedChildWrites,
                            syncedChildRenames,
                            activeSubGraphRef,
                            "",
                            activeSubGraphJson,
                            activeDisplayName.isBlank() ? activeSubGraphId : activeDisplayName,
                            activeSubGraphId,
                            ownerKind,
                            ownerId,
                            clickedNodeId,
                            "已同步子图草稿"
                    );
                    return true;
                }
            }
            // Reached when there is no editor or the sync pass changed nothing: if normalization
            // still changed bindings, the parent draft is captured (when an editor and ref exist)
            // and the canvas reloaded so node inputs match.
            StateTreeMgmcSubGraphWrapper.BindingNormalizeResult canonical = StateTreeMgmcSubGraphWrapper.normalizeSubGraphBindings(
                    parentJson,
                    treeId,
                    ownerKind,
                    ownerId
            );
            if (canonical.getChanged()) {
                parentJson = canonical.getParentJson();
                if (stateTreeEditor != null && !parentRef.isBlank()) {
                    stateTreeEditor.captureBlueprintDraft(parentRef, parentJson);
                }
                dbeNpc$callLoadFromNetwork(parentJson, state.version);
            }
        }
        // Without an explicit ref, the ref is generated from the tree, owner and sub-state id.
        if (!subStateId.isBlank() && explicitSubGraphRef.isBlank()) {
            explicitSubGraphRef = StateTreeMgmcSubGraphWrapper.generatedSubGraphRef(treeId, ownerKind, ownerId, subStateId);
        }
        String subGraphRef = "";
        BlueprintSubGraphReference explicitReference = dbeNpc$parseStateTreeSubGraphReference(treeId, explicitSubGraphRef);
        String normalizedOwnerKind = ownerKind.isBlank() ? "state" : ownerKind.trim().toLowerCase(Locale.ROOT);
        // An explicit ref is used only when it parses to a sub-graph of this same owner (id and
        // type, owner type compared in lower case); its sub-graph id then replaces the one read
        // from the node.
        if (explicitReference != null
                && ownerId.equals(explicitReference.getOwner().getOwnerId())
                && normalizedOwnerKind.equals(explicitReference.getOwner().getOwnerType().getId())) {
            subGraphRef = explicitSubGraphRef.trim();
            subStateId = explicitReference.getSubGraphId();
        }
        if (subStateId.isBlank()) {
            state.showNotification("子图节点缺少子状态 ID");
            return true;
        }
        if (displayName.isBlank()) {
            displayName = subStateId;
        }
        // Captures the parent draft before leaving so the child opens with the parent's current
        // content recorded.
        dbeNpc$captureStateTreeBlueprintDraft();
        if (subGraphRef.isBlank()) {
            subGraphRef = StateTreeMgmcSubGraphWrapper.generatedSubGraphRef(treeId, ownerKind, ownerId, subStateId);
        }
        if (stateTreeEditor != null
                && !subGraphRef.isBlank()
                && dbeNpc$openAvailableStateTreeSubGraph(
                stateTreeEditor,
                treeId,
                ownerKind,
                ownerId,
                subStateId,
                displayName,
                subGraphRef,
                clickedNodeId,
                inheritedEventName,
                inheritedEventMemberPorts
        )) {
            return true;
        }
        if (stateTreeEditor == null) {
            state.showNotification("状态树编辑会话已失效，请返回后重新打开");
            dbeNpc$lastSparkOpenClickNodeId = "";
            return true;
        }
        // No local content: a numbered request is registered with the editor before the server is
        // asked, and an empty owner kind is sent as STATE.
        long requestId = stateTreeEditor.beginSubGraphBlueprintOpenRequest(treeId);
        PacketDistributor.sendToServer(new C2SOpenStateTreeSubGraphPayload(
                requestId,
                treeId,
                ownerKind.isBlank() ? "STATE" : ownerKind,
                ownerId,
                subStateId
        ));
        state.showNotification("正在打开子图: " + subStateId);
        dbeNpc$lastSparkOpenClickNodeId = "";
        return true;
    }

    /**
     * Null for blank or unparsable inputs; otherwise the storage service decides whether the ref
     * is a generated sub-graph of this tree.
     */
    @Unique
    private BlueprintSubGraphReference dbeNpc$parseStateTreeSubGraphReference(String treeIdText, String refText) {
        if (treeIdText == null || treeIdText.isBlank() || refText == null || refText.isBlank()) {
            return null;
        }
        ResourceLocation treeId = ResourceLocation.tryParse(treeIdText.trim());
        ResourceLocation ref = ResourceLocation.tryParse(refText.trim());
        if (treeId == null || ref == null) {
            return null;
        }
        return StateTreeStorageService.INSTANCE.generatedSubGraphReferenceFromRef(ref, treeId);
    }

    /**
     * For each sub-graph link in the parent, collects content both for the ref stored on the link
     * and for the ref that would be generated from the tree, owner and sub-graph id, so links
     * whose stored ref differs still find their child.
     */
    @Unique
    private Map<String, String> dbeNpc$stateTreeSubGraphChildJsonByRef(StateTreeEditorScreen stateTreeEditor, String parentJson, String treeId, String ownerKind, String ownerId) {
        Map<String, String> childJsonByRef = new HashMap<>();
        if (stateTreeEditor == null || parentJson == null || parentJson.isBlank()) {
            return childJsonByRef;
        }
        for (StateTreeBlueprintEventExtractor.SubGraphLink link : StateTreeBlueprintEventExtractor.INSTANCE.extractSubGraphLinks(parentJson)) {
            String ref = link.getRef() == null ? "" : link.getRef().trim();
            dbeNpc$collectSubGraphJson(stateTreeEditor, childJsonByRef, ref);
            if (treeId != null && !treeId.isBlank() && ownerId != null && !ownerId.isBlank()) {
                String expectedRef = StateTreeMgmcSubGraphWrapper.generatedSubGraphRef(
                        treeId,
                        ownerKind == null || ownerKind.isBlank() ? "STATE" : ownerKind,
                        ownerId,
                        link.getSubGraphId()
                );
                dbeNpc$collectSubGraphJson(stateTreeEditor, childJsonByRef, expectedRef);
            }
        }
        return childJsonByRef;
    }

    /**
     * The first value found for a ref wins. Pending deletes are skipped, a pending draft is used
     * before stored content, and blank results are never added.
     */
    @Unique
    private void dbeNpc$collectSubGraphJson(StateTreeEditorScreen stateTreeEditor, Map<String, String> childJsonByRef, String ref) {
        if (ref == null || ref.isBlank() || childJsonByRef.containsKey(ref)) {
            return;
        }
        if (stateTreeEditor.isBlueprintDeletePending(ref)) {
            return;
        }
        String json = stateTreeEditor.pendingBlueprintDraft(ref);
        if (json == null || json.isBlank()) {
            json = StateTreeStorageService.INSTANCE.readGenerated(ref);
        }
        if (json != null && !json.isBlank()) {
            childJsonByRef.put(ref, json);
        }
    }

    /**
     * Later writes and renames overwrite earlier entries; blank refs or JSON are skipped, and
     * renames are stored under their new ref.
     */
    @Unique
    private void dbeNpc$rememberSubGraphChildDrafts(Map<String, String> childJsonByRef, List<StateTreeBlueprintWritePayload> writes, List<StateTreeBlueprintRenamePayload> renames) {
        if (childJsonByRef == null) {
            return;
        }
        if (writes != null) {
            for (StateTreeBlueprintWritePayload write : writes) {
                if (write.getRef() != null && !write.getRef().isBlank() && write.getJson() != null && !write.getJson().isBlank()) {
                    childJsonByRef.put(write.getRef().trim(), write.getJson());
                }
            }
        }
        if (renames != null) {
            for (StateTreeBlueprintRenamePayload rename : renames) {
                if (rename.getNewRef() != null && !rename.getNewRef().isBlank() && rename.getJson() != null && !rename.getJson().isBlank()) {
                    childJsonByRef.put(rename.getNewRef().trim(), rename.getJson());
                }
            }
        }
    }

    /**
     * Converts the wrapper's writes one-to-one into network payloads, keeping their order.
     */
    @Unique
    private List<StateTreeBlueprintWritePayload> dbeNpc$stateTreeBlueprintWritePayloads(List<StateTreeMgmcSubGraphWrapper.SubGraphBlueprintWrite> writes) {
        List<StateTreeBlueprintWritePayload> payloads = new ArrayList<>();
        for (StateTreeMgmcSubGraphWrapper.SubGraphBlueprintWrite write : writes) {
            payloads.add(new StateTreeBlueprintWritePayload(write.getRef(), write.getJson()));
        }
        return payloads;
    }

    @Unique
    private List<StateTreeBlueprintRenamePayload> dbeNpc$stateTreeBlueprintRenamePayloads(List<StateTreeMgmcSubGraphWrapper.SubGraphBlueprintRename> renames) {
        List<StateTreeBlueprintRenamePayload> payloads = new ArrayList<>();
        for (StateTreeMgmcSubGraphWrapper.SubGraphBlueprintRename rename : renames) {
            payloads.add(new StateTreeBlueprintRenamePayload(rename.getOldRef(), rename.getNewRef(), rename.getJson()));
        }
        return payloads;
    }

    /**
     * Single route to the editor's draft confirmation: every null argument becomes an empty string
     * or empty list, and a missing editor shows a notice instead of sending.
     */
    @Unique
    private void dbeNpc$requestStateTreeBlueprintDraftConfirmation(
            StateTreeEditorScreen stateTreeEditor,
            String parentRef,
            String parentJson,
            List<StateTreeBlueprintWritePayload> childWrites,
            List<StateTreeBlueprintRenamePayload> childRenames,
            String activeBlueprintRef,
            String previousActiveBlueprintRef,
            String activeBlueprintJson,
            String activeBlueprintDisplayName,
            String activeSubGraphId,
            String activeOwnerKind,
            String activeOwnerId,
            String activeParentNodeId,
            String message
    ) {
        if (stateTreeEditor == null) {
            state.showNotification("无法同步子图草稿：状态树编辑器不存在");
            return;
        }
        stateTreeEditor.requestBlueprintDraftConfirmation(
                parentRef == null ? "" : parentRef,
                parentJson == null ? "" : parentJson,
                childWrites == null ? List.of() : childWrites,
                childRenames == null ? List.of() : childRenames,
                activeBlueprintRef == null ? "" : activeBlueprintRef,
                previousActiveBlueprintRef == null ? "" : previousActiveBlueprintRef,
                activeBlueprintJson == null ? "" : activeBlueprintJson,
                activeBlueprintDisplayName == null ? "" : activeBlueprintDisplayName,
                activeSubGraphId == null ? "" : activeSubGraphId,
                activeOwnerKind == null ? "" : activeOwnerKind,
                activeOwnerId == null ? "" : activeOwnerId,
                activeParentNodeId == null ? "" : activeParentNodeId,
                message == null ? "" : message
        );
        state.showNotification("正在同步子图草稿");
    }

    /**
     * Opens a sub-graph locally when content is available. A pending draft is used first; stored
     * content is read only when no delete is pending, so a sub-graph queued for deletion cannot be
     * reopened from disk. Returns false with no content, so the caller falls back to a server
     * request; once content is found, it returns true whether or not the open succeeds.
     */
    @Unique
    private boolean dbeNpc$openAvailableStateTreeSubGraph(
            StateTreeEditorScreen stateTreeEditor,
            String treeId,
            String ownerKind,
            String ownerId,
            String subGraphId,
            String displayName,
            String subGraphRef,
            String parentSubGraphNodeId,
            String inheritedEventName,
            String inheritedEventMemberPorts
    ) {
        String blueprintJson = stateTreeEditor.pendingBlueprintDraft(subGraphRef);
        boolean deletePending = stateTreeEditor.isBlueprintDeletePending(subGraphRef);
        if ((blueprintJson == null || blueprintJson.isBlank()) && !deletePending) {
            blueprintJson = StateTreeStorageService.INSTANCE.readGenerated(subGraphRef);
        }
        if (blueprintJson == null || blueprintJson.isBlank()) {
            return false;
        }
        Map<String, String> metadata = StateTreeSubGraphEditorSession.openMetadata(
                treeId,
                subGraphRef,
                ownerKind,
                ownerId,
                subGraphId,
                parentSubGraphNodeId == null ? "" : parentSubGraphNodeId,
                stateTreeEditor.stateIdsForBlueprintPicker(),
                displayName,
                inheritedEventName,
                inheritedEventMemberPorts,
                stateTreeEditor.animationGraphNavigationMetadata()
        );
        // The new screen's name is a flat form of the ref, not this screen's name; this local
        // shadows the blueprintName field.
        String blueprintName = dbeNpc$flatStateTreeBlueprintName(subGraphRef);
        if (!BlueprintEditorClient.INSTANCE.openMgmcBlueprint(
                (Screen) (Object) this,
                blueprintName,
                "state_tree",
                blueprintJson,
                metadata
        )) {
            state.showNotification("无法打开子图: " + subGraphId);
            return true;
        }
        state.showNotification("正在打开子图: " + subGraphId);
        dbeNpc$lastSparkOpenClickNodeId = "";
        return true;
    }

    /**
     * A parsable ref gets the storage service's flat name. Otherwise the text is lowercased, ':',
     * '/' and '\' become '_', and any other character outside a-z 0-9 _ . - becomes '_': "Foo:Bar
     * Baz" gives "foo_bar_baz", and an empty result becomes a fixed default.
     */
    @Unique
    private String dbeNpc$flatStateTreeBlueprintName(String refText) {
        ResourceLocation ref = ResourceLocation.tryParse(refText);
        if (ref != null) {
            return StateTreeStorageService.INSTANCE.flatGeneratedName(ref);
        }
        String cleaned = refText == null ? "" : refText.trim().toLowerCase(Locale.ROOT);
        cleaned = cleaned.replace(':', '_').replace('/', '_').replace('\\', '_');
        cleaned = cleaned.replaceAll("[^a-z0-9_.-]", "_");
        return cleaned.isBlank() ? "state_tree_subgraph" : cleaned;
    }

    /**
     * Opens the animation editor for a clip or player node once the animation name and model index
     * resolve and the model's animation set has that animation; each failure shows a notice and
     * still consumes the click.
     */
    @Unique
    private boolean dbeNpc$openSparkClipAnimation(GuiNode node) {
        String animationName = dbeNpc$getFirstNodeInputString(node, "animation_name", "animationName");
        if (animationName.isBlank()) {
            state.showNotification("动画播放节点缺少 animation_name");
            return true;
        }
        ModelIndex modelIndex = dbeNpc$modelIndexForClipNode(node);
        if (modelIndex == null) {
            state.showNotification("无法解析动画播放节点的模型索引");
            return true;
        }
        if (!OAnimationSet.getOrEmpty(modelIndex).hasAnimation(animationName)) {
            state.showNotification("模型 " + modelIndex + " 中不存在动画: " + animationName);
            return true;
        }
        if (dbeNpc$sparkAnimationSidebar != null) {
            dbeNpc$sparkAnimationSidebar.captureDraftBeforeLeaving();
        }
        Minecraft.getInstance().setScreen(new AnimationEditorScreen((Screen) (Object) this, modelIndex, animationName));
        dbeNpc$lastSparkOpenClickNodeId = "";
        return true;
    }

    /**
     * Opens the animation graph of the NPC behind this state tree through the server, after
     * registering this screen as the return target; the node's request name only appears in the
     * notice.
     */
    @Unique
    private boolean dbeNpc$openStateTreeAnimationGraph(GuiNode node) {
        AnimationGraphNavigationTarget target = dbeNpc$animationGraphNavigationTarget();
        if (target == null) {
            state.showNotification("无法确定当前状态树对应的 NPC 动画图");
            return true;
        }
        SparkAnimationGraphBlueprintEditorSession.expectReturnTo(
                target.entityId(),
                blueprintName,
                target.graphRole(),
                (Screen) (Object) this
        );
        PacketDistributor.sendToServer(new C2SResolveNpcAnimationGraphPayload(target.entityId(), target.graphId(), target.graphRole(), true));
        String requestName = dbeNpc$getFirstNodeInputString(node, "request_name", "requestName");
        String suffix = requestName.isBlank() ? "" : " (请求: " + requestName + ")";
        state.showNotification("正在打开动画图: " + target.graphId() + suffix);
        dbeNpc$lastSparkOpenClickNodeId = "";
        return true;
    }

    /**
     * Returns the topmost node under the cursor only if double-clicking it can open something; the
     * node kinds here must match the dispatch in dbeNpc$openSparkNodeTargetOnDoubleClick.
     */
    @Unique
    private GuiNode dbeNpc$findSparkOpenableNode(double mouseX, double mouseY) {
        GuiNode node = dbeNpc$findNodeAt(mouseX, mouseY);
        if (node == null) {
            return null;
        }
        String implId = dbeNpc$sparkImplId(node);
        return "sparkcore:sub_graph".equals(implId)
                || "sparkcore:clip".equals(implId)
                || "sparkcore:animation_player".equals(implId)
                || "sparkcore:state_machine".equals(implId)
                || "sparkcore:blend_space_player".equals(implId)
                || dbeNpc$isStateTreeSubGraphNode(node)
                || dbeNpc$isStateTreePlayAnimationNode(node)
                ? node
                : null;
    }

    /**
     * Converts the cursor to world coordinates and scans from the end of the list, so the
     * last-added (topmost) node wins where nodes overlap.
     */
    @Unique
    private GuiNode dbeNpc$findNodeAt(double mouseX, double mouseY) {
        double worldMouseX = state.viewport.toWorldX(mouseX);
        double worldMouseY = state.viewport.toWorldY(mouseY);
        for (int i = state.nodes.size() - 1; i >= 0; i--) {
            GuiNode node = state.nodes.get(i);
            boolean overNode = worldMouseX >= node.x && worldMouseX <= node.x + node.width
                    && worldMouseY >= node.y && worldMouseY <= node.y + node.height;
            if (overNode) {
                return node;
            }
        }
        return null;
    }

    @Unique
    private boolean dbeNpc$isSparkAnimationNode(GuiNode node) {
        return dbeNpc$sparkImplId(node) != null;
    }

    /**
     * Matches a bare type id or any namespaced id ending in ":play_animation".
     */
    @Unique
    private boolean dbeNpc$isStateTreePlayAnimationNode(GuiNode node) {
        String typeId = node.typeId == null ? "" : node.typeId.trim();
        return "play_animation".equals(typeId) || typeId.endsWith(":play_animation");
    }

    @Unique
    private boolean dbeNpc$isStateTreeSubGraphNode(GuiNode node) {
        String typeId = node.typeId == null ? "" : node.typeId.trim();
        return "state_tree_subgraph".equals(typeId) || typeId.endsWith(":state_tree_subgraph");
    }

    /**
     * Prefers a spark_impl_id property that starts with "sparkcore:". Otherwise any type id
     * containing "sparkcore:" gives the part from there on (for example "x:sparkcore:clip" gives
     * "sparkcore:clip"), with or without the graph-node flag. Returns null for anything else,
     * which marks a non-animation node.
     */
    @Unique
    private String dbeNpc$sparkImplId(GuiNode node) {
        Object propertyImplId = node.definition.properties().get("spark_impl_id");
        if (propertyImplId instanceof String implId && implId.startsWith("sparkcore:")) {
            return implId;
        }
        if (Boolean.TRUE.equals(node.definition.properties().get("spark_animation_graph_node"))) {
            if (node.typeId.startsWith("sparkcore:")) {
                return node.typeId;
            }
            int sparkPrefix = node.typeId.indexOf("sparkcore:");
            if (sparkPrefix >= 0) {
                return node.typeId.substring(sparkPrefix);
            }
        }
        if (node.typeId.startsWith("sparkcore:")) {
            return node.typeId;
        }
        int sparkPrefix = node.typeId.indexOf("sparkcore:");
        return sparkPrefix < 0 ? null : node.typeId.substring(sparkPrefix);
    }

    /**
     * Accepts a plain primitive or an object wrapping a primitive under "value", trimmed; missing
     * keys, nulls, arrays and other shapes give an empty string.
     */
    @Unique
    private String dbeNpc$getNodeInputString(GuiNode node, String key) {
        JsonObject values = node.inputValues;
        if (values == null || !values.has(key)) {
            return "";
        }
        JsonElement value = values.get(key);
        if (value == null || value.isJsonNull()) {
            return "";
        }
        if (value.isJsonPrimitive()) {
            return value.getAsString().trim();
        }
        if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            JsonElement wrapped = object.get("value");
            if (wrapped != null && wrapped.isJsonPrimitive()) {
                return wrapped.getAsString().trim();
            }
        }
        return "";
    }

    /**
     * Returns the first non-blank value among the keys in order, which lets snake_case and
     * camelCase inputs both work.
     */
    @Unique
    private String dbeNpc$getFirstNodeInputString(GuiNode node, String... keys) {
        for (String key : keys) {
            String value = dbeNpc$getNodeInputString(node, key);
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Model index lookup order: an explicit index input, then a type plus path pair, then the
     * model_index in the animation session config's metadata. Returns null when none parses.
     */
    @Unique
    private ModelIndex dbeNpc$modelIndexForClipNode(GuiNode node) {
        String explicit = dbeNpc$getFirstNodeInputString(node, "source_model_index", "sourceModelIndex");
        ModelIndex explicitIndex = dbeNpc$parseModelIndex(explicit);
        if (explicitIndex != null) {
            return explicitIndex;
        }

        String sourceType = dbeNpc$getFirstNodeInputString(node, "source_model_type", "sourceModelType");
        String sourcePath = dbeNpc$getFirstNodeInputString(node, "source_model_path", "sourceModelPath");
        if (!sourceType.isBlank() && !sourcePath.isBlank()) {
            ResourceLocation location = ResourceLocation.tryParse(sourcePath);
            if (location != null) {
                return new ModelIndex(sourceType, location);
            }
        }

        SparkAnimationGraphBlueprintEditorEntry session = SparkAnimationGraphBlueprintEditorSession.get(blueprintName);
        if (session == null) {
            return null;
        }
        com.google.gson.JsonObject config = session.getConfig();
        if (config == null || !config.has("metadata") || !config.get("metadata").isJsonObject()) {
            return null;
        }
        com.google.gson.JsonElement value = config.getAsJsonObject("metadata").get("model_index");
        return value == null || !value.isJsonPrimitive() ? null : dbeNpc$parseModelIndex(value.getAsString());
    }

    /**
     * Any runtime exception from parsing is turned into null, so a bad input value only leads to a
     * notice.
     */
    @Unique
    private ModelIndex dbeNpc$parseModelIndex(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return ModelIndex.parse(raw);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Looks for navigation metadata on the editor session first, then on the ancestor state-tree
     * editor; when both fail it logs both maps with a reason before returning null.
     */
    @Unique
    private AnimationGraphNavigationTarget dbeNpc$animationGraphNavigationTarget() {
        MgmcBlueprintEditorEntry session = MgmcBlueprintEditorSession.get(blueprintName);
        Map<String, String> sessionMetadata = session == null ? Map.of() : session.getMetadata();
        AnimationGraphNavigationTarget target = dbeNpc$animationGraphNavigationTarget(sessionMetadata);
        if (target != null) {
            return target;
        }

        Map<String, String> editorMetadata = Map.of();
        StateTreeEditorScreen stateTreeEditor = dbeNpc$stateTreeEditorParent();
        if (stateTreeEditor != null) {
            editorMetadata = stateTreeEditor.animationGraphNavigationMetadata();
            target = dbeNpc$animationGraphNavigationTarget(editorMetadata);
            if (target != null) {
                return target;
            }
        }

        dbeNpc$logMissingAnimationGraphNavigationTarget(sessionMetadata, editorMetadata);
        return null;
    }

    /**
     * Needs a non-negative entity id and a graph id that parses as a resource location; the role
     * defaults to "animation" when missing or blank.
     */
    @Unique
    private AnimationGraphNavigationTarget dbeNpc$animationGraphNavigationTarget(Map<String, String> metadata) {
        if (metadata == null || metadata.isEmpty()) {
            return null;
        }
        int entityId = dbeNpc$parsePositiveInt(metadata.get("entity_id"));
        String graphId = metadata.getOrDefault("animation_graph_id", "").trim();
        if (entityId < 0 || graphId.isBlank() || ResourceLocation.tryParse(graphId) == null) {
            return null;
        }
        String graphRole = metadata.getOrDefault("animation_graph_role", "animation").trim();
        if (graphRole.isBlank()) {
            graphRole = "animation";
        }
        return new AnimationGraphNavigationTarget(entityId, graphId, graphRole);
    }

    @Unique
    private void dbeNpc$logMissingAnimationGraphNavigationTarget(Map<String, String> sessionMetadata, Map<String, String> editorMetadata) {
        DbeNpc.LOGGER.warn(
                "[StateTreeAnimGraphOpen] missing navigation target blueprint={} parent={} reason={} sessionMetadata={} editorMetadata={}",
                blueprintName,
                parent == null ? "null" : parent.getClass().getSimpleName(),
                dbeNpc$animationGraphNavigationFailureReason(sessionMetadata, editorMetadata),
                sessionMetadata,
                editorMetadata
        );
    }

    /**
     * Explains the failure from the editor metadata when it has entries, otherwise from the
     * session metadata; the first failed check names the reason, and "unknown" means every check
     * passed.
     */
    @Unique
    private String dbeNpc$animationGraphNavigationFailureReason(Map<String, String> sessionMetadata, Map<String, String> editorMetadata) {
        Map<String, String> metadata = !editorMetadata.isEmpty() ? editorMetadata : sessionMetadata;
        if (metadata.isEmpty()) {
            return "missing_metadata";
        }
        String entityId = metadata.get("entity_id");
        if (dbeNpc$parsePositiveInt(entityId) < 0) {
            return "invalid_entity_id=" + (entityId == null ? "null" : entityId);
        }
        String graphId = metadata.getOrDefault("animation_graph_id", "").trim();
        if (graphId.isBlank()) {
            return "missing_animation_graph_id";
        }
        if (ResourceLocation.tryParse(graphId) == null) {
            return "invalid_animation_graph_id=" + graphId;
        }
        return "unknown";
    }

    /**
     * Returns -1 for blank, non-numeric or negative input, so 0 is a valid entity id and callers
     * test for less than 0.
     */
    @Unique
    private int dbeNpc$parsePositiveInt(String raw) {
        if (raw == null || raw.isBlank()) {
            return -1;
        }
        try {
            int value = Integer.parseInt(raw.trim());
            return value >= 0 ? value : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Resolved target for opening the NPC animation graph: entity id, graph id and graph role.
     */
    @Unique
    private record AnimationGraphNavigationTarget(int entityId, String graphId, String graphRole) {
    }

    /**
     * Added to BlueprintScreen as a public method, so Minecraft's pause check pauses a
     * single-player game only while a state-tree session is open; the call also refreshes the
     * remembered event entry ports.
     */
    public boolean isPauseScreen() {
        return dbeNpc$isStateTreeBlueprintSession();
    }
}
