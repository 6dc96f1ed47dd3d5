/*
 * Helpers shared by node implementations: they read an input pin by evaluating it through the node
 * registry and coercing the value, store and read per-node runtime values, and fire the node's
 * "exec" output. Runtime values are keyed by the node's "id" field inside the NodeContext passed
 * in, so a value written by setRuntime is seen by later getRuntime calls with the same context and
 * id. The entity helpers fall back to the context's trigger entity when the pin yields no entity.
 * mapOf builds a mutable map from alternating key and value arguments.
 */
package cn.velvatec.blueprint.mgmc;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import ltd.opens.mg.mc.core.blueprint.data.XYZ;
import ltd.opens.mg.mc.core.blueprint.engine.NodeContext;
import ltd.opens.mg.mc.core.blueprint.engine.NodeLogicRegistry;
import ltd.opens.mg.mc.core.blueprint.engine.TypeConverter;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MgmcNodeSupport {
    /**
     * Key names shared by node implementations; RESULT is the runtime slot written by setResult
     * and read by getResult.
     */
    static final String RESULT = "result";
    static final String REQUEST_ID = "request_id";
    static final String ENTITY_UUID = "entity_uuid";
    static final String STATUS = "status";
    static final String REASON = "reason";
    static final String VALID = "valid";
    static final String HAS_VALUE = "has_value";
    static final String HAS_POSITION = "has_position";
    static final String LEVEL = "level";
    static final String MESSAGE = "message";

    private MgmcNodeSupport() {
    }

    /**
     * Gives the pin's entity, or ctx.triggerEntity when the pin does not evaluate to an Entity.
     */
    public static Entity entityOrTrigger(JsonObject node, NodeContext ctx, String pinId) {
        return entityInput(node, ctx, pinId, ctx.triggerEntity);
    }

    public static Entity entityInput(JsonObject node, NodeContext ctx, String pinId, Entity fallback) {
        Object value = NodeLogicRegistry.evaluateInput(node, pinId, ctx);
        // instanceof is false for null, so a pin that evaluates to null also yields the fallback.
        return value instanceof Entity entity ? entity : fallback;
    }

    /**
     * Returns null when the resolved entity, whether from the pin or the trigger, is not a Mob;
     * callers must check for null.
     */
    public static Mob mobOrTrigger(JsonObject node, NodeContext ctx, String pinId) {
        Entity entity = entityOrTrigger(node, ctx, pinId);
        return entity instanceof Mob mob ? mob : null;
    }

    public static XYZ xyzInput(JsonObject node, NodeContext ctx, String pinId) {
        return TypeConverter.toXYZ(NodeLogicRegistry.evaluateInput(node, pinId, ctx));
    }

    public static String stringInput(JsonObject node, NodeContext ctx, String pinId) {
        return TypeConverter.toString(NodeLogicRegistry.evaluateInput(node, pinId, ctx), ctx);
    }

    public static double doubleInput(JsonObject node, NodeContext ctx, String pinId) {
        return TypeConverter.toDouble(NodeLogicRegistry.evaluateInput(node, pinId, ctx));
    }

    /**
     * Read as a double first and then narrowed, so any precision beyond float is dropped.
     */
    public static float floatInput(JsonObject node, NodeContext ctx, String pinId) {
        return (float) doubleInput(node, ctx, pinId);
    }

    public static int intInput(JsonObject node, NodeContext ctx, String pinId) {
        return TypeConverter.toInt(NodeLogicRegistry.evaluateInput(node, pinId, ctx));
    }

    public static long longInput(JsonObject node, NodeContext ctx, String pinId) {
        return TypeConverter.toLong(NodeLogicRegistry.evaluateInput(node, pinId, ctx));
    }

    public static boolean booleanInput(JsonObject node, NodeContext ctx, String pinId) {
        Object value = NodeLogicRegistry.evaluateInput(node, pinId, ctx);
        // Text is trimmed and lower-cased with Locale.ROOT, then matched against fixed true and
        // false word lists. For example, " YES " becomes "yes" and gives true. Text in neither
        // list, and any non-string value, goes to TypeConverter.toBoolean.
        if (value instanceof String text) {
            String normalized = text.trim().toLowerCase(Locale.ROOT);
            if (normalized.equals("是") || normalized.equals("真") || normalized.equals("yes")
                    || normalized.equals("y") || normalized.equals("on") || normalized.equals("1")) {
                return true;
            }
            if (normalized.equals("否") || normalized.equals("假") || normalized.equals("no")
                    || normalized.equals("n") || normalized.equals("off") || normalized.equals("0")) {
                return false;
            }
        }
        return TypeConverter.toBoolean(value);
    }

    /**
     * Returns null both for blank text and for text that UUID.fromString rejects, so a null result
     * does not tell these two cases apart.
     */
    public static UUID uuidInput(JsonObject node, NodeContext ctx, String pinId) {
        String value = stringInput(node, ctx, pinId);
        if (value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null value removes the key rather than storing null and leaves the node's other keys in
     * place. If the node has no runtime map yet, nothing happens.
     */
    public static void setRuntime(JsonObject node, NodeContext ctx, String key, Object value) {
        String id = nodeId(node);
        if (value == null) {
            Map<String, Object> values = ctx.runtimeData.get(id);
            if (values != null) {
                values.remove(key);
            }
            return;
        }
        ctx.setRuntimeData(id, key, value);
    }

    public static Object getRuntime(JsonObject node, NodeContext ctx, String key, Object defaultValue) {
        return ctx.getRuntimeData(nodeId(node), key, defaultValue);
    }

    /**
     * The boolean is autoboxed, so getResult returns a Boolean, or false when nothing has been
     * stored.
     */
    public static void setResult(JsonObject node, NodeContext ctx, boolean result) {
        setRuntime(node, ctx, RESULT, result);
    }

    public static Object getResult(JsonObject node, NodeContext ctx) {
        return getRuntime(node, ctx, RESULT, false);
    }

    /**
     * Continues execution through the output pin named "exec" of this node.
     */
    public static void trigger(JsonObject node, NodeContext ctx) {
        NodeLogicRegistry.triggerExec(node, "exec", ctx);
    }

    /**
     * Arguments are read as key, value pairs. A trailing unpaired argument is ignored, null keys
     * are skipped, keys go through toString, and a later duplicate key overwrites an earlier one.
     * For example, mapOf("a", 1, null, 2, "b") gives {a=1}.
     */
    public static Map<String, Object> mapOf(Object... values) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            if (values[i] != null) {
                map.put(values[i].toString(), values[i + 1]);
            }
        }
        return map;
    }

    /**
     * All nodes without an "id" member resolve to the same key, so they share one runtime slot.
     */
    private static String nodeId(JsonObject node) {
        return node.has("id") ? node.get("id").getAsString() : "";
    }
}
