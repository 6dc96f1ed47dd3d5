/*
 * Hosts the workspace menu as a screen and ties it to the camera sessions of the placement client
 * and the shoulder-surfing bridge: a session begins when a screen is built and ends when it is
 * removed without child navigation or when it is released later. Closing can be deferred: the
 * menu's close action calls restorePreviousScreen, which may wait across ticks and frames for the
 * camera release before switching to returnScreen. Opening a recognized child editor keeps the
 * screen as activeWorkspace, marked retained, until maintainRetainedWorkspace sees the player
 * leave those child screens. Static routing sends server replies to the screen that made the
 * request, matched by request id, and otherwise to the active or current workspace.
 */
package cn.velvatec.ui.workspace;

import cn.velvatec.npc.compat.shouldersurfing.ShoulderSurfingCameraBridge;
import cn.velvatec.npc.entity.BlankNpcEntity;
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService;
import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient;
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload;
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphListPayload;
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload;
import cn.velvatec.npc.network.editor.player.S2CPlayerAnimationGraphUnbindResultPayload;
import cn.velvatec.npc.network.editor.player.S2CPlayerModelSwitchResultPayload;
import cn.velvatec.npc.network.editor.player.S2CPlayerStateTreeBindingsResultPayload;
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload;
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeOperationResultPayload;
import cn.velvatec.npc.network.preset.S2CNpcTemplateOperationResultPayload;
import cn.velvatec.npc.network.ui.S2CNpcUiRequestFailurePayload;
import cn.velvatec.npc.network.ui.S2CNpcUiSnapshotPayload;
import cn.velvatec.ui.workspace.npc.preview.NpcPreviewTarget;
import cn.tallenia.spark_core.SparkCore;
import cn.tallenia.spark_core.animation.IEntityAnimatable;
import cn.tallenia.spark_core.animation.model.ModelIndex;

import java.util.Map;

import mchorse.bbs_mod.ui.framework.UIScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class DbeWorkspaceScreen extends UIScreen {
    /**
     * Tick count after which a still-pending camera close is logged as a warning, once, without
     * stopping the wait.
     */
    private static final int CAMERA_CLOSE_WARNING_DELAY_TICKS = 60;
    /**
     * Screen most recently initialized, kept while it is open or retained behind a child editor,
     * and cleared when it is removed normally or released.
     */
    private static DbeWorkspaceScreen activeWorkspace;
    /**
     * Screen and request id waiting for a player workspace snapshot reply; -1 means nothing is
     * pending.
     */
    private static DbeWorkspaceScreen pendingPlayerSnapshotTarget;
    private static long pendingPlayerSnapshotRequestId = -1L;
    /**
     * Screen and request id for the animation graph list that follows an accepted snapshot; the id
     * is copied from that snapshot.
     */
    private static DbeWorkspaceScreen pendingPlayerGraphListTarget;
    private static long pendingPlayerGraphListRequestId = -1L;

    private final DbeWorkspaceMenu menu;
    private final Screen returnScreen;
    /**
     * Set once by releaseMenuCamera and never reset, so the menu is closed and the preview
     * discarded at most once even when both removed and releaseRetainedWorkspace run.
     */
    private boolean menuCameraReleased;
    private BlankNpcEntity previewEntity;
    /**
     * Model index the detached preview entity was built with; an empty value forces a rebuild on
     * the next preview frame.
     */
    private String previewModelIndex = "";
    /**
     * Wall-clock millisecond time before which logResourceSnapshot stays quiet; it starts at 0, so
     * the first frame logs at once.
     */
    private long nextResourceLogAt;
    private int previewCreateCount;
    private int previewDiscardCount;
    /**
     * True while the screen waits for the camera release to finish before switching back to
     * returnScreen.
     */
    private boolean restorePending;
    private int cameraCloseWaitTicks;
    private boolean cameraRenderRestoreObserved;
    /**
     * Set just before a child editor opens, and read and cleared by the next removed call, which
     * then keeps the session alive.
     */
    private boolean childNavigationPending;
    /**
     * True while this screen sits behind a child editor with its camera session still running.
     */
    private boolean retainedForChild;

    public DbeWorkspaceScreen() {
        this(null);
    }

    public DbeWorkspaceScreen(Screen returnScreen) {
        this(createMenuForNewSession(), returnScreen);
    }

    public void openNpcEntity(int entityId) {
        this.menu.openNpcEntity(entityId);
    }

    /**
     * Runs before the private constructor's super call, so a workspace still retained from an
     * earlier session is fully released, and its pending reply targets dropped, before the new
     * camera sessions begin.
     */
    private static DbeWorkspaceMenu createMenuForNewSession() {
        if (activeWorkspace != null && activeWorkspace.retainedForChild) {
            clearPendingPlayerReplies(activeWorkspace);
            releaseRetainedWorkspace();
        }
        ShoulderSurfingCameraBridge.beginWorkspacePerspectiveSession();
        RtsNpcPlacementClient.beginMenuCameraSession();
        return new DbeWorkspaceMenu();
    }

    private DbeWorkspaceScreen(DbeWorkspaceMenu menu, Screen returnScreen) {
        super(Component.translatable("screen.dbe_npc.workspace.title"), menu);
        this.menu = menu;
        this.returnScreen = returnScreen;
        this.menu.setCloseAction(this::restorePreviousScreen);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // A left-button drag marks pending drag input even when the menu consumes it; the menu
        // gets only the x coordinate, and if it handles the drag the superclass never sees it.
        if (button == 0) {
            this.menu.markPendingMouseDrag();
        }
        if (button == 0 && this.menu.handleMouseDragged(mouseX)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Ends any sidebar resize before the superclass handles the release, then marks pending
        // drag input again after the release has been processed.
        this.menu.stopSidebarResize();
        boolean handled = super.mouseReleased(mouseX, mouseY, button);
        this.menu.markPendingMouseDrag();
        return handled;
    }

    @Override
    public void onClose() {
        // Routes the standard close request through the menu, so escape and similar closes follow
        // the same deferred restore path as the menu's own close.
        this.requestClose();
    }

    @Override
    public void removed() {
        // The flag is consumed here, so a child navigation affects only this one removal.
        boolean childNavigation = this.childNavigationPending;
        this.childNavigationPending = false;
        if (!childNavigation) {
            clearPendingPlayerReplies(this);
            this.retainedForChild = false;
            if (activeWorkspace == this) {
                activeWorkspace = null;
            }
            // Releasing the menu and preview happens before super.removed; the camera sessions end
            // afterwards in finally blocks, and the perspective restore runs even if finishing the
            // placement camera session throws.
            this.releaseMenuCamera();
        } else {
            // Keeps everything running and records that the screen is retained, so
            // maintainRetainedWorkspace and isRetainedWorkspaceChild treat the new screen as its
            // child.
            this.retainedForChild = true;
        }
        try {
            super.removed();
        } finally {
            if (!childNavigation) {
                try {
                    RtsNpcPlacementClient.finishMenuCameraSession();
                } finally {
                    ShoulderSurfingCameraBridge.restoreWorkspacePerspectiveSession();
                }
            }
        }
    }

    @Override
    protected void init() {
        // Re-registering on every init also covers a return from a child editor, which clears the
        // retained flag before the menu refreshes player data.
        activeWorkspace = this;
        this.retainedForChild = false;
        super.init();
        this.menu.refreshPlayerIfActive();
    }

    /**
     * Keeps the retained workspace while the current screen is that workspace, or is a child
     * screen and the workspace is retained; any other screen, including null, releases it. For
     * example, a plain inventory screen opened from a child editor ends the session.
     */
    public static void maintainRetainedWorkspace(Screen currentScreen) {
        DbeWorkspaceScreen retained = activeWorkspace;
        if (retained == null || currentScreen == retained) {
            return;
        }
        if (retained.retainedForChild && isWorkspaceChildScreen(currentScreen)) {
            return;
        }
        releaseRetainedWorkspace();
    }

    public static boolean isRetainedWorkspaceChild(Screen currentScreen) {
        DbeWorkspaceScreen retained = activeWorkspace;
        return retained != null
                && retained.retainedForChild
                && isWorkspaceChildScreen(currentScreen);
    }

    private static boolean isWorkspaceChildScreen(Screen screen) {
        if (screen == null) {
            return false;
        }
        // Child screens are matched by one exact class name or by package prefix, using only
        // names, so those screen classes need not be referenced here.
        String className = screen.getClass().getName();
        return className.equals("cn.velvatec.npc.client.gui.screen.StateTreeEditorScreen")
                || className.startsWith("cn.velvatec.npc.client.gui.screen.animation_editor.")
                || className.startsWith("cn.velvatec.blueprint.client.")
                || className.startsWith("ltd.opens.mg.mc.client.gui.screens.");
    }

    private static void releaseRetainedWorkspace() {
        DbeWorkspaceScreen retained = activeWorkspace;
        if (retained == null) {
            return;
        }
        // Cleared first, so release work that looks up activeWorkspace no longer finds this
        // screen.
        activeWorkspace = null;
        retained.retainedForChild = false;
        retained.releaseMenuCamera();
        try {
            RtsNpcPlacementClient.finishMenuCameraSession();
        } finally {
            ShoulderSurfingCameraBridge.restoreWorkspacePerspectiveSession();
        }
    }

    public static void routePlayerWorkspaceSnapshot(S2CPlayerWorkspaceSnapshotPayload payload) {
        DbeWorkspaceScreen target;
        // A reply whose id matches the remembered request goes to the screen that asked and
        // consumes that record; an unmatched reply falls back to the active workspace, then to the
        // current screen if it is a workspace.
        if (payload.getRequestId() == pendingPlayerSnapshotRequestId) {
            target = pendingPlayerSnapshotTarget;
            pendingPlayerSnapshotTarget = null;
            pendingPlayerSnapshotRequestId = -1L;
        } else {
            target = activeWorkspace;
        }
        if (target == null
                && Minecraft.getInstance().screen instanceof DbeWorkspaceScreen current) {
            target = current;
        }
        if (target == null) {
            return;
        }
        // When the menu accepts the snapshot, the same request id is remembered for the graph
        // list, so the follow-up list reaches this same screen.
        if (target.applyPlayerWorkspaceSnapshot(payload)) {
            pendingPlayerGraphListTarget = target;
            pendingPlayerGraphListRequestId = payload.getRequestId();
        }
    }

    public static void rememberPlayerWorkspaceSnapshotRequest(long requestId) {
        DbeWorkspaceScreen target = activeWorkspace;
        if (target == null
                && Minecraft.getInstance().screen instanceof DbeWorkspaceScreen current) {
            target = current;
        }
        pendingPlayerSnapshotTarget = target;
        // With no workspace to receive the reply the id is set to -1, so no later reply is matched
        // to a stale target.
        pendingPlayerSnapshotRequestId = target == null ? -1L : requestId;
    }

    /**
     * Drops only the pending records that point at the given screen, so pending replies for
     * another workspace stay routed.
     */
    private static void clearPendingPlayerReplies(DbeWorkspaceScreen target) {
        if (pendingPlayerSnapshotTarget == target) {
            pendingPlayerSnapshotTarget = null;
            pendingPlayerSnapshotRequestId = -1L;
        }
        if (pendingPlayerGraphListTarget == target) {
            pendingPlayerGraphListTarget = null;
            pendingPlayerGraphListRequestId = -1L;
        }
    }

    public static void routePlayerAnimationGraphList(S2CNpcAnimationGraphListPayload payload) {
        DbeWorkspaceScreen target;
        if (payload.getRequestId() == pendingPlayerGraphListRequestId) {
            target = pendingPlayerGraphListTarget;
            pendingPlayerGraphListTarget = null;
            pendingPlayerGraphListRequestId = -1L;
        } else {
            target = activeWorkspace;
        }
        if (target == null
                && Minecraft.getInstance().screen instanceof DbeWorkspaceScreen current) {
            target = current;
        }
        if (target == null) {
            return;
        }
        target.applyPlayerAnimationGraphList(payload);
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.restorePending) {
            return;
        }
        // The wait ends only when the placement client no longer reports a pending close and a
        // frame has already seen the camera render restored; the render check happens in render,
        // not here.
        this.cameraCloseWaitTicks++;
        if (this.cameraCloseWaitTicks == CAMERA_CLOSE_WARNING_DELAY_TICKS) {
            SparkCore.LOGGER.warn("[WorkspaceCamera] action=close_waiting");
        }
        if (!RtsNpcPlacementClient.isMenuCameraClosePending() && this.cameraRenderRestoreObserved) {
            this.finishRestorePreviousScreen();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Records the render restore only during a pending close; tick reads this flag together
        // with the close state before switching screens.
        if (this.restorePending
                && !this.cameraRenderRestoreObserved
                && RtsNpcPlacementClient.isMenuCameraRenderRestored()) {
            this.cameraRenderRestoreObserved = true;
        }
        // Pending drag input is marked on every frame; the preview is drawn after the superclass,
        // so it appears above the menu widgets.
        this.menu.markPendingMouseDrag();
        this.renderNpcPreview(graphics, mouseX, mouseY);
        this.logResourceSnapshot();
    }

    public void releaseMenuCamera() {
        if (this.menuCameraReleased) {
            return;
        }
        this.menuCameraReleased = true;
        // Closes the menu before dropping the preview entity; the flag check above makes repeated
        // calls do nothing.
        this.menu.close();
        this.discardPreviewEntity();
    }

    public void requestClose() {
        this.menu.requestClose(this::restorePreviousScreen);
    }

    private void restorePreviousScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        // Does nothing if another screen is already showing or a restore is already waiting, so
        // repeated close requests start only one camera release.
        if (minecraft.screen != this) {
            return;
        }
        if (this.restorePending) {
            return;
        }
        // When the placement client starts a camera release, the switch is deferred to tick and
        // the wait counters reset; otherwise the previous screen returns at once.
        if (RtsNpcPlacementClient.beginMenuCameraRelease()) {
            this.restorePending = true;
            this.cameraCloseWaitTicks = 0;
            this.cameraRenderRestoreObserved = false;
            return;
        }
        this.finishRestorePreviousScreen();
    }

    private void finishRestorePreviousScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        // Clears the pending state even when this is no longer the current screen, so a stale wait
        // never switches screens later.
        this.restorePending = false;
        if (minecraft.screen != this) {
            return;
        }
        // A null returnScreen, as set by the no-argument constructor, closes to no screen at all.
        minecraft.setScreen(this.returnScreen);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // These key presses, like every typed character in charTyped, mark a pending input change
        // before the superclass processes them.
        if (keyCode == 259 || keyCode == 261
                || ((modifiers & 2) != 0 && (keyCode == 86 || keyCode == 88))) {
            this.menu.markPendingInputChange();
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        this.menu.markPendingInputChange();
        return super.charTyped(chr, modifiers);
    }

    public void applyNpcTemplateOperationResult(S2CNpcTemplateOperationResultPayload payload) {
        this.menu.applyNpcTemplateOperationResult(payload);
    }

    public void applyNpcUiSnapshot(S2CNpcUiSnapshotPayload payload) {
        this.menu.applyNpcUiSnapshot(payload);
    }

    public void applyNpcUiRequestFailure(S2CNpcUiRequestFailurePayload payload) {
        this.menu.applyNpcUiRequestFailure(payload);
    }

    public boolean applyPlacedNpcDeleted(int entityId) {
        return this.menu.applyPlacedNpcDeleted(entityId);
    }

    public void applyFactionLibrarySnapshot(S2CSyncFactionLibraryPayload payload) {
        this.menu.applyFactionLibrarySnapshot(payload);
    }

    public boolean applyPlayerWorkspaceSnapshot(S2CPlayerWorkspaceSnapshotPayload payload) {
        return this.menu.applyPlayerWorkspaceSnapshot(payload);
    }

    public void applyPlayerModelSwitchResult(S2CPlayerModelSwitchResultPayload payload) {
        this.menu.applyPlayerModelSwitchResult(payload);
    }

    public void applyPlayerAnimationGraphUnbindResult(S2CPlayerAnimationGraphUnbindResultPayload payload) {
        this.menu.applyPlayerAnimationGraphUnbindResult(payload);
    }

    public void applyPlayerStateTreeBindingsResult(S2CPlayerStateTreeBindingsResultPayload payload) {
        this.menu.applyPlayerStateTreeBindingsResult(payload);
    }

    public void applyPlayerAnimationGraphList(S2CNpcAnimationGraphListPayload payload) {
        this.menu.applyPlayerAnimationGraphList(payload);
    }

    public boolean applyPlayerAnimationGraphResult(S2CNpcAnimationGraphEditResultPayload payload) {
        boolean accepted = this.menu.applyPlayerAnimationGraphResult(payload);
        // An accepted result that opens an editor marks child navigation, so the removed call that
        // follows retains this workspace.
        if (accepted && payload.getOpenEditor()) {
            this.childNavigationPending = true;
        }
        return accepted;
    }

    public void applyPlayerStateTreeOperationResult(S2CStateTreeOperationResultPayload payload) {
        this.menu.applyPlayerStateTreeOperationResult(payload);
    }

    public void prepareChildNavigation() {
        this.childNavigationPending = true;
    }

    public void cancelChildNavigation() {
        this.childNavigationPending = false;
    }

    public Map<String, String> playerAnimationGraphNavigationMetadata() {
        return this.menu.playerAnimationGraphNavigationMetadata();
    }

    private void renderNpcPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        NpcPreviewTarget target = this.menu.npcPreviewTarget();
        // A hidden preview slot discards the detached entity, so the next visible frame rebuilds
        // it.
        if (!target.visible()) {
            this.discardPreviewEntity();
            return;
        }
        LivingEntity entity = this.resolvePreviewEntity(target);
        if (entity == null) {
            return;
        }
        // The entity box is inset 4 pixels on the sides and bottom and 34 at the top. Scale is a
        // third of the slot height clamped to 24..70: a height of 90 gives 30, 300 gives 70, and
        // 30 gives 24.
        int x1 = target.x() + 4;
        int y1 = target.y() + 34;
        int x2 = target.x() + target.width() - 4;
        int y2 = target.y() + target.height() - 4;
        int scale = Math.max(24, Math.min(70, target.height() / 3));
        // Scissoring clips the entity to the box, and the finally block disables it even if
        // rendering throws.
        graphics.enableScissor(x1, y1, x2, y2);
        try {
            InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, x1, y1, x2, y2, scale, 0.0625F, mouseX, mouseY, entity);
        } finally {
            graphics.disableScissor();
        }
    }

    private LivingEntity resolvePreviewEntity(NpcPreviewTarget target) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return null;
        }
        // A positive id that resolves to a living entity in the loaded level is shown directly,
        // and the detached preview is kept as it is; otherwise a detached entity is used.
        if (target.entityId() > 0) {
            Entity entity = minecraft.level.getEntity(target.entityId());
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        // The detached entity is rebuilt only when none exists or the model index changed, and
        // each rebuild is counted for the diagnostics log.
        if (this.previewEntity == null || !this.previewModelIndex.equals(target.modelIndex())) {
            this.discardPreviewEntity();
            this.previewEntity = BlankNpcSpawnService.INSTANCE.create(minecraft.level);
            this.previewCreateCount++;
            this.previewModelIndex = target.modelIndex();
            this.applyPreviewModel(target.modelIndex());
        }
        // The display name is set on every frame, but only when it is not blank, so a blank name
        // leaves any earlier name in place.
        if (this.previewEntity != null && !target.name().isBlank()) {
            this.previewEntity.setCustomName(Component.literal(target.name()));
        }
        return this.previewEntity;
    }

    private void applyPreviewModel(String rawModelIndex) {
        // Blank or unparseable indices leave the entity on its default model, and the model is set
        // only if the entity is animatable.
        if (this.previewEntity == null || rawModelIndex == null || rawModelIndex.isBlank()) {
            return;
        }
        ModelIndex modelIndex = ModelIndex.parse(rawModelIndex);
        if (modelIndex == null) {
            return;
        }
        if (this.previewEntity instanceof IEntityAnimatable<?> animatable) {
            animatable.getModelController().setModel(modelIndex);
        }
    }

    private void discardPreviewEntity() {
        if (this.previewEntity != null) {
            this.previewEntity.discard();
            this.previewEntity = null;
            this.previewDiscardCount++;
        }
        // Resetting the index even when no entity exists ensures the next visible preview frame
        // creates a new one.
        this.previewModelIndex = "";
    }

    private void logResourceSnapshot() {
        long now = System.currentTimeMillis();
        if (now < this.nextResourceLogAt) {
            return;
        }
        // Limits logging to one line per 10,000 ms; memory figures are integer megabytes, so
        // 1,572,864,000 bytes logs as 1500.
        this.nextResourceLogAt = now + 10000L;
        Minecraft minecraft = Minecraft.getInstance();
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        int chunks = minecraft.level == null ? 0 : minecraft.level.getChunkSource().getLoadedChunksCount();
        SparkCore.LOGGER.info(
                "[WorkspaceResourceDiag] open=true chunks={} heapUsedMb={} heapCommittedMb={} heapMaxMb={} previewLive={} previewCreated={} previewDiscarded={} model={}",
                chunks,
                usedMemory / 1024L / 1024L,
                runtime.totalMemory() / 1024L / 1024L,
                runtime.maxMemory() / 1024L / 1024L,
                this.previewEntity == null ? 0 : 1,
                this.previewCreateCount,
                this.previewDiscardCount,
                this.previewModelIndex.isBlank() ? "none" : this.previewModelIndex
        );
    }
}
