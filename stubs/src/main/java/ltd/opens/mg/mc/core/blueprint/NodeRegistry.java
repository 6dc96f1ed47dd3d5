// Stand-in for the blueprint mod's ltd.opens.mg.mc.core.blueprint.NodeRegistry: keeps the node definitions
// registered, by id (the map is the private static field REGISTRY, which callers reach by reflection).
package ltd.opens.mg.mc.core.blueprint;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class NodeRegistry {
    private static final ConcurrentMap<String, NodeDefinition> REGISTRY = new ConcurrentHashMap<>();

    private NodeRegistry() {
    }

    public static void register(NodeDefinition definition) {
        REGISTRY.put(definition.id(), definition);
    }

    public static NodeDefinition get(String id) {
        return id == null ? null : REGISTRY.get(id);
    }

    public static Collection<NodeDefinition> getAll() {
        return REGISTRY.values();
    }
}
