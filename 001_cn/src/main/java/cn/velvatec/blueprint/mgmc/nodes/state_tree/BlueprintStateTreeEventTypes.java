/*
 * Holds the fixed event type ids that State Tree Blueprint events are keyed by. Each id is built
 * once at class load by prefixing a short name with the shared namespace.
 */
package cn.velvatec.blueprint.mgmc.nodes.state_tree;

/**
 * Event type ids for State Tree Blueprint events, namespaced under {@code dbe_npc:}.
 */
public final class BlueprintStateTreeEventTypes {

    public static final String ON_STATE_TREE_SCRIPT = nodeId("on_state_tree_script");
    public static final String ON_STATE_TREE_CONDITION = nodeId("on_state_tree_condition");
    public static final String ON_STATE_TREE_EVENT = nodeId("on_state_tree_event");
    public static final String ON_STATE_TREE_SUBGRAPH = nodeId("on_state_tree_subgraph");

    private BlueprintStateTreeEventTypes() {
    }

    private static String nodeId(String id) {
        return "dbe_npc:" + id;
    }
}
