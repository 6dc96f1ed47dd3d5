/*
 * Keeps two concurrent lookup tables that redirect particle textures at runtime: one keyed by
 * effect id, one keyed by raw texture location. resolve checks the effect table first, then the
 * raw-texture table, and otherwise returns the raw texture, so an effect override beats any alias.
 * Registration skips null arguments, clear empties both tables, and the snapshot methods return
 * immutable copies.
 */
package cn.velvatec.particle.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * 粒子 effect 运行期贴图覆写注册表。
 */
public final class ParticleTextureResolver {

    /**
     * Effect id to replacement texture; checked before RAW_ALIASES in both resolve and
     * hasOverride.
     */
    private static final Map<ResourceLocation, ResourceLocation> EFFECT_OVERRIDES = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, ResourceLocation> RAW_ALIASES = new ConcurrentHashMap<>();

    private ParticleTextureResolver() {}

    public static void clear() {
        EFFECT_OVERRIDES.clear();
        RAW_ALIASES.clear();
    }

    /**
     * A null id or texture is skipped rather than stored; registering the same id again replaces
     * the earlier texture.
     */
    public static void registerEffectOverride(ResourceLocation effectId, ResourceLocation texture) {
        if (effectId == null || texture == null) return;
        EFFECT_OVERRIDES.put(effectId, texture);
    }

    public static void registerRawAlias(ResourceLocation rawTexture, ResourceLocation texture) {
        if (rawTexture == null || texture == null) return;
        RAW_ALIASES.put(rawTexture, texture);
    }

    /**
     * Example: with effect A overridden to T1 and raw R aliased to T2, resolve(A, R) gives T1,
     * resolve(B, R) gives T2 and resolve(B, S) gives S unchanged.
     */
    public static ResourceLocation resolve(ResourceLocation effectId, ResourceLocation rawTexture) {
        ResourceLocation effectOverride = EFFECT_OVERRIDES.get(effectId);
        if (effectOverride != null) return effectOverride;
        ResourceLocation rawAlias = RAW_ALIASES.get(rawTexture);
        if (rawAlias != null) return rawAlias;
        return rawTexture;
    }

    /**
     * True exactly when resolve would take a table entry instead of falling back to rawTexture.
     */
    public static boolean hasOverride(ResourceLocation effectId, ResourceLocation rawTexture) {
        return EFFECT_OVERRIDES.containsKey(effectId) || RAW_ALIASES.containsKey(rawTexture);
    }

    /**
     * Map.copyOf returns an immutable copy, so callers cannot change the registry through it, and
     * later registrations do not appear in it.
     */
    public static Map<ResourceLocation, ResourceLocation> effectOverridesSnapshot() {
        return Map.copyOf(EFFECT_OVERRIDES);
    }

    public static Map<ResourceLocation, ResourceLocation> rawAliasesSnapshot() {
        return Map.copyOf(RAW_ALIASES);
    }

    /**
     * Does not consult either table; it only parses and converts the string.
     */
    public static ResourceLocation normalizeTexture(@Nullable String raw) {
        return ParticleTextureRef.parse(raw).toResourceLocation();
    }
}
