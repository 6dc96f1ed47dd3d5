// Stand-in for the blueprint mod's ltd.opens.mg.mc.core.blueprint.NodeHelper: the builder of a node definition, whose
// id is "namespace:id" (an id that already names its namespace is kept as given); register puts the definition into
// NodeRegistry and its logic into NodeLogicRegistry.
package ltd.opens.mg.mc.core.blueprint;

import com.google.gson.JsonObject;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NodeHelper {
    private final String namespace;
    private final String id;
    private final String name;
    private String category = "";
    private String description = "";
    private int color = 0xFFFFFFFF;
    private final List<NodeDefinition.PortDefinition> inputs = new ArrayList<>();
    private final List<NodeDefinition.PortDefinition> outputs = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();

    private NodeHelper(String namespace, String id, String name) {
        this.namespace = namespace;
        this.id = id;
        this.name = name;
    }

    public static NodeHelper setup(String namespace, String id, String name) {
        return new NodeHelper(namespace, id, name);
    }

    public NodeHelper category(String category) { this.category = category; return this; }

    public NodeHelper description(String description) { this.description = description; return this; }

    public NodeHelper color(int color) { this.color = color; return this; }

    public NodeHelper property(String key, Object value) { properties.put(key, value); return this; }

    public NodeHelper execIn() { return input("exec", "node.mgmc.port.exec_in", NodeDefinition.PortType.EXEC, 0xFFFFFFFF); }

    public NodeHelper execOut() { return output("exec", "node.mgmc.port.exec_out", NodeDefinition.PortType.EXEC, 0xFFFFFFFF); }

    public NodeHelper input(String id, String name, NodeDefinition.PortType type, int color) {
        return input(id, name, type, color, false, null);
    }

    public NodeHelper input(String id, String name, NodeDefinition.PortType type, int color, Object defaultValue) {
        return input(id, name, type, color, true, defaultValue);
    }

    public NodeHelper input(String id, String name, NodeDefinition.PortType type, int color, boolean hasInput,
                            Object defaultValue, String... options) {
        inputs.add(new NodeDefinition.PortDefinition(id, name, type, color, hasInput, defaultValue, options, null));
        return this;
    }

    public NodeHelper customInput(String id, String name, String customTypeId, int color, boolean hasInput, Object defaultValue) {
        inputs.add(new NodeDefinition.PortDefinition(id, name, NodeDefinition.PortType.OBJECT, color, hasInput,
                defaultValue, new String[0], customTypeId));
        return this;
    }

    public NodeHelper output(String id, String name, NodeDefinition.PortType type, int color) {
        outputs.add(new NodeDefinition.PortDefinition(id, name, type, color, false, null, new String[0], null));
        return this;
    }

    public NodeHelper customOutput(String id, String name, String customTypeId, int color) {
        outputs.add(new NodeDefinition.PortDefinition(id, name, NodeDefinition.PortType.OBJECT, color, false, null,
                new String[0], customTypeId));
        return this;
    }

    public NodeDefinition registerMetadataOnly() {
        NodeDefinition definition = new NodeDefinition(id.contains(":") ? id : namespace + ":" + id, name, category, description, color,
                List.copyOf(inputs), List.copyOf(outputs), java.util.Collections.unmodifiableMap(new LinkedHashMap<>(properties)), namespace);
        NodeRegistry.register(definition);
        return definition;
    }

    public NodeDefinition register(NodeLogicRegistry.NodeHandler handler) {
        NodeDefinition definition = registerMetadataOnly();
        NodeLogicRegistry.register(definition.id(), handler);
        return definition;
    }

    public NodeDefinition registerValue(ValueHandler handler) {
        return register(new NodeHandlerAdapter() {
            @Override
            public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                return handler.getValue(node, portId, ctx);
            }
        });
    }

    @FunctionalInterface
    public interface ValueHandler {
        Object getValue(JsonObject node, String portId, NodeContext ctx);
    }

    /** A node's logic with nothing done by default: execute runs nothing, getValue gives null. */
    public abstract static class NodeHandlerAdapter implements NodeLogicRegistry.NodeHandler {
        @Override
        public void execute(JsonObject node, NodeContext ctx) {
        }

        @Override
        public Object getValue(JsonObject node, String portId, NodeContext ctx) {
            return null;
        }
    }
}
