/*
 * Builds a full-screen workspace menu with a row of top tabs, a resizable sidebar listing the
 * packs that DbeWorkspacePackLoader reads from a folder under the game directory, a path bar, a
 * board list, an NPC placement window, and NPC and player editor panels. Which of these pieces is
 * visible depends only on the activeTopTab id, applied by syncActiveContent, while applyLayout
 * recomputes positions from sidebarWidth and the window width. Tab switches, pack changes and
 * closing go through requestActiveContextChange, so the NPC or player panel can step in before the
 * action runs. The apply methods pass incoming payloads on to those two panels. The constructor
 * replaces the framework primary color, and close() restores it and releases the placement camera.
 */
package cn.velvatec.ui.workspace;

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
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload;
import cn.velvatec.npc.network.ui.S2CNpcUiRequestFailurePayload;
import cn.velvatec.npc.network.ui.S2CNpcUiSnapshotPayload;
import cn.velvatec.ui.DbeUiI18n;
import cn.velvatec.ui.workspace.npc.DbeNpcWorkspacePanel;
import cn.velvatec.ui.workspace.npc.preview.NpcPreviewTarget;
import cn.velvatec.ui.workspace.player.DbePlayerWorkspacePanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mchorse.bbs_mod.compat.BbsUiTheme;
import mchorse.bbs_mod.ui.framework.UIBaseMenu;
import mchorse.bbs_mod.ui.framework.UIContext;
import mchorse.bbs_mod.ui.framework.UIRenderingContext;
import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.UIScrollView;
import mchorse.bbs_mod.ui.framework.elements.buttons.UIButton;
import mchorse.bbs_mod.ui.framework.elements.buttons.UIIcon;
import mchorse.bbs_mod.ui.framework.elements.context.UISimpleContextMenu;
import mchorse.bbs_mod.ui.utils.UI;
import mchorse.bbs_mod.ui.utils.context.ContextMenuManager;
import mchorse.bbs_mod.ui.utils.icons.Icons;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

final class DbeWorkspaceMenu extends UIBaseMenu {
    private static final int PAD = 10;
    private static final int PATH_H = 24;
    private static final int ICON_SIZE = 18;
    private static final int TOP_BAR_H = 24;
    /**
     * Vertical offsets build on each other: CONTENT_TOP is 24 + 10 = 34, and BOARD_TOP is 34 + 24
     * + 14 = 72, which puts the board list and placement window below the path bar.
     */
    private static final int CONTENT_TOP = TOP_BAR_H + 10;
    private static final int BOARD_TOP = CONTENT_TOP + PATH_H + 14;
    private static final int BOARD_H = 34;
    private static final int BOARD_GAP = 5;
    private static final int BOTTOM_BAR_H = 20;
    private static final int MIN_SIDEBAR_W = 112;
    private static final int DEFAULT_SIDEBAR_W = 150;
    private static final int MAX_SIDEBAR_W = 300;
    private static final int PLACEMENT_HEADER_H = 52;
    /**
     * Index 0 is the placement tab and is the starting tab. Indexes 1 and 2 are the NPC and player
     * editors. Index 3 is never stored in activeTopTab, because setActiveTopTab redirects it to
     * the player tab, so the tab indicator never underlines the fourth button.
     */
    private static final String[] TOP_TAB_IDS = {"menu", "npc", "player", "animation_editor"};
    /**
     * Runs parallel to TOP_TAB_IDS by index. The same keys supply the button labels and the text
     * widths that applyLayout uses to size each tab.
     */
    private static final String[] TOP_TAB_KEYS = {"screen.dbe_npc.workspace.tab.menu", "screen.dbe_npc.workspace.tab.npc", "screen.dbe_npc.workspace.tab.player", "screen.dbe_npc.workspace.tab.animation_editor"};

    private final Path packRoot;
    private final PanelBackgroundElement panelBackground;
    private final BottomBarElement bottomBar;
    private final TopBarElement topBar;
    private final TopTabIndicatorElement topTabIndicator;
    private final UIScrollView packageTree;
    private final SplitterElement splitter;
    private final UIElement boardPanel;
    private final DbeNpcWorkspacePanel npcPanel;
    private final DbePlayerWorkspacePanel playerPanel;
    /**
     * By default closing leaves the menu through the framework. setCloseAction can replace this,
     * and closeMenu still sends whatever action is set through the active panel's context-change
     * gate.
     */
    private Runnable closeAction = this::closeToGame;
    private final RtsPlacementWindowElement rtsPlacementWindow;
    private final PathBarElement pathBar;
    private final UIIcon openFolder;
    private final UIIcon refreshPacks;
    private final UIButton[] topTabs = new UIButton[TOP_TAB_IDS.length];
    private List<DbeWorkspacePackInfo> packs = List.of();
    private DbeWorkspacePackInfo selectedPack;
    private String activeTopTab = TOP_TAB_IDS[0];
    /**
     * Holds pack ids for expanded pack rows, and "packId/child" keys built by nodeId for expanded
     * sub-folders. It survives reload and rebuildPackageTree, so expansion state lasts across
     * refreshes.
     */
    private final Set<String> expandedNodeIds = new HashSet<>();
    private int sidebarWidth = DEFAULT_SIDEBAR_W;
    /**
     * Set when the splitter is pressed with the left button. Cleared on release over the splitter
     * or by stopSidebarResize. handleMouseDragged only resizes while it is true.
     */
    private boolean resizingSidebar;
    /**
     * Field initializers run before the constructor body, so this captures the theme color in
     * effect before the constructor overwrites it. close() puts this value back.
     */
    private final int previousFrameworkColor = BbsUiTheme.primaryColor.get();

    DbeWorkspaceMenu() {
        BbsUiTheme.primaryColor.set(0x4E5359);
        this.packRoot = Minecraft.getInstance().gameDirectory.toPath().resolve("spark_core");
        this.panelBackground = new PanelBackgroundElement();
        this.bottomBar = new BottomBarElement();
        this.topBar = new TopBarElement();
        this.topTabIndicator = new TopTabIndicatorElement();
        this.packageTree = UI.scrollView(4, 0);
        this.splitter = new SplitterElement();
        this.boardPanel = new UIElement();
        this.npcPanel = new DbeNpcWorkspacePanel();
        this.playerPanel = new DbePlayerWorkspacePanel();
        // When the NPC panel asks to place a template, the menu jumps to the placement tab with
        // that template selected.
        this.npcPanel.setPlacementHandler(this::activateNpcPlacement);
        this.rtsPlacementWindow = new RtsPlacementWindowElement();
        this.pathBar = new PathBarElement();
        this.openFolder = WorkspaceTheme.icon(new UIIcon(Icons.FOLDER, __ -> openSelectedPackFolder()));
        this.openFolder.tooltip(DbeUiI18n.key("screen.dbe_npc.workspace.open_folder"));
        // The refresh goes through the NPC panel's context-change gate even though the button is
        // only visible on the placement tab. After that it rereads the packs and reloads the NPC
        // templates.
        this.refreshPacks = WorkspaceTheme.icon(new UIIcon(Icons.REFRESH, __ -> this.npcPanel.requestContextChange(() -> {
            reload();
            this.npcPanel.refreshTemplates();
        })));
        this.refreshPacks.tooltip(DbeUiI18n.key("screen.dbe_npc.workspace.refresh_packs"));
        for (int i = 0; i < TOP_TAB_IDS.length; i++) {
            String tabId = TOP_TAB_IDS[i];
            // tabId is a new local variable on each pass, so each button's lambda keeps its own id
            // rather than the loop index.
            this.topTabs[i] = WorkspaceTheme.button(new UIButton(DbeUiI18n.key(TOP_TAB_KEYS[i]), __ -> setActiveTopTab(tabId)));
        }
        // These three elements depend only on the viewport, so they are positioned once here.
        // Everything that depends on sidebarWidth is positioned in applyLayout.
        this.panelBackground.relative(this.viewport).wh(1F, 1F);
        this.bottomBar.relative(this.viewport).x(0).y(1F, -BOTTOM_BAR_H).w(1F).h(BOTTOM_BAR_H);
        this.topBar.relative(this.viewport).xy(0, 0).w(1F).h(TOP_BAR_H);
        // Layout runs before the children are added and before reload. At this point this.width
        // may not reflect the real window yet, and viewportSet repeats the layout later.
        applyLayout();
        this.main.add(this.panelBackground, this.topBar);
        this.main.add(this.topTabs);
        this.main.add(this.topTabIndicator);
        this.main.add(this.packageTree, this.refreshPacks, this.splitter, this.pathBar, this.openFolder, this.boardPanel, this.rtsPlacementWindow, this.npcPanel, this.playerPanel, this.bottomBar);
        // reload already ends with syncActiveContent. The extra call keeps visibility correct even
        // if reload changes.
        reload();
        syncActiveContent();
    }

    /**
     * The menu keeps the HUD hidden and never pauses the game while it is open.
     */
    public boolean canHideHUD() {
        return false;
    }

    public boolean canPause() {
        return false;
    }

    @Override
    protected void closeMenu() {
        requestClose(this.closeAction);
    }

    void setCloseAction(Runnable closeAction) {
        this.closeAction = closeAction;
    }

    private void closeToGame() {
        // super.closeMenu is called explicitly because closeMenu is overridden above. Calling
        // closeMenu here would loop back through requestClose.
        super.closeMenu();
    }

    public int getPreferredGuiScale() {
        return 2;
    }

    protected void preRenderMenu(UIRenderingContext context) {
        // The placement tab skips the default background. PanelBackgroundElement leaves a gap
        // there instead, so the world shows through the placement viewport.
        if (!TOP_TAB_IDS[0].equals(this.activeTopTab)) {
            renderDefaultBackground();
        }
    }

    protected void viewportSet() {
        // The window may have shrunk, so the width is clamped again. For example, with a window
        // width of 240 the limit becomes max(112, 120) = 120, and a 150-pixel sidebar drops to
        // 120.
        this.sidebarWidth = clampSidebarWidth(this.sidebarWidth);
        applyLayout();
    }

    /**
     * Returns false when no splitter drag is active, so the event can pass on. During a drag the
     * result is always true, even when the width does not change.
     */
    boolean handleMouseDragged(double mouseX) {
        if (!this.resizingSidebar) {
            return false;
        }
        // The new width is the cursor x minus the left padding. A cursor at 200 gives 190, which
        // is then clamped into the allowed range.
        int width = clampSidebarWidth((int) mouseX - PAD);
        if (width != this.sidebarWidth) {
            this.sidebarWidth = width;
            applyLayout();
            // Layout and resize only run when the clamped width actually changed, so dragging past
            // a limit causes no repeated relayout.
            resize(this.width, this.height);
        }
        return true;
    }

    /**
     * Lets code outside the splitter end a drag. Without it, a release away from the splitter
     * leaves resizingSidebar set and dragging keeps resizing.
     */
    void stopSidebarResize() {
        this.resizingSidebar = false;
    }

    private void applyLayout() {
        // Content starts to the right of the sidebar. With the default width of 150 this is 10 +
        // 150 + 10 + 8 = 178.
        int contentX = PAD + this.sidebarWidth + PAD + 8;
        int rightPad = PAD + 26;
        // Leaves 72 pixels on the right for the folder icon and margin, with a floor of 80. At
        // width 640 the path bar is 640 - 178 - 72 = 390 wide, and the folder icon sits at 178 +
        // 390 + 8 = 576.
        int pathWidth = Math.max(80, this.width - contentX - 72);
        int fullContentTop = CONTENT_TOP;
        this.packageTree.relative(this.viewport).xy(PAD, fullContentTop).w(this.sidebarWidth).h(1F, -(fullContentTop + BOTTOM_BAR_H));
        this.refreshPacks.relative(this.viewport).xy(PAD + this.sidebarWidth - ICON_SIZE - 3, fullContentTop + 2).wh(ICON_SIZE, ICON_SIZE);
        this.splitter.relative(this.viewport).xy(PAD + this.sidebarWidth + 3, fullContentTop).w(5).h(1F, -(fullContentTop + BOTTOM_BAR_H));
        this.pathBar.relative(this.viewport).xy(contentX, fullContentTop).w(pathWidth).h(PATH_H);
        this.openFolder.relative(this.viewport).xy(contentX + pathWidth + 8, fullContentTop + 3).wh(ICON_SIZE, ICON_SIZE);
        // The board panel height is fixed at four rows: 4 × 34 + 3 × 5 = 151. Boards past the
        // fourth row fall outside this area.
        this.boardPanel.relative(this.viewport).xy(contentX, BOARD_TOP).w(1F, -(contentX + rightPad)).h(BOARD_H * 4 + BOARD_GAP * 3);
        this.rtsPlacementWindow.relative(this.viewport).xy(contentX, BOARD_TOP).w(1F, -(contentX + rightPad)).h(1F, -(BOARD_TOP + BOTTOM_BAR_H + 8));
        // The NPC and player panels cover the full width, including the sidebar area. This is why
        // syncActiveContent hides the sidebar pieces whenever one of these panels is shown.
        this.npcPanel.relative(this.viewport).xy(PAD, fullContentTop).w(1F, -(PAD * 2)).h(1F, -(fullContentTop + BOTTOM_BAR_H + 8));
        this.playerPanel.relative(this.viewport).xy(PAD, fullContentTop).w(1F, -(PAD * 2)).h(1F, -(fullContentTop + BOTTOM_BAR_H + 8));
        int tabX = PAD + 2;
        for (int i = 0; i < this.topTabs.length; i++) {
            // Each tab is as wide as its translated label plus 28, with a 12-pixel gap to the next
            // tab, so the tabs move when the language changes.
            int width = textWidth(DbeUiI18n.text(TOP_TAB_KEYS[i])) + 28;
            this.topTabs[i].relative(this.viewport).xy(tabX, 0).wh(width, TOP_BAR_H);
            this.topTabs[i].resize();
            tabX += width + 12;
        }
        // Visibility is reapplied after every layout pass. On the placement tab this also calls
        // ensureMenuCamera again.
        syncActiveContent();
    }

    private int clampSidebarWidth(int width) {
        // The sidebar may take at most half the window, but never less than MIN_SIDEBAR_W. Any
        // window narrower than 224 pins the sidebar at 112. At width 800 the limit is min(300,
        // 400) = 300.
        int maxByWindow = Math.max(MIN_SIDEBAR_W, this.width / 2);
        int max = Math.min(MAX_SIDEBAR_W, maxByWindow);
        return Math.max(MIN_SIDEBAR_W, Math.min(max, width));
    }

    private void reload() {
        // Only the id is kept, because reload replaces the pack objects. selectPack then finds the
        // same pack again in the new list.
        String selectedId = this.selectedPack == null ? null : this.selectedPack.id();
        this.packs = DbeWorkspacePackLoader.read(this.packRoot);
        this.selectedPack = selectPack(selectedId, this.packs);
        // Default expansion applies only while nothing at all is expanded: on the first load, or
        // after the user has collapsed every node.
        if (this.selectedPack != null && this.expandedNodeIds.isEmpty()) {
            this.expandedNodeIds.add(this.selectedPack.id());
            this.expandedNodeIds.add(nodeId(this.selectedPack, "files"));
        }
        this.pathBar.setText(this.selectedPack == null ? "" : this.selectedPack.path().toAbsolutePath().toString());
        this.npcPanel.setPackName(this.selectedPack == null ? "" : this.selectedPack.name());
        rebuildPackageTree();
        rebuildBoardPanel();
        syncActiveContent();
    }

    private void setActiveTopTab(String tab) {
        // The animation editor tab is never made active. It shows the player tab and opens the
        // editor for the current model. It has no "already active" check, so it works even from
        // the player tab.
        if (TOP_TAB_IDS[3].equals(tab)) {
            // NPC inputs are committed before the gate in every case, so the gate sees the latest
            // field values.
            this.npcPanel.commitInputs();
            requestActiveContextChange(() -> {
                this.activeTopTab = TOP_TAB_IDS[2];
                syncActiveContent();
                this.playerPanel.openAnimationEditorForCurrentModel();
            });
            return;
        }
        // Clicking the tab that is already active does nothing: it skips the commit, the gate and
        // the player refresh.
        if (tab.equals(this.activeTopTab)) {
            return;
        }
        this.npcPanel.commitInputs();
        requestActiveContextChange(() -> {
            this.activeTopTab = tab;
            syncActiveContent();
            // The player panel is refreshed only when switching to it, after it becomes visible.
            if (TOP_TAB_IDS[2].equals(tab)) {
                this.playerPanel.refresh();
            }
        });
    }

    /**
     * Called through the NPC panel's placement handler. It changes activeTopTab directly and does
     * not go through requestActiveContextChange.
     */
    private void activateNpcPlacement(String templateId, NpcEditableSettingsPayload settingsOverride) {
        RtsNpcPlacementClient.selectMenuTemplate(templateId, settingsOverride);
        RtsNpcPlacementClient.ensureMenuCamera();
        this.activeTopTab = TOP_TAB_IDS[0];
        syncActiveContent();
    }

    void openNpcEntity(int entityId) {
        // The NPC tab is shown first, so the failure status below appears on a visible panel.
        this.activeTopTab = TOP_TAB_IDS[1];
        syncActiveContent();
        // Ids of zero or less are rejected before selectNpc is called. A failed selection also
        // leaves the panel unloaded and shows the failure status.
        if (entityId <= 0 || !RtsNpcPlacementClient.selectNpc(entityId)) {
            this.npcPanel.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.equipment_return_failed"));
            return;
        }
        this.npcPanel.loadPlacedNpc(entityId);
    }

    private void syncActiveContent() {
        // Exactly one of the three flags can be true at a time. The board panel is shown only when
        // none of them is.
        boolean menuActive = TOP_TAB_IDS[0].equals(this.activeTopTab);
        boolean npcActive = TOP_TAB_IDS[1].equals(this.activeTopTab);
        boolean playerActive = TOP_TAB_IDS[2].equals(this.activeTopTab);
        boolean editorActive = npcActive || playerActive;
        if (menuActive) {
            // Runs on every sync while the placement tab is active, including each applyLayout
            // call.
            RtsNpcPlacementClient.ensureMenuCamera();
        }
        this.boardPanel.setVisible(!editorActive && !menuActive);
        this.rtsPlacementWindow.setVisible(menuActive);
        this.npcPanel.setVisible(npcActive);
        this.playerPanel.setVisible(playerActive);
        this.packageTree.setVisible(!editorActive);
        this.refreshPacks.setVisible(!editorActive);
        this.splitter.setVisible(!editorActive);
        this.pathBar.setVisible(!editorActive);
        this.openFolder.setVisible(!editorActive);
    }

    /**
     * Runs without the context-change gate. It restores the theme color captured at construction
     * and hands the camera back.
     */
    void close() {
        BbsUiTheme.primaryColor.set(this.previousFrameworkColor);
        RtsNpcPlacementClient.releaseMenuCamera();
    }

    void requestClose(Runnable action) {
        requestActiveContextChange(action);
    }

    /**
     * Only the NPC and player panels can step in. They receive the action and decide when to run
     * it. On the placement tab the action runs at once.
     */
    private void requestActiveContextChange(Runnable action) {
        if (TOP_TAB_IDS[1].equals(this.activeTopTab)) {
            this.npcPanel.requestContextChange(action);
        } else if (TOP_TAB_IDS[2].equals(this.activeTopTab)) {
            this.playerPanel.requestContextChange(action);
        } else {
            action.run();
        }
    }

    void markPendingInputChange() {
        // The pending-input flag is forwarded only while an NPC editor field has focus. Mouse
        // drags below are forwarded in every case.
        if (this.npcPanel.hasFocusedEditorInput()) {
            this.npcPanel.markPendingInputChange();
        }
    }

    void markPendingMouseDrag() {
        this.npcPanel.markPendingMouseDrag();
    }

    private void selectNpcFromPlacementWindow(UIContext context, boolean openActions) {
        // The entity under the cursor is read at click time, before the gate. A value of zero or
        // less means nothing was hit, and the click is dropped.
        int targetEntityId = RtsNpcPlacementClient.npcEntityIdFromCursor();
        if (targetEntityId <= 0) {
            return;
        }
        // The click position is copied now because the gated action may run later, after the mouse
        // has moved.
        int clickX = context.mouseX();
        int clickY = context.mouseY();
        this.npcPanel.requestContextChange(() -> {
            // Selection is checked again inside the gate. If it fails, nothing loads and no menu
            // opens.
            if (!RtsNpcPlacementClient.selectNpc(targetEntityId)) {
                return;
            }
            this.npcPanel.loadPlacedNpc(targetEntityId);
            if (openActions) {
                // Each entry passes a fixed action name to runSelectedNpcAction, which acts on the
                // NPC just selected. The menu opens at the original click point.
                ContextMenuManager menu = new ContextMenuManager();
                menu.action(DbeUiI18n.key("screen.dbe_npc.workspace.action.save"), () -> RtsNpcPlacementClient.runSelectedNpcAction("save"));
                menu.action(Icons.TRASH, DbeUiI18n.key("screen.dbe_npc.workspace.action.delete_discard"), () -> RtsNpcPlacementClient.runSelectedNpcAction("delete"));
                menu.action(DbeUiI18n.key("screen.dbe_npc.workspace.action.move"), () -> RtsNpcPlacementClient.runSelectedNpcAction("move"));
                menu.action(Icons.COPY, DbeUiI18n.key("screen.dbe_npc.workspace.action.copy"), () -> RtsNpcPlacementClient.runSelectedNpcAction("copy"));
                UISimpleContextMenu actionMenu = menu.create();
                context.replaceContextMenu(actionMenu);
                actionMenu.xy(clickX, clickY);
                actionMenu.resize();
            }
        });
    }

    /**
     * These apply methods forward each payload to whichever panel owns it, and do so whether or
     * not that tab is active.
     */
    void applyNpcTemplateOperationResult(S2CNpcTemplateOperationResultPayload payload) {
        this.npcPanel.applyTemplateOperationResult(payload);
    }

    void applyNpcUiSnapshot(S2CNpcUiSnapshotPayload payload) {
        this.npcPanel.applyNpcUiSnapshot(payload);
    }

    void applyNpcUiRequestFailure(S2CNpcUiRequestFailurePayload payload) {
        this.npcPanel.applyNpcUiRequestFailure(payload);
    }

    /**
     * Returns the player panel's own result unchanged, so the caller can see whether the snapshot
     * was applied.
     */
    boolean applyPlayerWorkspaceSnapshot(S2CPlayerWorkspaceSnapshotPayload payload) {
        return this.playerPanel.applySnapshot(payload);
    }

    void applyPlayerModelSwitchResult(S2CPlayerModelSwitchResultPayload payload) {
        this.playerPanel.applyModelResult(payload);
    }

    void applyPlayerAnimationGraphUnbindResult(S2CPlayerAnimationGraphUnbindResultPayload payload) {
        this.playerPanel.applyAnimationGraphUnbindResult(payload);
    }

    void applyPlayerStateTreeBindingsResult(S2CPlayerStateTreeBindingsResultPayload payload) {
        this.playerPanel.applyStateTreeResult(payload);
    }

    void applyPlayerAnimationGraphList(S2CNpcAnimationGraphListPayload payload) {
        this.playerPanel.applyAnimationGraphList(payload);
    }

    boolean applyPlayerAnimationGraphResult(S2CNpcAnimationGraphEditResultPayload payload) {
        return this.playerPanel.applyAnimationGraphResult(payload);
    }

    void applyPlayerStateTreeOperationResult(S2CStateTreeOperationResultPayload payload) {
        this.playerPanel.applyStateTreeOperationResult(payload);
    }

    void refreshPlayerIfActive() {
        // Only refreshes while the player tab is showing. Otherwise the call does nothing.
        if (TOP_TAB_IDS[2].equals(this.activeTopTab)) {
            this.playerPanel.refreshAfterNavigation();
        }
    }

    Map<String, String> playerAnimationGraphNavigationMetadata() {
        return this.playerPanel.animationGraphNavigationMetadata();
    }

    boolean applyPlacedNpcDeleted(int entityId) {
        return this.npcPanel.applyPlacedNpcDeleted(entityId);
    }

    void applyFactionLibrarySnapshot(S2CSyncFactionLibraryPayload payload) {
        this.npcPanel.applyFactionLibrarySnapshot(payload);
    }

    NpcPreviewTarget npcPreviewTarget() {
        // The NPC preview is reported as hidden on every tab except the NPC tab.
        if (!TOP_TAB_IDS[1].equals(this.activeTopTab)) {
            return NpcPreviewTarget.hidden();
        }
        return this.npcPanel.previewTarget();
    }

    /**
     * Returns null only when the list is empty. Otherwise it returns the pack with the matching
     * id, or the first pack. For example, id "b" in [a, b] gives b, while a missing id or null
     * gives a.
     */
    private static DbeWorkspacePackInfo selectPack(String selectedId, List<DbeWorkspacePackInfo> packs) {
        if (packs.isEmpty()) {
            return null;
        }
        if (selectedId != null) {
            for (DbeWorkspacePackInfo pack : packs) {
                if (selectedId.equals(pack.id())) {
                    return pack;
                }
            }
        }
        return packs.get(0);
    }

    private void rebuildPackageTree() {
        // The tree is rebuilt from scratch on every change. The scroll position resets to the top
        // at the end.
        this.packageTree.removeAll();
        this.packageTree.add(new SidebarTitleElement(DbeUiI18n.text("screen.dbe_npc.workspace.pack.local")));
        if (this.packs.isEmpty()) {
            this.packageTree.add(new TreeRowElement(DbeUiI18n.text("screen.dbe_npc.workspace.pack.empty"), 0, false, false, "", null));
        } else {
            for (DbeWorkspacePackInfo pack : this.packs) {
                // selected is recorded when the row is built. The click handler uses this
                // snapshot, which stays correct because every click rebuilds the tree.
                boolean selected = pack == this.selectedPack;
                boolean expanded = this.expandedNodeIds.contains(pack.id());
                this.packageTree.add(new TreeRowElement(pack.name(), 0, selected, true, expanded ? "v" : ">", () -> {
                    // Clicking a pack both selects it and toggles its expansion. A click on the
                    // pack that is already selected only toggles expansion.
                    Runnable selectPack = () -> {
                        if (!selected) {
                            this.selectedPack = pack;
                            this.pathBar.setText(pack.path().toAbsolutePath().toString());
                            this.npcPanel.setPackName(pack.name());
                        }
                        toggleNode(pack.id());
                        rebuildPackageTree();
                        rebuildBoardPanel();
                        syncActiveContent();
                    };
                    // Changing to a different pack goes through the NPC panel's gate. Re-clicking
                    // the current pack skips the gate because nothing changes except expansion.
                    if (selected) {
                        selectPack.run();
                    } else {
                        this.npcPanel.requestContextChange(selectPack);
                    }
                }));
                if (expanded) {
                    // All three sub-folders pass true for hasBoards, so each one lists the same
                    // boards from pack.boards().
                    addPackDirectory(pack, "files", true);
                    addPackDirectory(pack, "drafts", true);
                    addPackDirectory(pack, "operations", true);
                }
            }
        }
        this.packageTree.scroll.setScroll(0.0);
        this.packageTree.resize();
    }

    private void addPackDirectory(DbeWorkspacePackInfo pack, String label, boolean hasBoards) {
        // Sub-folder nodes are keyed per pack, so "files" under two packs expands independently.
        String id = nodeId(pack, label);
        boolean expanded = this.expandedNodeIds.contains(id);
        this.packageTree.add(new TreeRowElement(label, 1, false, true, expanded ? "v" : ">", () -> {
            toggleNode(id);
            // Toggling a sub-folder only rebuilds the tree. The board panel and the selected pack
            // stay as they are.
            rebuildPackageTree();
        }));
        if (expanded && hasBoards) {
            for (DbeWorkspaceSectionInfo board : pack.boards()) {
                // Board rows have no callback, so they show no hover highlight and ignore clicks.
                this.packageTree.add(new TreeRowElement(board.id(), 2, false, true, "", null));
            }
        }
    }

    private void toggleNode(String id) {
        if (this.expandedNodeIds.contains(id)) {
            this.expandedNodeIds.remove(id);
        } else {
            this.expandedNodeIds.add(id);
        }
    }

    /**
     * For example, pack id "alpha" with child "files" gives "alpha/files".
     */
    private static String nodeId(DbeWorkspacePackInfo pack, String child) {
        return pack.id() + "/" + child;
    }

    private static int textWidth(String text) {
        return Minecraft.getInstance().font.width(text);
    }

    private void rebuildBoardPanel() {
        this.boardPanel.removeAll();
        // With no pack selected, a single prompt row replaces the board list.
        if (this.selectedPack == null) {
            this.boardPanel.add(new EmptyTextElement(DbeUiI18n.text("screen.dbe_npc.workspace.pack.select_first")).relative(this.boardPanel).xy(0, 0).w(1F).h(20));
            this.boardPanel.resize();
            return;
        }
        List<DbeWorkspaceSectionInfo> boards = this.selectedPack.boards();
        for (int i = 0; i < boards.size(); i++) {
            // Rows are stacked 34 + 5 = 39 pixels apart, so row 2 starts at y = 78 within the
            // board panel.
            this.boardPanel.add(new BoardRowElement(boards.get(i)).relative(this.boardPanel).xy(0, i * (BOARD_H + BOARD_GAP)).w(1F).h(BOARD_H));
        }
        this.boardPanel.resize();
    }

    private void openSelectedPackFolder() {
        // With no pack selected, the root pack folder is opened instead.
        Path folder = this.selectedPack == null ? this.packRoot : this.selectedPack.path();
        try {
            // The folder is created first, so opening a path that does not exist yet still has
            // something to show.
            Files.createDirectories(folder);
            Util.getPlatform().openPath(folder);
            this.context.notifySuccess(DbeUiI18n.key("screen.dbe_npc.workspace.open_folder.success"));
        } catch (Exception e) {
            this.context.notifyError(DbeUiI18n.key("screen.dbe_npc.workspace.open_folder.failed", e.getMessage()));
        }
    }

    private final class TopBarElement extends UIElement {
        @Override
        public void render(UIContext context) {
            // Fills the bar, then renders any children on top.
            context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), -233762284);
            super.render(context);
        }
    }

    private final class TopTabIndicatorElement extends UIElement {
        @Override
        public void render(UIContext context) {
            // Only the first tab whose id matches gets the 2-pixel underline along its bottom
            // edge.
            for (int i = 0; i < topTabs.length; i++) {
                if (TOP_TAB_IDS[i].equals(activeTopTab)) {
                    UIButton button = topTabs[i];
                    context.batcher.box(button.area.x, button.area.ey() - 2, button.area.ex(), button.area.ey(), -6578009);
                    break;
                }
            }

            super.render(context);
        }
    }

    private final class PanelBackgroundElement extends UIElement {
        @Override
        public void render(UIContext context) {
            // On the placement tab, four boxes fill around the placement window's area below its
            // header. The sidebar strip, sidebarWidth + 2 × PAD wide, is drawn over the left part.
            if (TOP_TAB_IDS[0].equals(activeTopTab)) {
                // Cover everything around the placement viewport so the world stays visible inside it.
                int viewX = rtsPlacementWindow.area.x;
                int viewY = rtsPlacementWindow.area.y + PLACEMENT_HEADER_H;
                int viewRight = rtsPlacementWindow.area.ex();
                int viewBottom = rtsPlacementWindow.area.ey();
                context.batcher.box(area.x, area.y, area.ex(), viewY, -619638252);
                context.batcher.box(area.x, viewY, viewX, viewBottom, -619638252);
                context.batcher.box(viewRight, viewY, area.ex(), viewBottom, -619638252);
                context.batcher.box(area.x, viewBottom, area.ex(), area.ey(), -619638252);
                context.batcher.box(area.x, area.y, area.x + sidebarWidth + PAD * 2, area.ey(), -267053287);
            } else {
                context.batcher.box(area.x, area.y, area.ex(), area.ey(), -619638252);
                context.batcher.box(area.x, area.y, area.x + sidebarWidth + PAD * 2, area.ey(), -267053287);
                // On other tabs the whole area is filled, then the sidebar strip and the content
                // area to its right are painted separately.
                context.batcher.box(area.x + sidebarWidth + PAD * 2, area.y, area.ex(), area.ey(), -601873883);
            }
            super.render(context);
        }
    }

    private static final class BottomBarElement extends UIElement {
        @Override
        public void render(UIContext context) {
            // Fills the bottom bar, then renders any children on top.
            context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), -267053287);
            super.render(context);
        }
    }

    private final class SplitterElement extends UIElement {
        @Override
        protected boolean subMouseClicked(UIContext context) {
            // Only a left click inside the splitter starts a drag. Returning true consumes the
            // click. The width itself changes in handleMouseDragged.
            if (context.mouseButton == 0 && this.area.isInside(context)) {
                resizingSidebar = true;
                return true;
            }
            return false;
        }

        @Override
        protected boolean subMouseReleased(UIContext context) {
            resizingSidebar = false;
            return super.subMouseReleased(context);
        }

        @Override
        public void render(UIContext context) {
            // The 1-pixel line is highlighted while the cursor is over it, and for the whole drag
            // even after the cursor leaves.
            int color = this.area.isInside(context) || resizingSidebar ? -6578009 : -1723512498;
            context.batcher.box(this.area.x + 2, this.area.y, this.area.x + 3, this.area.ey(), color);
            super.render(context);
        }
    }

    private static final class SidebarTitleElement extends UIElement {
        private final String text;

        SidebarTitleElement(String text) {
            this.text = text;
            // Fixed row height of 22, which the scroll view uses when stacking rows.
            this.h(22);
        }

        @Override
        public void render(UIContext context) {
            // The title box stops PAD + 16 short of the right edge, leaving space at the end of
            // the first row.
            context.batcher.box(this.area.x, this.area.y, this.area.ex() - PAD - 16, this.area.ey(), -11644071);
            context.batcher.text(this.text, this.area.x + PAD, this.area.y + 7, -1512723, false);
            super.render(context);
        }
    }

    private static final class EmptyTextElement extends UIElement {
        private final String text;

        EmptyTextElement(String text) {
            this.text = text;
            // Fixed height of 18 for the placeholder row.
            this.h(18);
        }

        @Override
        public void render(UIContext context) {
            context.batcher.text(this.text, this.area.x, this.area.y + 5, -8025455, false);
            super.render(context);
        }
    }

    private static final class PathBarElement extends UIElement {
        private String text = "";

        void setText(String text) {
            // A null path is stored as empty text, so render never needs to check for null.
            this.text = text == null ? "" : text;
        }

        @Override
        public void render(UIContext context) {
            // Four pixels are kept as inner padding on each side before clipping.
            String clipped = clipText(this.text, this.area.w - 8);
            context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), -99478763);
            context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.y + 1, -12236466);
            context.batcher.box(this.area.x, this.area.ey() - 1, this.area.ex(), this.area.ey(), -12236466);
            context.batcher.box(this.area.x, this.area.y, this.area.x + 1, this.area.ey(), -12236466);
            context.batcher.box(this.area.ex() - 1, this.area.y, this.area.ex(), this.area.ey(), -12236466);
            context.batcher.text(clipped, this.area.x + 4, this.area.y + 8, -4736063, false);
            super.render(context);
        }

        /**
         * Returns the text unchanged when it fits. Otherwise it cuts the text to the width minus
         * the width of "...", with a floor of zero, and adds the dots.
         */
        private static String clipText(String text, int width) {
            if (text == null || text.isEmpty()) {
                return "";
            }
            Font font = Minecraft.getInstance().font;
            if (font.width(text) <= width) {
                return text;
            }
            String dots = "...";
            int targetWidth = Math.max(0, width - font.width(dots));
            return font.plainSubstrByWidth(text, targetWidth) + dots;
        }
    }

    private static final class TreeRowElement extends UIElement {
        private final String label;
        private final int indent;
        private final boolean selected;
        private final boolean folder;
        private final String arrow;
        private final Runnable callback;

        TreeRowElement(String label, int indent, boolean selected, boolean folder, String arrow, Runnable callback) {
            this.label = label;
            this.indent = indent;
            this.selected = selected;
            this.folder = folder;
            // A null arrow becomes empty text, which hides the arrow and leaves no gap for it.
            this.arrow = arrow == null ? "" : arrow;
            this.callback = callback;
            this.h(14);
        }

        @Override
        public boolean subMouseClicked(UIContext context) {
            // Rows without a callback never consume clicks, so the click goes on to other
            // elements.
            if (this.callback != null && context.mouseButton == 0 && this.area.isInside(context)) {
                this.callback.run();
                return true;
            }
            return false;
        }

        @Override
        public void render(UIContext context) {
            // The selected color takes priority over hover. Hover is drawn only for clickable
            // rows, and zero means no background.
            int color = this.selected ? -11644071 : this.area.isInside(context) && this.callback != null ? -265671375 : 0;
            if (color != 0) {
                context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), color);
            }
            // Each indent level shifts the row 8 pixels to the right.
            int x = this.area.x + this.indent * 8;
            if (this.folder) {
                if (!this.arrow.isEmpty()) {
                    context.batcher.text(this.arrow, x + 1, this.area.y + 4, -1512723, false);
                    // The icon and label move 9 pixels right when an arrow is drawn.
                    x += 9;
                }
                context.batcher.icon(Icons.FOLDER, -4736063, x, this.area.y);
                context.batcher.text(this.label, x + 17, this.area.y + 3, -1512723, false);
            } else {
                context.batcher.text(this.label, x + 2, this.area.y + 3, -8025455, false);
            }
            super.render(context);
        }
    }

    private static final class BoardRowElement extends UIElement {
        private final DbeWorkspaceSectionInfo board;

        BoardRowElement(DbeWorkspaceSectionInfo board) {
            this.board = board;
            this.h(BOARD_H);
        }

        @Override
        public void render(UIContext context) {
            // The background changes on hover even though board rows have no click handling.
            int color = this.area.isInside(context) ? -265671375 : -266658528;
            String state = DbeUiI18n.text(this.board.enabled() ? "screen.dbe_npc.workspace.board.enabled" : "screen.dbe_npc.workspace.board.disabled");
            String detail = DbeUiI18n.text("screen.dbe_npc.workspace.board.detail", this.board.fileCount(), this.board.draftCount(), this.board.operationCount(), state);
            context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), color);
            // A 3-pixel left stripe shows the enabled state in a different color.
            context.batcher.box(this.area.x, this.area.y, this.area.x + 3, this.area.ey(), this.board.enabled() ? -6578009 : -12236466);
            context.batcher.text(this.board.displayName(), this.area.x + PAD + 2, this.area.y + 4, -1512723, false);
            context.batcher.text(detail, this.area.x + PAD + 2, this.area.y + 19, -4736063, false);
            super.render(context);
        }
    }

    private final class RtsPlacementWindowElement extends UIElement {
        @Override
        protected boolean subMouseClicked(UIContext context) {
            if (!this.area.isInside(context)) {
                return false;
            }
            // A right click selects the NPC under the cursor and opens its action menu.
            if (context.mouseButton == 1) {
                selectNpcFromPlacementWindow(context, true);
                return true;
            }
            // Buttons other than left and right are not consumed, so they pass on.
            if (context.mouseButton != 0) {
                return false;
            }
            // A pending NPC action from the cursor takes priority. Otherwise a selected template
            // is placed, or else the click tries to select an NPC. Any left click inside is
            // consumed.
            if (RtsNpcPlacementClient.applyPendingNpcActionFromCursor()) {
                return true;
            }
            if (RtsNpcPlacementClient.hasSelectedTemplate()) {
                RtsNpcPlacementClient.placeSelectedFromMenu();
            } else {
                selectNpcFromPlacementWindow(context, false);
            }
            return true;
        }

        @Override
        public void render(UIContext context) {
            boolean selected = RtsNpcPlacementClient.hasSelectedTemplate();
            // Shows the selected template id, or a prompt when no template is selected.
            String npc = selected ? RtsNpcPlacementClient.selectedTemplateId() : DbeUiI18n.text("screen.dbe_npc.workspace.placement.select_npc");
            int headerBottom = this.area.y + PLACEMENT_HEADER_H;
            context.batcher.box(this.area.x, this.area.y, this.area.ex(), headerBottom, -267053287);
            context.batcher.box(this.area.x, this.area.y, this.area.x + 3, this.area.ey(), selected ? -6578009 : -12236466);
            context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.placement.title"), this.area.x + PAD + 2, this.area.y + 8, -1512723, false);
            context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.placement.current", npc), this.area.x + PAD + 2, this.area.y + 24, selected ? -1512723 : -4736063, false);
            if (RtsNpcPlacementClient.hasSelectedNpc()) {
                context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.placement.selected", RtsNpcPlacementClient.selectedNpcName()), this.area.x + 190, this.area.y + 24, -1512723, false);
            }
            // isBlank is called directly on the result, so the label must never be null. An empty
            // label hides the pending-action text.
            String pendingAction = RtsNpcPlacementClient.pendingNpcActionLabel();
            if (!pendingAction.isBlank()) {
                context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.placement.pending", pendingAction), this.area.x + 360, this.area.y + 24, -2970268, false);
            }
            // Lines are drawn under the header, along the bottom and down the right edge. The left
            // side has only the 3-pixel stripe.
            context.batcher.box(this.area.x, headerBottom, this.area.ex(), headerBottom + 1, -1723512498);
            context.batcher.box(this.area.x, this.area.ey() - 1, this.area.ex(), this.area.ey(), -1723512498);
            context.batcher.box(this.area.ex() - 1, headerBottom, this.area.ex(), this.area.ey(), -1723512498);
            super.render(context);
        }

    }
}
