/*
 * Keeps a process-wide table of particle aliases, each linking an entity id and an alias name to
 * an effect id, an optional locator and an optional pre-effect script, and parses those aliases
 * out of client-entity JSON. parse finds the description object, under minecraft:client_entity if
 * present and otherwise at the top level. It then reads identifier and each particle_effects
 * entry, skipping entries it cannot read. registerAll stores the parsed aliases under the key
 * entityId#alias, resolve looks them up, and clear empties the table. The map is concurrent, so
 * lookups may run while registration is in progress.
 */
package cn.velvatec.particle.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class BedrockClientEntityParticleAliases {
    /**
     * Keyed by key(entityId, alias); for example, entity example_ns:golem with alias spark is
     * stored under example_ns:golem#spark.
     */
    private static final Map<String, ParticleAlias> ALIASES = new ConcurrentHashMap<>();

    private BedrockClientEntityParticleAliases() {}

    public record ParticleAlias(
            ResourceLocation entityId,
            String alias,
            ResourceLocation effectId,
            @Nullable String locator,
            @Nullable String preEffectScript
    ) {
    }

    /**
     * Calling this before registerAll gives a full reload; without it, aliases missing from the
     * new data stay registered.
     */
    public static void clear() {
        ALIASES.clear();
    }

    /**
     * Adds entries without clearing first; when two aliases share an entityId and alias pair, the
     * one seen last in iteration order wins.
     */
    public static void registerAll(Collection<ParticleAlias> aliases) {
        for (ParticleAlias alias : aliases) {
            ALIASES.put(key(alias.entityId(), alias.alias()), alias);
        }
    }

    @Nullable
    public static ParticleAlias resolve(ResourceLocation entityId, String alias) {
        // A null or blank alias returns null without a lookup, so whitespace-only names are never
        // found, even if they were registered.
        if (entityId == null || alias == null || alias.isBlank()) {
            return null;
        }
        return ALIASES.get(key(entityId, alias));
    }

    /**
     * Map.copyOf returns an unmodifiable copy of the entries at that moment, so a later
     * registerAll or clear does not change it.
     */
    public static Map<String, ParticleAlias> snapshot() {
        return Map.copyOf(ALIASES);
    }

    /**
     * Returns an empty list, never null, when the description, its identifier or its
     * particle_effects object is missing or of the wrong type. An invalid identifier string makes
     * ResourceLocation.parse throw, which aborts the whole file.
     */
    public static List<ParticleAlias> parse(JsonElement root) {
        List<ParticleAlias> result = new ArrayList<>();
        JsonObject description = description(root);
        if (description == null) {
            return result;
        }
        JsonElement identifierElement = description.get("identifier");
        if (identifierElement == null || !identifierElement.isJsonPrimitive()) {
            return result;
        }
        ResourceLocation entityId = ResourceLocation.parse(identifierElement.getAsString());
        JsonObject particleEffects = object(description.get("particle_effects"));
        if (particleEffects == null) {
            return result;
        }
        // Entries that parseAlias rejects are dropped silently, so one bad entry does not stop the
        // rest from loading.
        for (Map.Entry<String, JsonElement> entry : particleEffects.entrySet()) {
            ParticleAlias alias = parseAlias(entityId, entry.getKey(), entry.getValue());
            if (alias != null) {
                result.add(alias);
            }
        }
        return result;
    }

    @Nullable
    private static ParticleAlias parseAlias(ResourceLocation entityId, String alias, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // A bare primitive is the effect id itself, with no locator or script. For example,
        // "spark" under example_ns:golem becomes example_ns:spark.
        if (value.isJsonPrimitive()) {
            ResourceLocation effect = parseEffect(entityId, value.getAsString());
            return new ParticleAlias(entityId, alias, effect, null, null);
        }
        // Arrays and other non-object values end up here as null and are dropped.
        JsonObject object = object(value);
        if (object == null) {
            return null;
        }
        // Tries effect, then particle, then id. The first primitive found wins even if it is
        // blank, in which case the check below drops the entry rather than trying the next name.
        String effectRaw = string(object, "effect", "particle", "id");
        if (effectRaw == null || effectRaw.isBlank()) {
            return null;
        }
        // The locator falls back through locator, bone and socket, and the script through both
        // spellings; either stays null if none is present.
        return new ParticleAlias(
                entityId,
                alias,
                parseEffect(entityId, effectRaw),
                string(object, "locator", "bone", "socket"),
                string(object, "pre_effect_script", "preEffectScript")
        );
    }

    @Nullable
    private static JsonObject description(JsonElement root) {
        JsonObject obj = object(root);
        if (obj == null) {
            return null;
        }
        // The wrapper takes precedence: if minecraft:client_entity is an object, its description
        // is used even when that is missing, with no fallback to a top-level description.
        JsonObject clientEntity = object(obj.get("minecraft:client_entity"));
        if (clientEntity != null) {
            return object(clientEntity.get("description"));
        }
        return object(obj.get("description"));
    }

    @Nullable
    private static JsonObject object(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Objects, arrays and JSON null are not primitives, so they are skipped and the next name is
     * tried.
     */
    @Nullable
    private static String string(JsonObject object, String... names) {
        for (String name : names) {
            JsonElement element = object.get(name);
            if (element != null && element.isJsonPrimitive()) {
                return element.getAsString();
            }
        }
        return null;
    }

    private static ResourceLocation parseEffect(ResourceLocation entityId, String raw) {
        // Text containing a colon is treated as a full id; otherwise the entity's namespace is
        // borrowed. The text is trimmed first so that surrounding spaces do not end up in the
        // path.
        String trimmed = raw.trim();
        if (trimmed.contains(":")) {
            return ResourceLocation.parse(trimmed);
        }
        return ResourceLocation.fromNamespaceAndPath(entityId.getNamespace(), trimmed);
    }

    private static String key(ResourceLocation entityId, String alias) {
        return entityId + "#" + alias;
    }
}
