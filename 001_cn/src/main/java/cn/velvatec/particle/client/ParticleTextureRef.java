/*
 * Turns texture reference strings into a namespace and path for a ResourceLocation, keeping any
 * external source prefix for log output. parse splits off a prefix at the first colon, chooses
 * between namespace and source by fixed prefix rules, then normalizes the rest into a textures/…
 * .png path.
 */
package cn.velvatec.particle.client;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * 粒子贴图引用解析结果
 *
 * 支持的输入:
 * 1. 带外部来源前缀: "src:folder/name.png" -> source=src, namespace=minecraft, path=textures/folder/name.png
 * 2. 显式资源命名空间: "minecraft:..."/"spark_core:textures/..." -> source=null, namespace=前缀, path=规范化资源路径
 * 3. 无前缀路径: "folder/name"、"textures/..." -> source=null, namespace=minecraft, 缺少时补 "textures/" 与 ".png"
 * 4. 空输入 -> 默认贴图 DEFAULT_TEXTURE
 */
public record ParticleTextureRef(String raw, @Nullable String source, String namespace, String path) {

        private static final String DEFAULT_NAMESPACE = "minecraft";
        private static final String DEFAULT_TEXTURE = "textures/particle/particles.png";

    public static ParticleTextureRef parse(@Nullable String raw) {
        // A null input is treated like an empty one; backslashes become forward slashes before any
        // splitting.
        String original = raw == null ? "" : raw.trim().replace('\\', '/');
        if (original.isEmpty()) {
            return new ParticleTextureRef(original, null, DEFAULT_NAMESPACE, DEFAULT_TEXTURE);
        }

        String source = null;
        String namespace = DEFAULT_NAMESPACE;
        String value = original;

        // Only the first colon splits: "a:b:c" gives prefix "a" and rest "b:c", and an empty
        // prefix as in ":x" becomes an empty source.
        int colon = value.indexOf(':');
        if (colon >= 0) {
            String prefix = value.substring(0, colon);
            String rest = value.substring(colon + 1);
            // Example: "src:folder/name" gives source "src", namespace "minecraft" and path
            // "textures/folder/name.png"; "spark_fx:foo" gives namespace "spark_fx" and no source.
            if (looksLikeResourceNamespace(prefix)) {
                namespace = prefix;
                value = rest;
            } else {
                source = prefix;
                value = rest;
            }
        }

        String normalizedPath = normalizePath(value);
        // 无显式资源命名空间时保留上面初始化的 "minecraft"

        return new ParticleTextureRef(original, source, namespace, normalizedPath);
    }

    /**
     * 转换为资源定位符 (namespace:path)。
     */
    public ResourceLocation toResourceLocation() {
        // ResourceLocation may throw if the namespace or path contains characters it rejects.
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    /**
     * 获取源信息用于日志
     */
    public String sourcePath() {
        // The raw source prefix is shown in place of the namespace; with no source, only the path
        // is returned.
        return source == null ? path : source + ":" + path;
    }

    /**
     * Example: "/particle/spark" → leading slash stripped → "textures/particle/spark.png"; an
     * empty or slash-only rest falls back to the default texture.
     */
    private static String normalizePath(String value) {
        String path = value == null ? "" : value.trim().replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.isEmpty()) {
            path = DEFAULT_TEXTURE;
        }
        if (!path.startsWith("textures/")) {
            path = "textures/" + path;
        }
        if (!path.endsWith(".png")) {
            path = path + ".png";
        }
        return path;
    }

    private static boolean looksLikeResourceNamespace(String prefix) {
        // Matching is exact or by prefix and case-sensitive; any other prefix is treated as an
        // external source.
        return DEFAULT_NAMESPACE.equals(prefix)
                || "spark_core".equals(prefix)
                || prefix.startsWith("spark_")
                || prefix.startsWith("dbe_")
                || prefix.startsWith("test");
    }

        /**
         * 获取外部来源前缀。返回 null 表示输入没有外部来源前缀
         * （无前缀或前缀被识别为资源命名空间）。
         */
        @Nullable
        public String source() {
            // Returns the same component value as the record's implicit accessor would.
            return source;
        }

}
