/*
 * Registers blueprint nodes that let NPC state-tree graphs react to animation notify events. A
 * value-only node checks the current event payload, read from ctx.properties under
 * "event_payload", against a notify name and phase. A wait node asks AnimNotifyRuntimeMailbox for
 * a queued notify for the trigger entity. On a hit it merges that notify's payload into the event
 * payload, stores matched and payload as per-node runtime values, and fires its exec output. Six
 * getter nodes read one named payload key, looking in the nested customPayload map first, and
 * convert it to their output port type. register must run before graphs use these node ids.
 */
package cn.velvatec.blueprint.mgmc.nodes.notify;

import cn.velvatec.blueprint.mgmc.MgmcNodeSupport;
import cn.velvatec.blueprint.mgmc.nodes.DbeNodeColors;
import cn.velvatec.blueprint.mgmc.nodes.payload.BlueprintEventPayloads;
import cn.velvatec.npc.DbeNpc;
import cn.velvatec.npc.integration.state_tree.AnimNotifyRuntimeMailbox;
import cn.tallenia.spark_core.animation.anim.AnimNotifyEventNames;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import ltd.opens.mg.mc.core.blueprint.NodeHelper;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;

import net.minecraft.world.entity.Entity;

import static cn.velvatec.blueprint.mgmc.MgmcNodeSupport.stringInput;

public final class BlueprintAnimNotifyNodes {
    /**
     * compareAndSet lets only the first register call perform registration, even when calls come
     * from several threads, so node ids are never registered twice.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private static final String CAT_ANIM_NOTIFY = "node_category.animation.notify";

    private static final String NAME = "name";
    private static final String PHASE = "phase";
    private static final String CONSUME = "consume";
    private static final String MATCHED = "matched";
    private static final String NOTIFY_NAME = "notify_name";
    private static final String NOTIFY_KEY = "notify_key";
    private static final String NOTIFY_INSTANCE_ID = "notify_instance_id";
    private static final String INSTANCE_ID = "instance_id";
    private static final String PAYLOAD_KEY = "payload_key";
    private static final String PAYLOAD_VALUE = "payload_value";
    private static final String PAYLOAD = "payload";
    private static final String HAS_VALUE = "has_value";
    /**
     * Read once when the class loads. Boolean.getBoolean is true only when the JVM property is set
     * to "true", ignoring case; it then enables debug tracing of matched notifies that carry
     * hitbox or bone data.
     */
    private static final boolean TRACE_WAIT_ANIM_NOTIFY = Boolean.getBoolean("dbe.animNotify.waitTrace");

    private BlueprintAnimNotifyNodes() {
    }

    /**
     * Idempotent: calls after the first return at once, so callers may invoke it from several init
     * paths.
     */
    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        registerIsAnimNotifyEvent();
        registerWaitAnimNotify();
        registerPayloadGetter("get_anim_notify_payload_value", "node.npc.get_anim_notify_payload_value.name",
                NodeDefinition.PortType.ANY, 0xFFAAAAAA, PayloadType.ANY);
        registerPayloadGetter("get_anim_notify_payload_string", "node.npc.get_anim_notify_payload_string.name",
                NodeDefinition.PortType.STRING, 0xFFFFCC00, PayloadType.STRING);
        registerPayloadGetter("get_anim_notify_payload_float", "node.npc.get_anim_notify_payload_float.name",
                NodeDefinition.PortType.FLOAT, 0xFF55FF55, PayloadType.FLOAT);
        registerPayloadGetter("get_anim_notify_payload_int", "node.npc.get_anim_notify_payload_int.name",
                NodeDefinition.PortType.INT, 0xFF33AA33, PayloadType.INT);
        registerPayloadGetter("get_anim_notify_payload_boolean", "node.npc.get_anim_notify_payload_boolean.name",
                NodeDefinition.PortType.BOOLEAN, 0xFF920101, PayloadType.BOOLEAN);
        registerPayloadGetter("get_anim_notify_payload_entity", "node.npc.get_anim_notify_payload_entity.name",
                NodeDefinition.PortType.ENTITY, 0xFF55FFFF, PayloadType.ENTITY);
    }

    /**
     * The node has no exec pins, so the graph asks for its outputs on demand and each output port
     * is resolved by eventMatchValue.
     */
    private static void registerIsAnimNotifyEvent() {
        NodeHelper.setup("dbe_npc", "is_anim_notify_event", "node.npc.is_anim_notify_event.name")
                .category(CAT_ANIM_NOTIFY)
                .color(DbeNodeColors.STATE_TREE_PAYLOAD)
                .input(NAME, "node.mgmc.port.name", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .input(PHASE, "node.npc.port.phase", NodeDefinition.PortType.STRING, 0xFFFFCC00, "any")
                .output(MATCHED, "node.npc.port.matched", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output(NOTIFY_NAME, "node.npc.port.notify_name", NodeDefinition.PortType.STRING, 0xFFFFCC00)
                .output(NOTIFY_KEY, "node.npc.port.notify_key", NodeDefinition.PortType.STRING, 0xFFFFCC00)
                .output(NOTIFY_INSTANCE_ID, "node.npc.port.notify_instance_id", NodeDefinition.PortType.STRING, 0xFFFFCC00)
                .output(PHASE, "node.npc.port.phase", NodeDefinition.PortType.STRING, 0xFFFFCC00)
                .output(PAYLOAD, "node.npc.port.payload", NodeDefinition.PortType.ANY, 0xFFAAAAAA)
                .registerValue(BlueprintAnimNotifyNodes::eventMatchValue);
    }

    /**
     * Every port request re-reads the event payload and re-evaluates the match. When the match
     * fails, string outputs become "" and payload becomes an empty map, so downstream nodes never
     * see fields from a non-matching event. Unknown port ids yield null.
     */
    private static Object eventMatchValue(JsonObject node, String portId, NodeContext ctx) {
        Map<String, Object> payload = eventPayload(ctx);
        boolean matched = matchesNotifyPayload(payload,
                stringInput(node, ctx, NAME),
                stringInput(node, ctx, PHASE));
        return switch (portId) {
            case MATCHED -> matched;
            case NOTIFY_NAME -> matched ? stringValue(payload.get("notifyName")) : "";
            case NOTIFY_KEY -> matched ? stringValue(payload.get("notifyKey")) : "";
            case NOTIFY_INSTANCE_ID -> matched ? stringValue(payload.get("notifyInstanceId")) : "";
            case PHASE -> matched ? stringValue(payload.get("phase")) : "";
            case PAYLOAD -> matched ? payload : Collections.emptyMap();
            default -> null;
        };
    }

    /**
     * Unlike the value node, this node pulls notifies from the per-entity mailbox rather than
     * testing only the event being handled; consume defaults to false.
     */
    private static void registerWaitAnimNotify() {
        NodeHelper.setup("dbe_npc", "wait_anim_notify", "node.npc.wait_anim_notify.name")
                .category(CAT_ANIM_NOTIFY)
                .color(DbeNodeColors.STATE_TREE_STRUCTURE)
                .execIn()
                .execOut()
                .input(NAME, "node.mgmc.port.name", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .input(PHASE, "node.npc.port.phase", NodeDefinition.PortType.STRING, 0xFFFFCC00, "any")
                .input(INSTANCE_ID, "node.npc.port.instance_id", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .input(PAYLOAD_KEY, "node.npc.port.payload_key", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .input(PAYLOAD_VALUE, "node.npc.port.payload_value", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .input(CONSUME, "node.npc.port.consume", NodeDefinition.PortType.BOOLEAN, 0xFF920101, false)
                .output(MATCHED, "node.npc.port.matched", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .output(PAYLOAD, "node.npc.port.payload", NodeDefinition.PortType.ANY, 0xFFAAAAAA)
                .register(new NodeHelper.NodeHandlerAdapter() {
                    @Override
                    public void execute(JsonObject node, NodeContext ctx) {
                        // Null means no queued notify satisfied the name, phase, instance,
                        // payload-filter and task scope taken from this node's inputs.
                        AnimNotifyRuntimeMailbox.Entry entry = mailboxMatch(node, ctx);
                        boolean matched = entry != null;
                        // On a hit the payload comes from the mailbox entry, not from the event
                        // that started this execution.
                        Map<String, Object> payload = matched ? entry.getPayload() : Collections.emptyMap();
                        if (matched) {
                            // Merged before the exec output fires, so payload getter nodes further
                            // down the chain read the notify's keys through event_payload.
                            installNotifyPayload(ctx, payload);
                        }
                        // On a miss these writes store false and an empty map, replacing results a
                        // previous execution of this node may have left.
                        MgmcNodeSupport.setRuntime(node, ctx, MATCHED, matched);
                        MgmcNodeSupport.setRuntime(node, ctx, PAYLOAD, payload);
                        if (TRACE_WAIT_ANIM_NOTIFY && matched && isTraceNotifyPayload(payload)) {
                            logWaitAnimNotifyTrace(node, ctx, payload);
                        }
                        // Only continue the exec chain once a matching notify has arrived
                        if (matched) {
                            // With no match nothing is triggered, so the exec chain halts at this
                            // node for this execution; a later execution of the same node can
                            // still match.
                            NodeLogicRegistry.triggerExec(node, "exec", ctx);
                        }
                    }

                    @Override
                    public Object getValue(JsonObject node, String portId, NodeContext ctx) {
                        return switch (portId) {
                            // The defaults apply when the node has not executed yet in this
                            // context: false and an empty map.
                            case MATCHED -> MgmcNodeSupport.getRuntime(node, ctx, MATCHED, false);
                            case PAYLOAD -> MgmcNodeSupport.getRuntime(node, ctx, PAYLOAD, Collections.emptyMap());
                            default -> null;
                        };
                    }
                });
    }

    /**
     * taskId and taskStartTick from the current event payload scope the mailbox lookup to the
     * running task. A missing or unparseable start tick becomes Long.MIN_VALUE; a string "120"
     * becomes 120L.
     */
    private static AnimNotifyRuntimeMailbox.Entry mailboxMatch(JsonObject node, NodeContext ctx) {
        Entity entity = ctx.triggerEntity;
        Map<String, Object> payload = eventPayload(ctx);
        String taskId = stringValue(payload.get("taskId"));
        long startTick = longValue(payload.get("taskStartTick"), Long.MIN_VALUE);
        return AnimNotifyRuntimeMailbox.match(
                entity,
                stringInput(node, ctx, NAME),
                stringInput(node, ctx, PHASE),
                stringInput(node, ctx, INSTANCE_ID),
                startTick,
                taskId,
                MgmcNodeSupport.booleanInput(node, ctx, CONSUME),
                stringInput(node, ctx, PAYLOAD_KEY),
                stringInput(node, ctx, PAYLOAD_VALUE));
    }

    // Merges the notify payload into the current event payload, keeping the task identity
    private static void installNotifyPayload(NodeContext ctx, Map<String, Object> notifyPayload) {
        // Starts from a filtered copy of the current payload, so notify keys with the same name
        // overwrite event keys during putAll.
        Map<String, Object> current = eventPayload(ctx);
        Map<String, Object> merged = new LinkedHashMap<>(current);
        merged.putAll(notifyPayload);
        if (current.containsKey("taskId") && !merged.containsKey("taskId")) {
            merged.put("taskId", current.get("taskId"));
        }
        if (current.containsKey("taskStartTick") && !merged.containsKey("taskStartTick")) {
            merged.put("taskStartTick", current.get("taskStartTick"));
        }
        // Replaces the stored map instead of mutating it; later readers see the merged payload for
        // the rest of this context.
        ctx.properties.put("event_payload", merged);
    }

    /**
     * The "raw" fields log top-level values, while the "rawCustom" fields log the same keys inside
     * customPayload, so the two sources can be compared side by side.
     */
    private static void logWaitAnimNotifyTrace(JsonObject node, NodeContext ctx, Map<String, Object> payload) {
        DbeNpc.LOGGER.debug(
                "[AnimNotifyWaitTrace] node={} entity={} notifyName={} notifyKey={} phase={} attackId={} sourceBone={} sourceSocket={} rawShape={} rawOffset={} rawCustomShape={} rawCustomOffset={} payloadKeys={} customKeys={} consume={}",
                nodeId(node),
                describeEntity(ctx.triggerEntity),
                payload.get("notifyName"),
                payload.get("notifyKey"),
                payload.get("phase"),
                payloadTraceValue(payload, "attackId"),
                payloadTraceValue(payload, "sourceBone"),
                payloadTraceValue(payload, "sourceSocket"),
                payload.get("hitboxShape"),
                payload.get("hitboxOffset"),
                customPayloadValue(payload, "hitboxShape"),
                customPayloadValue(payload, "hitboxOffset"),
                payload.keySet(),
                customPayloadKeys(payload),
                MgmcNodeSupport.booleanInput(node, ctx, CONSUME));
    }

    /**
     * True when a hitbox shape or source bone appears either at the top level or inside
     * customPayload.
     */
    private static boolean isTraceNotifyPayload(Map<String, Object> payload) {
        String notifyName = stringValue(payload.get("notifyName"));
        return payload.containsKey("hitboxShape")
                || payload.containsKey("sourceBone")
                || customPayloadValue(payload, "hitboxShape") != null
                || customPayloadValue(payload, "sourceBone") != null;
    }

    /**
     * Prefers the top-level value and falls back to customPayload, the reverse of the order
     * animPayloadValue uses.
     */
    private static Object payloadTraceValue(Map<String, Object> payload, String key) {
        Object value = payload.get(key);
        return value != null ? value : customPayloadValue(payload, key);
    }

    /**
     * Null when customPayload is absent or is not a map, as well as when the key is missing.
     */
    private static Object customPayloadValue(Map<String, Object> payload, String key) {
        Object customPayload = payload.get("customPayload");
        if (customPayload instanceof Map<?, ?> customMap) {
            return customMap.get(key);
        }
        return null;
    }

    private static Object customPayloadKeys(Map<String, Object> payload) {
        Object customPayload = payload.get("customPayload");
        if (customPayload instanceof Map<?, ?> customMap) {
            return customMap.keySet();
        }
        return Collections.emptySet();
    }

    /**
     * The lambda captures payloadType, so each registered getter shares this port layout but
     * converts the resolved value differently.
     */
    private static void registerPayloadGetter(String id, String nameKey, NodeDefinition.PortType outputType,
                                              int outputColor, PayloadType payloadType) {
        NodeHelper.setup("dbe_npc", id, nameKey)
                .category(CAT_ANIM_NOTIFY)
                .color(DbeNodeColors.STATE_TREE_PAYLOAD)
                .input(NAME, "node.mgmc.port.name", NodeDefinition.PortType.STRING, 0xFFFFCC00, "")
                .output("value", "node.mgmc.port.value", outputType, outputColor)
                .output(HAS_VALUE, "node.npc.port.has_value", NodeDefinition.PortType.BOOLEAN, 0xFF920101)
                .registerValue((node, portId, ctx) -> payloadValue(node, portId, ctx, payloadType));
    }

    /**
     * Reads the raw ctx property rather than the filtered copy from eventPayload, so keys mapped
     * to null still count as present for has_value.
     */
    private static Object payloadValue(JsonObject node, String portId, NodeContext ctx, PayloadType payloadType) {
        String key = stringInput(node, ctx, NAME);
        Object payload = ctx.properties.get("event_payload");
        if (HAS_VALUE.equals(portId)) {
            return hasAnimPayloadKey(payload, key);
        }
        Object value = animPayloadValue(payload, key);
        // Wrap the resolved value so the shared payload converters can be reused
        Map<String, Object> singleValuePayload = Collections.singletonMap(key, value);
        // Example: payload {"damage":2,"customPayload":{"damage":"4.5"}} with name "damage"
        // resolves value to "4.5" from customPayload; FLOAT then hands it to payloadDoubleValue
        // through the single-entry map.
        return switch (payloadType) {
            case ANY -> value;
            case STRING -> BlueprintEventPayloads.payloadStringValue(singleValuePayload, key);
            case FLOAT -> BlueprintEventPayloads.payloadDoubleValue(singleValuePayload, key);
            case INT -> BlueprintEventPayloads.payloadIntValue(singleValuePayload, key);
            case BOOLEAN -> BlueprintEventPayloads.payloadBooleanValue(singleValuePayload, key);
            case ENTITY -> BlueprintEventPayloads.payloadEntityValue(singleValuePayload, key);
        };
    }

    /**
     * Both notifyKey and phase must be non-blank in the payload. A blank name matches any key, and
     * a blank or "any" phase matches any phase. Example: payload notifyKey "swing", phase "BEGIN";
     * query phase "Begin" lowercases to "begin", which equals the lowercased "begin", so the
     * result depends only on the name check.
     */
    private static boolean matchesNotifyPayload(Map<String, Object> payload, String name, String phase) {
        String notifyKey = stringValue(payload.get("notifyKey"));
        String notifyPhase = stringValue(payload.get("phase")).toLowerCase(Locale.ROOT);
        if (notifyKey.isBlank() || notifyPhase.isBlank()) {
            return false;
        }
        String nameQuery = normalizedQueryName(name);
        String phaseQuery = phaseQuery(phase);
        // The key comparison is exact and case-sensitive; only the phase is lowercased on both
        // sides.
        if (!nameQuery.isBlank() && !notifyKey.equals(nameQuery)) {
            return false;
        }
        return "any".equals(phaseQuery) || notifyPhase.equals(phaseQuery);
    }

    // Strips the event prefix and phase suffix so full event names resolve to the bare notify key
    private static String normalizedQueryName(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "";
        }
        String name = raw.trim();
        String prefix = "anim.notify.";
        // regionMatches with ignoreCase true strips "anim.notify." in any letter case.
        if (name.regionMatches(true, 0, prefix, 0, prefix.length())) {
            name = name.substring(prefix.length());
        }
        // Only the first matching suffix is stripped: "Swing.End" becomes "Swing" before
        // AnimNotifyEventNames.notifyKey is applied.
        for (String suffix : new String[]{".point", ".begin", ".tick", ".end"}) {
            if (name.toLowerCase(Locale.ROOT).endsWith(suffix)) {
                name = name.substring(0, name.length() - suffix.length());
                break;
            }
        }
        return AnimNotifyEventNames.notifyKey(name);
    }

    // Custom payload entries take precedence over top-level ones
    private static Object animPayloadValue(Object payload, String key) {
        // Returns null for a null or blank key, or when the payload is not a map.
        if (key == null || key.isBlank() || !(payload instanceof Map<?, ?> map)) {
            return null;
        }
        Object customPayload = map.get("customPayload");
        // containsKey is used, so a custom entry mapped to null still shadows a top-level value
        // with the same key.
        if (customPayload instanceof Map<?, ?> customMap && customMap.containsKey(key)) {
            return customMap.get(key);
        }
        return map.get(key);
    }

    /**
     * Follows the same lookup as animPayloadValue, so it is true exactly when the key exists in
     * customPayload or at the top level.
     */
    private static boolean hasAnimPayloadKey(Object payload, String key) {
        if (key == null || key.isBlank() || !(payload instanceof Map<?, ?> map)) {
            return false;
        }
        Object customPayload = map.get("customPayload");
        return customPayload instanceof Map<?, ?> customMap && customMap.containsKey(key) || map.containsKey(key);
    }

    /**
     * A null or blank input becomes "any". Lowercasing makes the phase comparison in
     * matchesNotifyPayload case-insensitive.
     */
    private static String phaseQuery(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return value.isBlank() ? "any" : value;
    }

    /**
     * Returns a fresh LinkedHashMap with string keys that keeps the source order and drops null
     * keys and values. Callers may modify it without touching ctx. A missing or non-map property
     * gives an empty map.
     */
    private static Map<String, Object> eventPayload(NodeContext ctx) {
        Object value = ctx.properties.get("event_payload");
        if (!(value instanceof Map<?, ?> map)) {
            return Collections.emptyMap();
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                copy.put(entry.getKey().toString(), entry.getValue());
            }
        }
        return copy;
    }

    /**
     * Maps null to "" so callers can call isBlank or equals without null checks.
     */
    private static String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Returns "" when the node is null or has no "id" member.
     */
    private static String nodeId(JsonObject node) {
        return node != null && node.has("id") ? node.get("id").getAsString() : "";
    }

    /**
     * Formats as simple class name, entity id and UUID, for example "Zombie#42/<uuid>".
     */
    private static String describeEntity(Entity entity) {
        if (entity == null) {
            return "null";
        }
        return entity.getClass().getSimpleName() + "#" + entity.getId() + "/" + entity.getUUID();
    }

    /**
     * Numbers are truncated by longValue, so 12.9 gives 12. Strings are trimmed and parsed.
     * Unparseable strings and all other types give the fallback.
     */
    private static long longValue(Object value, long fallback) {
        if (value instanceof Number number) {
            return number.longValue();
        }
        if (value instanceof String string) {
            try {
                return Long.parseLong(string.trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Chooses which BlueprintEventPayloads converter payloadValue applies; ANY returns the
     * resolved value unchanged.
     */
    private enum PayloadType {
        ANY,
        STRING,
        FLOAT,
        INT,
        BOOLEAN,
        ENTITY
    }
}
