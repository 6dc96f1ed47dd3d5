package cn.velvatec.npc.client.gui.screen.animation_editor;

import cn.velvatec.ui.DbeUiI18n;
import cn.velvatec.ui.workspace.WorkspaceTheme;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.UIBaseMenu;
import mchorse.bbs_mod.ui.framework.elements.IUIElement;
import mchorse.bbs_mod.ui.framework.elements.buttons.UIButton;
import mchorse.bbs_mod.ui.framework.elements.input.text.UITextbox;

/**
 * BBS 整窗外壳。它只持有按钮、搜索框和命令表面。
 */
public final class AnimationEditorBbsMenu extends UIBaseMenu
{
    private static final class DynamicButton
    {
        private final UIButton button;
        private Runnable action = () -> {};
        private boolean enabled;
        private boolean visible;
        private int x;
        private int y;
        private int width;
        private int height;

        private DynamicButton(String label)
        {
            this.button = WorkspaceTheme.button(new UIButton(IKey.constant(label), element ->
            {
                if (this.enabled)
                {
                    this.action.run();
                }
            }));
        }

        private boolean contains(double mouseX, double mouseY)
        {
            return this.visible
                    && mouseX >= this.x
                    && mouseX < this.x + this.width
                    && mouseY >= this.y
                    && mouseY < this.y + this.height;
        }
    }

    private Runnable backAction = () -> {};
    private Runnable undoAction = () -> {};
    private Runnable redoAction = () -> {};
    private Runnable saveAction = () -> {};
    private Runnable resetLayoutAction = () -> {};
    private Runnable skeletonAction = () -> {};
    private Runnable assetsAction = () -> {};
    private Runnable actionsAction = () -> {};
    private Runnable notifiesAction = () -> {};
    private Runnable curvesAction = () -> {};
    private Runnable detailsAction = () -> {};
    private Runnable previewAction = () -> {};
    private Runnable inspectorDetailsAction = () -> {};
    private Runnable inspectorPreviewAction = () -> {};
    private Runnable inspectorCloseAction = () -> {};
    private Runnable navigatorCloseAction = () -> {};
    private Consumer<String> skeletonSearchAction = text -> {};
    private Consumer<String> assetSearchAction = text -> {};
    private Consumer<String> notifySearchAction = text -> {};
    private Consumer<String> curveSearchAction = text -> {};
    private final UIButton backButton;
    private final UIButton undoButton;
    private final UIButton redoButton;
    private final UIButton saveButton;
    private final UIButton resetLayoutButton;
    private final UIButton skeletonButton;
    private final UIButton assetsButton;
    private final UIButton actionsButton;
    private final UIButton notifiesButton;
    private final UIButton curvesButton;
    private final UIButton detailsButton;
    private final UIButton previewButton;
    private final UIButton inspectorDetailsButton;
    private final UIButton inspectorPreviewButton;
    private final UIButton inspectorCloseButton;
    private final UIButton navigatorCloseButton;
    private final UITextbox skeletonSearchInput;
    private final UITextbox assetSearchInput;
    private final UITextbox notifySearchInput;
    private final UITextbox curveSearchInput;
    private final Map<String, DynamicButton> dynamicButtons = new LinkedHashMap<>();
    private int dynamicSequence;
    private int searchX;
    private int searchY;
    private int searchWidth;
    private int searchHeight;
    private boolean searchVisible;
    private boolean searchFocused;
    private int activeSearchIndex = -1;

    AnimationEditorBbsMenu()
    {
        this.backButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.back"), button -> this.backAction.run()));
        this.undoButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.animation_editor.command.undo"), button -> this.undoAction.run()));
        this.redoButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.animation_editor.command.redo"), button -> this.redoAction.run()));
        this.saveButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.animation_editor.command.save"), button -> this.saveAction.run()));
        this.resetLayoutButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.animation_editor.command.reset_layout"), button -> this.resetLayoutAction.run()));
        this.skeletonButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.skeleton"), button -> this.skeletonAction.run()));
        this.assetsButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.animation_editor.navigator.assets"), button -> this.assetsAction.run()));
        this.actionsButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.animation_editor.navigator.actions"), button -> this.actionsAction.run()));
        this.notifiesButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.notifies"), button -> this.notifiesAction.run()));
        this.curvesButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.curves"), button -> this.curvesAction.run()));
        this.detailsButton = WorkspaceTheme.button(new UIButton(IKey.constant("›"), button -> this.detailsAction.run()));
        this.previewButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.preview"), button -> this.previewAction.run()));
        this.inspectorDetailsButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.details"), button -> this.inspectorDetailsAction.run()));
        this.inspectorPreviewButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.preview_settings"), button -> this.inspectorPreviewAction.run()));
        this.inspectorCloseButton = WorkspaceTheme.button(new UIButton(IKey.constant("X"), button -> this.inspectorCloseAction.run()));
        this.navigatorCloseButton = WorkspaceTheme.button(new UIButton(IKey.constant("X"), button -> this.navigatorCloseAction.run()));
        this.skeletonSearchInput = searchInput(text -> this.skeletonSearchAction.accept(text));
        this.assetSearchInput = searchInput(text -> this.assetSearchAction.accept(text));
        this.notifySearchInput = searchInput(text -> this.notifySearchAction.accept(text));
        this.curveSearchInput = searchInput(text -> this.curveSearchAction.accept(text));

        this.backButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.back.tooltip"));
        this.undoButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.undo.tooltip"));
        this.redoButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.redo.tooltip"));
        this.saveButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.command.save.tooltip"));
        this.resetLayoutButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.reset_layout.tooltip"));
        this.skeletonButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.skeleton"));
        this.assetsButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.assets.tooltip"));
        this.actionsButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.actions.tooltip"));
        this.notifiesButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.notifies.tooltip"));
        this.curvesButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.curves.tooltip"));
        this.detailsButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.details.select"));
        this.detailsButton.background(false).textColor(0xFFB7BBC1, false);
        this.previewButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.preview_settings"));
        this.inspectorDetailsButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.details.select"));
        this.inspectorPreviewButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.preview_settings"));
        this.inspectorCloseButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.details.close"));
        this.navigatorCloseButton.tooltip(DbeUiI18n.key("screen.dbe_npc.animation_editor.bbs.navigator.close"));

        this.backButton.relative(this.viewport).x(8).y(2).w(60).h(18);
        this.undoButton.relative(this.viewport).x(72).y(2).w(52).h(18);
        this.redoButton.relative(this.viewport).x(128).y(2).w(52).h(18);
        this.saveButton.relative(this.viewport).x(1F, -130).y(2).w(58).h(18);
        this.resetLayoutButton.relative(this.viewport).x(1F, -68).y(2).w(60).h(18);
        this.main.add(new IUIElement[] {this.backButton, this.undoButton, this.redoButton, this.saveButton, this.resetLayoutButton,
                this.assetsButton, this.actionsButton, this.skeletonButton, this.notifiesButton,
                this.detailsButton, this.inspectorDetailsButton, this.inspectorCloseButton, this.navigatorCloseButton,
                this.skeletonSearchInput, this.assetSearchInput, this.notifySearchInput});
        this.inspectorDetailsButton.setVisible(false);
        this.inspectorPreviewButton.setVisible(false);
        this.inspectorCloseButton.setVisible(false);
        this.navigatorCloseButton.setVisible(false);
        setSearchInputsVisible(false);
    }

    public int getPreferredGuiScale()
    {
        return 2;
    }

    void bind(Runnable backAction, Runnable undoAction, Runnable redoAction, Runnable saveAction, Runnable resetLayoutAction)
    {
        this.backAction = backAction == null ? () -> {} : backAction;
        this.undoAction = undoAction == null ? () -> {} : undoAction;
        this.redoAction = redoAction == null ? () -> {} : redoAction;
        this.saveAction = saveAction == null ? () -> {} : saveAction;
        this.resetLayoutAction = resetLayoutAction == null ? () -> {} : resetLayoutAction;
    }

    void bindRail(Runnable skeletonAction,
            Runnable assetsAction,
            Runnable actionsAction,
            Runnable notifiesAction,
            Runnable curvesAction,
            Runnable detailsAction,
            Runnable previewAction)
    {
        this.skeletonAction = skeletonAction == null ? () -> {} : skeletonAction;
        this.assetsAction = assetsAction == null ? () -> {} : assetsAction;
        this.actionsAction = actionsAction == null ? () -> {} : actionsAction;
        this.notifiesAction = notifiesAction == null ? () -> {} : notifiesAction;
        this.curvesAction = curvesAction == null ? () -> {} : curvesAction;
        this.detailsAction = detailsAction == null ? () -> {} : detailsAction;
        this.previewAction = previewAction == null ? () -> {} : previewAction;
    }

    void syncCommandState(boolean dirty, boolean canUndo, boolean canRedo)
    {
        this.undoButton.color(canUndo ? 0xFF2C2F33 : 0xF01B1D20);
        this.redoButton.color(canRedo ? 0xFF2C2F33 : 0xF01B1D20);
        this.saveButton.color(dirty ? 0xF02A2D31 : 0xF01B1D20);
        this.undoButton.textColor(canUndo ? 0xFFE8EAED : 0xFF858A91, false);
        this.redoButton.textColor(canRedo ? 0xFFE8EAED : 0xFF858A91, false);
        this.saveButton.textColor(dirty ? 0xFFE8EAED : 0xFF858A91, false);
    }

    void layoutNavigatorTabs(int x, int y, int width, int activeIndex, boolean visible)
    {
        UIButton[] upper = new UIButton[] {this.assetsButton, this.actionsButton, this.skeletonButton, this.notifiesButton};
        int[] upperTabIndices = new int[] {1, 4, 0, 2};
        int gap = 2;
        int available = Math.max(upper.length, width - gap * (upper.length + 1));
        int tabWidth = Math.max(1, available / upper.length);
        for (int i = 0; i < upper.length; i++)
        {
            boolean active = activeIndex == upperTabIndices[i];
            upper[i].setVisible(visible);
            upper[i].relative(this.viewport).x(x + gap + i * (tabWidth + gap)).y(y + 2).w(tabWidth).h(active ? 22 : 18);
            upper[i].background(!active);
            upper[i].color(active ? 0xF02A2D31 : 0xFF2C2F33);
            upper[i].resize();
        }
    }

    void layoutDetailsToggle(int x, int y, int width, int height, boolean detailsActive)
    {
        int buttonSize = Math.max(14, height - 4);
        this.detailsButton.label = IKey.constant(detailsActive ? ">" : "<");
        this.detailsButton.tooltip(DbeUiI18n.key(detailsActive
                ? "screen.dbe_npc.animation_editor.bbs.details.collapse"
                : "screen.dbe_npc.animation_editor.bbs.details.expand"));
        this.detailsButton.setVisible(true);
        this.previewButton.setVisible(false);
        this.detailsButton.relative(this.viewport).x(x + width - buttonSize - 2).y(y + 2).w(buttonSize).h(buttonSize);
        this.detailsButton.background(false).textColor(0xFFB7BBC1, false);
        this.detailsButton.resize();
    }

    void bindInspector(Runnable detailsAction, Runnable previewAction, Runnable closeAction)
    {
        this.inspectorDetailsAction = detailsAction == null ? () -> {} : detailsAction;
        this.inspectorPreviewAction = previewAction == null ? () -> {} : previewAction;
        this.inspectorCloseAction = closeAction == null ? () -> {} : closeAction;
    }

    void layoutInspector(int x, int y, int width, boolean visible, boolean previewActive)
    {
        this.inspectorDetailsButton.setVisible(false);
        this.inspectorPreviewButton.setVisible(false);
        this.inspectorCloseButton.setVisible(false);
    }

    void bindNavigator(Runnable closeAction)
    {
        this.navigatorCloseAction = closeAction == null ? () -> {} : closeAction;
    }

    void bindSearches(Consumer<String> skeletonAction,
            Consumer<String> assetAction,
            Consumer<String> notifyAction,
            Consumer<String> curveAction)
    {
        this.skeletonSearchAction = skeletonAction == null ? text -> {} : skeletonAction;
        this.assetSearchAction = assetAction == null ? text -> {} : assetAction;
        this.notifySearchAction = notifyAction == null ? text -> {} : notifyAction;
        this.curveSearchAction = curveAction == null ? text -> {} : curveAction;
    }

    void syncSearches(String skeleton, String asset, String notify, String curve)
    {
        this.skeletonSearchInput.setText(skeleton == null ? "" : skeleton);
        this.assetSearchInput.setText(asset == null ? "" : asset);
        this.notifySearchInput.setText(notify == null ? "" : notify);
        this.curveSearchInput.setText(curve == null ? "" : curve);
    }

    void layoutNavigator(int x, int y, int width, boolean visible)
    {
        this.navigatorCloseButton.setVisible(false);
    }

    void layoutSearchInput(int drawerX, int drawerY, int drawerWidth, boolean drawerOpen, int activeIndex)
    {
        setSearchInputsVisible(false);
        if (!drawerOpen)
        {
            this.searchVisible = false;
            this.activeSearchIndex = -1;
            clearSearchFocus();
            return;
        }

        if (this.activeSearchIndex != activeIndex)
        {
            clearSearchFocus();
            this.activeSearchIndex = activeIndex;
        }

        UITextbox input;
        int offsetY;
        switch (activeIndex)
        {
            case 1:
                input = this.assetSearchInput;
                offsetY = 28;
                break;
            case 2:
                input = this.notifySearchInput;
                offsetY = 44;
                break;
            case 3:
                input = this.curveSearchInput;
                offsetY = 32;
                break;
            case 0:
            default:
                input = this.skeletonSearchInput;
                offsetY = 32;
                break;
        }

        this.searchX = drawerX + 46;
        this.searchY = drawerY + offsetY;
        this.searchWidth = Math.max(36, drawerWidth - 54);
        this.searchHeight = 16;
        this.searchVisible = true;
        input.setVisible(true);
        input.relative(this.viewport).x(this.searchX).y(this.searchY).w(this.searchWidth).h(this.searchHeight);
        input.resize();
    }

    boolean hasSearchFieldAt(double mouseX, double mouseY)
    {
        return this.searchVisible
                && mouseX >= this.searchX
                && mouseX <= this.searchX + this.searchWidth
                && mouseY >= this.searchY
                && mouseY <= this.searchY + this.searchHeight;
    }

    void setSearchFocused(boolean focused)
    {
        this.searchFocused = this.searchVisible && focused;
    }

    void clearSearchFocus()
    {
        this.searchFocused = false;
        this.main.getContext().unfocus();
    }

    boolean isSearchFocused()
    {
        return this.searchFocused;
    }

    void beginDynamicFrame()
    {
        this.dynamicSequence = 0;
        for (DynamicButton slot : this.dynamicButtons.values())
        {
            slot.visible = false;
            slot.button.setVisible(false);
        }
    }

    void placeDynamicButton(String key,
            String label,
            String tooltip,
            int x,
            int y,
            int width,
            int height,
            boolean enabled,
            Runnable action)
    {
        if (width <= 0 || height <= 0)
        {
            return;
        }

        String id = this.dynamicSequence++ + "\u0000" + (key == null ? "" : key) + "\u0000" + (label == null ? "" : label);
        DynamicButton slot = this.dynamicButtons.get(id);
        if (slot == null)
        {
            slot = new DynamicButton(label == null ? "" : label);
            this.dynamicButtons.put(id, slot);
            this.main.add(slot.button);
        }

        slot.action = action == null ? () -> {} : action;
        slot.enabled = enabled;
        slot.visible = true;
        slot.x = x;
        slot.y = y;
        slot.width = width;
        slot.height = height;
        slot.button.setVisible(true);
        slot.button.relative(this.viewport).x(x).y(y).w(width).h(height);
        slot.button.resize();
        slot.button.color(enabled ? 0xFF2C2F33 : 0xF01B1D20);
        slot.button.textColor(enabled ? 0xFFE8EAED : 0xFF858A91, false);
        slot.button.tooltip(IKey.constant(tooltip == null || tooltip.isBlank() ? label : tooltip));
    }

    boolean hasDynamicButtonAt(double mouseX, double mouseY)
    {
        for (DynamicButton slot : this.dynamicButtons.values())
        {
            if (slot.contains(mouseX, mouseY))
            {
                return true;
            }
        }
        return false;
    }

    private UITextbox searchInput(Consumer<String> callback)
    {
        UITextbox input = new UITextbox(96, text -> callback.accept(text == null ? "" : text)).delayedInput();
        input.setColor(0xFFE8EAED, false);
        input.setVisible(false);
        return input;
    }

    private void setSearchInputsVisible(boolean visible)
    {
        this.skeletonSearchInput.setVisible(visible);
        this.assetSearchInput.setVisible(visible);
        this.notifySearchInput.setVisible(visible);
        this.curveSearchInput.setVisible(visible);
    }
}
