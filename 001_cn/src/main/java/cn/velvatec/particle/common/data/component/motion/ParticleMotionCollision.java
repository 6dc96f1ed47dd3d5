/*
 * Parses a collision component from a JSON object into expression strings for enabled, drag,
 * restitution and radius, plus an expire flag and a list of event references, each paired with a
 * minimum speed. fromJson reads each key with its own default, then hands "events" to
 * parseCollisionEvents. That method accepts one event object or an array of them;
 * parseCollisionEvent reads min_speed and expands the "event" value through parseEventRefs, which
 * flattens nested arrays. The local molang helper turns primitives into text and serializes other
 * JSON.
 */
package cn.velvatec.particle.common.data.component.motion;

import cn.velvatec.particle.common.data.IParticleComponentDefinition;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParticleMotionCollision implements IParticleComponentDefinition {
    /**
     * Used when an event object has no "min_speed" key or sets it to JSON null.
     */
    private static final String DEFAULT_MIN_SPEED = "2";

    private final String enabled;
    private final String collisionDrag;
    private final String coefficientOfRestitution;
    private final String collisionRadius;
    private final boolean expireOnContact;
    /**
     * Stored as an unmodifiable copy, so callers of getCollisionEvents cannot change it.
     */
    private final List<CollisionEventRef> collisionEvents;

    /**
     * One entry per event name; an object naming several events yields several entries that share
     * the same minSpeed.
     */
    public record CollisionEventRef(String event, String minSpeed) {
    }

    public ParticleMotionCollision(
            String enabled,
            String collisionDrag,
            String coefficientOfRestitution,
            String collisionRadius,
            boolean expireOnContact,
            List<CollisionEventRef> collisionEvents
    ) {
        this.enabled = enabled;
        this.collisionDrag = collisionDrag;
        this.coefficientOfRestitution = coefficientOfRestitution;
        this.collisionRadius = collisionRadius;
        this.expireOnContact = expireOnContact;
        // List.copyOf throws on a null list or null elements; the parse path always passes a
        // non-null list without null entries.
        this.collisionEvents = List.copyOf(collisionEvents);
    }

    public static ParticleMotionCollision fromJson(JsonObject json) {
        String enabled = json.has("enabled") ? molang(json.get("enabled"), "1") : "1";
        String drag = json.has("collision_drag") ? molang(json.get("collision_drag"), "0") : "0";
        String restitution = json.has("coefficient_of_restitution")
                ? molang(json.get("coefficient_of_restitution"), "1")
                : "1";
        String radius = json.has("collision_radius") ? molang(json.get("collision_radius"), "0.01") : "0.01";
        // An absent key means false; a present value goes through Gson's getAsBoolean, which
        // throws for arrays and objects.
        boolean expire = json.has("expire_on_contact") && json.get("expire_on_contact").getAsBoolean();
        return new ParticleMotionCollision(
                enabled,
                drag,
                restitution,
                radius,
                expire,
                parseCollisionEvents(json.get("events"))
        );
    }

    /**
     * Missing or null input gives an empty list. Each array element is parsed on its own, and any
     * other single value is treated as one event. Elements that are not objects are dropped
     * silently.
     */
    private static List<CollisionEventRef> parseCollisionEvents(JsonElement events) {
        if (events == null || events.isJsonNull()) {
            return Collections.emptyList();
        }
        List<CollisionEventRef> result = new ArrayList<>();
        if (events.isJsonArray()) {
            for (JsonElement element : events.getAsJsonArray()) {
                parseCollisionEvent(element, result);
            }
        } else {
            parseCollisionEvent(events, result);
        }
        return result;
    }

    private static void parseCollisionEvent(JsonElement element, List<CollisionEventRef> out) {
        if (element == null || !element.isJsonObject()) {
            return;
        }
        JsonObject object = element.getAsJsonObject();
        String minSpeed = object.has("min_speed") ? molang(object.get("min_speed"), DEFAULT_MIN_SPEED) : DEFAULT_MIN_SPEED;
        for (String event : parseEventRefs(object.get("event"))) {
            if (!event.isBlank()) {
                out.add(new CollisionEventRef(event, minSpeed));
            }
        }
    }

    /**
     * Recurses through arrays, so ["a", ["b", "c"]] yields a, b, c. Objects are ignored, and
     * primitives are trimmed, with empty results dropped.
     */
    private static List<String> parseEventRefs(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            for (JsonElement element : array) {
                result.addAll(parseEventRefs(element));
            }
        } else if (value.isJsonPrimitive()) {
            String ref = molang(value, "").trim();
            if (!ref.isEmpty()) {
                result.add(ref);
            }
        }
        return result;
    }

    /**
     * Strings come back unquoted; other primitives use toString, so 0.5 gives "0.5" and true gives
     * "true". Objects and arrays come back as their JSON text.
     */
    private static String molang(JsonElement element, String def) {
        if (element == null || element.isJsonNull()) {
            return def;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            return primitive.isString() ? primitive.getAsString() : primitive.toString();
        }
        return element.toString();
    }

    @Override
    public int order() {
        return 310;
    }

    public String getEnabled() {
        return enabled;
    }

    public String getCollisionDrag() {
        return collisionDrag;
    }

    public String getCoefficientOfRestitution() {
        return coefficientOfRestitution;
    }

    public String getCollisionRadius() {
        return collisionRadius;
    }

    public boolean isExpireOnContact() {
        return expireOnContact;
    }

    public List<CollisionEventRef> getCollisionEvents() {
        return collisionEvents;
    }
}
