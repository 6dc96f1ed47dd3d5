/*
 * Tracks which asynchronous load, save and operation requests in the NPC workspace are still
 * current, so stale replies can be dropped. Each begin call takes a fresh id from a counter shared
 * by every gate in the process and records it as pending, replacing any earlier one. Replies are
 * then checked against the pending id through resolve, failRequest or acceptsSaveResult. Loads and
 * saves share one pending slot, while operations use a separate slot cleared by resolveOperation.
 */
package cn.velvatec.ui.workspace.npc.list;

import java.util.concurrent.atomic.AtomicLong;

public final class NpcWorkspaceRequestGate {
    private static final AtomicLong IDS = new AtomicLong();

    public enum Decision {
        IGNORE,
        APPLY,
        KEEP_CURRENT_EDITS
    }

    private long pendingRequestId;
    /**
     * -1 marks the pending request as a load, or means nothing is pending; a save stores its edit
     * version, so a value of 0 or more is what identifies a save.
     */
    private long savingEditVersion = -1;
    private long pendingOperationId;

    public long beginLoad() {
        return begin(-1);
    }

    public long beginSave(long editVersion) {
        return begin(editVersion);
    }

    public long beginOperation() {
        long requestId = IDS.incrementAndGet();
        pendingOperationId = requestId;
        return requestId;
    }

    public Decision resolve(long requestId, long currentEditVersion) {
        // Id 0 means nothing is pending, so a non-positive or superseded id is ignored.
        if (requestId <= 0 || requestId != pendingRequestId) {
            return Decision.IGNORE;
        }
        // If the edit version moved on since the save began, for example saving version 3 while
        // now at 5, the reply must not overwrite newer edits; a load, or a save whose version
        // matches, gives APPLY. Either way the slot is cleared, so a repeated reply is ignored.
        Decision decision = savingEditVersion >= 0 && savingEditVersion != currentEditVersion
                ? Decision.KEEP_CURRENT_EDITS
                : Decision.APPLY;
        invalidateRequest();
        return decision;
    }

    public boolean acceptsSaveResult(long requestId) {
        return requestId > 0 && requestId == pendingRequestId && savingEditVersion >= 0;
    }

    public boolean failRequest(long requestId) {
        if (requestId <= 0 || requestId != pendingRequestId) {
            return false;
        }
        invalidateRequest();
        return true;
    }

    public boolean resolveOperation(long requestId) {
        if (requestId <= 0 || requestId != pendingOperationId) {
            return false;
        }
        pendingOperationId = 0;
        return true;
    }

    public boolean savePending() {
        return pendingRequestId > 0 && savingEditVersion >= 0;
    }

    public void invalidate() {
        invalidateRequest();
        pendingOperationId = 0;
    }

    public void invalidateLoad() {
        invalidateRequest();
    }

    public boolean invalidateDeletedEntity(int currentEntityId, int deletedEntityId) {
        // Only a positive deleted id equal to the entity being edited clears both slots.
        if (deletedEntityId <= 0 || currentEntityId != deletedEntityId) {
            return false;
        }
        invalidate();
        return true;
    }

    private void invalidateRequest() {
        pendingRequestId = 0;
        savingEditVersion = -1;
    }

    private long begin(long editVersion) {
        long requestId = IDS.incrementAndGet();
        pendingRequestId = requestId;
        savingEditVersion = editVersion;
        return requestId;
    }
}
