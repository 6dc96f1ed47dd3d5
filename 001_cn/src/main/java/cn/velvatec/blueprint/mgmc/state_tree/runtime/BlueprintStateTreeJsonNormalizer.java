package cn.velvatec.blueprint.mgmc.state_tree.runtime;

import com.google.gson.JsonObject;

/**
 * Prepares Blueprint JSON for runtime execution without changing editor/source semantics.
 */
public final class BlueprintStateTreeJsonNormalizer {
    private BlueprintStateTreeJsonNormalizer() {
    }
    
    /**
     * Returns a deep copy, so runtime changes never touch the caller's JSON; a null input gives an
     * empty object.
     */
    public static JsonObject normalizeForRuntime(JsonObject blueprint) {
        JsonObject copy = blueprint == null ? new JsonObject() : blueprint.deepCopy();
        return copy;
    }
}
