/*
 * Holds the client-side state of the NPC template list panel: the current pack, the loaded
 * template rows, and the source being edited (a template, a draft or a placed entity). A row click
 * in the view goes through host.requestContextChange to selectNow, which clears the editor and
 * asks the server for a snapshot tagged with an id from requestGate. Server replies come back
 * through applySnapshot, applyTemplateResult and applyRequestFailure, and the gate filters them so
 * that replies to superseded requests are dropped. runAction places, copies, deletes or saves,
 * always reading the editor's settings from the host. The catalog is loaded lazily by refresh,
 * once for each time loaded is cleared.
 */
package cn.velvatec.ui.workspace.npc.list;

import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient;
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload;
import cn.velvatec.npc.network.preset.C2SCopyNpcTemplatePayload;
import cn.velvatec.npc.network.preset.C2SDeleteNpcTemplatePayload;
import cn.velvatec.npc.network.preset.NpcTemplateOptionPayload;
import cn.velvatec.npc.network.preset.S2CNpcTemplateOperationResultPayload;
import cn.velvatec.npc.network.ui.C2SApplyNpcUiSettingsPayload;
import cn.velvatec.npc.network.ui.C2SRequestNpcUiSnapshotPayload;
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload;
import cn.velvatec.npc.network.ui.S2CNpcUiRequestFailurePayload;
import cn.velvatec.npc.network.ui.S2CNpcUiSnapshotPayload;
import cn.velvatec.ui.DbeUiI18n;
import cn.velvatec.ui.workspace.WorkspaceTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import mchorse.bbs_mod.ui.framework.UIContext;
import mchorse.bbs_mod.ui.framework.elements.UIElement;
import mchorse.bbs_mod.ui.framework.elements.buttons.UIIcon;
import mchorse.bbs_mod.ui.utils.icons.Icons;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NpcWorkspaceListController
{
    private static final int INNER_PAD = 14;
    private static final int LIST_WIDTH = 160;
    private static final int REFRESH_SIZE = 18;

    private final Host host;
    private final NpcWorkspaceListView view;
    private final UIIcon refreshButton;
    /**
     * Filled either from the local catalog by refresh or from a server reply by replaceTemplates,
     * then handed to the view on each render.
     */
    private final List<NpcWorkspaceTemplateEntry> templates = new ArrayList<>();

    private String packName = "default";
    private String selectedTemplateId = "";
    /**
     * Set in this class to "template", "draft" or "entity"; save sends it together with sourceId
     * and entityId, so one save path covers all three sources.
     */
    private String sourceKind = "template";
    private String sourceId = "";
    /**
     * Stays at -1 unless the source is a placed entity loaded through loadPlacedNpc or reported by
     * a snapshot.
     */
    private int entityId = -1;
    /**
     * While false, the next refresh reloads the catalog. setPackName and refreshTemplates clear
     * it; refresh and replaceTemplates set it.
     */
    private boolean loaded;
    private boolean expanded = true;
    private String listStatus = "";
    /**
     * Optional override. When it is null, beginPlacement falls back to RtsNpcPlacementClient.
     */
    private BiConsumer<String, NpcEditableSettingsPayload> placementHandler;
    private final NpcWorkspaceRequestGate requestGate = new NpcWorkspaceRequestGate();

    public NpcWorkspaceListController(Host host)
    {
        this.host = host;
        this.view = new NpcWorkspaceListView(this::select);
        // The refresh button does not call refreshTemplates directly; it hands it to
        // host.requestContextChange, and the host decides whether and when it runs.
        this.refreshButton = WorkspaceTheme.icon(new UIIcon(Icons.REFRESH, button -> this.host.requestContextChange(this::refreshTemplates)));
        this.refreshButton.tooltip(DbeUiI18n.key("screen.dbe_npc.workspace.npc.refresh_list"));
    }

    public NpcWorkspaceListView view()
    {
        return this.view;
    }

    public UIIcon refreshButton()
    {
        return this.refreshButton;
    }

    /**
     * A null or blank name becomes "default". Only a real change of pack drops every pending
     * request and resets the selection and editor. Any call marks the list unloaded, and the
     * reload itself happens on the next refresh, normally during render.
     */
    public void setPackName(String packName)
    {
        String next = packName == null || packName.isBlank() ? "default" : packName;

        if (!next.equals(this.packName))
        {
            this.requestGate.invalidate();
            this.clearPendingPlacement();
            this.selectedTemplateId = "";
            this.sourceKind = "template";
            this.sourceId = "";
            this.entityId = -1;
            this.host.clearEditor();
        }

        this.packName = next;
        this.loaded = false;
    }

    public void refreshTemplates()
    {
        // Captured before refresh, because refresh blanks selectedTemplateId when a non-empty
        // catalog no longer holds it.
        String previousSelection = this.selectedTemplateId;
        this.loaded = false;
        this.refresh();

        // Only a template source is re-selected, and reselection sends a fresh snapshot request.
        // Drafts and placed entities keep their editor and only get the status text.
        if ("template".equals(this.sourceKind) && !previousSelection.isBlank())
        {
            NpcWorkspaceTemplateEntry selected = this.templates.stream()
                .filter((row) -> row.id().equals(previousSelection))
                .findFirst().orElse(null);

            if (selected == null)
            {
                this.clearSelectionNow();
                this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.list_refreshed_missing"));
            }
            else
            {
                this.selectNow(selected);
            }

            return;
        }

        this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.list_refreshed"));
    }

    public void setPlacementHandler(BiConsumer<String, NpcEditableSettingsPayload> handler)
    {
        this.placementHandler = handler;
    }

    public void render(UIContext context, UIElement panel)
    {
        this.refresh();
        // x = 14 + 160 - 4 - 18 = 152 from the panel's left edge, so the 18-pixel button ends 4
        // pixels inside the list column's right edge.
        this.refreshButton.relative(panel).xy(INNER_PAD + LIST_WIDTH - 4 - REFRESH_SIZE, 17).wh(REFRESH_SIZE, REFRESH_SIZE);
        this.refreshButton.resize();
        // refresh runs first on every frame so the view always draws the current list. The loaded
        // flag makes each call after the first a no-op.
        this.view.renderFrame(context, panel.area.x, panel.area.y, panel.area.w, panel.area.h, this.packName, this.expanded, this.templates.isEmpty(), this.listStatus, this.host.status());
        this.view.update(panel, this.expanded, !this.templates.isEmpty(), this.templates, this.selectedTemplateId);
    }

    /**
     * A hit on the pack header toggles collapse. Otherwise a click anywhere in the list column
     * (inset 14 pixels, 160 wide) clears the selection through the host and returns true. Clicks
     * outside the column return false.
     */
    public boolean handleClick(UIContext context, UIElement panel)
    {
        if (this.view.isPackHeaderInside(context.mouseX, context.mouseY, panel.area.x, panel.area.y))
        {
            this.expanded = !this.expanded;

            return true;
        }

        this.refresh();
        int x = panel.area.x + INNER_PAD;
        int y = panel.area.y + INNER_PAD;
        int bottom = panel.area.ey() - INNER_PAD;

        if (inside(context.mouseX, context.mouseY, x, y, LIST_WIDTH, bottom - y))
        {
            this.clearSelection();

            return true;
        }

        return false;
    }

    /**
     * Copy and delete replies carry ids from beginOperation and are resolved in the first branch.
     * Any other reply is treated as a save result: an ok reply must pass acceptsSaveResult and a
     * failed one failRequest, otherwise it is dropped silently. In both paths the list is replaced
     * only when the reply is ok and its template list is marked valid, while the message is shown
     * even on failure.
     */
    public void applyTemplateResult(S2CNpcTemplateOperationResultPayload payload)
    {
        long requestId = payload.getRequestId();

        if (this.requestGate.resolveOperation(requestId))
        {
            if (payload.getOk() && payload.getTemplatesValid())
            {
                this.replaceTemplates(payload.getTemplates());
            }

            this.host.status(payload.getMessage());

            return;
        }

        boolean accepted = payload.getOk() ? this.requestGate.acceptsSaveResult(requestId) : this.requestGate.failRequest(requestId);

        if (!accepted)
        {
            return;
        }

        if (payload.getOk() && payload.getTemplatesValid())
        {
            this.replaceTemplates(payload.getTemplates());
        }

        this.host.status(payload.getMessage());
    }

    /**
     * Setting loaded here stops the next refresh from overwriting the server's list with the
     * catalog. Unlike refresh, it leaves selectedTemplateId alone even when the new list lacks it.
     */
    private void replaceTemplates(List<NpcTemplateOptionPayload> payloadTemplates)
    {
        this.loaded = true;
        this.templates.clear();

        for (NpcTemplateOptionPayload entry : payloadTemplates)
        {
            this.templates.add(new NpcWorkspaceTemplateEntry(entry.getId(), entry.getDisplayName()));
        }

        this.listStatus = this.templates.isEmpty() ? DbeUiI18n.text("screen.dbe_npc.workspace.npc.empty.files") : "";
    }

    /**
     * The gate compares the request id and the host's current edit version. IGNORE drops the
     * reply. For any other decision the source fields are taken from the payload.
     * KEEP_CURRENT_EDITS records the settings only as the saved baseline and keeps the editor
     * dirty; every other decision loads the settings into the editor.
     */
    public void applySnapshot(S2CNpcUiSnapshotPayload payload)
    {
        NpcWorkspaceRequestGate.Decision decision = this.requestGate.resolve(payload.getRequestId(), this.host.editVersion());

        if (decision == NpcWorkspaceRequestGate.Decision.IGNORE)
        {
            return;
        }

        this.sourceKind = payload.getSourceKind();
        this.sourceId = payload.getSourceId();
        this.entityId = payload.getSettings().getEntityId();

        // The list highlight follows the snapshot, so a draft or entity snapshot deselects every
        // row.
        if ("template".equals(this.sourceKind) && !this.sourceId.isBlank())
        {
            this.selectedTemplateId = this.sourceId;
        }
        else
        {
            this.selectedTemplateId = "";
        }

        if (decision == NpcWorkspaceRequestGate.Decision.KEEP_CURRENT_EDITS)
        {
            this.host.savedBaselineAccepted(payload.getSettings());
            this.host.setDirty(true);
            this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.common.baseline_saved_dirty"));

            return;
        }

        this.host.snapshotAccepted(this.entityId, payload.getSettings());
        this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.editing", this.currentLabel()));
    }

    public void applyRequestFailure(S2CNpcUiRequestFailurePayload payload)
    {
        // A failure for a request the gate no longer tracks is ignored, so a stale error cannot
        // overwrite the current status.
        if (!this.requestGate.failRequest(payload.getRequestId()))
        {
            return;
        }

        this.host.status(payload.getMessage());
    }

    public String sourceKind()
    {
        return this.sourceKind;
    }

    public String sourceId()
    {
        return this.sourceId;
    }

    public int entityId()
    {
        return this.entityId;
    }

    public String selectedTemplateId()
    {
        return this.selectedTemplateId;
    }

    /**
     * Prefers the name in the loaded settings, then the selected template id, and finally the
     * localized "not selected" text.
     */
    public String currentLabel()
    {
        S2COpenNpcBasicEditorPayload settings = this.host.settings();

        if (settings != null)
        {
            return settings.getName();
        }

        return this.selectedTemplateId.isBlank()
            ? DbeUiI18n.text("screen.dbe_npc.workspace.common.not_selected")
            : this.selectedTemplateId;
    }

    /**
     * Receives clicks from the view. The actual switch is deferred to the host, like every other
     * change of context in this class.
     */
    private void select(NpcWorkspaceTemplateEntry row)
    {
        this.host.requestContextChange(() -> this.selectNow(row));
    }

    private void selectNow(NpcWorkspaceTemplateEntry row)
    {
        // The load is invalidated before the new request, so a reply to an earlier load that
        // arrives late is discarded. The editor stays empty until the snapshot arrives.
        this.requestGate.invalidateLoad();
        this.clearPendingPlacement();
        this.selectedTemplateId = row.id();
        this.sourceKind = "template";
        this.sourceId = row.id();
        this.entityId = -1;
        this.host.clearEditor();
        this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.loading", row.displayName()));
        this.requestSnapshot(this.sourceKind, row.id(), -1);
    }

    private void clearSelection()
    {
        this.host.requestContextChange(this::clearSelectionNow);
    }

    /**
     * Resets to a template source with no id and sends no request.
     */
    private void clearSelectionNow()
    {
        this.requestGate.invalidateLoad();
        this.clearPendingPlacement();
        this.selectedTemplateId = "";
        this.sourceKind = "template";
        this.sourceId = "";
        this.entityId = -1;
        this.host.clearEditor();
        this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.common.selection_cancelled"));
    }

    /**
     * Action codes: 0 new draft, 1 place, 2 copy, 3 delete, 4 save. Any other value does nothing.
     */
    public void runAction(int action)
    {
        switch (action)
        {
            case 0 -> this.placeNew();
            case 1 -> this.placeSelected();
            case 2 -> this.copySelected();
            case 3 -> this.deleteSelected();
            case 4 -> this.save();
            default -> {}
        }
    }

    private void placeSelected()
    {
        // A draft is placed under the fixed id "__new_npc__" using the editor's settings, with no
        // list selection needed.
        if ("draft".equals(this.sourceKind))
        {
            // Inputs are committed before currentEditableSettings reads host.settings(), so the
            // placement uses the editor's latest values.
            this.host.commitInputs();
            NpcEditableSettingsPayload settings = this.currentEditableSettings();

            if (settings == null)
            {
                return;
            }

            this.beginPlacement("__new_npc__", settings);
            this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.draft_placed"));
            return;
        }

        this.refresh();
        // These two errors go to the player's chat through message rather than to the status line.
        if (this.templates.isEmpty()) { this.message(DbeUiI18n.text("screen.dbe_npc.workspace.npc.error.no_placeable")); return; }
        if (!this.hasSelected()) { this.message(DbeUiI18n.text("screen.dbe_npc.workspace.npc.error.select_first")); return; }
        this.host.commitInputs();

        NpcEditableSettingsPayload settings = this.currentEditableSettings();

        if (settings == null)
        {
            return;
        }

        this.beginPlacement(this.selectedTemplateId, settings);
        this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.placed"));
    }

    private void placeNew()
    {
        this.host.requestContextChange(this::beginNewDraft);
    }

    private void beginNewDraft()
    {
        this.requestGate.invalidateLoad();
        this.clearPendingPlacement();
        this.selectedTemplateId = "";
        this.sourceKind = "draft";
        this.sourceId = "";
        this.entityId = -1;
        this.host.clearEditor();
        // A draft starts from a snapshot of kind "draft" with an empty id and entity -1, so the
        // server supplies its initial settings.
        this.requestSnapshot(this.sourceKind, "", -1);
        this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.creating_draft"));
    }

    private void copySelected()
    {
        if (!this.hasSelected())
        {
            this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.error.select_first"));
            return;
        }

        this.host.commitInputs();
        NpcEditableSettingsPayload settings = this.currentEditableSettings();

        if (settings == null)
        {
            return;
        }

        // The id comes from beginOperation, so the reply is handled by the first branch of
        // applyTemplateResult. Unlike delete, copy does not go through requestContextChange.
        long requestId = this.requestGate.beginOperation();
        PacketDistributor.sendToServer(new C2SCopyNpcTemplatePayload(this.selectedTemplateId, settings, requestId));
        this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.copying", this.selectedTemplateId));
    }

    private void deleteSelected()
    {
        if (!this.hasSelected())
        {
            this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.error.select_first"));
            return;
        }

        this.host.requestContextChange(() ->
        {
            // The id is captured before clearSelectionNow blanks selectedTemplateId.
            String deleting = this.selectedTemplateId;
            this.clearSelectionNow();
            long requestId = this.requestGate.beginOperation();
            PacketDistributor.sendToServer(new C2SDeleteNpcTemplatePayload(deleting, requestId));
            this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.deleting", deleting));
        });
    }

    private void save()
    {
        if (this.host.settings() == null)
        {
            this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.error.select_first"));
            return;
        }

        // Only one save may be in flight at a time; a second request only shows the "saving"
        // status.
        if (this.requestGate.savePending())
        {
            this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.common.saving"));

            return;
        }

        this.host.commitInputs();
        NpcEditableSettingsPayload settings = this.currentEditableSettings();

        if (settings == null)
        {
            return;
        }

        // beginSave records host.editVersion(). When the resulting snapshot arrives, applySnapshot
        // passes the version current at that moment to requestGate.resolve, which chooses between
        // replacing the editor and KEEP_CURRENT_EDITS.
        long requestId = this.requestGate.beginSave(this.host.editVersion());
        PacketDistributor.sendToServer(new C2SApplyNpcUiSettingsPayload(this.sourceKind, this.sourceId, this.entityId, settings, requestId));
        this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.saving", this.currentLabel()));
    }

    /**
     * True only when selectedTemplateId matches a row in the freshly refreshed list.
     */
    private boolean hasSelected()
    {
        this.refresh();

        return this.templates.stream().anyMatch((row) -> row.id().equals(this.selectedTemplateId));
    }

    private void refresh()
    {
        if (this.loaded)
        {
            return;
        }

        this.loaded = true;
        NpcWorkspaceTemplateCatalog.Result result = NpcWorkspaceTemplateCatalog.load();
        this.templates.clear();
        this.templates.addAll(result.entries());
        // A non-empty catalog that lacks the selection clears it. An empty catalog keeps the
        // selection, so a failed load does not lose it.
        if (!this.templates.isEmpty() && this.templates.stream().noneMatch((row) -> row.id().equals(this.selectedTemplateId)))
        {
            this.selectedTemplateId = "";
        }
        this.listStatus = result.status();
    }

    /**
     * Unlike template selection, this entry point is not routed through host.requestContextChange;
     * it switches at once to the given entity and requests its snapshot.
     */
    public void loadPlacedNpc(int targetEntityId)
    {
        this.requestGate.invalidateLoad();
        this.clearPendingPlacement();
        this.selectedTemplateId = "";
        this.sourceKind = "entity";
        this.sourceId = "";
        this.entityId = targetEntityId;
        this.host.clearEditor();
        this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.loading_placed"));
        this.requestSnapshot(this.sourceKind, "", targetEntityId);
    }

    /**
     * Only acts while a placed entity is being edited and the gate confirms the deleted id
     * concerns it. It then resets to an empty template source and returns true; otherwise it
     * changes nothing and returns false.
     */
    public boolean applyPlacedNpcDeleted(int deletedEntityId)
    {
        if ("entity".equals(this.sourceKind)
            && this.requestGate.invalidateDeletedEntity(this.entityId, deletedEntityId))
        {
            this.clearPendingPlacement();
            this.selectedTemplateId = "";
            this.sourceKind = "template";
            this.sourceId = "";
            this.entityId = -1;
            this.host.clearEditor();
            this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.deleted"));

            return true;
        }

        return false;
    }

    public void invalidateRequests()
    {
        this.requestGate.invalidate();
        this.clearPendingPlacement();
    }

    public boolean hasSavePending()
    {
        return this.requestGate.savePending();
    }

    public void invalidatePendingPlacement()
    {
        this.clearPendingPlacement();
    }

    private void requestSnapshot(String kind, String id, int targetEntityId)
    {
        long requestId = this.requestGate.beginLoad();
        PacketDistributor.sendToServer(new C2SRequestNpcUiSnapshotPayload(kind, id, targetEntityId, requestId));
    }

    /**
     * Returns null in two cases, each with a status message set: when no settings are loaded yet,
     * and when validation throws. The exception's own message is shown, or a generic
     * invalid-settings text when that message is null.
     */
    private NpcEditableSettingsPayload currentEditableSettings()
    {
        S2COpenNpcBasicEditorPayload settings = this.host.settings();

        if (settings == null)
        {
            this.host.status(DbeUiI18n.text("screen.dbe_npc.workspace.npc.status.settings_loading"));

            return null;
        }

        try
        {
            return NpcEditableSettingsPayload.from(settings).validated();
        }
        catch (RuntimeException exception)
        {
            this.host.status(exception.getMessage() == null ? DbeUiI18n.text("screen.dbe_npc.workspace.npc.error.invalid_settings") : exception.getMessage());

            return null;
        }
    }

    private void beginPlacement(String templateId, NpcEditableSettingsPayload settingsOverride)
    {
        if (this.placementHandler != null)
        {
            this.placementHandler.accept(templateId, settingsOverride);
        }
        else
        {
            RtsNpcPlacementClient.beginPlacement(templateId, settingsOverride);
        }
    }

    private void clearPendingPlacement()
    {
        RtsNpcPlacementClient.clearMenuTemplate();
    }

    /**
     * The false argument sends the text to chat rather than the action bar. Nothing is shown when
     * no player exists.
     */
    private static void message(String text)
    {
        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft.player != null)
        {
            minecraft.player.displayClientMessage(Component.literal(text), false);
        }
    }

    /**
     * Both edges are inclusive, so the hit area is width + 1 by height + 1 pixels.
     */
    private static boolean inside(int mouseX, int mouseY, int x, int y, int width, int height)
    {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * What the controller needs from the editor that owns it: the current settings, the status
     * text, the dirty flag, input commits, the edit version, and requestContextChange, which
     * receives every deferred context switch.
     */
    public interface Host
    {
        S2COpenNpcBasicEditorPayload settings();

        void settings(S2COpenNpcBasicEditorPayload settings);

        void setDirty(boolean dirty);

        void status(String status);

        String status();

        void commitInputs();

        void clearEditor();

        void snapshotAccepted(int entityId, S2COpenNpcBasicEditorPayload settings);

        void savedBaselineAccepted(S2COpenNpcBasicEditorPayload settings);

        void requestContextChange(Runnable action);

        long editVersion();
    }
}
