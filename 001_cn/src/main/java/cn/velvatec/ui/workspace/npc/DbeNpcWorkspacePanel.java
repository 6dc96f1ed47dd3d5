/*
 * Hosts the client-side NPC editing workspace: a template and placed-NPC list on the left, a
 * five-tab editor on the right, a faction manager overlay and a model preview. The list, editor
 * and faction collaborators hold this panel as their host and call back through settings(),
 * changed(), status() and the other overrides to read and replace the edited payload.
 * `currentSettings` is the working copy and `acceptedSettings` is the baseline it reverts to.
 * Every edit, discard, clear or accepted snapshot bumps `editVersion` and updates `dirty`. Actions
 * that would leave the current NPC go through requestContextChange, which asks before dropping
 * unsaved edits.
 */
package cn.velvatec.ui.workspace.npc;

import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload;
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload;
import cn.velvatec.npc.network.editor.equipment.C2SOpenEquipmentMenu;
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload;
import cn.velvatec.npc.network.preset.S2CNpcTemplateOperationResultPayload;
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload;
import cn.velvatec.npc.network.ui.S2CNpcUiRequestFailurePayload;
import cn.velvatec.npc.network.ui.S2CNpcUiSnapshotPayload;
import cn.velvatec.ui.DbeUiI18n;
import cn.velvatec.ui.workspace.WorkspaceTheme;
import cn.velvatec.ui.workspace.npc.editor.NpcWorkspaceEditorController;
import cn.velvatec.ui.workspace.npc.editor.NpcWorkspaceEditorView;
import cn.velvatec.ui.workspace.npc.editor.NpcWorkspaceSyncController;
import cn.velvatec.ui.workspace.npc.faction.NpcFactionWorkspacePanel;
import cn.velvatec.ui.workspace.npc.list.NpcWorkspaceListController;
import cn.velvatec.ui.workspace.npc.preview.NpcModelPreviewPanel;
import cn.velvatec.ui.workspace.npc.preview.NpcPreviewTarget;

import java.util.function.BiConsumer;

import mchorse.bbs_mod.ui.framework.UIContext;
import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.buttons.UIButton;
import mchorse.bbs_mod.ui.framework.elements.overlay.UIConfirmOverlayPanel;
import mchorse.bbs_mod.ui.framework.elements.overlay.UIOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Passed as the host to the faction panel and to the editor and list controllers, which are
 * created in field initialisers and so receive this instance before the constructor body runs.
 */
public final class DbeNpcWorkspacePanel extends UIElement implements NpcFactionWorkspacePanel.Host, NpcWorkspaceEditorController.Host, NpcWorkspaceListController.Host
{
    /**
     * Fixed pixel layout: the editor content starts at area.x + INNER_PAD + LIST_WIDTH + GAP,
     * which is 186 pixels in from the left edge, and the same sum is recomputed in each hit test
     * below.
     */
    private static final int LIST_WIDTH = 160;
    private static final int GAP = 12;
    private static final int INNER_PAD = 14;
    private static final int TAB_H = 24;
    private static final int BUTTON_H = 22;
    /**
     * Indexes tabButtons in the order of tabKeys: 0 appearance, 1 attributes, 2 AI, 3 equipment, 4
     * advanced; layout and click handling compare against these numbers directly.
     */
    private int activeTab;
    /**
     * The working copy that edits replace; null means nothing is selected, which switches
     * rendering to the empty state and swallows editor clicks.
     */
    private S2COpenNpcBasicEditorPayload currentSettings;
    /**
     * Baseline that discardCurrentChanges restores, set from an accepted snapshot or a saved
     * baseline; it may be null, in which case discarding leaves no settings loaded.
     */
    private S2COpenNpcBasicEditorPayload acceptedSettings;
    private final NpcWorkspaceEditorController editorController = new NpcWorkspaceEditorController(this);
    private final NpcWorkspaceListController listController = new NpcWorkspaceListController(this);
    private final NpcWorkspaceEditorView editorView = new NpcWorkspaceEditorView();
    private final NpcFactionWorkspacePanel factionPanel = new NpcFactionWorkspacePanel(this);
    private boolean dirty;
    /**
     * Incremented on every change, pending input, drag value change, discard, clear and accepted
     * snapshot, and exposed through editVersion() so callers can tell whether the edited state has
     * moved since they last looked.
     */
    private long editVersion;
    /**
     * Set while an editor input is being dragged; markPendingMouseDrag uses it to commit exactly
     * once when the drag ends.
     */
    private boolean mouseDragActive;
    /**
     * Ensures one drag bumps editVersion at most once, however many times markPendingMouseDrag
     * sees the value change.
     */
    private boolean mouseDragVersionMarked;
    private String actionStatus = DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.select_first");
    private final NpcModelPreviewPanel modelPreview = new NpcModelPreviewPanel();
    private final NpcWorkspaceSyncController syncController = new NpcWorkspaceSyncController();
    /**
     * Both arrays hold exactly five buttons, filled by the constructor loops; the tab shrink math
     * divides by this length.
     */
    private final UIButton[] tabButtons = new UIButton[5];
    private final UIButton[] listButtons = new UIButton[5];
    private final UIButton modelButton;
    private final UIButton factionButton;
    private final UIButton stateTreeButton;
    private final UIButton factionManagerButton;
    private final UIButton equipmentButton;

    public DbeNpcWorkspacePanel()
    {
        // Attaching gives the editor controller and faction panel a chance to register their own
        // inputs on this element before the buttons below are added.
        this.editorController.attach(this);
        this.factionPanel.attach(this);
        this.add(this.listController.view(), this.listController.refreshButton());
        String[] tabKeys = {
            "screen.dbe_npc.workspace.npc.tab.appearance",
            "screen.dbe_npc.workspace.npc.tab.attributes",
            "screen.dbe_npc.workspace.npc.tab.ai",
            "screen.dbe_npc.workspace.npc.tab.equipment",
            "screen.dbe_npc.workspace.npc.tab.advanced"
        };

        for (int i = 0; i < tabKeys.length; i++)
        {
            // A per-iteration copy of the loop index, because the lambda must capture an
            // effectively final value.
            int index = i;
            this.tabButtons[i] = WorkspaceTheme.button(new UIButton(DbeUiI18n.key(tabKeys[i]), button -> this.selectTab(index)));
            this.add(this.tabButtons[i]);
        }

        String[] actionKeys = {
            "screen.dbe_npc.workspace.common.create",
            "screen.dbe_npc.workspace.npc.generate",
            "screen.dbe_npc.workspace.common.copy",
            "screen.dbe_npc.workspace.common.delete",
            "screen.dbe_npc.workspace.action.save"
        };

        for (int i = 0; i < actionKeys.length; i++)
        {
            int index = i;
            this.listButtons[i] = WorkspaceTheme.button(new UIButton(DbeUiI18n.key(actionKeys[i]),
                button -> this.listController.runAction(index)));
            this.add(this.listButtons[i]);
        }

        this.modelButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.common.switch"),
            button -> this.editorController.nextModel()));
        // The dropdown is opened with the button's own UI context so it can attach to the active
        // screen.
        this.factionButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.common.select"),
            button -> this.factionPanel.openDropdown(button.getContext())));
        this.stateTreeButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.common.switch"),
            button -> this.editorController.nextStateTree()));
        this.factionManagerButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.common.open"),
            button -> this.factionPanel.openManager()));
        this.equipmentButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.npc.open_equipment"),
            button -> this.openVanillaEquipmentSlots()));
        // Positions and visibility of all these buttons are recomputed every frame in
        // layoutStandardControls, so the sizes here are irrelevant.
        this.add(this.modelButton, this.factionButton, this.stateTreeButton, this.factionManagerButton, this.equipmentButton);
    }

    public void setPackName(String packName)
    {
        this.listController.setPackName(packName);
    }

    public void refreshTemplates()
    {
        this.listController.refreshTemplates();
    }

    public void setPlacementHandler(BiConsumer<String, NpcEditableSettingsPayload> placementHandler)
    {
        this.listController.setPlacementHandler(placementHandler);
    }

    /**
     * Routes a click in priority order: outside the area returns false, other mouse buttons go
     * only to child elements, and a left click tries children, then the faction manager, then the
     * list. Once those decline, every left click inside the area is consumed, even with no NPC
     * loaded.
     */
    @Override
    protected boolean subMouseClicked(UIContext context)
    {
        if (!this.area.isInside(context)) return false;

        if (context.mouseButton != 0) return super.subMouseClicked(context);

        if (super.subMouseClicked(context)) return true;

        if (this.factionPanel.handleClick(context.mouseX, context.mouseY, this)) return true;

        if (this.listController.handleClick(context, this)) return true;

        if (this.currentSettings == null) return true;

        /* 点击名称：允许直接修改 NPC 名称 */
        if (this.isCurrentNameLabelInside(context.mouseX, context.mouseY))
        {
            this.focusNameEditor();

            return true;
        }

        /* 触发 MC 原版原生的装备栏 */
        if (this.activeTab == 3 && this.isEquipmentButtonInside(context.mouseX, context.mouseY))
        {
            this.openVanillaEquipmentSlots();

            return true;
        }

        return true;
    }

    /**
     * Layout runs first so every button has its final position and visibility before children
     * render. The editor body or empty state is drawn before super.render, so the buttons sit on
     * top of it. The active-tab underline is drawn last, above the buttons themselves.
     */
    @Override
    public void render(UIContext context)
    {
        this.layoutStandardControls(context);
        this.modelPreview.beginFrame();
        this.listController.render(context, this);

        if (this.currentSettings == null)
        {
            this.drawEmptyState(context);
        }
        else
        {
            this.editorView.render(context, this, this.editorState(), this.modelPreview);
        }

        this.factionPanel.renderManager(context, this);
        super.render(context);
        this.drawActiveTab(context);
    }

    private void drawActiveTab(UIContext context)
    {
        if (this.currentSettings != null && !this.factionPanel.managerOpen())
        {
            UIButton button = this.tabButtons[this.activeTab];
            // A 2-pixel strip along the bottom edge of the selected tab, hidden while the faction
            // manager is open.
            context.batcher.box(button.area.x, button.area.ey() - 2, button.area.ex(), button.area.ey(), 0xff9ba0a7);
        }
    }


    private void selectTab(int tab)
    {
        // Pending text is committed and pushed to the entity before switching, so edits on the old
        // tab are not lost when its inputs are hidden.
        this.commitVisibleInputsAndSync();
        this.activeTab = tab;
        this.factionPanel.reset();
        this.updateInputVisibility();
    }

    /**
     * Sizes the tab row to fit the space beside the list and places the per-tab action buttons and
     * the list action buttons. Visibility is decided here each frame: tab and editor buttons show
     * only with settings loaded and no faction manager open.
     */
    private void layoutStandardControls(UIContext context)
    {
        boolean modalOpen = this.factionPanel.managerOpen();
        int contentX = this.area.x + INNER_PAD + LIST_WIDTH + GAP;
        int tabY = this.area.y + INNER_PAD;
        int tabX = contentX;
        int availableTabWidth = Math.max(0, this.area.ex() - INNER_PAD - contentX);
        int tabGap = availableTabWidth < 390 ? 3 : 8;
        int naturalWidth = 0;

        for (UIButton button : this.tabButtons)
        {
            naturalWidth += context.batcher.getFont().getWidth(button.label.get()) + 20;
        }

        // Tabs shrink only when their natural widths (label width + 20) plus gaps exceed the
        // space. Example: 300 available, gap 3, natural sum 400 gives overflow 400 + 12 − 300 =
        // 112.
        int overflow = Math.max(0, naturalWidth + tabGap * (this.tabButtons.length - 1) - availableTabWidth);
        // Ceiling division spreads the overflow evenly: (112 + 4) / 5 = 23 pixels off each tab.
        // The 42-pixel floor below means very narrow areas can still overflow.
        int shrink = (overflow + this.tabButtons.length - 1) / this.tabButtons.length;

        for (int i = 0; i < this.tabButtons.length; i++)
        {
            int naturalButtonWidth = context.batcher.getFont().getWidth(this.tabButtons[i].label.get()) + 20;
            int width = Math.max(42, naturalButtonWidth - shrink);
            this.tabButtons[i].relative(this).xy(tabX - this.area.x, tabY - this.area.y).wh(width, TAB_H);
            this.tabButtons[i].setVisible(this.currentSettings != null && !modalOpen);
            this.tabButtons[i].resize();
            tabX += width + tabGap;
        }

        int contentY = tabY + TAB_H + 12;
        int contentWidth = Math.max(80, this.area.ex() - contentX - INNER_PAD);
        // Inputs are capped at 420 pixels wide, and the side action buttons sit 6 pixels right of
        // the input column.
        int fieldWidth = Math.min(contentWidth - 28, 420);
        int actionX = contentX + INNER_PAD + fieldWidth + 6;

        // Vertical offsets place each action button beside its row: model at +34 on appearance,
        // faction at +34 and state tree at +64 on AI, faction manager at +154 on advanced.
        layoutButton(this.modelButton, actionX, contentY + 34, 42, this.activeTab == 0 && this.currentSettings != null && !modalOpen);
        layoutButton(this.factionButton, actionX, contentY + 34, 42, this.activeTab == 2 && this.currentSettings != null && !modalOpen);
        layoutButton(this.stateTreeButton, actionX, contentY + 64, 42, this.activeTab == 2 && this.currentSettings != null && !modalOpen);
        layoutButton(this.factionManagerButton, actionX, contentY + 154, 42, this.activeTab == 4 && this.currentSettings != null && !modalOpen);

        // Clamped to 120–180 pixels; isEquipmentButtonInside repeats this formula and must stay in
        // step with it.
        int equipmentWidth = Math.min(180, Math.max(120, contentWidth - 28));
        // A placed NPC is an "entity" source with a positive id; otherwise the button label asks
        // the user to select one first.
        boolean placed = "entity".equals(this.listController.sourceKind()) && this.listController.entityId() > 0;
        
        this.equipmentButton.label = DbeUiI18n.key(placed
            ? "screen.dbe_npc.workspace.npc.open_equipment"
            : "screen.dbe_npc.workspace.npc.select_before_equipment");
            
        layoutButton(this.equipmentButton, contentX + INNER_PAD, contentY + 156, equipmentWidth, this.activeTab == 3 && this.currentSettings != null && !modalOpen);

        int sideX = this.area.x + INNER_PAD + 8;
        int sideY = this.area.y + INNER_PAD;
        int bottom = this.area.ey() - INNER_PAD;
        // With less than 300 pixels of height, the five list actions fold into three rows. Create
        // and copy sit on the left, generate and delete on the right, and save spans both columns
        // (70 * 2 + 4 = 144).
        boolean compact = bottom - sideY < 300;
        int rows = compact ? 3 : 5;
        // The button block is anchored to the bottom. Five rows need 5 * 22 + 4 * 5 = 130 pixels,
        // matching the 27-pixel row pitch (4 * 27 + 22). Three rows need 76.
        int buttonY = bottom - (rows * BUTTON_H + (rows - 1) * 5);
        int buttonWidth = compact ? 70 : 144;

        for (int i = 0; i < this.listButtons.length; i++)
        {
            int x = sideX;
            int y = buttonY + i * 27;
            int width = buttonWidth;

            if (compact)
            {
                x = i == 1 || i == 3 ? sideX + buttonWidth + 4 : sideX;
                y = buttonY + (i / 2) * 27;
                if (i == 4) width = buttonWidth * 2 + 4;
            }

            // List actions stay visible with no NPC loaded; only the open faction manager hides
            // them.
            layoutButton(this.listButtons[i], x, y, width, !modalOpen);
        }
    }

    private void layoutButton(UIButton button, int x, int y, int width, boolean visible)
    {
        // Absolute coordinates are turned into offsets relative to this panel, and resize applies
        // the new geometry immediately.
        button.relative(this).xy(x - this.area.x, y - this.area.y).wh(width, BUTTON_H);
        button.setVisible(visible);
        button.resize();
    }

    private void drawEmptyState(UIContext context)
    {
        // Runs every frame while nothing is selected, so inputs made visible elsewhere are hidden
        // again.
        this.hideEditorInputs();

        int x = this.area.x + INNER_PAD + LIST_WIDTH + GAP;
        int y = this.area.y + INNER_PAD;
        int w = Math.max(80, this.area.ex() - x - INNER_PAD);
        int h = Math.max(80, this.area.ey() - y - INNER_PAD);

        context.batcher.box(x, y, x + w, y + h, 0xdc202225);
        context.batcher.box(x, y, x + 3, y + h, 0xff45494e);
        context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.npc.empty.title"), x + 14, y + 12, 0xffe8eaed, false);
        context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.npc.empty.hint"), x + 14, y + 34, 0xffb7bbc1, false);
        context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.npc.empty.draft_hint"), x + 14, y + 52, 0xff858a91, false);
    }

    private void hideEditorInputs()
    {
        this.editorController.hideInputs();
        this.factionPanel.nameInput().setVisible(false);
    }

    private void updateInputVisibility()
    {
        this.editorController.updateVisibility(this.activeTab, this.factionPanel.managerOpen());
        // The faction name input belongs to the manager overlay and is shown exactly when that
        // overlay is open.
        this.factionPanel.nameInput().setVisible(this.factionPanel.managerOpen());
    }

    private void refreshInputText()
    {
        this.editorController.refreshText();
    }

    private boolean isEquipmentButtonInside(int mouseX, int mouseY)
    {
        int tabX = this.area.x + INNER_PAD + LIST_WIDTH + GAP;
        int tabY = this.area.y + INNER_PAD + TAB_H + 12;
        int buttonX = tabX + INNER_PAD;
        int buttonY = tabY + 156;
        // Reproduces contentWidth (at least 80) from the layout and then the 120–180 clamp, so the
        // rectangle matches the rendered equipment button.
        int buttonW = Math.min(180, Math.max(120, Math.max(80, this.area.ex() - tabX - INNER_PAD) - 28));

        return mouseX >= buttonX && mouseX <= buttonX + buttonW
            && mouseY >= buttonY && mouseY <= buttonY + BUTTON_H;
    }

    private boolean isInside(int mouseX, int mouseY, int x, int y, int w, int h)
    {
        // Edges are inclusive, so a rectangle accepts w + 1 by h + 1 pixels.
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private boolean isNpcListInside(int mouseX, int mouseY)
    {
        // Covers the list column from the top padding to the bottom padding at its fixed
        // LIST_WIDTH.
        int x = this.area.x + INNER_PAD;
        int y = this.area.y + INNER_PAD;
        int bottom = this.area.ey() - INNER_PAD;

        return this.isInside(mouseX, mouseY, x, y, LIST_WIDTH, bottom - y);
    }

    private boolean isCurrentNameLabelInside(int mouseX, int mouseY)
    {
        if (this.currentSettings == null) return false;

        int x = this.area.x + INNER_PAD + LIST_WIDTH + GAP;
        int y = this.area.y + INNER_PAD + TAB_H + 12;
        int labelX = x + 120;
        int labelY = y + 6;
        // Width is estimated as 8 pixels per character plus 140, not measured with the font. For
        // example, a 5-character label "Guard" gives a 180-pixel target starting 120 pixels into
        // the content.
        int labelW = 140 + this.currentNpcLabel().length() * 8;

        return this.isInside(mouseX, mouseY, labelX, labelY, labelW, 18);
    }

    private void focusNameEditor()
    {
        // The name input lives on tab 1 (attributes), so pending inputs are committed and synced,
        // then that tab is activated before focusing the input.
        this.commitVisibleInputsAndSync();
        this.activeTab = 1;
        this.updateInputVisibility();
        this.editorController.focusName();
        this.actionStatus = DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.editing_name");
    }

    private void commitVisibleInputsAndSync()
    {
        // Committing before syncing ensures the settings pushed to the entity include text that
        // was still being typed.
        this.commitInputs();
        this.syncCurrentEntitySettings();
    }

    public void applyTemplateOperationResult(S2CNpcTemplateOperationResultPayload payload)
    {
        this.listController.applyTemplateResult(payload);
    }

    public void applyNpcUiSnapshot(S2CNpcUiSnapshotPayload payload)
    {
        this.listController.applySnapshot(payload);
    }

    public void applyNpcUiRequestFailure(S2CNpcUiRequestFailurePayload payload)
    {
        this.listController.applyRequestFailure(payload);
    }

    /**
     * Only a placed NPC has a server-side inventory to open. The request goes through
     * requestContextChange, so unsaved edits must be saved or discarded first.
     */
    private void openVanillaEquipmentSlots()
    {
        if ("entity".equals(this.listController.sourceKind()) && this.listController.entityId() > 0)
        {
            this.requestContextChange(() -> PacketDistributor.sendToServer(new C2SOpenEquipmentMenu(this.listController.entityId())));
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft.player != null)
        {
            // Without a placed NPC, the player is told in chat instead; the check on player avoids
            // failing when no player is present.
            minecraft.player.displayClientMessage(Component.translatable("screen.dbe_npc.workspace.npc.select_placed_first"), false);
        }
    }

    public void applyFactionLibrarySnapshot(S2CSyncFactionLibraryPayload payload)
    {
        this.factionPanel.applySnapshot(payload);
    }

    /**
     * Used for committed edits: it marks the working copy dirty, invalidates any pending placement
     * built from older settings, refreshes inputs and pushes the new settings live.
     */
    private void markDirty(String message)
    {
        this.dirty = true;
        this.editVersion += 1L;
        this.listController.invalidatePendingPlacement();
        this.refreshInputText();
        this.syncCurrentEntitySettings();
        this.actionStatus = DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.changed", message);
    }

    private boolean syncCurrentEntitySettings()
    {
        // The returned flag is ignored by every caller in this panel.
        return this.syncController.sync(this.listController.sourceKind(), this.listController.entityId(), this.currentSettings);
    }

    /**
     * Bundles the labels and flags the editor view needs for one frame; placedNpc uses the same
     * entity test as the equipment button.
     */
    private NpcWorkspaceEditorView.State editorState()
    {
        boolean placedNpc = "entity".equals(this.listController.sourceKind()) && this.listController.entityId() > 0;

        return this.editorController.viewState(
            this.activeTab,
            this.currentNpcLabel(),
            this.dirty,
            this.modelLabel(),
            this.animationGraphLabel(),
            this.factionLabel(),
            this.stateTreeLabel(),
            this.sourceLabel(),
            this.listController.sourceId(),
            placedNpc
        );
    }

    public NpcPreviewTarget previewTarget()
    {
        // Combines the current settings with the list's entity id to pick what the model preview
        // shows.
        return this.modelPreview.target(this.currentSettings, this.listController.entityId());
    }

    @Override
    public S2COpenNpcBasicEditorPayload settings()
    {
        return this.currentSettings;
    }

    @Override
    public void settings(S2COpenNpcBasicEditorPayload settings)
    {
        this.currentSettings = settings;
    }

    @Override
    public void changed(S2COpenNpcBasicEditorPayload settings, String message)
    {
        // Settings are replaced before markDirty so the sync inside it pushes the new values.
        this.currentSettings = settings;
        this.markDirty(message);
    }

    @Override
    public void status(String message)
    {
        this.actionStatus = message;
    }

    @Override
    public String status()
    {
        return this.actionStatus;
    }

    @Override
    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    @Override
    public void commitInputs()
    {
        // Any active drag is finished before focus is dropped and inputs are committed, and the
        // drag flags are cleared so markPendingMouseDrag does not commit a second time.
        this.editorController.finishActiveDrag();
        this.getContext().unfocus();
        this.editorController.commitInputs();
        this.mouseDragActive = false;
        this.mouseDragVersionMarked = false;
    }

    @Override
    public void clearEditor()
    {
        // Drops both the working copy and the baseline, so a later discard cannot restore an
        // earlier NPC; the version bump still marks the change.
        this.currentSettings = null;
        this.acceptedSettings = null;
        this.dirty = false;
        this.editVersion += 1L;
        this.mouseDragActive = false;
        this.mouseDragVersionMarked = false;
        this.syncController.reset();
        this.factionPanel.reset();
        this.hideEditorInputs();
    }

    @Override
    public void snapshotAccepted(int entityId, S2COpenNpcBasicEditorPayload settings)
    {
        // Working copy and baseline start as the same payload, so the editor is clean until the
        // next change.
        this.currentSettings = settings;
        this.acceptedSettings = settings;
        this.editorController.refreshText();
        this.syncController.accept(entityId, settings);
        this.dirty = false;
        this.editVersion += 1L;
        this.mouseDragActive = false;
        this.mouseDragVersionMarked = false;
    }

    @Override
    public void savedBaselineAccepted(S2COpenNpcBasicEditorPayload settings)
    {
        // Only the baseline moves; dirty and the working copy are left as they are.
        this.acceptedSettings = settings;
    }

    @Override
    public int entityId()
    {
        // Prefers the list's positive entity id, falls back to the id carried in the settings, and
        // returns -1 with neither.
        return this.listController.entityId() > 0
            ? this.listController.entityId()
            : (this.currentSettings == null ? -1 : this.currentSettings.getEntityId());
    }

    @Override
    public void visibilityChanged()
    {
        this.updateInputVisibility();
    }

    @Override
    public void sync()
    {
        this.syncCurrentEntitySettings();
    }

    @Override
    public void requestContextChange(Runnable action)
    {
        // Inputs are committed first so typed but uncommitted text has been applied before dirty
        // is checked.
        this.commitInputs();

        if (this.listController.hasSavePending())
        {
            // While a save is in flight the action is dropped, not queued; the user must retry.
            this.actionStatus = DbeUiI18n.text("screen.dbe_npc.workspace.common.saving");
            return;
        }

        if (!this.dirty)
        {
            action.run();

            return;
        }

        UIContext context = this.getContext();

        // Only one confirmation overlay is allowed; if any overlay is already open, the action is
        // refused rather than stacked.
        if (UIOverlay.has(context))
        {
            this.actionStatus = DbeUiI18n.text("screen.dbe_npc.workspace.common.confirm_first");
            return;
        }

        UIOverlay.addOverlay(context, new UIConfirmOverlayPanel(
            DbeUiI18n.key("screen.dbe_npc.workspace.unsaved.title"),
            DbeUiI18n.key("screen.dbe_npc.workspace.unsaved.discard_npc"),
            confirmed ->
            {
                // On confirm, edits are rolled back to the baseline before the action runs;
                // cancelling leaves everything unchanged and the action never runs.
                if (confirmed)
                {
                    this.discardCurrentChanges();
                    action.run();
                }
            }
        ), 340, 140);
    }

    @Override
    public long editVersion()
    {
        return this.editVersion;
    }

    public void requestClose(Runnable action)
    {
        this.requestContextChange(() ->
        {
            // Outstanding list requests are invalidated only after the close is confirmed, so a
            // cancelled close keeps them alive.
            this.listController.invalidateRequests();
            action.run();
        });
    }

    public void loadPlacedNpc(int targetEntityId)
    {
        this.listController.loadPlacedNpc(targetEntityId);
    }

    public boolean applyPlacedNpcDeleted(int entityId)
    {
        return this.listController.applyPlacedNpcDeleted(entityId);
    }

    public boolean hasFocusedEditorInput()
    {
        return this.editorController.hasFocusedInput();
    }

    public void markPendingInputChange()
    {
        // Like markDirty, but for input that is still being typed: it flags unsaved state and
        // bumps the version without syncing or refreshing text.
        if (this.currentSettings == null) return;

        this.dirty = true;
        this.editVersion += 1L;
        this.listController.invalidatePendingPlacement();
        this.actionStatus = DbeUiI18n.text("screen.dbe_npc.workspace.common.unsaved");
    }

    /**
     * While an input is dragged, it records the drag and bumps editVersion once, the first time
     * the value differs. When no input is dragged but a drag was recorded, the result is committed
     * once and both flags reset.
     */
    public void markPendingMouseDrag()
    {
        if (this.editorController.hasDraggingInput())
        {
            this.mouseDragActive = true;

            if (!this.mouseDragVersionMarked && this.editorController.hasDraggingValueChanged())
            {
                this.mouseDragVersionMarked = true;
                this.editVersion += 1L;
                this.listController.invalidatePendingPlacement();
            }

            return;
        }

        if (this.mouseDragActive)
        {
            this.editorController.commitInputs();
            this.mouseDragActive = false;
            this.mouseDragVersionMarked = false;
        }
    }

    private void discardCurrentChanges()
    {
        // The live entity is restored to the baseline before the working copy is reset, so the
        // world and editor agree again.
        this.syncController.restore(this.listController.sourceKind(), this.listController.entityId(), this.acceptedSettings);
        this.currentSettings = this.acceptedSettings;
        this.dirty = false;
        this.editVersion += 1L;
        this.mouseDragActive = false;
        this.mouseDragVersionMarked = false;
        this.listController.invalidatePendingPlacement();
        this.editorController.refreshText();
    }

    private String currentNpcLabel()
    {
        return this.listController.currentLabel();
    }

    private String modelLabel()
    {
        // A blank model index means no model is assigned and shows the localized "none" text.
        if (this.currentSettings == null || this.currentSettings.getCurrentModelIndex().isBlank())
        {
            return DbeUiI18n.text("screen.dbe_npc.workspace.npc.model.none");
        }

        return this.currentSettings.getCurrentModelIndex();
    }

    private String animationGraphLabel()
    {
        if (this.currentSettings == null) return DbeUiI18n.text("screen.dbe_npc.workspace.common.unbound");

        String graph = this.currentSettings.getCurrentAnimationGraphId();

        return graph == null || graph.isBlank() ? DbeUiI18n.text("screen.dbe_npc.workspace.common.unbound") : graph;
    }

    private String factionLabel()
    {
        if (this.currentSettings == null || this.currentSettings.getFactionId().isBlank())
        {
            return DbeUiI18n.text("screen.dbe_npc.workspace.common.unset");
        }

        // Resolves the faction id to its display name from the options in the payload; an id with
        // no matching option is shown raw.
        for (NpcFactionOptionPayload faction : this.currentSettings.getFactions())
        {
            if (faction.getId().equals(this.currentSettings.getFactionId()))
            {
                return faction.getDisplayName();
            }
        }

        return this.currentSettings.getFactionId();
    }

    private String stateTreeLabel()
    {
        if (this.currentSettings == null || this.currentSettings.getStateTreeBindings().isEmpty())
        {
            return DbeUiI18n.text("screen.dbe_npc.workspace.common.unbound");
        }

        // Only the first state tree binding is shown, even when several are bound.
        return this.currentSettings.getStateTreeBindings().get(0);
    }

    private String sourceLabel()
    {
        // Any source kind other than "entity" or "draft", including null, is labelled as a
        // template.
        if ("entity".equals(this.listController.sourceKind())) return DbeUiI18n.text("screen.dbe_npc.workspace.npc.source.placed");

        if ("draft".equals(this.listController.sourceKind())) return DbeUiI18n.text("screen.dbe_npc.workspace.npc.source.draft");

        return DbeUiI18n.text("screen.dbe_npc.workspace.npc.source.template");
    }
}
