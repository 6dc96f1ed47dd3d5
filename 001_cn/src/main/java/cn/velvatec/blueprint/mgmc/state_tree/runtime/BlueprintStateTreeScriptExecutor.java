/*
 * Runs a StateTree script request by loading the stored generated blueprint named by the script
 * ref, validating it, normalizing it for runtime and executing it with BlueprintEngine under a
 * fresh scope bridge. Each setup failure returns a blocked result with a reason, and a throw
 * during execution becomes an exception result. After a run that has not exited, async completion
 * is armed so that a later exit can dispatch a deferred result.
 */
package cn.velvatec.blueprint.mgmc.state_tree.runtime;

import cn.velvatec.blueprint.mgmc.nodes.state_tree.BlueprintStateTreeEventTypes;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptExecutor;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptPhase;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRequest;
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptResult;
import cn.velvatec.storage.state_tree.StateTreeStorageService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * StateTree script executor backed by stored MGMC blueprints.
 */
public final class BlueprintStateTreeScriptExecutor implements StateTreeScriptExecutor {
    /**
     * Matched case-insensitively against the script ref's engine, so "MGMC_Blueprint" also selects
     * this executor.
     */
    public static final String ID = "mgmc_blueprint";
    public static final BlueprintStateTreeScriptExecutor INSTANCE = new BlueprintStateTreeScriptExecutor();

    private BlueprintStateTreeScriptExecutor() {
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean canExecute(StateTreeScriptRequest request) {
        return ID.equalsIgnoreCase(request.getScriptRef().getEngine());
    }

    @Override
    public StateTreeScriptResult execute(StateTreeScriptRequest request) {
        // Taken before any checks, so reported durations include loading and validation; the same
        // value is passed on to armAsyncCompletion.
        long startNs = System.nanoTime();
        // The engine needs a ServerLevel, so an entity in any other level is blocked with
        // "server_level_required".
        if (!(request.getEntity().level() instanceof ServerLevel serverLevel)) {
            return BlueprintStateTreeResultMapper.blocked(
                    request,
                    request.getScriptRef().getRef(),
                    "",
                    "server_level_required",
                    null
            );
        }

        // An unparsable ref, missing stored content, or content that is not a JSON object all end
        // up here as "missing_blueprint".
        ResolvedBlueprint resolved = resolveBlueprint(request.getScriptRef().getRef());
        if (resolved == null) {
            return BlueprintStateTreeResultMapper.blocked(
                    request,
                    request.getScriptRef().getRef(),
                    "",
                    "missing_blueprint",
                    null
            );
        }

        // Validation runs on the raw stored blueprint before normalization, and its reason and
        // node id go into the blocked result.
        BlueprintStateTreeValidation.ValidationResult validation = BlueprintStateTreeValidation.validate(resolved.blueprint());
        if (!validation.allowed()) {
            return BlueprintStateTreeResultMapper.blocked(
                    request,
                    resolved.name(),
                    resolved.hash(),
                    validation.reason(),
                    validation.nodeId()
            );
        }

        JsonObject runtimeBlueprint = BlueprintStateTreeJsonNormalizer.normalizeForRuntime(resolved.blueprint());
        // A new bridge per execution keeps outputs, events and sub-graph frames from carrying over
        // between runs.
        BlueprintStateTreeScopeBridge scope = new BlueprintStateTreeScopeBridge(request);
        String eventType = eventType(request);
        try {
            NodeContext.Builder builder = BlueprintStateTreeContextFactory.create(request, resolved.name(), scope);
            NodeContext ctx = BlueprintEngine.executeWithReturn(serverLevel, runtimeBlueprint, eventType, builder);
            long durationMs = (System.nanoTime() - startNs) / 1_000_000L;
            // A null context from the engine is reported as "no_result" rather than a failure.
            String resultKind = ctx == null ? "no_result" : "success";
            StateTreeScriptResult result = BlueprintStateTreeResultMapper.map(
                    request,
                    resolved.name(),
                    resolved.hash(),
                    ctx,
                    scope,
                    durationMs,
                    resultKind
            );
            // The result is mapped first; if the blueprint has not exited by the time it returns,
            // arming lets a later exit dispatch completion. Arming quietly does nothing outside
            // ON_ENTRY.
            if (!scope.exited()) {
                scope.armAsyncCompletion(resolved.name(), resolved.hash(), startNs);
            }
            return result;
        } catch (Throwable throwable) {
            long durationMs = (System.nanoTime() - startNs) / 1_000_000L;
            return BlueprintStateTreeResultMapper.exception(
                    request,
                    resolved.name(),
                    resolved.hash(),
                    throwable,
                    durationMs
            );
        }
    }

    static String eventType(StateTreeScriptRequest request) {
        return eventType(request.getPhase(), request.getScriptRef().getEvent());
    }

    /**
     * A non-blank explicit event name always wins. Otherwise CONDITION maps to the condition
     * event, and every other phase maps to the script event.
     */
    static String eventType(StateTreeScriptPhase phase, String explicit) {
        if (explicit != null && !explicit.isBlank()) {
            return explicit;
        }
        if (phase == StateTreeScriptPhase.CONDITION) {
            return BlueprintStateTreeEventTypes.ON_STATE_TREE_CONDITION;
        }
        if (phase == StateTreeScriptPhase.INTERNAL_EVENT_ACTION) {
            return BlueprintStateTreeEventTypes.ON_STATE_TREE_SCRIPT;
        }
        return BlueprintStateTreeEventTypes.ON_STATE_TREE_SCRIPT;
    }

    private static ResolvedBlueprint resolveBlueprint(String ref) {
        ResourceLocation id = ResourceLocation.tryParse(ref);
        if (id == null) {
            return null;
        }
        return readStoredBlueprint(id);
    }

    private static ResolvedBlueprint readStoredBlueprint(ResourceLocation id) {
        // The id's string form serves both as the storage key and as the blueprint name in
        // results.
        String content = StateTreeStorageService.INSTANCE.readGenerated(id.toString());
        if (content == null) {
            return null;
        }
        return resolvedFromContent(id.toString(), content);
    }

    private static ResolvedBlueprint resolvedFromContent(String name, String content) {
        try {
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();
            // The hash covers the raw text rather than the parsed JSON, so a change in formatting
            // alone changes it; getAsJsonObject throws on a non-object, which yields null.
            return new ResolvedBlueprint(name, json, sha256(content));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String sha256(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Lowercase hex of the UTF-8 bytes' SHA-256; an empty string is returned if the digest
            // cannot be obtained.
            return HexFormat.of().formatHex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
            return "";
        }
    }

    private record ResolvedBlueprint(String name, JsonObject blueprint, String hash) {
    }
}
