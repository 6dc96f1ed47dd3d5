/*
 * Decides which nodes and categories the blueprint node menu shows for a blueprint. A blueprint
 * name is resolved to an area, and the area is mapped to a fixed profile. The profile's flags,
 * category sets and hidden ids are then applied to each node definition. hasVisibleContent walks a
 * category and its subcategories to see whether any node would pass. Spark animation nodes are
 * recognised by a property marker or a "sparkcore:" implementation id, and two head-look-control
 * nodes are each tied to a single area.
 */
package cn.velvatec.blueprint.mgmc.menu.filter;

import cn.velvatec.blueprint.mgmc.menu.area.MgmcBlueprintMenuArea;
import cn.velvatec.blueprint.mgmc.menu.area.MgmcBlueprintMenuAreaResolver;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ltd.opens.mg.mc.client.gui.blueprint.manager.BlueprintCategoryManager;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

public final class MgmcBlueprintMenuCandidateFilter {
    private static final String SPARK_CATEGORY_PREFIX = "node_category.sparkcore";
    private static final String SPARK_HEAD_LOOK_CONTROL = "sparkcore:head_look_control";
    private static final String STATE_TREE_HEAD_LOOK_CONTROL = "set_head_look_control";
    /**
     * Built once when the class loads. The two booleans and two category sets differ by area, and
     * each area's hidden node ids come from MgmcBlueprintMenuSpecialNodes.
     */
    private static final Map<MgmcBlueprintMenuArea, MgmcBlueprintMenuProfile> PROFILES = Map.of(
            MgmcBlueprintMenuArea.STATE_TREE_BLUEPRINT,
            new MgmcBlueprintMenuProfile(MgmcBlueprintMenuArea.STATE_TREE_BLUEPRINT, false, false,
                    Set.of(), Set.of(), MgmcBlueprintMenuSpecialNodes.hiddenNodeIdsFor(
                    MgmcBlueprintMenuArea.STATE_TREE_BLUEPRINT)),
            MgmcBlueprintMenuArea.STATE_TREE_EXECUTION_BLUEPRINT,
            new MgmcBlueprintMenuProfile(MgmcBlueprintMenuArea.STATE_TREE_EXECUTION_BLUEPRINT, false, true,
                    Set.of(), Set.of("node_category.sparkcore"),
                    MgmcBlueprintMenuSpecialNodes.hiddenNodeIdsFor(
                            MgmcBlueprintMenuArea.STATE_TREE_EXECUTION_BLUEPRINT)),
            MgmcBlueprintMenuArea.ANIMATION_STATE_MACHINE_BLUEPRINT,
            new MgmcBlueprintMenuProfile(MgmcBlueprintMenuArea.ANIMATION_STATE_MACHINE_BLUEPRINT, false, false,
                    Set.of(), Set.of(),
                    MgmcBlueprintMenuSpecialNodes.hiddenNodeIdsFor(
                            MgmcBlueprintMenuArea.ANIMATION_STATE_MACHINE_BLUEPRINT)),
            MgmcBlueprintMenuArea.SPARK_ANIMATION_BLUEPRINT,
            new MgmcBlueprintMenuProfile(MgmcBlueprintMenuArea.SPARK_ANIMATION_BLUEPRINT, true, false,
                    Set.of("node_category.sparkcore"), Set.of(),
                    MgmcBlueprintMenuSpecialNodes.hiddenNodeIdsFor(
                            MgmcBlueprintMenuArea.SPARK_ANIMATION_BLUEPRINT)),
            MgmcBlueprintMenuArea.GENERIC,
            new MgmcBlueprintMenuProfile(MgmcBlueprintMenuArea.GENERIC, false, true,
                    Set.of(), Set.of("node_category.sparkcore"),
                    MgmcBlueprintMenuSpecialNodes.hiddenNodeIdsFor(MgmcBlueprintMenuArea.GENERIC)));

    private MgmcBlueprintMenuCandidateFilter() {
    }

    public static MgmcBlueprintMenuArea areaFor(String blueprintName) {
        return MgmcBlueprintMenuAreaResolver.resolve(blueprintName);
    }

    public static MgmcBlueprintMenuProfile profileFor(String blueprintName) {
        return profile(areaFor(blueprintName));
    }

    public static MgmcBlueprintMenuProfile profile(MgmcBlueprintMenuArea area) {
        // An area without an entry falls back to the GENERIC profile. All five constants currently
        // have entries.
        return PROFILES.getOrDefault(area, PROFILES.get(MgmcBlueprintMenuArea.GENERIC));
    }

    public static boolean isNodeVisible(String blueprintName, NodeDefinition node) {
        return isNodeVisible(profileFor(blueprintName), node);
    }

    /**
     * Checks run in order. A null or globally hidden node is rejected first. The two
     * head-look-control nodes are then decided by area alone, skipping the spark flags and hidden
     * ids. Next come the spark and non-spark flags, and last the profile's hidden id list. For
     * example, a node whose spark_impl_id is "sparkcore:head_look_control" shows only in
     * SPARK_ANIMATION_BLUEPRINT.
     */
    public static boolean isNodeVisible(MgmcBlueprintMenuProfile profile, NodeDefinition node) {
        if (node == null) {
            return false;
        }
        if (MgmcBlueprintMenuSpecialNodes.isGloballyHidden(node)) {
            return false;
        }
        if (isSparkHeadLookControl(node)) {
            return profile.area() == MgmcBlueprintMenuArea.SPARK_ANIMATION_BLUEPRINT;
        }
        if (isStateTreeHeadLookControl(node)) {
            return profile.area() == MgmcBlueprintMenuArea.STATE_TREE_EXECUTION_BLUEPRINT;
        }
        boolean sparkNode = isSparkAnimationNode(node);
        if (sparkNode && !profile.allowsSparkNodes()) {
            return false;
        }
        if (!sparkNode && !profile.allowsNonSparkNodes()) {
            return false;
        }
        // Hidden ids are compared against the local id: the spark implementation id for spark
        // nodes, otherwise the text after the first colon.
        return !profile.isHiddenNodeId(nodeId(node));
    }

    public static boolean hasVisibleContent(String blueprintName, String category) {
        return hasVisibleContent(profileFor(blueprintName), category, new HashSet<>());
    }

    private static boolean hasVisibleContent(MgmcBlueprintMenuProfile profile, String category,
                                             Set<String> visited) {
        // A category the profile disallows ends its whole branch, children included. visited stops
        // a category reached twice, for example through a cycle of subcategories, from being
        // walked again.
        if (!profile.isCategoryAllowed(category) || !visited.add(category)) {
            return false;
        }
        BlueprintCategoryManager.CategoryData data = BlueprintCategoryManager.getCategoryData(category);
        for (NodeDefinition node : BlueprintCategoryManager.getNodesInCategory(category)) {
            // A node counts only if it passes the profile checks and is not also hidden by
            // MgmcBlueprintMenuCategoryOrder.
            if (isNodeVisible(profile, node) && !MgmcBlueprintMenuCategoryOrder.isHiddenNode(node)) {
                return true;
            }
        }
        for (String childCategory : data.subCategories) {
            if (hasVisibleContent(profile, childCategory, visited)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The marker must be Boolean.TRUE itself. Otherwise the node is treated as spark when its
     * implementation id starts with "sparkcore:"; for example, id "mod:sparkcore:blend" yields
     * "sparkcore:blend".
     */
    private static boolean isSparkAnimationNode(NodeDefinition node) {
        Object marker = node.properties().get("spark_animation_graph_node");
        if (Boolean.TRUE.equals(marker)) {
            return true;
        }
        String implId = sparkImplId(node);
        return implId.startsWith("sparkcore:");
    }

    /**
     * For non-spark nodes, "mgmc:set_head_look_control" becomes "set_head_look_control". An id
     * without a colon is returned as is, and a null id returns null.
     */
    private static String nodeId(NodeDefinition node) {
        if (isSparkAnimationNode(node)) {
            return sparkImplId(node);
        }
        String id = node.id();
        int index = id == null ? -1 : id.indexOf(':');
        return index < 0 ? id : id.substring(index + 1);
    }

    private static boolean isSparkHeadLookControl(NodeDefinition node) {
        String implId = sparkImplId(node);
        return SPARK_HEAD_LOOK_CONTROL.equals(implId);
    }

    private static boolean isStateTreeHeadLookControl(NodeDefinition node) {
        String localId = localNodeId(node.id());
        return STATE_TREE_HEAD_LOOK_CONTROL.equals(localId);
    }

    /**
     * A non-blank spark_impl_id property wins and is trimmed. Otherwise the result is the id from
     * its first "sparkcore:" onward, or the whole id when that prefix is absent, and "" when the
     * id is null.
     */
    private static String sparkImplId(NodeDefinition node) {
        Object property = node.properties().get("spark_impl_id");
        if (property instanceof String text && !text.isBlank()) {
            return text.trim();
        }
        String id = node.id();
        if (id == null) {
            return "";
        }
        int index = id.indexOf("sparkcore:");
        return index >= 0 ? id.substring(index) : id;
    }

    /**
     * Same colon rule as nodeId. A null id gives null, which never equals
     * STATE_TREE_HEAD_LOOK_CONTROL.
     */
    private static String localNodeId(String id) {
        int index = id == null ? -1 : id.indexOf(':');
        return index < 0 ? id : id.substring(index + 1);
    }
}
