/*
 * Registers two value-only Blueprint nodes that read named entries out of a hitbox custom-field
 * map, and exposes the same lookups as static helpers. Each node evaluates its fields input on
 * every port request and dispatches on the requested port id. One node returns a single value or a
 * presence flag, the other a selected sub-map or an all-found flag. Every lookup first copies the
 * input into a fresh ordered map through the hitbox field conversion, so an input that is not a
 * Map behaves as empty.
 */
package cn.velvatec.blueprint.mgmc.nodes.state_tree;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.tallenia.spark_core.gas.HitboxCustomFields;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

/**
 * Hitbox custom-field lookup helpers for State Tree Blueprint graphs.
 */
public final class BlueprintStateTreeFieldNodes {

    /**
     * Guards registration so only the first register() call adds the nodes, even when calls run
     * concurrently.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private static final String CATEGORY = "node_category.state_tree.structure";
    private static final String FIELDS = "fields";
    private static final String NAMES = "names";
    private static final String VALUES = "values";
    private static final String HAS_VALUE = "has_value";
    private static final String ALL_FOUND = "all_found";

    private BlueprintStateTreeFieldNodes() {
    }

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }

        registerGetField();
        registerGetFields();
    }

    private static void registerGetField() {
        NodeHelper.setup("dbe_npc", "get_custom_field", "node.npc.get_custom_field.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .input(FIELDS, "node.npc.port.custom_fields", NodeDefinition.PortType.ANY, -5592406)
                .input("name", "node.mgmc.port.name", NodeDefinition.PortType.STRING, -13312, "")
                .output("value", "node.mgmc.port.value", NodeDefinition.PortType.ANY, -5592406)
                .output(HAS_VALUE, "node.npc.port.has_value", NodeDefinition.PortType.BOOLEAN, -7208703)
                .registerValue(BlueprintStateTreeFieldNodes::singleValue);
    }

    private static void registerGetFields() {
        NodeHelper.setup("dbe_npc", "get_custom_fields", "node.npc.get_custom_fields.name")
                .category(CATEGORY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .input(FIELDS, "node.npc.port.custom_fields", NodeDefinition.PortType.ANY, -5592406)
                .input(NAMES, "node.npc.port.field_names", NodeDefinition.PortType.STRING, -13312, "")
                .output(VALUES, "node.npc.port.field_values", NodeDefinition.PortType.ANY, -5592406)
                .output(ALL_FOUND, "node.npc.port.all_found", NodeDefinition.PortType.BOOLEAN, -7208703)
                .registerValue(BlueprintStateTreeFieldNodes::batchValue);
    }

    /**
     * Both output ports share this handler; any port other than has_value falls through to the
     * value lookup.
     */
    private static Object singleValue(JsonObject node, String portId, NodeContext ctx) {
        Object fields = NodeLogicRegistry.evaluateInput(node, FIELDS, ctx);
        String name = MgmcNodeSupport.stringInput(node, ctx, "name").trim();
        if (HAS_VALUE.equals(portId)) {
            return hasField(fields, name);
        }
        return fieldValue(fields, name);
    }

    /**
     * Names are passed raw here, and splitting and trimming happen in fieldNames. Any port other
     * than all_found returns the selected map.
     */
    private static Object batchValue(JsonObject node, String portId, NodeContext ctx) {
        Object fields = NodeLogicRegistry.evaluateInput(node, FIELDS, ctx);
        String names = MgmcNodeSupport.stringInput(node, ctx, NAMES);
        if (ALL_FOUND.equals(portId)) {
            return allFieldsPresent(fields, names);
        }
        return selectFields(fields, names);
    }

    /**
     * A blank or null name gives null, the same result as a missing field, so only hasField tells
     * the two cases apart.
     */
    public static Object fieldValue(Object fields, String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        return fieldMap(fields).get(name.trim());
    }

    public static boolean hasField(Object fields, String name) {
        return name != null && !name.isBlank() && fieldMap(fields).containsKey(name.trim());
    }

    /**
     * Keeps the order of the requested names, not the source order. Example: names "mp, hp" with
     * both present gives {mp=..., hp=...}. The returned map cannot be modified.
     */
    public static Map<String, Object> selectFields(Object fields, String rawNames) {
        Map<String, Object> source = fieldMap(fields);
        LinkedHashMap<String, Object> selected = new LinkedHashMap<>();
        for (String name : fieldNames(rawNames)) {
            // 批量取值只返回真实存在的字段。
            if (source.containsKey(name)) {
                selected.put(name, source.get(name));
            }
        }
        return Collections.unmodifiableMap(selected);
    }

    public static boolean allFieldsPresent(Object fields, String rawNames) {
        List<String> names = fieldNames(rawNames);
        // An empty name list counts as not all found, where allMatch alone would give true.
        if (names.isEmpty()) {
            return false;
        }
        Map<String, Object> source = fieldMap(fields);
        return names.stream().allMatch(source::containsKey);
    }

    /**
     * Rebuilt on every call, so each lookup copies the whole field set into a new mutable map
     * owned by the caller.
     */
    private static Map<String, Object> fieldMap(Object fields) {
        if (fields instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            HitboxCustomFields.fromMap(map).forEach(result::put);
            return result;
        }
        return Collections.emptyMap();
    }

    /**
     * Splits on runs of ASCII or full-width commas and semicolons, CR and LF, then trims, drops
     * empties and removes duplicates while keeping first occurrence. Example: "a, b;;c\nb" becomes
     * [a, b, c].
     */
    private static List<String> fieldNames(String rawNames) {
        if (rawNames == null || rawNames.isBlank()) {
            return Collections.emptyList();
        }
        return Arrays.stream(rawNames.split("[,，;；\\r\\n]+"))
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .distinct()
                .toList();
    }
}
