/*
 * Holds one menu area's visibility rules: whether spark and non-spark nodes are allowed, which
 * category prefixes are permitted or blocked, and which node ids are hidden. Set.copyOf takes a
 * snapshot of the three sets when the profile is built, so later edits to the caller's sets have
 * no effect. Set.copyOf also throws on a null set or a null element.
 */
package cn.velvatec.blueprint.mgmc.menu.filter;

import cn.velvatec.blueprint.mgmc.menu.area.MgmcBlueprintMenuArea;

import java.util.Set;

public final class MgmcBlueprintMenuProfile {

    private static final String ROOT_CATEGORY = "node_category";

    private final MgmcBlueprintMenuArea area;
    private final boolean allowSparkNodes;
    private final boolean allowNonSparkNodes;
    private final Set<String> allowedCategoryPrefixes;
    private final Set<String> blockedCategoryPrefixes;
    private final Set<String> hiddenNodeIds;

    public MgmcBlueprintMenuProfile(
            MgmcBlueprintMenuArea area,
            boolean allowSparkNodes,
            boolean allowNonSparkNodes,
            Set<String> allowedCategoryPrefixes,
            Set<String> blockedCategoryPrefixes,
            Set<String> hiddenNodeIds
    ) {
        this.area = area;
        this.allowSparkNodes = allowSparkNodes;
        this.allowNonSparkNodes = allowNonSparkNodes;
        this.allowedCategoryPrefixes = Set.copyOf(allowedCategoryPrefixes);
        this.blockedCategoryPrefixes = Set.copyOf(blockedCategoryPrefixes);
        this.hiddenNodeIds = Set.copyOf(hiddenNodeIds);
    }

    public MgmcBlueprintMenuArea area() {
        return area;
    }

    public boolean allowsSparkNodes() {
        return allowSparkNodes;
    }

    public boolean allowsNonSparkNodes() {
        return allowNonSparkNodes;
    }

    /**
     * Checks run in this order: null or blank is rejected, the root "node_category" is always
     * accepted, a non-empty allow-list must match a prefix, and no blocked prefix may match.
     * Example: with allowed {"node_category.npc"} and blocked {"node_category.npc.ai"},
     * "node_category.npc.action" passes but "node_category.npc.ai.target" fails. Matching is a
     * plain startsWith, so "node_category.npc" also matches "node_category.npcx".
     */
    public boolean isCategoryAllowed(String category) {
        if (category == null || category.isBlank()) {
            return false;
        }
        if (ROOT_CATEGORY.equals(category)) {
            return true;
        }
        if (!allowedCategoryPrefixes.isEmpty() && allowedCategoryPrefixes.stream().noneMatch(category::startsWith)) {
            return false;
        }
        return blockedCategoryPrefixes.stream().noneMatch(category::startsWith);
    }

    /**
     * Needs an exact string match; unlike the ordering code, it strips no namespace.
     */
    public boolean isHiddenNodeId(String nodeId) {
        return nodeId != null && hiddenNodeIds.contains(nodeId);
    }
}
