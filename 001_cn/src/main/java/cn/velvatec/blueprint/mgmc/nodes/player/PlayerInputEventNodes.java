/*
 * Registers four blueprint nodes for player input: a keyboard-held check, a mouse-held check, an
 * input-combo matcher, and an action that sets the combo input cache time. Both held checks
 * resolve a player and normalize the key alias. They then report true if either
 * StateTreeInputRuntime marks the matching "input.key.down" event active for that player, or the
 * event currently being dispatched (by name or payload) is a down-phase event for that key. The
 * combo node gathers values from every input_N port id it can find in the node JSON, orders them
 * by N, and delegates matching to StateTreeInputComboRuntime. The atomic flag makes registration
 * run at most once.
 */
package cn.velvatec.blueprint.mgmc.nodes.player;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.npc.DbeNpc;
import cn.velvatec.state_tree.event.StateTreeEventAliases;
import cn.velvatec.state_tree.runtime.StateTreeInputComboRuntime;
import cn.velvatec.state_tree.runtime.StateTreeInputRuntime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class PlayerInputEventNodes {
    /**
     * compareAndSet on this flag lets only the first caller of register perform the registrations,
     * even if several threads call it at once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    private static final String CATEGORY = "node_category.player.event";
    private static final String KEY = "key";
    private static final String BUTTON = "button";
    /**
     * Combo ports are named this prefix plus a positive integer; FIRST_INPUT is always part of the
     * combo, whether or not the node JSON mentions it.
     */
    private static final String INPUT_PREFIX = "input_";
    private static final String FIRST_INPUT = INPUT_PREFIX + "1";
    private static final String MODE = "mode";
    private static final String CONSUME = "consume";
    private static final String CACHE_SECONDS = "cache_seconds";

    private PlayerInputEventNodes() {
    }

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }

        registerKeyboardDown();
        registerMouseDown();
        registerInputCombo();
        registerSetInputCacheTime();
    }

    private static void registerKeyboardDown() {
        // Value-only node: the lambda ignores portId, so every read of any output re-evaluates the
        // held state for the configured key, which defaults to "SpaceBar".
        NodeHelper.setup("dbe_npc", "player_keyboard_down", "node.player.player_keyboard_down.name")
            .category(CATEGORY)
            .color(DbeNodeColors.PLAYER_EVENT)
            .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
            .input(KEY, "node.player.port.key", NodeDefinition.PortType.STRING, -13312, "SpaceBar")
            .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .registerValue((node, portId, ctx) -> isInputDown(node, ctx, "Keyboard", keyInput(node, ctx)));
    }

    private static void registerMouseDown() {
        // Same shape as the keyboard node, but for the "Mouse" device; the button name defaults to
        // "Left".
        NodeHelper.setup("dbe_npc", "player_mouse_down", "node.player.player_mouse_down.name")
            .category(CATEGORY)
            .color(DbeNodeColors.PLAYER_EVENT)
            .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
            .input(BUTTON, "node.player.port.mouse_button", NodeDefinition.PortType.STRING, -13312, "Left")
            .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .registerValue((node, portId, ctx) -> isInputDown(node, ctx, "Mouse", buttonInput(node, ctx)));
    }

    private static void registerInputCombo() {
        NodeHelper.setup("dbe_npc", "player_input_combo", "node.player.player_input_combo.name")
            .category(CATEGORY)
            .color(DbeNodeColors.PLAYER_EVENT)
            .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
            .input(FIRST_INPUT, "node.player.port.combo_input_1", NodeDefinition.PortType.STRING, -13312, "")
            .input(MODE, "node.player.port.combo_mode", NodeDefinition.PortType.STRING, -13312, "ordered")
            .input(CONSUME, "node.player.port.consume_on_match", NodeDefinition.PortType.BOOLEAN, -7208703, false)
            .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .property("ui_button_action", "add_input_indexed")
            .registerValue((node, portId, ctx) -> {
                // The entity port falls back to the triggering entity; a null entity is still
                // passed to match, and the log prints a null UUID for it.
                Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                List<String> inputs = comboInputs(node, ctx);
                String mode = MgmcNodeSupport.stringInput(node, ctx, MODE);
                boolean consume = MgmcNodeSupport.booleanInput(node, ctx, CONSUME);
                // The mode string (default "ordered") and the consume flag are passed through
                // unchanged; their meaning is decided inside StateTreeInputComboRuntime.
                StateTreeInputComboRuntime.MatchResult result = StateTreeInputComboRuntime.match(entity, inputs, mode, consume);
                DbeNpc.LOGGER.debug(
                    "[InputCombo] node_eval entity={} inputs={} mode={} consume={} matched={} matchedCount={} latest={}",
                    entity == null ? null : entity.getUUID(),
                    inputs,
                    mode,
                    consume,
                    result.getMatched(),
                    result.getMatchedCount(),
                    result.getLatestInput()
                );
                // Only the matched flag reaches the output port; the match count and latest input
                // are used only for the debug log.
                return result.getMatched();
            });
    }

    private static void registerSetInputCacheTime() {
        NodeHelper.setup("dbe_npc", "set_player_input_cache_time", "node.player.set_player_input_cache_time.name")
            .category(CATEGORY)
            .color(DbeNodeColors.PLAYER_EVENT)
            .execIn()
            .execOut()
            .input("entity", "node.mgmc.port.entity", NodeDefinition.PortType.ENTITY, -11141121)
            .input(CACHE_SECONDS, "node.player.port.input_cache_seconds", NodeDefinition.PortType.FLOAT, -11141291, 0.30D)
            .output("result", "node.mgmc.port.result", NodeDefinition.PortType.BOOLEAN, -7208703)
            .register(new NodeHelper.NodeHandlerAdapter() {
                @Override
                public void execute(JsonObject node, NodeContext ctx) {
                    Entity entity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
                    // The cache time defaults to 0.30 seconds; setCacheSeconds reports success as
                    // a boolean.
                    boolean result = StateTreeInputComboRuntime.setCacheSeconds(
                        entity,
                        MgmcNodeSupport.doubleInput(node, ctx, CACHE_SECONDS)
                    );
                    // The result is stored in the runtime before the exec output fires, so nodes
                    // downstream of "exec" that read "result" see this run's value.
                    MgmcNodeSupport.setRuntime(node, ctx, "result", result);
                    NodeLogicRegistry.triggerExec(node, "exec", ctx);
                }

                @Override
                public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                    // Returns the value stored by execute, or false if execute has not run yet in
                    // this context; every other port id yields null.
                    return "result".equals(portId) ? MgmcNodeSupport.getRuntime(node, ctx, "result", false) : null;
                }
            });
    }

    private static boolean isInputDown(JsonObject node, NodeContext ctx, String device, String key) {
        Entity rawEntity = MgmcNodeSupport.entityOrTrigger(node, ctx, "entity");
        // Non-player entities, and a missing entity, become null here and make the check return
        // false.
        Player player = rawEntity instanceof Player matchedPlayer ? matchedPlayer : null;
        if (player == null || key.isBlank()) {
            return false;
        }

        String normalizedKey = normalizeKey(device, key);
        // For example, device "Keyboard" with key "space" normalizes to "SpaceBar" and produces
        // the event name "input.key.down.Keyboard.SpaceBar".
        String eventName = "input.key.down." + device + "." + normalizedKey;
        boolean runtimeActive = StateTreeInputRuntime.INSTANCE.isActive(player.getUUID(), eventName);
        boolean eventMatch = currentEventMatches(ctx, device, normalizedKey);
        DbeNpc.LOGGER.info(
            "[InputCombo] held_check entity={} device={} key={} runtimeActive={} eventMatch={} result={}",
            player.getUUID(),
            device,
            normalizedKey,
            runtimeActive,
            eventMatch,
            runtimeActive || eventMatch
        );
        // Either source is enough: a held key stays active in the runtime, while the event check
        // also catches the press that is being dispatched right now.
        return runtimeActive || eventMatch;
    }

    private static String keyInput(JsonObject node, NodeContext ctx) {
        String value = MgmcNodeSupport.stringInput(node, ctx, KEY);
        // A null input becomes an empty string, which isInputDown treats as "no key" and answers
        // false.
        return value == null ? "" : value.trim();
    }

    private static String buttonInput(JsonObject node, NodeContext ctx) {
        String value = MgmcNodeSupport.stringInput(node, ctx, BUTTON);
        return value == null ? "" : value.trim();
    }

    /**
     * A LinkedHashSet drops duplicate port ids. Sorting by numeric index rather than by text keeps
     * "input_10" after "input_2". Ports whose value is blank are skipped, so the returned list can
     * be empty.
     */
    private static List<String> comboInputs(JsonObject node, NodeContext ctx) {
        Set<String> portIds = new LinkedHashSet<>();
        portIds.add(FIRST_INPUT);
        collectComboPortIds(portIds, node == null ? null : node.get("inputs"));
        collectComboPortIds(portIds, node == null ? null : node.get("dynamicInputs"));
        List<String> sortedPortIds = new ArrayList<>(portIds);
        // The sort is stable, so ids that parse to the same index, such as "input_1" and
        // "input_01", keep their discovery order.
        sortedPortIds.sort(Comparator.comparingInt(PlayerInputEventNodes::comboPortIndex));
        List<String> values = new ArrayList<>();
        for (String portId : sortedPortIds) {
            String value = stringInputOrDirect(node, ctx, portId);
            if (!value.isBlank()) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Walks the JSON tree recursively. Any "id" field, and any object key, that looks like input_N
     * is collected, however deeply it is nested; arrays are descended and other primitives are
     * ignored.
     */
    private static void collectComboPortIds(Set<String> portIds, JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            JsonElement rawId = object.get("id");
            if (rawId != null && rawId.isJsonPrimitive()) {
                addComboPortId(portIds, rawId.getAsString());
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                addComboPortId(portIds, entry.getKey());
                collectComboPortIds(portIds, entry.getValue());
            }
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectComboPortIds(portIds, child);
            }
        }
    }

    private static void addComboPortId(Set<String> portIds, String portId) {
        // Only ids with a positive index are kept, so "input_0", "input_x" and ids without the
        // prefix are rejected.
        if (comboPortIndex(portId) > 0) {
            portIds.add(portId);
        }
    }

    private static int comboPortIndex(String portId) {
        if (portId == null || !portId.startsWith(INPUT_PREFIX)) {
            return 0;
        }
        try {
            // Math.max turns negative suffixes such as "input_-3" into 0, so the caller rejects
            // them just like non-numeric ones.
            return Math.max(0, Integer.parseInt(portId.substring(INPUT_PREFIX.length())));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Prefers the resolved port value, which may come from a connected node. If that throws or
     * yields blank text, it falls back to the raw value saved on the node JSON.
     */
    private static String stringInputOrDirect(JsonObject node, NodeContext ctx, String portId) {
        try {
            String value = MgmcNodeSupport.stringInput(node, ctx, portId);
            if (value != null && !value.trim().isBlank()) {
                return value.trim();
            }
        } catch (RuntimeException ignored) {
            // Fall back to the raw value stored on the node.
        }
        return directInputValue(node, portId);
    }

    /**
     * Looks first in the node's "inputValues" object, then in a top-level field named after the
     * port. The result is always non-null and trimmed.
     */
    private static String directInputValue(JsonObject node, String portId) {
        if (node == null || portId == null) {
            return "";
        }
        JsonElement inputValues = node.get("inputValues");
        if (inputValues != null && inputValues.isJsonObject()) {
            JsonObject values = inputValues.getAsJsonObject();
            if (values.has(portId)) {
                return jsonText(values.get(portId)).trim();
            }
        }
        if (node.has(portId)) {
            return jsonText(node.get(portId)).trim();
        }
        return "";
    }

    private static String jsonText(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "";
        }
        // Primitives give their plain text, for example "SpaceBar" without quotes; arrays and
        // objects give their JSON text.
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /**
     * The event name is checked first; if it is missing or does not match, the payload map is
     * checked next. The result is false when neither property is present in the expected form.
     */
    private static boolean currentEventMatches(NodeContext ctx, String device, String key) {
        Object rawEventName = ctx.properties.get("event_name");
        if (rawEventName instanceof String eventName && inputEventMatches(eventName, device, key)) {
            return true;
        }

        Object rawPayload = ctx.properties.get("event_payload");
        if (rawPayload instanceof Map<?, ?> payload) {
            // The input_-prefixed payload keys take precedence over the plain ones whenever they
            // are present.
            String payloadDevice = stringValue(payload.get("input_device"), payload.get("device"));
            String payloadKey = stringValue(payload.get("input_key"), payload.get("key"));
            String phase = stringValue(payload.get("input_phase"), payload.get("phase")).toLowerCase(Locale.ROOT);
            if (!isDownPhase(phase)) {
                return false;
            }
            // The payload key is normalized using the payload's own device, so a payload with
            // device "mouse" and key "leftmouse" matches a check for Mouse/Left.
            return equalsIgnoreCase(device, payloadDevice) && equalsIgnoreCase(key, normalizeKey(payloadDevice, payloadKey));
        }

        return false;
    }

    private static boolean inputEventMatches(String eventName, String device, String key) {
        // After alias resolution, the name must read input.key.<phase>.<device>.<key>. For
        // example, "input.key.press.Mouse.left" has phase press, device Mouse and key "left",
        // which normalizes to "Left".
        String canonical = StateTreeEventAliases.INSTANCE.canonicalName(eventName);
        String[] parts = canonical.split("\\.");
        if (parts.length < 5) {
            return false;
        }
        if (!"input".equalsIgnoreCase(parts[0]) || !"key".equalsIgnoreCase(parts[1])) {
            return false;
        }

        if (!isDownPhase(parts[2])) {
            return false;
        }
        // Joining every part from index 4 onward keeps key names that themselves contain dots
        // intact.
        String suffix = String.join(".", Arrays.copyOfRange(parts, 4, parts.length));
        return equalsIgnoreCase(device, parts[3]) && equalsIgnoreCase(key, normalizeKey(parts[3], suffix));
    }

    /**
     * Press, repeat, down and held all count as the key being down; any other phase, such as a
     * release, does not.
     */
    private static boolean isDownPhase(String phase) {
        return "press".equalsIgnoreCase(phase)
            || "repeat".equalsIgnoreCase(phase)
            || "down".equalsIgnoreCase(phase)
            || "held".equalsIgnoreCase(phase);
    }

    private static String stringValue(Object primary, Object fallback) {
        // A non-null primary wins even when its text is blank; the fallback is used only when
        // primary is null.
        Object value = primary != null ? primary : fallback;
        return value == null ? "" : value.toString().trim();
    }

    private static boolean equalsIgnoreCase(String expected, String actual) {
        // A null on either side never matches, and surrounding whitespace is ignored on both
        // sides.
        return expected != null && actual != null && expected.trim().equalsIgnoreCase(actual.trim());
    }

    /**
     * Latin aliases are compared case-insensitively, while the Chinese spellings must match
     * exactly. Aliases apply only to the named device, and any unrecognized key is returned
     * trimmed with its case unchanged.
     */
    private static String normalizeKey(String device, String key) {
        String value = key == null ? "" : key.trim();
        String lower = value.toLowerCase(Locale.ROOT);
        if ("Keyboard".equalsIgnoreCase(device) && ("space".equals(lower) || "spacebar".equals(lower) || "空格".equals(value))) {
            return "SpaceBar";
        }
        if ("Mouse".equalsIgnoreCase(device)) {
            if ("left".equals(lower) || "mouseleft".equals(lower) || "leftmouse".equals(lower) || "左键".equals(value) || "左键按下".equals(value)) {
                return "Left";
            }
            if ("right".equals(lower) || "mouseright".equals(lower) || "rightmouse".equals(lower) || "右键".equals(value) || "右键按下".equals(value)) {
                return "Right";
            }
            if ("middle".equals(lower) || "mousemiddle".equals(lower) || "middlemouse".equals(lower) || "中键".equals(value)) {
                return "Middle";
            }
        }
        return value;
    }
}
