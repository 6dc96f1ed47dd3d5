/*
 * Picks the menu area for a blueprint name by checking open editor sessions in a fixed order.
 * Animation graph sessions are checked first, then state-tree sessions, and anything else falls
 * back to GENERIC.
 */
package cn.velvatec.blueprint.mgmc.menu.area;

import cn.velvatec.blueprint.client.MgmcBlueprintEditorEntry;
import cn.velvatec.blueprint.client.MgmcBlueprintEditorSession;
import cn.velvatec.blueprint.client.SparkAnimationGraphBlueprintEditorSession;
import cn.velvatec.blueprint.client.state_tree.bridge.StateTreeSubGraphEditorSession;

public final class MgmcBlueprintMenuAreaResolver {
    private MgmcBlueprintMenuAreaResolver() {
    }

    /**
     * Only GENERIC, SPARK_ANIMATION_BLUEPRINT or STATE_TREE_EXECUTION_BLUEPRINT can come back. A
     * null or blank name gives GENERIC without consulting any session.
     */
    public static MgmcBlueprintMenuArea resolve(String blueprintName) {
        if (blueprintName == null || blueprintName.isBlank()) {
            return MgmcBlueprintMenuArea.GENERIC;
        }
        // Order matters: a name that also belongs to a state-tree session still resolves to the
        // animation area if either spark check matches first.
        if (SparkAnimationGraphBlueprintEditorSession.get(blueprintName) != null) {
            return MgmcBlueprintMenuArea.SPARK_ANIMATION_BLUEPRINT;
        }
        MgmcBlueprintEditorEntry entry = MgmcBlueprintEditorSession.get(blueprintName);
        // Covers generic editor entries whose metadata marks the asset as "spark_animation_graph".
        if (entry != null && "spark_animation_graph".equals(entry.getMetadata().get("asset_kind"))) {
            return MgmcBlueprintMenuArea.SPARK_ANIMATION_BLUEPRINT;
        }
        if (StateTreeSubGraphEditorSession.isStateTreeSession(blueprintName)) {
            return MgmcBlueprintMenuArea.STATE_TREE_EXECUTION_BLUEPRINT;
        }
        return MgmcBlueprintMenuArea.GENERIC;
    }
}
