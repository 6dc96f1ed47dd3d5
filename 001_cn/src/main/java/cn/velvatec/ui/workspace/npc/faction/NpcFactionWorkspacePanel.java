/*
 * Client-side faction editor for one NPC. It offers a dropdown that picks the NPC's faction, and a
 * centred modal "manager" that lists the factions and has create, rename, delete, player-relation
 * and close buttons. The Host owns the settings payload, the entity id and the status line. This
 * panel keeps only the open flag, the selected faction id and the normalised text from the name
 * box. The action buttons only send requests through NpcFactionWorkspaceService; the faction list
 * shown here is replaced when a sync snapshot reaches applySnapshot. Drawing and click handling
 * compute the modal geometry with the same formulas, so the two must change together.
 */
package cn.velvatec.ui.workspace.npc.faction;

import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload;
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload;
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload;
import cn.velvatec.ui.DbeUiI18n;
import cn.velvatec.ui.workspace.WorkspaceTheme;

import mchorse.bbs_mod.l10n.keys.IKey;
import mchorse.bbs_mod.ui.framework.UIContext;
import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.buttons.UIButton;
import mchorse.bbs_mod.ui.framework.elements.input.text.UITextbox;
import mchorse.bbs_mod.ui.utils.context.ContextMenuManager;

public final class NpcFactionWorkspacePanel
{
    private static final int INNER_PAD = 14;
    private static final int LIST_WIDTH = 160;
    private static final int GAP = 12;
    /**
     * Faction rows are drawn 20px tall on a 24px pitch, leaving a 4px gap; the hit test in
     * handleManagerClick uses the same pitch.
     */
    private static final int TAB_HEIGHT = 24;
    private static final int BUTTON_HEIGHT = 22;
    private final Host host;
    private final UITextbox nameInput;
    private final UIButton createButton;
    private final UIButton renameButton;
    private final UIButton deleteButton;
    private final UIButton relationButton;
    private final UIButton closeButton;
    /**
     * True from openManager until closeManager or reset; it gates both renderManager and click
     * handling.
     */
    private boolean managerOpen;
    /**
     * Never null: the textbox callback maps null to "" and trims, so the service's blank checks
     * see a normalised value; used as the name for create and rename.
     */
    private String draftName = "";
    /**
     * Faction highlighted in the manager; empty means no selection, which makes rename, delete and
     * relation report the select_first error.
     */
    private String selectedId = "";

    public NpcFactionWorkspacePanel(Host host)
    {
        this.host = host;
        this.nameInput = new UITextbox(80, value -> this.draftName = value == null ? "" : value.trim()).delayedInput();
        this.nameInput.background(false);
        this.nameInput.setColor(0xFFE8EAED, false);
        this.nameInput.setVisible(false);
        this.createButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.common.create"), button -> this.createFaction()));
        this.renameButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.common.rename"), button -> this.renameFaction()));
        this.deleteButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.common.delete"), button -> this.deleteFaction()));
        this.relationButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.faction.relation"), button -> this.cycleRelation()));
        this.closeButton = WorkspaceTheme.button(new UIButton(DbeUiI18n.key("screen.dbe_npc.workspace.common.close"), button -> this.closeManager()));
    }

    public void attach(UIElement parent)
    {
        // The manager buttons start hidden and are shown only by openManager.
        parent.add(this.nameInput, this.createButton, this.renameButton, this.deleteButton, this.relationButton, this.closeButton);
        this.setManagerControlsVisible(false);
    }

    public UITextbox nameInput()
    {
        return this.nameInput;
    }

    public boolean managerOpen()
    {
        return this.managerOpen;
    }

    /**
     * Clears the selection as well, so the next openManager seeds it again from the NPC's current
     * faction, unlike closeManager, which keeps it.
     */
    public void reset()
    {
        this.managerOpen = false;
        this.draftName = "";
        this.selectedId = "";
        this.nameInput.setText("");
        this.nameInput.setVisible(false);
        this.setManagerControlsVisible(false);
    }

    /**
     * An empty or missing faction list only sets a status message; no menu is opened.
     */
    public void openDropdown(UIContext context)
    {
        S2COpenNpcBasicEditorPayload settings = this.host.settings();

        if (settings == null || settings.getFactions().isEmpty())
        {
            this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.faction.error.empty"));
            return;
        }

        ContextMenuManager menu = new ContextMenuManager();

        for (NpcFactionOptionPayload faction : settings.getFactions())
        {
            // The action reads host.settings() again when clicked rather than reusing the payload
            // captured above, so edits made after the menu opened are kept in the copy that select
            // builds.
            menu.action(IKey.constant(faction.getDisplayName()), () -> this.host.changed(NpcFactionWorkspaceService.select(this.host.settings(), faction.getId()), DbeUiI18n.text("screen.dbe_npc.workspace.faction.status.selected")));
        }

        context.replaceContextMenu(menu.create());
    }

    public void openManager()
    {
        S2COpenNpcBasicEditorPayload settings = this.host.settings();
        this.managerOpen = true;

        // The selection survives a close, and is only seeded from the NPC's faction id when blank;
        // with null settings it stays "" and factionName returns "".
        if (settings != null && this.selectedId.isBlank())
        {
            this.selectedId = settings.getFactionId();
        }

        this.draftName = NpcFactionWorkspaceService.factionName(settings, this.selectedId);
        this.nameInput.setText(this.draftName);
        this.host.visibilityChanged();
        this.setManagerControlsVisible(true);
    }

    /**
     * While the manager is open with settings, this returns true for every click, including clicks
     * that hit no row.
     */
    public boolean handleClick(int mouseX, int mouseY, UIElement parent)
    {
        if (this.handleManagerClick(mouseX, mouseY, parent))
        {
            return true;
        }

        return false;
    }

    public void renderManager(UIContext context, UIElement parent)
    {
        if (this.managerOpen)
        {
            this.drawManager(context, parent);
        }
    }

    public void applySnapshot(S2CSyncFactionLibraryPayload payload)
    {
        S2COpenNpcBasicEditorPayload settings = this.host.settings();

        // An entity id of 0 or less is accepted by any editor, while a positive id must match the
        // host's entity; e.g. payload id 7 while editing entity 5 is ignored.
        if (settings == null || payload.getEntityId() > 0 && payload.getEntityId() != this.host.entityId())
        {
            return;
        }

        this.host.settings(NpcFactionWorkspaceService.applySnapshot(settings, payload));
        // The draft name is resolved against the settings just stored, so a renamed faction shows
        // its new display name; an id missing from the list shows the raw id.
        this.selectedId = payload.getSelectedFactionId();
        this.draftName = NpcFactionWorkspaceService.factionName(this.host.settings(), this.selectedId);
        this.nameInput.setText(this.draftName);
        this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.faction.status.synced"));
    }

    /* ===================================================================================== */
    /* Manager                                                                                 */
    /* ===================================================================================== */

    private void drawManager(UIContext context, UIElement parent)
    {
        S2COpenNpcBasicEditorPayload settings = this.host.settings();

        if (settings == null)
        {
            return;
        }

        // Width is parent width minus 80, clamped to 260..420, and height is parent height minus
        // 70, clamped to 220..300; e.g. a 600x400 parent gives 420x300, and a 300-wide parent
        // gives 260. The box is then centred in the parent.
        int width = Math.min(420, Math.max(260, parent.area.w - 80));
        int height = Math.min(300, Math.max(220, parent.area.h - 70));
        int x = parent.area.x + (parent.area.w - width) / 2;
        int y = parent.area.y + (parent.area.h - height) / 2;
        context.batcher.box(x, y, x + width, y + height, 0xF2111214);
        context.batcher.box(x, y, x + width, y + 1, 0xFF45494E);
        context.batcher.box(x, y + height - 1, x + width, y + height, 0xFF45494E);
        context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.faction.title"), x + 14, y + 12, 0xFFE8EAED, false);
        int rowY = y + 40;

        for (int i = 0; i < settings.getFactions().size(); i++)
        {
            NpcFactionOptionPayload faction = settings.getFactions().get(i);
            int top = rowY + i * TAB_HEIGHT;
            // The selected faction's row gets the lighter fill.
            context.batcher.box(x + INNER_PAD, top, x + width - INNER_PAD, top + 20, faction.getId().equals(this.selectedId) ? 0xFF4E5359 : 0xF01B1D20);
            context.batcher.text(faction.getDisplayName() + " (" + faction.getId() + ")", x + 22, top + 6, 0xFFE8EAED, false);
        }

        // The name field sits 92px above the modal's bottom edge, with its label 14px above it.
        int inputY = y + height - 92;
        context.batcher.text(DbeUiI18n.text("screen.dbe_npc.workspace.faction.name"), x + 14, inputY - 14, 0xFFB7BBC1, false);
        context.batcher.box(x + 90, inputY, x + width - 20, inputY + 20, 0xFA121315);
        context.batcher.box(x + 90, inputY, x + width - 20, inputY + 1, 0xFF45494E);
        context.batcher.box(x + 90, inputY + 19, x + width - 20, inputY + 20, 0xFF45494E);
        // The textbox is placed relative to the parent, so absolute screen coordinates are
        // converted by subtracting the parent's origin; it is re-laid out on every frame the
        // manager draws.
        this.nameInput.relative(parent).xy(x + 90 - parent.area.x, inputY - parent.area.y).wh(width - 110, 20);
        this.nameInput.resize();
        int buttonY = y + height - 58;
        int actionGap = GAP / 2;
        // The four action buttons share the inner width minus three 6px gaps; e.g. width 420 gives
        // (420 - 28 - 18) / 4 = 93px each, never below 42.
        int actionWidth = Math.max(42, (width - INNER_PAD * 2 - actionGap * 3) / 4);
        this.layoutButton(this.createButton, parent, x + INNER_PAD, buttonY, actionWidth);
        this.layoutButton(this.renameButton, parent, x + INNER_PAD + (actionWidth + actionGap), buttonY, actionWidth);
        this.layoutButton(this.deleteButton, parent, x + INNER_PAD + (actionWidth + actionGap) * 2, buttonY, actionWidth);
        this.layoutButton(this.relationButton, parent, x + INNER_PAD + (actionWidth + actionGap) * 3, buttonY, actionWidth);
        // Close sits in the top-right corner, 72px wide, ending 14px from the right edge.
        this.layoutButton(this.closeButton, parent, x + width - 86, y + 8, 72);
    }

    private boolean handleManagerClick(int mouseX, int mouseY, UIElement parent)
    {
        S2COpenNpcBasicEditorPayload settings = this.host.settings();

        if (!this.managerOpen || settings == null)
        {
            return false;
        }

        // This repeats drawManager's geometry so that hit tests line up with the drawn rows;
        // changing one without the other misaligns clicks.
        int width = Math.min(420, Math.max(260, parent.area.w - 80));
        int height = Math.min(300, Math.max(220, parent.area.h - 70));
        int x = parent.area.x + (parent.area.w - width) / 2;
        int y = parent.area.y + (parent.area.h - height) / 2;
        int rowY = y + 40;

        for (int i = 0; i < settings.getFactions().size(); i++)
        {
            // The hit box matches the drawn 20px row height, and the inclusive bounds of inside
            // still leave the 4px gap between rows unclickable.
            if (inside(mouseX, mouseY, x + INNER_PAD, rowY + i * TAB_HEIGHT, width - INNER_PAD * 2, 20))
            {
                NpcFactionOptionPayload faction = settings.getFactions().get(i);
                // Choosing a row replaces the draft with that faction's display name, discarding
                // any text typed so far.
                this.selectedId = faction.getId();
                this.draftName = faction.getDisplayName();
                this.nameInput.setText(this.draftName);
                return true;
            }
        }

        // A click that misses every row is still reported as handled.
        return true;
    }

    /* ===================================================================================== */
    /* Actions                                                                                 */
    /* ===================================================================================== */

    private void createFaction()
    {
        // Create uses the draft name only, not the selection; the status only says a request was
        // sent, and the list updates later through applySnapshot.
        NpcFactionWorkspaceService.create(this.host.entityId(), this.draftName);
        this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.faction.status.creating"));
    }

    private void renameFaction()
    {
        this.host.status(NpcFactionWorkspaceService.rename(this.host.entityId(), this.selectedId, this.draftName)
            ? DbeUiI18n.text("screen.dbe_npc.workspace.faction.status.renaming")
            : DbeUiI18n.text("screen.dbe_npc.workspace.faction.error.select_first"));
    }

    private void deleteFaction()
    {
        // The settings are passed so that the service can choose a replacement faction for the
        // deleted one.
        this.host.status(NpcFactionWorkspaceService.delete(this.host.entityId(), this.host.settings(), this.selectedId)
            ? DbeUiI18n.text("screen.dbe_npc.workspace.faction.status.deleting")
            : DbeUiI18n.text("screen.dbe_npc.workspace.faction.error.select_first"));
    }

    private void cycleRelation()
    {
        this.host.status(NpcFactionWorkspaceService.cyclePlayerRelation(this.host.entityId(), this.host.settings(), this.selectedId)
            ? DbeUiI18n.text("screen.dbe_npc.workspace.faction.status.relation")
            : DbeUiI18n.text("screen.dbe_npc.workspace.faction.error.select_first"));
    }

    private void closeManager()
    {
        // The selection and draft name are kept, so reopening shows the same faction.
        this.managerOpen = false;
        this.setManagerControlsVisible(false);
        this.host.visibilityChanged();
    }

    private void setManagerControlsVisible(boolean visible)
    {
        this.createButton.setVisible(visible);
        this.renameButton.setVisible(visible);
        this.deleteButton.setVisible(visible);
        this.relationButton.setVisible(visible);
        this.closeButton.setVisible(visible);
    }

    private void layoutButton(UIButton button, UIElement parent, int x, int y, int width)
    {
        // Converts absolute screen coordinates to parent-relative ones and applies the fixed 22px
        // button height.
        button.relative(parent).xy(x - parent.area.x, y - parent.area.y).wh(width, BUTTON_HEIGHT);
        button.resize();
    }

    private static boolean inside(int mouseX, int mouseY, int x, int y, int width, int height)
    {
        // Bounds are inclusive on both edges; e.g. x = 0 with width 10 accepts mouseX 0 through
        // 10.
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * The host holds the editor state this panel reads and writes. applySnapshot stores through
     * the settings setter, while a dropdown choice goes through changed together with a status
     * message.
     */
    public interface Host
    {
        S2COpenNpcBasicEditorPayload settings();

        void settings(S2COpenNpcBasicEditorPayload settings);

        void changed(S2COpenNpcBasicEditorPayload settings, String message);

        void status(String message);

        int entityId();

        void visibilityChanged();
    }
}
