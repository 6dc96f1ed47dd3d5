/*
 * Flattens an incoming event map into one ordered payload map, and reads typed values back out of
 * such payloads with lenient conversions. stateTreeEventPayload fills the map in three steps:
 * first the nested "data" or "payload" content, then leftover top-level entries, then "name" and
 * "type" under EVENT_NAME and EVENT_TYPE. Each later step only fills keys that are still absent,
 * so earlier sources take precedence. The typed getters all go through payloadValue, which reads
 * only from Map payloads, and they fall back to "", 0, false or null instead of throwing. The
 * key-list overloads try keys in order, so callers can list aliases.
 */
package cn.velvatec.blueprint.mgmc.nodes.payload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public final class BlueprintEventPayloads {
    public static final String EVENT_NAME = "event_name";
    public static final String EVENT_TYPE = "event_type";
    public static final String EVENT_PAYLOAD = "event_payload";
    public static final String ARGS_LIST = "args_list";

    public static final String VALUE = "value";
    public static final String ITEM_ID = "item_id";
    public static final String ENTITY = "entity";
    public static final String ENTITY_UUID = "entity_uuid";

    public static final String EXTRA_ENTITY = "extra_entity";
    public static final String EXTRA_ENTITY_UUID = "extra_entity_uuid";

    private BlueprintEventPayloads() {
    }

    /**
     * Returns a new mutable map even for null or empty input. Example: {name=hit, data={damage=3,
     * name=x}, source=p} yields {damage=3, name=x, source=p, event_name=hit}. The nested name
     * keeps its own key, and the top-level name goes to event_name.
     */
    public static Map<String, Object> stateTreeEventPayload(Map<String, ?> eventData) {
        Map<String, Object> payload = new LinkedHashMap<>();
        if (eventData == null || eventData.isEmpty()) {
            return payload;
        }

        // A "data" key wins even when its value is null; in that case "payload" is not consulted
        // and nothing is stored from either.
        Object data = eventData.containsKey("data") ? eventData.get("data") : eventData.get("payload");
        // Map content is spread into the result, skipping null keys and values. Any other non-null
        // value, such as a list, is kept whole under "payload", where payloadArgs looks for it.
        if (data instanceof Map<?, ?> map) {
            copyNonNull(payload, map);
        } else {
            putIfPresent(payload, "payload", data);
        }

        // Runs after the nested copy so nested entries win on key clashes; the four envelope keys
        // are skipped here.
        copyTopLevelMetadata(payload, eventData);
        putIfAbsent(payload, EVENT_NAME, eventData.get("name"));
        putIfAbsent(payload, EVENT_TYPE, eventData.get("type"));
        return payload;
    }

    /**
     * Turns a payload into positional arguments. A Map with a "payload" key contributes that
     * value, an Iterable is expanded in iteration order, and any other non-null value becomes a
     * one-element list. A Map without "payload" is itself the single argument, since Map is not
     * Iterable. Null input returns the immutable empty list rather than a fresh ArrayList.
     */
    public static List<Object> payloadArgs(Object payload) {
        if (payload == null) {
            return Collections.emptyList();
        }

        Object raw = payload instanceof Map<?, ?> map && map.containsKey("payload") ? map.get("payload") : payload;
        List<Object> args = new ArrayList<>();
        if (raw instanceof Iterable<?> iterable) {
            for (Object item : iterable) {
                args.add(item);
            }
        } else if (raw != null) {
            args.add(raw);
        }
        return args;
    }

    /**
     * Only Map payloads are searched. Any other payload, a null or blank key, or a key mapped to
     * null all give null.
     */
    public static Object payloadValue(Object payload, String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        return payload instanceof Map<?, ?> map ? map.get(key) : null;
    }

    /**
     * Returns the value of the first key in list order whose value is non-null, so a key present
     * with a null value is passed over. Null or blank keys in the list are skipped, because the
     * single-key form returns null for them.
     */
    public static Object payloadValue(Object payload, List<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return null;
        }

        for (String key : keys) {
            Object value = payloadValue(payload, key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * A missing value becomes "" rather than null; other values go through String.valueOf, so the
     * number 3 gives "3".
     */
    public static String payloadStringValue(Object payload, String key) {
        Object value = payloadValue(payload, key);
        return value == null ? "" : String.valueOf(value);
    }

    public static String payloadStringValue(Object payload, List<String> keys) {
        Object value = payloadValue(payload, keys);
        return value == null ? "" : String.valueOf(value);
    }

    public static double payloadDoubleValue(Object payload, String key) {
        Object value = payloadValue(payload, key);
        return doubleValue(value);
    }

    public static double payloadDoubleValue(Object payload, List<String> keys) {
        Object value = payloadValue(payload, keys);
        return doubleValue(value);
    }

    /**
     * Numbers use doubleValue and booleans map to 1 or 0. Strings are trimmed and parsed, so " 2.5
     * " gives 2.5, while "abc", null or any other type gives 0.
     */
    private static double doubleValue(Object value) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value instanceof Boolean bool) {
            return bool ? 1.0D : 0.0D;
        }
        if (value instanceof String string) {
            try {
                return Double.parseDouble(string.trim());
            } catch (NumberFormatException ignored) {
                return 0.0D;
            }
        }
        return 0.0D;
    }

    public static int payloadIntValue(Object payload, String key) {
        Object value = payloadValue(payload, key);
        return intValue(value);
    }

    public static int payloadIntValue(Object payload, List<String> keys) {
        Object value = payloadValue(payload, keys);
        return intValue(value);
    }

    /**
     * A string is parsed as an int first and, failing that, as a double cast to int, so "3.9"
     * gives 3 and "-3.9" gives -3. Unparsable text, null and other types give 0. Numbers use
     * Number.intValue, so 7.8 gives 7.
     */
    private static int intValue(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof Boolean bool) {
            return bool ? 1 : 0;
        }
        if (value instanceof String string) {
            String normalized = string.trim();
            try {
                return Integer.parseInt(normalized);
            } catch (NumberFormatException ignored) {
                try {
                    return (int) Double.parseDouble(normalized);
                } catch (NumberFormatException ignoredAgain) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public static boolean payloadBooleanValue(Object payload, String key) {
        Object value = payloadValue(payload, key);
        return booleanValue(value);
    }

    public static boolean payloadBooleanValue(Object payload, List<String> keys) {
        Object value = payloadValue(payload, keys);
        return booleanValue(value);
    }

    /**
     * Any non-zero number is true, so 0.5 gives true. Strings are true only for true, 1, yes, y or
     * on after trimming and lower-casing, so "Yes" is true but "2" and "enabled" are false.
     */
    private static boolean booleanValue(Object value) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value instanceof Number number) {
            return number.doubleValue() != 0.0D;
        }
        if (value instanceof String string) {
            return switch (string.trim().toLowerCase(Locale.ROOT)) {
                case "true", "1", "yes", "y", "on" -> true;
                default -> false;
            };
        }
        return false;
    }

    public static Entity payloadEntityValue(Object payload, String key) {
        Object value = payloadValue(payload, key);
        return entityValue(value);
    }

    public static Entity payloadEntityValue(Object payload, List<String> keys) {
        Object value = payloadValue(payload, keys);
        return entityValue(value);
    }

    /**
     * Only real Entity instances are returned; a UUID or a string stored under the key gives null.
     */
    private static Entity entityValue(Object value) {
        return value instanceof Entity entity ? entity : null;
    }

    /**
     * Unlike payloadValue, this counts a key that is present with a null value as present.
     */
    public static boolean hasPayloadKey(Object payload, String key) {
        return key != null
            && !key.isBlank()
            && payload instanceof Map<?, ?> map
            && map.containsKey(key);
    }

    public static boolean hasPayloadKey(Object payload, List<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return false;
        }

        for (String key : keys) {
            if (hasPayloadKey(payload, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys are converted with toString. putIfAbsent keeps the first entry when two keys give the
     * same string, or when the key is already in target.
     */
    private static void copyNonNull(Map<String, Object> target, Map<?, ?> source) {
        if (source == null || source.isEmpty()) {
            return;
        }

        for (Map.Entry<?, ?> entry : source.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            target.putIfAbsent(entry.getKey().toString(), entry.getValue());
        }
    }

    private static void copyTopLevelMetadata(Map<String, Object> target, Map<String, ?> source) {
        if (source == null || source.isEmpty()) {
            return;
        }

        for (Map.Entry<String, ?> entry : source.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key == null || value == null || isEnvelopeKey(key)) {
                continue;
            }
            target.putIfAbsent(key, value);
        }
    }

    /**
     * These four keys form the envelope that stateTreeEventPayload handles explicitly; copying
     * them as metadata would duplicate the nested data or the name and type.
     */
    private static boolean isEnvelopeKey(String key) {
        return "name".equals(key)
            || "type".equals(key)
            || "data".equals(key)
            || "payload".equals(key);
    }

    /**
     * Overwrites any existing entry, unlike putIfAbsent below; both ignore null values.
     */
    private static void putIfPresent(Map<String, Object> target, String key, Object value) {
        if (value != null) {
            target.put(key, value);
        }
    }

    private static void putIfAbsent(Map<String, Object> target, String key, Object value) {
        if (value != null) {
            target.putIfAbsent(key, value);
        }
    }
}
