// Stand-in for the blueprint mod's ltd.opens.mg.mc.core.blueprint.engine.BlueprintEngine: runs a blueprint's
// "execution" nodes from each node of the given event type, through the node logic registered with it.
package ltd.opens.mg.mc.core.blueprint.engine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

public final class BlueprintEngine {
    private BlueprintEngine() {
    }

    public static NodeContext executeWithReturn(Level level, JsonObject blueprint, String eventType, NodeContext.Builder builder) {
        NodeContext ctx = builder.build();
        List<JsonObject> entries = new ArrayList<>();
        if (blueprint != null && blueprint.has("execution") && blueprint.get("execution").isJsonArray()) {
            for (JsonElement element : blueprint.getAsJsonArray("execution")) {
                if (!element.isJsonObject() || !element.getAsJsonObject().has("id")) {
                    continue;
                }
                JsonObject node = element.getAsJsonObject();
                ctx.nodesMap.put(node.get("id").getAsString(), node);
                if (NodeLogicRegistry.type(node).equals(eventType)) {
                    entries.add(node);
                }
            }
        }
        for (JsonObject entry : entries) {
            NodeLogicRegistry.NodeHandler handler = NodeLogicRegistry.get(eventType);
            if (handler != null) {
                handler.execute(entry, ctx);
            } else {
                NodeLogicRegistry.triggerExec(entry, "exec", ctx);
            }
        }
        return ctx;
    }
}
