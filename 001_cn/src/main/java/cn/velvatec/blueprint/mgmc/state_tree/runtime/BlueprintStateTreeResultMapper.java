/*
 * Converts the outcome of a blueprint run into a StateTreeScriptResult along one of three paths: a
 * finished run via map, a validation block via blocked, or a thrown error via exception. Each path
 * starts from the same diagnostics map built by baseDiagnostics and adds its own keys. Only map
 * reports outputs and the exited flag taken from the scope bridge; the other two return no value
 * and empty outputs.
 */
package cn.velvatec.blueprint.mgmc.state_tree.runtime;

import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRequest;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

/**
 * Maps the blueprint execution scope into the generic state_tree result.
 */
public final class BlueprintStateTreeResultMapper {
    private BlueprintStateTreeResultMapper() {
    }
    
    public static StateTreeScriptResult map(StateTreeScriptRequest request, String blueprintName,
        String blueprintHash, NodeContext ctx, BlueprintStateTreeScopeBridge scope, long durationMillis,
        String resultKind) {
        boolean exited = scope.exited();
        // The result value is Boolean.TRUE when the blueprint exited and null otherwise; the same
        // flag also goes into diagnostics and the result.
        Object value = exited ? Boolean.TRUE : null;
        Map<String, Object> outputs = scope.outputs();
        Map<String, Object> diagnostics = baseDiagnostics(request, blueprintName, blueprintHash, durationMillis, resultKind);
        diagnostics.put("blueprint_exited", exited);
        diagnostics.put("output_keys", new ArrayList<>(outputs.keySet()));
        // Events the scope queued during the run are reported as they stand in the bridge.
        diagnostics.put("queued_events", scope.queuedEvents());
        return new StateTreeScriptResult(value, outputs, diagnostics, exited);
    }
    
    public static StateTreeScriptResult blocked(StateTreeScriptRequest request, String blueprintName,
        String blueprintHash, String reason, String nodeId) {
        // Nothing ran, so the duration is 0 and result_kind is always "validation_failed".
        Map<String, Object> diagnostics = baseDiagnostics(request, blueprintName, blueprintHash, 0L, "validation_failed");
        diagnostics.put("blocked_reason", reason);
        // node_id is added only for a non-blank id, so a null or blank id leaves the key out.
        if (nodeId != null && !nodeId.isBlank()) {
            diagnostics.put("node_id", nodeId);
        }
        return new StateTreeScriptResult(null, Map.of(), diagnostics);
    }
    
    public static StateTreeScriptResult exception(StateTreeScriptRequest request, String blueprintName,
        String blueprintHash, Throwable throwable, long durationMillis) {
        Map<String, Object> diagnostics = baseDiagnostics(request, blueprintName, blueprintHash, durationMillis, "exception");
        // A throwable with no message is reported by its simple class name; e.g. a bare
        // NullPointerException gives "NullPointerException".
        diagnostics.put("blocked_reason", throwable.getMessage() == null
                ? throwable.getClass().getSimpleName() : throwable.getMessage());
        return new StateTreeScriptResult(null, Map.of(), diagnostics);
    }
    
    private static Map<String, Object> baseDiagnostics(StateTreeScriptRequest request, String blueprintName,
        String blueprintHash, long durationMillis, String resultKind) {
        // A LinkedHashMap keeps keys in insertion order, so the fixed keys come first and each
        // path's own keys follow.
        Map<String, Object> diagnostics = new LinkedHashMap<>();
        diagnostics.put("engine", "mgmc_blueprint");
        diagnostics.put("state_tree_id", request.getStateTreeId().toString());
        diagnostics.put("entity_uuid", request.getEntity().getUUID().toString());
        // state_id and event_name are stored as given and may be null.
        diagnostics.put("state_id", request.getStateId());
        diagnostics.put("phase", request.getPhase().name());
        diagnostics.put("event_name", request.getEventName());
        diagnostics.put("blueprint_ref", request.getScriptRef().getRef());
        diagnostics.put("blueprint_name", blueprintName);
        diagnostics.put("blueprint_hash", blueprintHash);
        diagnostics.put("duration_ms", durationMillis);
        diagnostics.put("result_kind", resultKind);
        return diagnostics;
    }
}
