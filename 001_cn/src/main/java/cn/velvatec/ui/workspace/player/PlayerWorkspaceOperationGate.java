/*
 * Tracks a single pending player workspace operation by kind and optional operation name, so only
 * a matching completion is accepted. Starting a new operation replaces any pending one. complete
 * succeeds only when both kind and name match, with null counted as empty, and then resets the
 * gate to NONE.
 */
package cn.velvatec.ui.workspace.player;

import java.util.Objects;

public final class PlayerWorkspaceOperationGate {
    public enum Kind {
        NONE,
        MODEL,
        STATE_TREE_BINDING,
        STATE_TREE_OPERATION,
        ANIMATION_GRAPH
    }

    private Kind pendingKind = Kind.NONE;
    private String pendingOperation = "";

    public void begin(Kind kind) {
        begin(kind, "");
    }

    public void begin(Kind kind, String operation) {
        // requireNonNull throws on a null kind, so pendingKind is never null.
        pendingKind = Objects.requireNonNull(kind);
        pendingOperation = operation == null ? "" : operation;
    }

    public boolean complete(Kind kind) {
        return complete(kind, "");
    }

    public boolean complete(Kind kind, String operation) {
        String expectedOperation = operation == null ? "" : operation;
        if (pendingKind != kind || !pendingOperation.equals(expectedOperation)) {
            return false;
        }
        clear();
        return true;
    }

    public void clear() {
        pendingKind = Kind.NONE;
        pendingOperation = "";
    }
}
