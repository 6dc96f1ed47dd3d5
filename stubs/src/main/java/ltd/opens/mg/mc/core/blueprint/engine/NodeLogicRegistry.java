// Stand-in for the blueprint mod's ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry: keeps each node type's
// logic; evaluates an input pin (a literal, or the value of the linked node's output) and fires an exec pin (runs
// every node linked to it).
package ltd.opens.mg.mc.core.blueprint.engine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NodeLogicRegistry {
    private static final Map<String, NodeHandler> HANDLERS = new ConcurrentHashMap<>();

    private NodeLogicRegistry() {
    }

    public interface NodeHandler {
        void execute(JsonObject node, NodeContext ctx);

        Object getValue(JsonObject node, String portId, NodeContext ctx);
    }

    public static void register(String id, NodeHandler handler) {
        HANDLERS.put(id, handler);
    }

    public static NodeHandler get(String id) {
        return id == null ? null : HANDLERS.get(id);
    }

    public static Object evaluateInput(JsonObject node, String pinId, NodeContext ctx) {
        JsonElement input = node != null && node.has("inputs") && node.get("inputs").isJsonObject()
                ? node.getAsJsonObject("inputs").get(pinId) : null;
        if (input == null || input.isJsonNull()) {
            return null;
        }
        if (input.isJsonObject()) {
            JsonObject object = input.getAsJsonObject();
            if (object.has("nodeId")) {
                JsonObject source = ctx.nodesMap.get(object.get("nodeId").getAsString());
                NodeHandler handler = source == null ? null : get(type(source));
                String socket = object.has("socket") ? object.get("socket").getAsString() : "";
                return handler == null ? null : handler.getValue(source, socket, ctx);
            }
            input = object.get("value");
        }
        return input != null && input.isJsonPrimitive() ? literal(input.getAsJsonPrimitive()) : input;
    }

    public static void triggerExec(JsonObject node, String pinId, NodeContext ctx) {
        JsonElement links = node != null && node.has("outputs") && node.get("outputs").isJsonObject()
                ? node.getAsJsonObject("outputs").get(pinId) : null;
        if (links == null || !links.isJsonArray()) {
            return;
        }
        for (JsonElement link : links.getAsJsonArray()) {
            if (!link.isJsonObject() || !link.getAsJsonObject().has("nodeId")) {
                continue;
            }
            JsonObject target = ctx.nodesMap.get(link.getAsJsonObject().get("nodeId").getAsString());
            NodeHandler handler = target == null ? null : get(type(target));
            if (handler != null) {
                handler.execute(target, ctx);
            }
        }
    }

    static String type(JsonObject node) {
        return node.has("type") ? node.get("type").getAsString() : "";
    }

    private static Object literal(JsonPrimitive value) {
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            double number = value.getAsDouble();
            return value.getAsString().matches("-?\\d+") ? (Object) (int) number : (Object) number;
        }
        return value.getAsString();
    }
}
