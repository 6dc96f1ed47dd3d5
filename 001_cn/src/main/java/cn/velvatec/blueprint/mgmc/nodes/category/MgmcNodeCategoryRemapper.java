/*
 * Moves already-registered MGMC blueprint nodes into new editor categories by rewriting entries in
 * the private registry map of NodeRegistry, which it reaches through reflection. For each
 * definition, a per-node rule keyed by the id without its namespace is checked first, then a rule
 * keyed by the old category. A definition whose category changes is rebuilt with the new category,
 * a colour picked for that category, and, for the print_chat node only, a retyped message input.
 * The registry must already hold the nodes when apply runs, because only entries present at that
 * moment are changed.
 */
package cn.velvatec.blueprint.mgmc.nodes.category;

import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeRegistry;

public final class MgmcNodeCategoryRemapper {
    private static final String PRINT_CHAT = "print_chat";
    private static final String MESSAGE = "message";

    /**
     * Keys are matched as whole strings, not as prefixes: "node_category.mgmc.logic" matches only
     * itself, so sub-categories such as logic.math need their own entries. Several old categories
     * can share one target, for example action.player and action.inventory both become
     * player.action. Map.ofEntries builds an immutable map and rejects duplicate keys when the
     * class loads.
     */
    private static final Map<String, String> CATEGORY_REMAP = Map.ofEntries(
            Map.entry("node_category.mgmc.events.player", "node_category.player.event"),
            Map.entry("node_category.mgmc.events.entity", "node_category.world.entity"),
            Map.entry("node_category.mgmc.events.world", "node_category.world.event"),
            Map.entry("node_category.mgmc.events.blueprint", "node_category.state_tree.structure"),

            Map.entry("node_category.mgmc.action.player", "node_category.player.action"),
            Map.entry("node_category.mgmc.action.inventory", "node_category.player.action"),
            Map.entry("node_category.mgmc.data.inventory", "node_category.player.data"),
            Map.entry("node_category.mgmc.action.entity", "node_category.world.entity"),
            Map.entry("node_category.mgmc.action.world", "node_category.world.action"),

            Map.entry("node_category.mgmc.variable.entity", "node_category.world.entity"),
            Map.entry("node_category.mgmc.variable.world", "node_category.world.data"),
            Map.entry("node_category.mgmc.logic.vector", "node_category.world.space"),

            Map.entry("node_category.mgmc.logic.trig", "node_category.operation.math"),
            Map.entry("node_category.mgmc.logic.math", "node_category.operation.math"),
            Map.entry("node_category.mgmc.logic.comparison", "node_category.operation.logic"),
            Map.entry("node_category.mgmc.logic.boolean", "node_category.operation.logic"),
            Map.entry("node_category.mgmc.logic.control", "node_category.operation.logic"),
            Map.entry("node_category.mgmc.logic", "node_category.operation.logic"),

            Map.entry("node_category.mgmc.variable", "node_category.operation.data"),
            Map.entry("node_category.mgmc.variable.string", "node_category.operation.data"),
            Map.entry("node_category.mgmc.variable.float", "node_category.operation.data"),
            Map.entry("node_category.mgmc.variable.boolean", "node_category.operation.data"),
            Map.entry("node_category.mgmc.variable.list", "node_category.operation.data"),
            Map.entry("node_category.mgmc.data", "node_category.operation.data"),
            Map.entry("node_category.mgmc.special", "node_category.operation.data"),

            Map.entry("node_category.mgmc_client.hud", "node_category.client"),
            Map.entry("node_category.mgmc_client.system", "node_category.client")
    );

    /**
     * Keyed by the node id with its namespace removed, so the same local id in any namespace
     * matches. These rules win over CATEGORY_REMAP: a "set_block" node in mgmc.action.world goes
     * to world.block, not world.action.
     */
    private static final Map<String, String> NODE_REMAP = Map.ofEntries(
            Map.entry("get_block", "node_category.world.block"),
            Map.entry("set_block", "node_category.world.block"),
            Map.entry("break_block", "node_category.world.block"),
            Map.entry("fill_area", "node_category.world.block"),

            Map.entry("play_effect", "node_category.world.effect"),
            Map.entry("explosion", "node_category.world.effect"),
            Map.entry("play_sound", "node_category.world.effect"),

            Map.entry("get_time", "node_category.world.time_weather"),
            Map.entry("set_time", "node_category.world.time_weather"),
            Map.entry("get_weather", "node_category.world.time_weather"),
            Map.entry("set_weather", "node_category.world.time_weather"),

            Map.entry("raycast", "node_category.world.space"),
            Map.entry("break_xyz", "node_category.world.space"),
            Map.entry("make_xyz", "node_category.world.space"),
            Map.entry("get_look_vector", "node_category.world.space"),
            Map.entry("get_eye_position", "node_category.world.space"),

            Map.entry("self", "node_category.operation.data"),
            Map.entry("marker", "node_category.state_tree.structure"),
            Map.entry("wait_tick", "node_category.state_tree.delay"),
            Map.entry("wait_s", "node_category.state_tree.delay")
    );

    private MgmcNodeCategoryRemapper() {
    }

    /**
     * Reflection failures are wrapped in an unchecked IllegalStateException, so callers need no
     * checked-exception handling but a missing or renamed field stops startup.
     */
    public static void apply() {
        try {
            ConcurrentMap<String, NodeDefinition> registry = registry();
            // The loop walks a snapshot of the values, so the put calls below cannot change the
            // sequence being walked, and each definition present at the start is visited once.
            for (NodeDefinition definition : new ArrayList<NodeDefinition>(registry.values())) {
                String category = categoryFor(definition);
                // A null rule means the definition is left alone. Skipping definitions already in
                // their target category also means a second call to apply rebuilds nothing,
                // because the old category keys no longer match.
                if (category != null && !category.equals(definition.category())) {
                    // The rebuilt definition is stored under the source id; outputs, properties,
                    // name, description and registeredBy are carried over unchanged.
                    registry.put(definition.id(), remapped(definition, category));
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to remap MGMC node categories.", exception);
        }
    }

    /**
     * Returns null when neither map has a rule, which apply treats as "leave as is".
     */
    private static String categoryFor(NodeDefinition definition) {
        String nodeCategory = NODE_REMAP.get(localId(definition.id()));
        if (nodeCategory != null) {
            return nodeCategory;
        }
        return CATEGORY_REMAP.get(definition.category());
    }

    /**
     * Only the category, colour and inputs can differ from the source; every other field is passed
     * through.
     */
    private static NodeDefinition remapped(NodeDefinition source, String category) {
        return new NodeDefinition(
                source.id(),
                source.name(),
                category,
                source.description(),
                colorFor(category, source.color()),
                inputsFor(source),
                source.outputs(),
                source.properties(),
                source.registeredBy()
        );
    }

    /**
     * Because this runs only from remapped, print_chat gets its retyped input only when its
     * category actually changes. Other nodes keep their original inputs list object.
     */
    private static List<NodeDefinition.PortDefinition> inputsFor(NodeDefinition source) {
        if (!PRINT_CHAT.equals(localId(source.id()))) {
            return source.inputs();
        }
        List<NodeDefinition.PortDefinition> inputs = new ArrayList<NodeDefinition.PortDefinition>(source.inputs().size());
        for (NodeDefinition.PortDefinition input : source.inputs()) {
            inputs.add(printChatInput(input));
        }
        // The copy keeps the port order and is unmodifiable.
        return List.copyOf(inputs);
    }

    /**
     * Only the port with id "message" is replaced, its type widened to ANY so any value can be
     * wired into it, with a fixed colour literal. Other ports are returned as the same object.
     */
    private static NodeDefinition.PortDefinition printChatInput(NodeDefinition.PortDefinition input) {
        if (!MESSAGE.equals(input.id())) {
            return input;
        }
        return new NodeDefinition.PortDefinition(
                input.id(),
                input.displayName(),
                NodeDefinition.PortType.ANY,
                0xFFAAAAAA,
                input.hasInput(),
                input.defaultValue(),
                input.options(),
                input.customTypeId()
        );
    }

    /**
     * A target category with no case keeps the source colour. For example,
     * "node_category.state_tree.structure" gets no new colour, and state_tree.operation shares the
     * OPERATION_MATH colour.
     */
    private static int colorFor(String category, int fallback) {
        return switch (category) {
            case "node_category.world" -> DbeNodeColors.WORLD_BASE;
            case "node_category.world.event" -> DbeNodeColors.WORLD_EVENT;
            case "node_category.world.entity" -> DbeNodeColors.WORLD_ENTITY;
            case "node_category.world.action" -> DbeNodeColors.WORLD_ACTION;
            case "node_category.world.data" -> DbeNodeColors.WORLD_DATA;
            case "node_category.world.space" -> DbeNodeColors.WORLD_SPACE;
            case "node_category.world.block" -> DbeNodeColors.WORLD_BLOCK;
            case "node_category.world.time_weather" -> DbeNodeColors.WORLD_TIME_WEATHER;
            case "node_category.world.effect" -> DbeNodeColors.WORLD_EFFECT;
            case "node_category.state_tree.delay" -> DbeNodeColors.STATE_TREE_DELAY;
            case "node_category.state_tree.operation" -> DbeNodeColors.OPERATION_MATH;
            case "node_category.player.action" -> DbeNodeColors.PLAYER_ACTION;
            case "node_category.player.data" -> DbeNodeColors.PLAYER_DATA;
            case "node_category.operation.data" -> DbeNodeColors.OPERATION_DATA;
            case "node_category.operation.math" -> DbeNodeColors.OPERATION_MATH;
            case "node_category.operation.logic" -> DbeNodeColors.OPERATION_LOGIC;
            case "node_category.client" -> DbeNodeColors.CLIENT;
            default -> fallback;
        };
    }

    /**
     * Removes everything up to and including the first colon: "mgmc:get_block" gives "get_block",
     * and an id without a colon is returned as it is.
     */
    private static String localId(String id) {
        int index = id == null ? -1 : id.indexOf(':');
        return index < 0 ? id : id.substring(index + 1);
    }

    @SuppressWarnings("unchecked")
    private static ConcurrentMap<String, NodeDefinition> registry() throws ReflectiveOperationException {
        Field field = NodeRegistry.class.getDeclaredField("REGISTRY");
        field.setAccessible(true);
        return (ConcurrentMap<String, NodeDefinition>) field.get(null);
    }
}
