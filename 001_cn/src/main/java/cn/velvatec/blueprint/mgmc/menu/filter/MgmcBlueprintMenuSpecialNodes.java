/*
 * Holds fixed sets of node ids to hide. One set applies everywhere and is matched by local id. Two
 * per-area sets are handed to callers, and every other area gets an empty set.
 */
package cn.velvatec.blueprint.mgmc.menu.filter;

import cn.velvatec.blueprint.mgmc.menu.area.MgmcBlueprintMenuArea;

import java.util.Set;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

public final class MgmcBlueprintMenuSpecialNodes {

    private static final Set<String> GLOBAL_HIDDEN_NODE_IDS = Set.of(
            "on_state_tree_subgraph",
            "state_tree_subgraph",
            "state_tree_subgraph_exit"
    );

    /**
     * These entries mix namespaced and bare ids, so whether they match depends on how the caller
     * compares. MgmcBlueprintMenuProfile.isHiddenNodeId, for one, compares exact strings.
     */
    private static final Set<String> SPARK_ANIMATION_HIDDEN_NODE_IDS = Set.of(
            "sparkcore:graph_settings",
            "sparkcore:locomotion_facing_owner",
            "set_head_look_control"
    );

    private static final Set<String> STATE_TREE_EXECUTION_HIDDEN_NODE_IDS = Set.of(
            "sparkcore:head_look_control"
    );

    private MgmcBlueprintMenuSpecialNodes() {
    }

    /**
     * Matching happens after the namespace is stripped, so "x:state_tree_subgraph" is hidden as
     * well.
     */
    public static boolean isGloballyHidden(NodeDefinition node) {
        return GLOBAL_HIDDEN_NODE_IDS.contains(localNodeId(node));
    }

    public static Set<String> hiddenNodeIdsFor(MgmcBlueprintMenuArea area) {
        if (area == MgmcBlueprintMenuArea.SPARK_ANIMATION_BLUEPRINT) {
            return SPARK_ANIMATION_HIDDEN_NODE_IDS;
        }
        if (area == MgmcBlueprintMenuArea.STATE_TREE_EXECUTION_BLUEPRINT) {
            return STATE_TREE_EXECUTION_HIDDEN_NODE_IDS;
        }
        return Set.of();
    }

    /**
     * A null node becomes the empty string, which no global entry equals, so a null node is never
     * hidden.
     */
    private static String localNodeId(NodeDefinition node) {
        String id = node == null ? "" : node.id();
        int index = id.indexOf(':');
        return index < 0 ? id : id.substring(index + 1);
    }
}
