/*
 * Gate applied before a state tree blueprint runs: it passes only when the blueprint is non-null
 * and has an execution member that is a JSON array.
 */
package cn.velvatec.blueprint.mgmc.state_tree.runtime;

import com.google.gson.JsonObject;

public final class BlueprintStateTreeValidation {
    private BlueprintStateTreeValidation() {
    }

    public static ValidationResult validate(JsonObject blueprint) {
        if (blueprint == null || !blueprint.has("execution") || !blueprint.get("execution").isJsonArray()) {
            return ValidationResult.blocked("missing_execution_nodes", null);
        }
        return ValidationResult.ok();
    }

    /**
     * ok carries an empty reason and a null node id; the blocked result from validate also passes
     * a null node id.
     */
    public record ValidationResult(boolean allowed, String reason, String nodeId) {
        static ValidationResult ok() {
            return new ValidationResult(true, "", null);
        }

        static ValidationResult blocked(String reason, String nodeId) {
            return new ValidationResult(false, reason, nodeId);
        }
    }
}
