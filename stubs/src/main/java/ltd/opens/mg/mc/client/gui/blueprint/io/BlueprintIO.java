// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.blueprint.io.BlueprintIO: turns the editor's nodes and
// connections into blueprint JSON and back. The JSON has the blueprint mod's format_version (5) and its two parts:
// "execution" (per node: id, type, inputs as {"value": v} or {"nodeId", "socket"}, outputs as lists of
// {"nodeId", "socket"}), which the engine runs, and "ui" (nodes with id, defId, x, y, inputValues; connections
// fromNode/fromSocket/toNode/toSocket, with category "execution" for exec links; regions), which the editor reloads.
package ltd.opens.mg.mc.client.gui.blueprint.io;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState;
import ltd.opens.mg.mc.client.gui.components.GuiNode;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BlueprintIO {
    private BlueprintIO() {
    }

    public static JsonObject serialize(List<GuiNode> nodes, List<BlueprintState.Connection> connections, List<?> regions) {
        JsonArray execution = new JsonArray();
        Map<String, JsonObject> executionById = new HashMap<>();
        JsonArray uiNodes = new JsonArray();
        for (GuiNode node : nodes) {
            JsonObject exec = new JsonObject();
            exec.addProperty("id", node.id);
            exec.addProperty("type", node.typeId);
            JsonObject inputs = new JsonObject();
            for (Map.Entry<String, JsonElement> value : node.inputValues.entrySet()) {
                JsonObject literal = new JsonObject();
                literal.add("value", value.getValue().deepCopy());
                inputs.add(value.getKey(), literal);
            }
            exec.add("inputs", inputs);
            exec.add("outputs", new JsonObject());
            execution.add(exec);
            executionById.put(node.id, exec);

            JsonObject ui = new JsonObject();
            ui.addProperty("id", node.id);
            ui.addProperty("defId", node.typeId);
            ui.addProperty("x", (int) node.x);
            ui.addProperty("y", (int) node.y);
            ui.add("inputValues", node.inputValues.deepCopy());
            uiNodes.add(ui);
        }
        JsonArray uiConnections = new JsonArray();
        for (BlueprintState.Connection connection : connections) {
            JsonObject link = new JsonObject();
            link.addProperty("fromNode", connection.from.id);
            link.addProperty("fromSocket", connection.fromPort);
            link.addProperty("toNode", connection.to.id);
            link.addProperty("toSocket", connection.toPort);
            boolean exec = isExecOutput(connection.from, connection.fromPort);
            if (exec) {
                link.addProperty("category", "execution");
            }
            uiConnections.add(link);
            JsonObject source = executionById.get(connection.from.id);
            JsonObject target = executionById.get(connection.to.id);
            if (source == null || target == null) {
                continue;
            }
            if (exec) {
                JsonObject outputs = source.getAsJsonObject("outputs");
                if (!outputs.has(connection.fromPort)) {
                    outputs.add(connection.fromPort, new JsonArray());
                }
                JsonObject to = new JsonObject();
                to.addProperty("nodeId", connection.to.id);
                to.addProperty("socket", connection.toPort);
                outputs.getAsJsonArray(connection.fromPort).add(to);
            } else {
                JsonObject from = new JsonObject();
                from.addProperty("nodeId", connection.from.id);
                from.addProperty("socket", connection.fromPort);
                target.getAsJsonObject("inputs").add(connection.toPort, from);
            }
        }
        JsonObject ui = new JsonObject();
        ui.add("nodes", uiNodes);
        ui.add("connections", uiConnections);
        ui.add("regions", new JsonArray());
        JsonObject root = new JsonObject();
        root.addProperty("format_version", 5);
        root.add("execution", execution);
        root.add("ui", ui);
        return root;
    }

    /**
     * Fills the state from blueprint JSON's "ui" part; node types not registered get a definition of their own id
     * without ports. A node that is only in "execution" is added too, at the origin. Text that is not a JSON object
     * leaves the state empty.
     */
    public static void load(String json, BlueprintState state) {
        state.nodes.clear();
        state.selectedNodes.clear();
        state.connections.clear();
        JsonObject root;
        try {
            JsonElement parsed = json == null || json.isBlank() ? null : JsonParser.parseString(json);
            root = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException exception) {
            root = null;
        }
        JsonObject ui = root != null && root.has("ui") && root.get("ui").isJsonObject() ? root.getAsJsonObject("ui") : null;
        if (ui == null) {
            return;
        }
        Map<String, GuiNode> byId = new HashMap<>();
        for (JsonElement element : array(ui, "nodes")) {
            JsonObject object = element.getAsJsonObject();
            String type = string(object, "defId");
            NodeDefinition definition = NodeRegistry.get(type);
            if (definition == null) {
                definition = new NodeDefinition(type, type, "", "", 0xFFFFFFFF, List.of(), List.of(), Map.of(), "");
            }
            GuiNode node = new GuiNode(definition, number(object, "x"), number(object, "y"));
            node.id = string(object, "id");
            if (object.has("inputValues") && object.get("inputValues").isJsonObject()) {
                node.inputValues = object.getAsJsonObject("inputValues").deepCopy();
            }
            state.nodes.add(node);
            byId.put(node.id, node);
        }
        // A node only in "execution" (no layout in "ui") is placed at the origin with its literal inputs.
        for (JsonElement element : array(root, "execution")) {
            JsonObject object = element.getAsJsonObject();
            String type = string(object, "type");
            if (byId.containsKey(string(object, "id"))) {
                continue;
            }
            NodeDefinition definition = NodeRegistry.get(type);
            if (definition == null) {
                definition = new NodeDefinition(type, type, "", "", 0xFFFFFFFF, List.of(), List.of(), Map.of(), "");
            }
            GuiNode node = new GuiNode(definition, 0.0F, 0.0F);
            node.id = string(object, "id");
            for (Map.Entry<String, JsonElement> input : (object.has("inputs") && object.get("inputs").isJsonObject()
                    ? object.getAsJsonObject("inputs") : new JsonObject()).entrySet()) {
                if (input.getValue().isJsonObject() && input.getValue().getAsJsonObject().has("value")) {
                    node.inputValues.add(input.getKey(), input.getValue().getAsJsonObject().get("value").deepCopy());
                }
            }
            state.nodes.add(node);
            byId.put(node.id, node);
        }
        for (JsonElement element : array(ui, "connections")) {
            JsonObject object = element.getAsJsonObject();
            GuiNode from = byId.get(string(object, "fromNode"));
            GuiNode to = byId.get(string(object, "toNode"));
            if (from != null && to != null) {
                state.connections.add(new BlueprintState.Connection(from, string(object, "fromSocket"), to, string(object, "toSocket")));
            }
        }
    }

    private static boolean isExecOutput(GuiNode node, String portId) {
        for (GuiNode.NodePort port : node.outputs) {
            if (port.id.equals(portId)) {
                return port.type == NodeDefinition.PortType.EXEC;
            }
        }
        return false;
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonArray result = new JsonArray();
        if (object.has(key) && object.get(key).isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                if (element.isJsonObject()) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    private static float number(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsFloat() : 0.0F;
    }
}
