/*
 * Draws the right-hand editing pane of the NPC workspace. It paints a dark content box with an
 * accent stripe, the active tab's title and the current NPC label, tinted differently while there
 * are unsaved changes, and then the body of one of five tabs picked by the tab index. Read-only
 * rows are painted directly as a label plus a boxed value. The name textbox and the numeric
 * trackpads carried in State are instead repositioned against the parent panel so they sit in the
 * same rows. All geometry is recomputed from the panel's area on every render call, and nothing is
 * kept between calls.
 */
package cn.velvatec.ui.workspace.npc.editor;

import cn.velvatec.ui.DbeUiI18n;
import cn.velvatec.ui.workspace.npc.preview.NpcModelPreviewPanel;

import mchorse.bbs_mod.ui.framework.UIContext;
import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.input.UITrackpad;
import mchorse.bbs_mod.ui.framework.elements.input.text.UITextbox;

/**
 * Holds no fields, so every value it draws arrives through State, the panel and the preview on
 * each render call.
 */
public final class NpcWorkspaceEditorView {
    /**
     * Vertical space kept for the tab strip above the content box; render starts the box
     * TAB_HEIGHT + 12 below the top padding.
     */
    public static final int TAB_HEIGHT = 24;

    private static final int INNER_PAD = 14;
    private static final int BUTTON_HEIGHT = 22;
    /**
     * Indexed directly by State.activeTab, in the same order as the switch cases in render, so
     * activeTab must lie between 0 and 4 or the title lookup throws before any body is drawn.
     */
    private static final String[] TAB_KEYS = {
            "screen.dbe_npc.workspace.npc.tab.appearance",
            "screen.dbe_npc.workspace.npc.tab.attributes",
            "screen.dbe_npc.workspace.npc.tab.ai",
            "screen.dbe_npc.workspace.npc.tab.equipment",
            "screen.dbe_npc.workspace.npc.tab.advanced"
    };

    public void render(UIContext context, UIElement panel, State state, NpcModelPreviewPanel preview) {
        // Skips the padding, a 160-wide left column and a 12 gap; for a panel spanning x 0 to 800
        // this gives x = 186 and width = 800 - 186 - 14 = 600.
        int x = panel.area.x + INNER_PAD + 160 + 12;
        int y = panel.area.y + INNER_PAD;
        // With the panel's top at 0, y is 14 and the content box starts at 14 + 24 + 12 = 50.
        int contentY = y + TAB_HEIGHT + 12;
        int width = Math.max(80, panel.area.ex() - x - INNER_PAD);
        // Width and height are floored at 80, so on a very small panel the box keeps a usable size
        // even if it runs past the panel edge.
        int height = Math.max(80, panel.area.ey() - contentY - INNER_PAD);

        context.batcher.box(x, contentY, x + width, contentY + height, 0xDC202225);
        // The 3-pixel strip is drawn after the background so it stays visible on top of it along
        // the left edge.
        context.batcher.box(x, contentY, x + 3, contentY + height, 0xFF9BA0A7);

        context.batcher.text(DbeUiI18n.text(TAB_KEYS[state.activeTab()]), x + 14, contentY + 10, 0xFFE8EAED, false);
        // Placed 120 pixels right of the tab title on the same baseline; the dirty flag only
        // switches its color.
        context.batcher.text(
                DbeUiI18n.text("screen.dbe_npc.workspace.npc.current", state.currentNpcLabel()),
                x + 120,
                contentY + 10,
                state.dirty() ? 0xFFD2AD64 : 0xFFB7BBC1,
                false
        );

        // Index 4, and any other value that got past the title lookup, falls to the advanced tab.
        switch (state.activeTab()) {
            case 0 -> drawAppearance(context, panel, state, preview, x, contentY, width);
            case 1 -> drawBasic(context, panel, state, x, contentY, width);
            case 2 -> drawAi(context, panel, state, x, contentY, width);
            case 3 -> drawEquipment(context, state, x, contentY, width);
            default -> drawAdvanced(context, state, x, contentY, width);
        }
    }

    private static void drawAppearance(UIContext context, UIElement panel, State state, NpcModelPreviewPanel preview,
                                       int x, int y, int width) {
        // Compact mode is chosen when the body is narrower than 430 or the panel shorter than 310;
        // the fields then take the full width and the model preview is not drawn.
        boolean compact = width < 430 || panel.area.h < 310;
        // The preview takes a third of the width, clamped to 180..320. For width 600: previewWidth
        // = 200, previewX = x + 386, and contentWidth = max(120, 386 - 14) = 372.
        int previewWidth = Math.max(180, Math.min(320, width / 3));
        int previewX = x + width - previewWidth - 14;
        int contentWidth = compact ? width : Math.max(120, previewX - x - 14);
        // Fills the space down to 68 above the panel's bottom padding, but never less than 180,
        // even if that overflows the panel.
        int previewHeight = Math.max(180, panel.area.ey() - y - INNER_PAD - 68);

        // Rows start 34 below the box top and step down by 30, which every tab follows.
        drawActionField(context, x, y + 34, contentWidth, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.model"),
                state.modelLabel(), DbeUiI18n.text("screen.dbe_npc.workspace.common.switch"));
        drawField(context, x, y + 64, contentWidth, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.texture"),
                DbeUiI18n.text("screen.dbe_npc.workspace.npc.texture.follow_model"));
        drawField(context, x, y + 94, contentWidth, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.animation_graph"),
                state.animationGraphLabel());

        if (!compact) {
            preview.render(context, previewX, y + 34, previewWidth, previewHeight, state.modelLabel());
        }
    }

    /**
     * Unlike the other tabs, these rows place live input widgets: a name textbox and four
     * trackpads at the usual 30-pixel spacing.
     */
    private static void drawBasic(UIContext context, UIElement panel, State state, int x, int y, int width) {
        drawNameField(context, panel, state.nameInput(), x, y + 34, width);
        layoutTrackpad(context, panel, state.healthInput(), x, y + 64, width, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.health"));
        layoutTrackpad(context, panel, state.speedInput(), x, y + 94, width, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.speed"));
        layoutTrackpad(context, panel, state.damageInput(), x, y + 124, width, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.damage"));
        layoutTrackpad(context, panel, state.rangeInput(), x, y + 154, width, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.range"));
    }

    private static void drawAi(UIContext context, UIElement panel, State state, int x, int y, int width) {
        drawActionField(context, x, y + 34, width, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.faction"),
                state.factionLabel(), DbeUiI18n.text("screen.dbe_npc.workspace.common.select"));
        drawActionField(context, x, y + 64, width, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.state_tree"),
                state.stateTreeLabel(), DbeUiI18n.text("screen.dbe_npc.workspace.common.switch"));
        layoutTrackpad(context, panel, state.fovInput(), x, y + 94, width, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.fov"));
        layoutTrackpad(context, panel, state.visionRangeInput(), x, y + 124, width, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.vision_range"));
        layoutTrackpad(context, panel, state.intervalInput(), x, y + 154, width, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.interval"));
    }

    /**
     * Shows whether the equipment belongs to a placed NPC or to a template, then lays out the slot
     * grid 42 below the title.
     */
    private static void drawEquipment(UIContext context, State state, int x, int y, int width) {
        int left = x + 14;
        int top = y + 34;
        context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.npc.equipment.title"), left, top, 0xFFE8EAED, false);
        context.batcher.text(state.placedNpc()
                ? DbeUiI18n.text("screen.dbe_npc.workspace.npc.equipment.placed")
                : DbeUiI18n.text("screen.dbe_npc.workspace.npc.equipment.template"), left, top + 16, 0xFFB7BBC1, false);

        drawEquipmentSlots(context, left, top + 42);
        context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.npc.equipment.hint"), left, top + 22 + 132, 0xFF858A91, false);
    }

    /**
     * sourceId must not be null; a blank id shows the short unsaved text instead. The status row
     * shows unsaved or synced from the same dirty flag used by the header.
     */
    private static void drawAdvanced(UIContext context, State state, int x, int y, int width) {
        drawField(context, x, y + 34, width, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.source"), state.sourceLabel());
        drawField(context, x, y + 64, width, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.template"),
                DbeUiI18n.text("screen.dbe_npc.workspace.npc.template.actions"));
        drawField(context, x, y + 94, width, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.local_file"),
                state.sourceId().isBlank() ? DbeUiI18n.text("screen.dbe_npc.workspace.common.unsaved_short") : state.sourceId());
        drawField(context, x, y + 124, width, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.status"),
                state.dirty() ? DbeUiI18n.text("screen.dbe_npc.workspace.common.unsaved") : DbeUiI18n.text("screen.dbe_npc.workspace.common.synced"));
        drawActionField(context, x, y + 154, width, DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.faction_library"),
                DbeUiI18n.text("screen.dbe_npc.workspace.npc.faction.actions"), DbeUiI18n.text("screen.dbe_npc.workspace.common.open"));
    }

    /**
     * Labels sit in a 72-pixel column and the value box spans from there to fieldWidth, which is
     * capped at 420. For width 600, fieldWidth = min(572, 420) = 420. The box is 20 tall with
     * 1-pixel top and bottom borders.
     */
    private static void drawField(UIContext context, int x, int y, int width, String label, String value) {
        int fieldX = x + 14;
        int fieldWidth = Math.min(width - 28, 420);
        context.batcher.text(label, fieldX, y + 5, 0xFFB7BBC1, false);
        context.batcher.box(fieldX + 72, y, fieldX + fieldWidth, y + 20, 0xFA121315);
        context.batcher.box(fieldX + 72, y, fieldX + fieldWidth, y + 1, 0xFF45494E);
        context.batcher.box(fieldX + 72, y + 19, fieldX + fieldWidth, y + 20, 0xFF45494E);
        context.batcher.text(value, fieldX + 80, y + 6, 0xFF858A91, false);
    }

    private static void drawActionField(UIContext context, int x, int y, int width, String label, String value, String action) {
        drawField(context, x, y, width, label, value);
    }

    /**
     * Paints the same boxed frame as drawField, then moves the textbox over its inner area. The
     * widget's position is relative to the panel, so the panel origin is subtracted from the
     * absolute coordinates.
     */
    private static void drawNameField(UIContext context, UIElement panel, UITextbox input, int x, int y, int width) {
        int fieldX = x + 14;
        int fieldWidth = Math.min(width - 28, 420);
        context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.npc.field.name"), fieldX, y + 5, 0xFFB7BBC1, false);
        context.batcher.box(fieldX + 72, y, fieldX + fieldWidth, y + 20, 0xFA121315);
        context.batcher.box(fieldX + 72, y, fieldX + fieldWidth, y + 1, 0xFF45494E);
        context.batcher.box(fieldX + 72, y + 19, fieldX + fieldWidth, y + 20, 0xFF45494E);
        input.relative(panel).xy(fieldX + 72 - panel.area.x, y - panel.area.y).wh(fieldWidth - 72, 20);
        // Called after setting position and size so the textbox recomputes its area from the new
        // values.
        input.resize();
    }

    /**
     * Draws only the label and gives the trackpad the same 72-pixel offset and width as a
     * drawField value box, so numeric rows line up with text rows.
     */
    private static void layoutTrackpad(UIContext context, UIElement panel, UITrackpad input, int x, int y, int width, String label) {
        int fieldX = x + 14;
        int fieldWidth = Math.min(width - 28, 420);
        int inputX = fieldX + 72;
        int inputWidth = fieldWidth - 72;
        context.batcher.text(label, fieldX, y + 5, 0xFFB7BBC1, false);
        input.relative(panel).xy(inputX - panel.area.x, y - panel.area.y).wh(inputWidth, 20);
        input.resize();
    }

    /**
     * Four armor slots form a column 22 apart, and the main-hand and off-hand slots a second
     * column 92 to the right. Below them, starting 104 down, is a 2-by-9 grid spaced 20 apart.
     */
    private static void drawEquipmentSlots(UIContext context, int x, int y) {
        String[] labels = {
                DbeUiI18n.text("screen.dbe_npc.workspace.npc.slot.head"),
                DbeUiI18n.text("screen.dbe_npc.workspace.npc.slot.chest"),
                DbeUiI18n.text("screen.dbe_npc.workspace.npc.slot.legs"),
                DbeUiI18n.text("screen.dbe_npc.workspace.npc.slot.feet")
        };
        for (int i = 0; i < labels.length; i++) {
            drawSlot(context, x, y + i * 22, labels[i]);
        }
        drawSlot(context, x + 92, y, DbeUiI18n.text("screen.dbe_npc.workspace.npc.slot.main"));
        drawSlot(context, x + 92, y + 24, DbeUiI18n.text("screen.dbe_npc.workspace.npc.slot.offhand"));

        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 9; col++) {
                // An empty label makes drawSlot skip the text, so the grid shows bare boxes.
                drawSlot(context, x + col * 20, y + 104 + row * 20, "");
            }
        }
    }

    /**
     * Each slot is 18 square, with one pair of edge colors on the top and left and another on the
     * bottom and right, and a smaller inner square inset by 5.
     */
    private static void drawSlot(UIContext context, int x, int y, String label) {
        context.batcher.box(x, y, x + 18, y + 18, 0xFA121315);
        context.batcher.box(x, y, x + 18, y + 1, 0xFF45494E);
        context.batcher.box(x, y, x + 1, y + 18, 0xFF45494E);
        context.batcher.box(x + 17, y, x + 18, y + 18, 0xFF4E5359);
        context.batcher.box(x, y + 17, x + 18, y + 18, 0xFF4E5359);
        context.batcher.box(x + 5, y + 5, x + 13, y + 13, 0xF02A2D31);
        if (!label.isBlank()) {
            context.batcher.text(label, x + 3, y + 6, 0xFF858A91, false);
        }
    }

    private static boolean inside(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * A per-call snapshot of what the pane shows. The input widgets are owned by the caller;
     * render only repositions them.
     */
    public record State(int activeTab,
                        String currentNpcLabel,
                        boolean dirty,
                        String modelLabel,
                        String animationGraphLabel,
                        String factionLabel,
                        String stateTreeLabel,
                        String sourceLabel,
                        String sourceId,
                        boolean placedNpc,
                        UITextbox nameInput,
                        UITrackpad healthInput,
                        UITrackpad speedInput,
                        UITrackpad damageInput,
                        UITrackpad rangeInput,
                        UITrackpad fovInput,
                        UITrackpad visionRangeInput,
                        UITrackpad intervalInput) {
    }
}
