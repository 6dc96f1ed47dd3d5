/*
 * Turns a loosely typed parameter payload into an ordered list of name/value writes. The payload
 * can be a Gson tree, a Map, an Iterable or JSON text. parameterWrites first strips "params" and
 * value-type envelopes, then recurses until it reaches an array, iterable, object or map. Each
 * element goes through parameterWrite, which reads an explicit name/value pair, a single {name:
 * value} entry or a [name, value] pair. jsonValue turns Gson values into plain Java booleans,
 * Numbers, strings, lists and maps. An entry is dropped when its name is blank or its value is
 * null.
 */
package cn.velvatec.blueprint.mgmc.nodes.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

final class GraphParameterBatchPayloads {

    private static final String PARAMS = "params";

    private GraphParameterBatchPayloads() {
    }

    static List<ParameterWrite> parameterWrites(Object params) {
        // Recurse whenever unwrapping changed the payload, so envelopes nested inside envelopes
        // are peeled layer by layer; for example {"params":{"speed":1}} becomes {"speed":1} and
        // ends in the object branch as one write speed=1.
        Object unwrapped = unwrapParameterWriteEnvelope(params);
        if (unwrapped != params) {
            return parameterWrites(unwrapped);
        }
        if (params instanceof JsonObject object && object.get(PARAMS) instanceof JsonArray array) {
            return parameterWrites(array);
        }
        if (params instanceof JsonArray elements) {
            ArrayList<ParameterWrite> writes = new ArrayList<>();
            // Elements that yield no write are skipped silently, so the result keeps the input
            // order of the valid entries only.
            for (JsonElement element : elements) {
                Optional<ParameterWrite> write = parameterWrite(element);
                if (write.isPresent()) {
                    writes.add(write.get());
                }
            }
            return writes;
        }
        // Text that does not start with { or [ is not parsed here; it falls through to the final
        // parse attempt, which also rejects it, giving an empty list.
        if (params instanceof CharSequence text) {
            Optional<JsonElement> parsed = parseJsonElement(text);
            if (parsed.isPresent()) {
                return parameterWrites(parsed.get());
            }
        }
        // The iterable's elements are tried first; its toString is reparsed as JSON only when no
        // element produced a write.
        if (params instanceof Iterable<?> iterable) {
            ArrayList<ParameterWrite> writes = new ArrayList<>();
            for (Object value : iterable) {
                Optional<ParameterWrite> write = parameterWrite(value);
                if (write.isPresent()) {
                    writes.add(write.get());
                }
            }
            if (writes.isEmpty()) {
                Optional<JsonElement> parsed = parseJsonElement(params);
                if (parsed.isPresent()) {
                    return parameterWrites(parsed.get());
                }
            }
            return writes;
        }
        // A lone object or map yields at most one write: {"name":"speed","value":2} gives speed=2,
        // while {"a":1,"b":2} has no name and two entries and so gives nothing.
        if (params instanceof JsonObject || params instanceof Map<?, ?>) {
            return parameterWrite(params).map(List::of).orElse(List.of());
        }
        // Any other type is tried through its toString, which is parsed only when it looks like a
        // JSON object or array.
        Optional<JsonElement> parsed = parseJsonElement(params);
        if (parsed.isPresent()) {
            return parameterWrites(parsed.get());
        }
        // The fallbacks return immutable lists, while the array and iterable branches return
        // mutable ArrayLists.
        return List.of();
    }

    // Unwraps a nested "params" entry, or the "value" of an unnamed envelope of type "value".
    private static Object unwrapParameterWriteEnvelope(Object params) {
        // A "params" key that is present but JSON null is ignored, so the object is then checked
        // as a value envelope instead.
        if (params instanceof JsonObject object) {
            JsonElement nestedParams = object.get(PARAMS);
            if (nestedParams != null && !nestedParams.isJsonNull()) {
                return nestedParams;
            }
            JsonElement value = object.get("value");
            // For example {"type":"value","value":[["speed",1]]} unwraps to the inner array, while
            // the same object with a "name" key stays a single named write.
            if (isValueEnvelope(object) && value != null && !value.isJsonNull()) {
                return value;
            }
        }
        if (params instanceof Map<?, ?> map) {
            Object nestedParams = map.get(PARAMS);
            // Comparing with the map itself stops a map that holds itself under "params" or
            // "value" from recursing forever.
            if (nestedParams != null && nestedParams != params) {
                return nestedParams;
            }
            Object value = map.get("value");
            if (isValueEnvelope(map) && value != null && value != params) {
                return value;
            }
        }
        return params;
    }

    private static boolean isValueEnvelope(JsonObject object) {
        // Any non-blank name key marks a named write rather than an envelope, even when type is
        // "value".
        if (jsonString(object, "name", "parameter_name", "key") != null) {
            return false;
        }
        JsonElement type = object.get("type");
        return type instanceof JsonPrimitive primitive
                && primitive.isString()
                && "value".equalsIgnoreCase(primitive.getAsString().trim());
    }

    private static boolean isValueEnvelope(Map<?, ?> map) {
        if (firstMapValue(map, "name", "parameter_name", "key") != null) {
            return false;
        }
        Object type = firstMapValue(map, "type");
        // The type is matched through toString, so a non-string type also counts when it prints as
        // "value", ignoring case and surrounding spaces.
        return type != null && "value".equalsIgnoreCase(type.toString().trim());
    }

    private static Optional<ParameterWrite> parameterWrite(Object value) {
        if (value instanceof JsonObject object) {
            // An explicit name takes priority; if a name is given but "value" is missing, rawValue
            // stays null and the write is dropped.
            String name = jsonString(object, "name", "parameter_name", "key");
            JsonElement rawValue = object.get("value");
            // A single-entry object without a name is read as {name: value}.
            if ((name == null || name.isBlank()) && object.size() == 1) {
                Map.Entry<String, JsonElement> entry = object.entrySet().iterator().next();
                name = entry.getKey();
                rawValue = entry.getValue();
            }
            return parameterWrite(name, rawValue == null ? null : jsonValue(rawValue));
        }
        // A pair array needs a primitive first element; elements after the second are ignored, so
        // ["speed", 1.5, true] gives speed=1.5.
        if (value instanceof JsonArray array && array.size() >= 2 && array.get(0).isJsonPrimitive()) {
            return parameterWrite(array.get(0).getAsString(), jsonValue(array.get(1)));
        }
        if (value instanceof CharSequence text) {
            Optional<JsonElement> parsed = parseJsonElement(text);
            if (parsed.isPresent()) {
                return parameterWrite(parsed.get());
            }
        }
        // Map values are passed on unconverted, unlike JSON values, which go through jsonValue.
        if (value instanceof Map<?, ?> map) {
            Object name = firstMapValue(map, "name", "parameter_name", "key");
            Object rawValue = map.get("value");
            if ((name == null || name.toString().isBlank()) && map.size() == 1) {
                Map.Entry<?, ?> entry = map.entrySet().iterator().next();
                name = entry.getKey();
                rawValue = entry.getValue();
            }
            return parameterWrite(name == null ? null : name.toString(), rawValue);
        }
        Optional<JsonElement> parsed = parseJsonElement(value);
        if (parsed.isPresent()) {
            return parameterWrite(parsed.get());
        }
        return Optional.empty();
    }

    private static Optional<ParameterWrite> parameterWrite(String name, Object value) {
        // Names are trimmed here, so " speed " and "speed" produce the same write; a JSON null
        // value reaches this point as null and is rejected.
        String trimmedName = name == null ? "" : name.trim();
        if (trimmedName.isBlank() || value == null) {
            return Optional.empty();
        }
        return Optional.of(new ParameterWrite(trimmedName, value));
    }

    /**
     * Keys are tried in order, and only non-blank string primitives count:
     * {"name":"","key":"speed"} yields "speed", while a numeric name is skipped.
     */
    private static String jsonString(JsonObject object, String... keys) {
        for (String key : keys) {
            JsonElement value = object.get(key);
            if (!(value instanceof JsonPrimitive primitive) || !primitive.isString()) {
                continue;
            }
            String text = primitive.getAsString().trim();
            if (!text.isBlank()) {
                return text;
            }
        }
        return null;
    }

    private static Optional<JsonElement> parseJsonElement(Object value) {
        if (value == null) {
            return Optional.empty();
        }
        // The prefix check stops plain strings and numbers from ever being handed to the parser.
        String text = value.toString().trim();
        if (!text.startsWith("{") && !text.startsWith("[")) {
            return Optional.empty();
        }
        try {
            return Optional.of(JsonParser.parseString(text));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static Object firstMapValue(Map<?, ?> map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            // Values whose toString is blank are skipped the same way jsonString skips blank text,
            // so the next key is tried.
            if (value != null && !value.toString().trim().isBlank()) {
                return value;
            }
        }
        return null;
    }

    private static Object jsonValue(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value instanceof JsonPrimitive primitive) {
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                // Numbers are returned as whatever Number Gson holds, not converted to a fixed
                // boxed type.
                return primitive.getAsNumber();
            }
            return primitive.getAsString();
        }
        if (value.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement element : value.getAsJsonArray()) {
                list.add(jsonValue(element));
            }
            return list;
        }
        if (value.isJsonObject()) {
            // LinkedHashMap keeps the JSON key order; nested JSON nulls become null entries
            // instead of being removed.
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            value.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), jsonValue(entry.getValue())));
            return map;
        }
        return value.toString();
    }

    /**
     * Every instance built here has a trimmed non-blank name and a non-null value.
     */
    record ParameterWrite(String name, Object value) {
    }
}
