/*
 * Avoids resending unchanged NPC settings to the server. It remembers the entity id and sync key
 * of the last settings it sent or accepted. sync sends only when either of those differs, while
 * restore always sends and then records the result through accept. Only "entity" sources with a
 * positive id are sent, and settings that fail conversion or validation return false without
 * sending.
 */
package cn.velvatec.ui.workspace.npc.editor;

import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload;
import cn.velvatec.npc.network.ui.C2SSyncNpcUiSettingsPayload;
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload;

import net.neoforged.neoforge.network.PacketDistributor;

public final class NpcWorkspaceSyncController {
    /**
     * -1 and the empty key mean that nothing has been recorded yet.
     */
    private int entityId = -1;
    private String settingsKey = "";

    public void reset() {
        entityId = -1;
        settingsKey = "";
    }

    /**
     * Records settings as already in step without sending anything.
     */
    public void accept(int entityId, S2COpenNpcBasicEditorPayload settings) {
        this.entityId = entityId;
        settingsKey = NpcWorkspaceSettingsService.syncKey(settings);
    }

    /**
     * Returns true both after sending and when nothing changed. The remembered state is updated
     * only after a send, so failed validation leaves it as it was.
     */
    public boolean sync(String sourceKind, int entityId, S2COpenNpcBasicEditorPayload settings) {
        if (settings == null || !"entity".equals(sourceKind) || entityId <= 0) {
            return false;
        }
        String nextKey = NpcWorkspaceSettingsService.syncKey(settings);
        if (this.entityId == entityId && nextKey.equals(settingsKey)) {
            return true;
        }
        NpcEditableSettingsPayload editable = editable(settings);
        if (editable == null) {
            return false;
        }
        PacketDistributor.sendToServer(new C2SSyncNpcUiSettingsPayload(entityId, editable));
        this.entityId = entityId;
        settingsKey = nextKey;
        return true;
    }

    public boolean restore(String sourceKind, int entityId, S2COpenNpcBasicEditorPayload settings) {
        if (settings == null || !"entity".equals(sourceKind) || entityId <= 0) {
            return false;
        }
        NpcEditableSettingsPayload editable = editable(settings);
        if (editable == null) {
            return false;
        }
        PacketDistributor.sendToServer(new C2SSyncNpcUiSettingsPayload(entityId, editable));
        accept(entityId, settings);
        return true;
    }

    /**
     * Any RuntimeException from conversion or validation becomes null, which both callers treat as
     * "do not send".
     */
    private static NpcEditableSettingsPayload editable(S2COpenNpcBasicEditorPayload settings) {
        try {
            return NpcEditableSettingsPayload.from(settings).validated();
        } catch (RuntimeException exception) {
            return null;
        }
    }
}
