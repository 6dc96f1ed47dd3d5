/*
 * Runs a state tree sub-graph blueprint for a script request and reports whether it finished
 * within the call. execute resolves a resource reference for the sub-graph and refuses a reference
 * already active on the scope or nesting past the depth cap. It then loads and parses the stored
 * generated JSON and checks that it has an execution array. Only then does it push a frame on the
 * scope bridge and hand a normalized copy to the blueprint engine. The frame is popped when the
 * run exits at once or fails, and left on the scope when it continues asynchronously.
 */
package cn.velvatec.blueprint.mgmc.state_tree.runtime;

import cn.velvatec.blueprint.mgmc.nodes.state_tree.BlueprintStateTreeEventTypes;
import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType;
import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphReference;
import cn.velvatec.blueprint.subgraph.validation.BlueprintSubGraphReferenceRules;
import cn.velvatec.npc.DbeNpc;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptPhase;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRequest;
import cn.velvatec.storage.state_tree.StateTreeStorageService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class BlueprintStateTreeSubGraphRunner {
    private static final BlueprintSubGraphOwnerType STATE_OWNER = BlueprintSubGraphOwnerType.Companion.getSTATE();
    private static final BlueprintSubGraphOwnerType TRANSITION_OWNER = BlueprintSubGraphOwnerType.Companion.getTRANSITION();
    /**
     * Nesting cap on active sub-graph frames: with 32 frames already entered, depth 32 is not
     * below the cap, so a 33rd call is blocked.
     */
    private static final int MAX_SUBGRAPH_DEPTH = 32;

    private BlueprintStateTreeSubGraphRunner() {
    }

    /**
     * Returns true only when the sub-graph ran and its frame reports it exited during this call;
     * every rejection, pending continuation or thrown error returns false.
     */
    public static boolean execute(
        StateTreeScriptRequest request,
        BlueprintStateTreeScopeBridge scope,
        String subGraphId,
        String subGraphRef,
        JsonObject parentNode,
        NodeContext parentContext
    ) {
        if (request == null || scope == null || parentContext == null) {
            return false;
        }
        // Blueprints execute against a ServerLevel, so an entity on a client-side level yields
        // false.
        if (!(request.getEntity().level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        String ownerStateId = clean(request.getStateId());
        String cleanSubGraphId = clean(subGraphId);
        if (cleanSubGraphId.isEmpty()) {
            return false;
        }

        // A null ref means no explicit reference was accepted and no owner id was available to
        // build one.
        ResourceLocation ref = resolveRef(request, subGraphRef, ownerStateId, cleanSubGraphId);
        if (ref == null) {
            return false;
        }
        String resolvedRef = ref.toString();

        // Checked before anything is loaded: the same resolved ref already active on the scope
        // counts as recursion.
        if (scope.isSubGraphRefActive(resolvedRef) || scope.activeSubGraphDepth() >= MAX_SUBGRAPH_DEPTH) {
            DbeNpc.LOGGER.warn(
                "state_tree.subgraph blocked_recursive tree={} state={} transition={} subgraph={} ref={} depth={}",
                    request.getStateTreeId(), ownerStateId, clean(request.getTransitionId()),
                    cleanSubGraphId, resolvedRef, scope.activeSubGraphDepth());
            return false;
        }

        ResolvedSubGraph resolved = resolve(ref);
        if (resolved == null) {
            DbeNpc.LOGGER.warn("state_tree.subgraph missing tree={} state={} subgraph={} ref={}",
                request.getStateTreeId(), ownerStateId, cleanSubGraphId, ref);
            return false;
        }

        // Only the presence of an execution array is checked here; a blocked result logs its
        // reason and node id.
        BlueprintStateTreeValidation.ValidationResult validation = BlueprintStateTreeValidation.validate(resolved.blueprint());
        if (!validation.allowed()) {
            DbeNpc.LOGGER.warn("state_tree.subgraph blocked tree={} state={} subgraph={} reason={} node={}",
                request.getStateTreeId(), ownerStateId, cleanSubGraphId,
                    validation.reason(), validation.nodeId());
            return false;
        }

        // The frame is entered outside the try, so every path inside must either leave it or leave
        // it pending for async continuation.
        BlueprintStateTreeScopeBridge.SubGraphFrame frame =
            scope.enterSubGraph(cleanSubGraphId, resolvedRef, parentNode, parentContext);
        try {
            // Normalization runs inside the try, so a failure there still releases the frame in
            // the catch.
            JsonObject runtimeBlueprint = BlueprintStateTreeJsonNormalizer.normalizeForRuntime(resolved.blueprint());
            // The context carries the entered frame as a property so nodes run by the engine can
            // reach it.
            NodeContext.Builder builder = BlueprintStateTreeContextFactory
                .create(request, resolved.name(), scope)
                .addProperty("state_tree_subgraph_frame", frame);
                BlueprintEngine.executeWithReturn(
                    serverLevel,
                    runtimeBlueprint,
                    cn.velvatec.blueprint.mgmc.nodes.state_tree.BlueprintStateTreeEventTypes.ON_STATE_TREE_SUBGRAPH,
                    builder);
                // Exited during this run: pop the frame and report completion.
                if (frame.exited()) {
                    scope.leaveSubGraph(frame);
                    return true;
                }
                // Not exited yet, so the frame stays entered on the scope and is marked for async
                // continuation while the caller sees false.
                frame.enableAsyncContinuation();
                return false;
        } catch (Throwable throwable) {
            DbeNpc.LOGGER.warn("state_tree.subgraph execute_failed tree={} state={} subgraph={} reason={}",
                request.getStateTreeId(), ownerStateId, cleanSubGraphId,
                throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage(), throwable);
            scope.leaveSubGraph(frame);
            return false;
        }
    }

    /**
     * An explicit ref is accepted only if the storage service maps it back to the same owner type,
     * owner id and sub-graph id; otherwise a generated ref is built from the tree id, owner and
     * sub-graph id.
     */
    private static ResourceLocation resolveRef(
        StateTreeScriptRequest request,
        String subGraphRef,
        String ownerStateId,
        String cleanSubGraphId
    ) {
        BlueprintSubGraphOwnerType ownerType = STATE_OWNER;
        String ownerId = ownerStateId;
        // During CONDITION and TRANSITION_ACTION phases the owner switches to the transition, but
        // only when a transition id is present; otherwise the state stays the owner.
        if (request.getPhase() == StateTreeScriptPhase.CONDITION || request.getPhase() == StateTreeScriptPhase.TRANSITION_ACTION) {
            String transitionId = clean(request.getTransitionId());
            if (!transitionId.isEmpty()) {
                ownerType = TRANSITION_OWNER;
                ownerId = transitionId;
            }
        }

        // A ref that tryParse cannot parse gives null and falls through to the generated path
        // instead of failing.
        ResourceLocation explicitRef = ResourceLocation.tryParse(clean(subGraphRef));
        if (explicitRef != null) {
            BlueprintSubGraphReference reference = StateTreeStorageService.INSTANCE
                .generatedSubGraphReferenceFromRef(explicitRef, request.getStateTreeId());
            if (BlueprintSubGraphReferenceRules.matchesOwnerAndId(reference, ownerType, ownerId, cleanSubGraphId)) {
                return explicitRef;
            }
        }

        // With neither a state id nor a transition id there is nothing to build a generated ref
        // from.
        if (ownerId.isEmpty()) {
            return null;
        }
        return StateTreeStorageService.INSTANCE.generatedSubGraphRef(
            request.getStateTreeId(),
            ownerType,
            ownerId,
            cleanSubGraphId
        );
    }

    private static ResolvedSubGraph resolve(ResourceLocation ref) {
        // Absent stored content for the ref string is reported as a missing sub-graph.
        String content = StateTreeStorageService.INSTANCE.readGenerated(ref.toString());
        if (content == null) {
            return null;
        }
        try {
            // Non-object JSON throws from getAsJsonObject and, like a parse error, is treated as
            // missing.
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();
            return new ResolvedSubGraph(ref.toString(), json);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Null becomes empty and whitespace is trimmed, so one isEmpty check covers null, blank and
     * empty input.
     */
    private static String clean(String raw) {
        return raw == null ? "" : raw.trim();
    }

    /**
     * The name is the ref string and is passed to the context factory as the blueprint name.
     */
    private record ResolvedSubGraph(String name, JsonObject blueprint) {
    }
}
