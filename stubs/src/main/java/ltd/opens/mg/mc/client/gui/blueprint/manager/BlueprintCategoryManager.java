// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.blueprint.manager.BlueprintCategoryManager: the node
// menu's category tree, built from the categories of the node definitions in NodeRegistry. A category path is
// dot-separated ("node_category.npc.ai" sits under "node_category.npc").
package ltd.opens.mg.mc.client.gui.blueprint.manager;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class BlueprintCategoryManager {
    private BlueprintCategoryManager() {
    }

    /** The direct sub-categories of a category: every registered category path one level below it. */
    public static CategoryData getCategoryData(String category) {
        Set<String> children = new LinkedHashSet<>();
        String prefix = category + ".";
        for (NodeDefinition definition : NodeRegistry.getAll()) {
            String path = definition.category();
            if (path != null && path.startsWith(prefix)) {
                int next = path.indexOf('.', prefix.length());
                children.add(next < 0 ? path : path.substring(0, next));
            }
        }
        return new CategoryData(category, new ArrayList<>(children));
    }

    public static List<NodeDefinition> getNodesInCategory(String category) {
        List<NodeDefinition> nodes = new ArrayList<>();
        for (NodeDefinition definition : NodeRegistry.getAll()) {
            if (category.equals(definition.category())) {
                nodes.add(definition);
            }
        }
        return nodes;
    }

    public static class CategoryData {
        public final String path;
        public final List<String> subCategories;

        public CategoryData(String path, List<String> subCategories) {
            this.path = path;
            this.subCategories = subCategories;
        }
    }
}
