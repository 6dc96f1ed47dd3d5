/*
 * Shows the template rows as a scrolling column of cards and draws the static parts of the list
 * panel around them. The controller calls renderFrame and then update on each render. update
 * positions the view below the pack header, rebuilds the cards only when the entry list changes,
 * keeps the scroll offset across rebuilds and brings a newly selected row into view. Each card
 * passes left clicks back through selectionCallback and reads the shared selectedId when it draws.
 */
package cn.velvatec.ui.workspace.npc.list;

import cn.velvatec.ui.DbeUiI18n;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import mchorse.bbs_mod.ui.framework.UIContext;
import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.UIScrollView;

public final class NpcWorkspaceListView extends UIScrollView
{
    /**
     * These match the controller's LIST_WIDTH and INNER_PAD, and its hit test for the list column
     * relies on them being equal.
     */
    private static final int LIST_WIDTH = 160;
    private static final int INNER_PAD = 14;
    private static final int CARD_HEIGHT = 34;
    private static final int ROW_GAP = 5;
    /**
     * 34 + 5 = 39 pixels between row tops. It is also used as scrollSpeed and as the unit of the
     * offset in scrollSelectionIntoView.
     */
    private static final int ROW_STRIDE = CARD_HEIGHT + ROW_GAP;
    private static final int BUTTON_HEIGHT = 22;
    private static final int ACTION_GAP = 5;

    private final Consumer<NpcWorkspaceTemplateEntry> selectionCallback;
    private final List<NpcWorkspaceTemplateEntry> entries = new ArrayList<>();

    private String selectedId = "";

    public NpcWorkspaceListView(Consumer<NpcWorkspaceTemplateEntry> selectionCallback)
    {
        this.selectionCallback = selectionCallback;
        this.scroll.scrollSpeed = ROW_STRIDE;
        this.column(ROW_GAP).vertical().stretch().scroll();
    }

    /**
     * Worked layout for a panel at y 0 with height 400: y = 14, bottom = 386, not compact, actionY
     * = 256, listBottom = 244, rowY = 64, rowHeight = max(0, 244 - 64 - 24) = 156.
     */
    public void update(UIElement panel, boolean expanded, boolean rowsVisible, List<NpcWorkspaceTemplateEntry> entries, String selectedId)
    {
        int x = panel.area.x + INNER_PAD;
        int y = panel.area.y + INNER_PAD;
        int bottom = panel.area.ey() - INNER_PAD;
        boolean compact = bottom - y < 300;
        int listBottom = actionY(y, bottom, compact) - 12;
        int rowX = x + 6;
        int rowY = y + 50;
        int rowHeight = Math.max(0, listBottom - rowY - 24);
        // The offset is read before syncRows replaces the children and is restored only when a
        // rebuild happened.
        double previousScroll = this.scroll.getScroll();
        boolean rebuilt = this.syncRows(entries);
        String nextSelectedId = selectedId == null ? "" : selectedId;
        boolean selectionChanged = !this.selectedId.equals(nextSelectedId);
        this.selectedId = nextSelectedId;
        this.relative(panel).xy(rowX - panel.area.x, rowY - panel.area.y).wh(LIST_WIDTH - 12, rowHeight);
        // Hidden when the list is collapsed, has no rows, or has no vertical room.
        boolean visible = rowsVisible && expanded && !entries.isEmpty() && rowHeight > 0;

        this.setVisible(visible);
        this.resize();

        if (rebuilt)
        {
            this.scroll.setScroll(previousScroll);
        }

        if (selectionChanged)
        {
            this.scrollSelectionIntoView();
        }
    }

    /**
     * Draws the panel background, the list column, the title bar, the pack row and the placeholder
     * text; the cards are drawn as child elements. listStatus appears only when the list is
     * expanded and empty, and actionStatus only when listBottom lies more than 18 pixels below
     * rowY.
     */
    public void renderFrame(UIContext context, int panelX, int panelY, int panelWidth, int panelHeight, String packName, boolean expanded, boolean empty, String listStatus, String actionStatus)
    {
        int x = panelX + INNER_PAD;
        int y = panelY + INNER_PAD;
        int bottom = panelY + panelHeight - INNER_PAD;
        boolean compact = bottom - y < 300;
        int listBottom = actionY(y, bottom, compact) - 12;
        int rowY = y + 50;

        context.batcher.box(panelX, panelY, panelX + panelWidth, panelY + panelHeight, -601873883);
        context.batcher.box(x, y, x + LIST_WIDTH, bottom, -267053287);
        context.batcher.box(x, y, x + LIST_WIDTH, y + 22, -266658528);
        context.batcher.text("NPC", x + 8, y + 7, -1512723, false);
        drawPackRow(context, x + 6, y + 28, LIST_WIDTH - 12, packName, expanded);

        if (!expanded)
        {
            context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.npc.list.collapsed"), x + 10, rowY + 8, -4736063, false);
        }
        else if (empty)
        {
            context.batcher.text(listStatus.isBlank() ? DbeUiI18n.text("screen.dbe_npc.workspace.npc.empty.files") : listStatus, x + 10, rowY + 8, -4736063, false);
        }

        context.batcher.box(x + LIST_WIDTH - 2, y, x + LIST_WIDTH - 1, bottom, -1723512498);

        if (listBottom > rowY + 18)
        {
            context.batcher.text(actionStatus, x + 8, listBottom - 18, -8025455, false);
        }

        if (panelHeight < 120)
        {
            context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.common.window_too_small"), x + 8, bottom - 34, -4736063, false);
        }
    }

    /**
     * Uses the same rectangle drawPackRow fills: 148 by 18 pixels at (14 + 6, 14 + 28) from the
     * panel corner.
     */
    public boolean isPackHeaderInside(int mouseX, int mouseY, int panelX, int panelY)
    {
        int x = panelX + INNER_PAD + 6;
        int y = panelY + INNER_PAD + 28;

        return inside(mouseX, mouseY, x, y, LIST_WIDTH - 12, 18);
    }

    /**
     * Compares the lists with List.equals, so it rebuilds only when the entries' own equality
     * reports a change. Returns true when it rebuilt.
     */
    private boolean syncRows(List<NpcWorkspaceTemplateEntry> nextEntries)
    {
        if (this.entries.equals(nextEntries))
        {
            return false;
        }

        this.entries.clear();
        this.entries.addAll(nextEntries);
        this.removeAll();

        for (NpcWorkspaceTemplateEntry entry : this.entries)
        {
            NpcRow row = new NpcRow(entry);
            row.w(1.0F).h(CARD_HEIGHT).markContainer();
            this.add(row);
        }

        return true;
    }

    private void scrollSelectionIntoView()
    {
        for (int i = 0; i < this.entries.size(); i++)
        {
            if (this.entries.get(i).id().equals(this.selectedId))
            {
                // The row at index i starts at i * 39, for example 78 for the third row. If no
                // entry matches, the scroll is left unchanged.
                this.scroll.scrollIntoView(i * ROW_STRIDE, CARD_HEIGHT);

                return;
            }
        }
    }

    /**
     * Reserves room for the action buttons: five rows take 5 * 22 + 4 * 5 = 130 pixels, and the
     * compact three rows take 76.
     */
    private static int actionY(int y, int bottom, boolean compact)
    {
        int rows = compact ? 3 : 5;

        return bottom - (rows * BUTTON_HEIGHT + (rows - 1) * ACTION_GAP);
    }

    private static void drawPackRow(UIContext context, int x, int y, int width, String packName, boolean expanded)
    {
        context.batcher.box(x, y, x + width, y + 18, -266658528);
        context.batcher.text(expanded ? "v" : ">", x + 5, y + 6, -1512723, false);
        context.batcher.text(packName, x + 18, y + 6, -1512723, false);
    }

    private static boolean inside(int mouseX, int mouseY, int x, int y, int width, int height)
    {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * The card reads selectedId from the enclosing view at draw time, so a change of selection
     * updates the highlight without rebuilding the rows.
     */
    private final class NpcRow extends UIElement
    {
        private final NpcWorkspaceTemplateEntry entry;

        private NpcRow(NpcWorkspaceTemplateEntry entry)
        {
            this.entry = entry;
        }

        @Override
        protected boolean subMouseClicked(UIContext context)
        {
            // Only the left button inside the card selects; the click is consumed only in that
            // case.
            if (context.mouseButton == 0 && this.area.isInside(context))
            {
                NpcWorkspaceListView.this.selectionCallback.accept(this.entry);

                return true;
            }

            return false;
        }

        @Override
        public void render(UIContext context)
        {
            boolean selected = this.entry.id().equals(NpcWorkspaceListView.this.selectedId);
            boolean hovered = this.area.isInside(context);
            // Selected and hovered cards share one fill colour; only the 3-pixel left stripe tells
            // the selected card apart.
            context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), selected || hovered ? -265671375 : -266658528);
            context.batcher.box(this.area.x, this.area.y, this.area.x + 3, this.area.ey(), selected ? -6578009 : -12236466);
            context.batcher.text(this.entry.displayName(), this.area.x + 10, this.area.y + 5, -1512723, false);
            context.batcher.text(this.entry.id(), this.area.x + 10, this.area.y + 20, -4736063, false);
        }
    }
}
