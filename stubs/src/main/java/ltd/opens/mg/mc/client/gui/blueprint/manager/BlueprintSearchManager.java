// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.blueprint.manager.BlueprintSearchManager: the node
// menu's search over the registered node definitions (id, name or category containing every typed word).
package ltd.opens.mg.mc.client.gui.blueprint.manager;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class BlueprintSearchManager {
    private BlueprintSearchManager() {
    }

    public static List<SearchResult> performSearch(String query) {
        List<SearchResult> results = new ArrayList<>();
        String[] words = query == null ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (NodeDefinition definition : NodeRegistry.getAll()) {
            String text = (definition.id() + " " + definition.name() + " " + definition.category()).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                results.add(new SearchResult(definition));
            }
        }
        return results;
    }

    /** Only the nodes with a port on the searched side that takes the filtered type (ANY takes every type). */
    public static List<SearchResult> performSearch(String query, NodeDefinition.PortType filterType,
                                                   String filterCustomTypeId, boolean lookingForInput) {
        List<SearchResult> results = new ArrayList<>();
        for (SearchResult result : performSearch(query)) {
            List<NodeDefinition.PortDefinition> ports = lookingForInput ? result.node.inputs() : result.node.outputs();
            for (NodeDefinition.PortDefinition port : ports) {
                boolean custom = filterCustomTypeId != null && filterCustomTypeId.equals(port.customTypeId());
                if (custom || filterType == null || port.type() == filterType || port.type() == NodeDefinition.PortType.ANY) {
                    results.add(result);
                    break;
                }
            }
        }
        return results;
    }

    public static class SearchResult {
        public final NodeDefinition node;

        public SearchResult(NodeDefinition node) {
            this.node = node;
        }

        public boolean isNode() {
            return node != null;
        }
    }
}
