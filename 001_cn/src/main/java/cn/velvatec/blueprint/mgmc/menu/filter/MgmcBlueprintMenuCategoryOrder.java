/*
 * Orders blueprint menu categories, and the nodes inside one category, by fixed ranks that the
 * static initializer builds once. Categories compare first by their rank in ORDER and then
 * alphabetically. Unlisted categories all share rank 10000, so they come after every listed one,
 * in name order. Node lists first lose globally hidden nodes. Then, when the category has a table
 * in NODE_ORDER, nodes are sorted by their position in that table, and their prior order breaks
 * ties. Both static maps are written only during class initialization and are only read
 * afterwards.
 */
package cn.velvatec.blueprint.mgmc.menu.filter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

public final class MgmcBlueprintMenuCategoryOrder {

    /**
     * Maps a category key to its rank, where a lower rank sorts first. Sub-categories are ranked
     * by hundreds per top-level area (npc ones run 200–231), so a sub-category's rank is not
     * adjacent to its parent's rank.
     */
    private static final Map<String, Integer> ORDER = new HashMap<>();
    /**
     * Maps a category key to a table that gives each local node id (the text after any colon) its
     * position within that category.
     */
    private static final Map<String, Map<String, Integer>> NODE_ORDER = new HashMap<>();

    static {
        // Top-level categories take ranks 0–6, below every sub-category rank, so in a mixed list
        // they come before all sub-categories.
        add(0, "node_category.state_tree");
        add(1, "node_category.npc");
        add(2, "node_category.player");
        add(3, "node_category.world");
        add(4, "node_category.operation");
        add(5, "node_category.client");
        add(6, "node_category.animation");

        add(100, "node_category.state_tree.structure");
        add(101, "node_category.state_tree.operation");
        add(102, "node_category.state_tree.delay");

        add(600, "node_category.animation.basic");
        add(601, "node_category.animation.notify");
        add(602, "node_category.animation.hitbox_advanced");

        add(200, "node_category.npc.attribute");
        add(201, "node_category.npc.ai");
        add(202, "node_category.npc.appearance");
        add(203, "node_category.npc.action");
        add(210, "node_category.npc.attribute.basic");
        add(211, "node_category.npc.attribute.attack");
        add(212, "node_category.npc.attribute.faction");
        add(220, "node_category.npc.ai.target");
        add(221, "node_category.npc.ai.rotation");
        add(231, "node_category.npc.action.movement");
        add(300, "node_category.player.event");
        add(301, "node_category.player.action");
        add(302, "node_category.player.data");
        add(303, "node_category.player.camera");
        add(400, "node_category.world.event");
        add(401, "node_category.world.entity");
        add(402, "node_category.world.action");
        add(403, "node_category.world.data");
        add(404, "node_category.world.space");
        add(405, "node_category.world.block");
        add(406, "node_category.world.time_weather");
        add(407, "node_category.world.effect");
        add(500, "node_category.operation.data");
        add(501, "node_category.operation.math");
        add(502, "node_category.operation.logic");
        add(503, "node_category.operation.return_value");

        // Each node's place in the argument list becomes its rank in that category. A second call
        // for the same category would replace the first table, not merge with it.
        addNodeOrder("node_category.player.data",
                "add_player_gameplay_tag",
                "remove_player_gameplay_tag",
                "has_player_gameplay_tag"
        );
        addNodeOrder("node_category.state_tree.structure",
                "on_state_tree_script",
                "on_state_tree_condition",
                "on_state_tree_event",
                "get_custom_field",
                "get_custom_fields",
                "condition_pass",
                "blueprint_exit",
                "state_tree_task",
                "go_to_state",
                "send_state_tree_event",
                "get_state_variable",
                "set_state_variable",
                "get_state_tree_variable",
                "set_state_tree_variable",
                "get_state_tree_active_states"
        );
        addNodeOrder("node_category.state_tree.operation",
                "state_tree_counter",
                "state_tree_numeric_branch",
                "state_tree_to_string",
                "state_tree_add_number",
                "state_tree_greater_than",
                "state_tree_select_value"
        );
        addNodeOrder("node_category.operation.return_value",
                "state_tree_return_float",
                "state_tree_return_int",
                "state_tree_return_string",
                "state_tree_return_boolean"
        );
        addNodeOrder("node_category.state_tree.delay",
                "state_tree_wait_seconds",
                "reset_state_tree_timer",
                "wait_tick",
                "wait_s"
        );
        addNodeOrder("node_category.animation.notify",
                "wait_anim_notify",
                "is_anim_notify_event",
                "get_anim_notify_payload_value",
                "get_anim_notify_payload_string",
                "get_anim_notify_payload_float",
                "get_anim_notify_payload_int",
                "get_anim_notify_payload_boolean",
                "get_anim_notify_payload_entity"
        );
        addNodeOrder("node_category.animation.hitbox_advanced",
                "attack_hitbox_check",
                "defense_hitbox_check",
                "open_task_hitbox_window",
                "sample_task_hitbox_window",
                "task_hitbox_has_targets",
                "damage_task_hitbox_targets",
                "close_task_hitbox_window"
        );
        addNodeOrder("node_category.animation.basic",
                "ability_set_graph_parameters_batch",
                "play_animation",
                "set_animation_graph_parameter",
                "set_locomotion_facing_owner",
                "set_head_look_control",
                "start_blade_trail",
                "stop_blade_trail"
        );
        addNodeOrder("node_category.npc.attribute.basic",
                "get_npc_basic_data",
                "get_npc_name",
                "set_npc_name",
                "get_npc_current_health",
                "set_npc_current_health",
                "get_npc_max_health",
                "set_npc_max_health",
                "get_npc_movement_speed",
                "set_npc_movement_speed",
                "get_npc_vision_fov",
                "set_npc_vision_fov",
                "get_npc_vision_range",
                "set_npc_vision_range",
                "entity_state"
        );
        addNodeOrder("node_category.npc.attribute.attack",
                "get_entity_attack_damage",
                "get_npc_attack_damage",
                "set_npc_attack_damage",
                "get_npc_attack_range",
                "set_npc_attack_range",
                "get_npc_attack_interval",
                "set_npc_attack_interval"
        );
        addNodeOrder("node_category.npc.attribute.faction",
                "get_entity_faction",
                "set_entity_faction",
                "faction_relation",
                "set_faction_hostile",
                "define_faction"
        );
        addNodeOrder("node_category.npc.ai.target",
                "combat_get_current_target",
                "query_target_distance",
                "combat_set_target",
                "combat_clear_target"
        );
        addNodeOrder("node_category.npc.ai.rotation",
                "look_at_angle",
                "look_at_target",
                "start_continuous_look_target",
                "start_continuous_look_position",
                "start_continuous_look_block",
                "stop_continuous_look",
                "entity_can_see",
                "entity_target_side"
        );
        addNodeOrder("node_category.npc.action",
                "apply_direct_damage"
        );
        addNodeOrder("node_category.npc.action.movement",
                "move_toward_target",
                "stop_movement"
        );
        addNodeOrder("node_category.player.action",
                "current_player_jump",
                "disable_vanilla_player_jump",
                "disable_vanilla_player_left_click"
        );
    }

    private MgmcBlueprintMenuCategoryOrder() {
    }

    /**
     * Sorts a new list and leaves the argument untouched, so unmodifiable input also works here.
     */
    public static List<String> sortedCopy(List<String> categories) {
        List<String> copy = new ArrayList<>(categories);
        copy.sort(comparator());
        return copy;
    }

    /**
     * Sorts the caller's list itself. An unmodifiable list is silently left in its original order.
     */
    public static void sortInPlace(List<String> categories) {
        try {
            categories.sort(comparator());
        } catch (UnsupportedOperationException ignored) {
        }
    }

    /**
     * Works on a copy, so neither the hidden-node removal nor the sort changes the caller's list.
     */
    public static List<NodeDefinition> sortedNodesCopy(String category, List<NodeDefinition> nodes) {
        List<NodeDefinition> copy = new ArrayList<>(nodes);
        sortNodesInPlace(category, copy);
        return copy;
    }

    public static void sortNodesInPlace(String category, List<NodeDefinition> nodes) {
        try {
            // On an unmodifiable list the hidden nodes stay, and the later sort fails silently
            // too, so the list comes back unchanged.
            nodes.removeIf(MgmcBlueprintMenuCategoryOrder::isHiddenNode);
        } catch (UnsupportedOperationException ignored) {
        }
        Map<String, Integer> order = NODE_ORDER.get(category);
        // A category with no table, including a null category, keeps the incoming order once
        // hidden nodes are removed.
        if (order == null || order.isEmpty()) {
            return;
        }
        // Records each node's starting position to break ties. Equal nodes share one map entry and
        // take the last index they occupy. Example for player.action with [X,
        // disable_vanilla_player_jump, current_player_jump]: the ranks are 10000, 1 and 0, so the
        // result is current_player_jump, disable_vanilla_player_jump, X.
        Map<NodeDefinition, Integer> originalIndex = new HashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            originalIndex.put(nodes.get(i), i);
        }
        try {
            // Nodes missing from the table get 10000, so they sort after all listed nodes and keep
            // their relative order through the index tiebreak.
            nodes.sort(Comparator
                    .<NodeDefinition>comparingInt(node -> nodeOrder(order, node))
                    .thenComparingInt(node -> originalIndex.getOrDefault(node, 0)));
        } catch (UnsupportedOperationException ignored) {
        }
    }

    /**
     * Example: "node_category.world" (rank 3) sorts before "node_category.npc.ai" (rank 201). Two
     * unlisted categories fall back to String.compareTo.
     */
    private static Comparator<String> comparator() {
        return Comparator.comparingInt(MgmcBlueprintMenuCategoryOrder::order).thenComparing(String::compareTo);
    }

    /**
     * 10000 is above every listed rank, which keeps unknown categories at the end.
     */
    private static int order(String category) {
        return ORDER.getOrDefault(category, 10000);
    }

    private static void add(int order, String category) {
        ORDER.put(category, order);
    }

    private static void addNodeOrder(String category, String... nodeIds) {
        Map<String, Integer> order = new HashMap<>();
        for (int i = 0; i < nodeIds.length; i++) {
            order.put(nodeIds[i], i);
        }
        NODE_ORDER.put(category, order);
    }

    /**
     * Applies the same test that sortNodesInPlace uses for filtering, and it matches only the
     * local part of the id.
     */
    public static boolean isHiddenNode(NodeDefinition node) {
        return MgmcBlueprintMenuSpecialNodes.isGloballyHidden(node);
    }

    /**
     * Ranks are looked up by local id, so "mod:wait_tick" and "wait_tick" get the same position.
     */
    private static int nodeOrder(Map<String, Integer> order, NodeDefinition node) {
        return order.getOrDefault(localId(node.id()), 10000);
    }

    /**
     * Drops everything up to and including the first colon. A null id stays null, and getOrDefault
     * then gives it rank 10000.
     */
    private static String localId(String id) {
        int index = id == null ? -1 : id.indexOf(':');
        return index < 0 ? id : id.substring(index + 1);
    }
}
