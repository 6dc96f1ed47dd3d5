/*
 * Loads particle effect definitions from client-side ".particle.json" pack files into a shared
 * registry and records diagnostics about them. onStart first clears the registry and the
 * diagnostic list. read is then called per file: it derives a ResourceLocation from the path, runs
 * the component and UV checks on the raw JSON, deserializes the effect and stores it under that
 * id. onFinish passes the whole registry to ParticleDefinitionLoader and clears
 * ParticleTextureResolver. Server-side calls to these three methods do nothing.
 */
package cn.velvatec.particle.pack

import cn.velvatec.particle.client.ParticleDefinitionLoader
import cn.velvatec.particle.client.ParticleEffectDeserializer
import cn.velvatec.particle.client.ParticleTextureResolver
import cn.velvatec.particle.common.data.ParticleComponentRegistry
import cn.velvatec.particle.common.data.ParticleEffectDefinition
import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.pack.graph.SparkPackage
import cn.tallenia.spark_core.pack.modules.ReadMode
import cn.tallenia.spark_core.pack.modules.SparkPackModule
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.util.Collections
import net.minecraft.resources.ResourceLocation

/**
 * 粒子动画定义 pack 模块。
 */
internal class ParticleModule : SparkPackModule {
    /**
     * The state lives in the companion, so every instance of the module shares one registry and
     * one diagnostic list.
     */
    companion object {
        private val definitionRegistry = mutableMapOf<ResourceLocation, ParticleEffectDefinition>()
        private val diagnostics = Collections.synchronizedList(mutableListOf<ParticleDiagnostic>())

        /**
         * Returns the live map rather than a copy, so callers see later additions and the clear
         * done by onStart.
         */
        val definitions: Map<ResourceLocation, ParticleEffectDefinition> get() = definitionRegistry

        /**
         * Kinds recorded in this class are identifier_mismatch, load_error, unsupported_component
         * and uv_out_of_bounds; detail holds the kind-specific text.
         */
        data class ParticleDiagnostic(
            val kind: String,
            val packId: String,
            val path: String,
            val fileName: String,
            val effectId: String,
            val detail: String
        )

        /**
         * The copy is taken while holding the list's lock, so callers can iterate it while read is
         * still adding entries.
         */
        fun diagnosticsSnapshot(): List<ParticleDiagnostic> = synchronized(diagnostics) { diagnostics.toList() }

        private fun recordDiagnostic(
            kind: String,
            pack: SparkPackage,
            id: ResourceLocation,
            pathSegments: List<String>,
            fileName: String,
            detail: String
        ) {
            diagnostics.add(
                ParticleDiagnostic(
                    kind = kind,
                    packId = pack.meta.id.toString(),
                    path = pathSegments.joinToString("/"),
                    fileName = fileName,
                    effectId = id.toString(),
                    detail = detail
                )
            )
        }
    }
    override val id: String = "particles"
    override val mode = ReadMode.LOCAL_ONLY

    override fun onStart(isClientSide: Boolean) {
        if (isClientSide) {
            // Clearing here keeps definitions and diagnostics from an earlier load out of the new
            // one.
            definitionRegistry.clear()
            diagnostics.clear()
        }
    }

    override fun read(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: SparkPackage,
        isClientSide: Boolean
    ) {
        if (!isClientSide) return

        if (!fileName.endsWith(".particle.json")) return

        // The first segment is the namespace and the rest form the path prefix. For example,
        // ["demo","fx"] with "spark.particle.json" gives demo:fx/spark, ["demo"] gives demo:spark,
        // and an empty list gives spark_core:spark.
        val namespace = pathSegments.firstOrNull() ?: "spark_core"
        val particlePathSegments = pathSegments.drop(1)
        val path = if (particlePathSegments.isEmpty()) {
            fileName.removeSuffix(".particle.json")
        } else {
            "${particlePathSegments.joinToString("/")}/${fileName.removeSuffix(".particle.json")}"
        }
        val id = ResourceLocation.fromNamespaceAndPath(namespace, path)

        try {
            val root = JsonParser.parseString(content.toString(StandardCharsets.UTF_8))
            // Both checks read the raw JSON before deserializing, so their diagnostics are
            // recorded even if deserialization then throws.
            warnUnsupportedComponents(root, pack, id, particlePathSegments, fileName)
            warnUvBounds(root, pack, id, particlePathSegments, fileName)
            val def = ParticleEffectDeserializer.deserialize(id, root)
            // The file-derived id is the key, so a later file that maps to the same id replaces
            // the earlier definition.
            definitionRegistry[id] = def
            // A differing description identifier only produces a diagnostic; the definition stays
            // stored under the file-derived id.
            if (def.description.identifier != id) {
                recordDiagnostic("identifier_mismatch", pack, id, pathSegments, fileName, "descId=${def.description.identifier}")
                SparkCore.LOGGER.warn(
                    "[ParticleDiag] identifier_mismatch pack={} module=particles path={} file={} fileId={} descId={}",
                    pack.meta.id,
                    pathSegments.joinToString("/"),
                    fileName,
                    id,
                    def.description.identifier
                )
            }
        } catch (e: Exception) {
            // When parsing or deserializing fails, nothing is stored for this id, but diagnostics
            // already recorded by the checks remain.
            recordDiagnostic("load_error", pack, id, particlePathSegments, fileName, e.toString())
            SparkCore.LOGGER.error("粒子定义 $id 加载失败: ${e.message}")
        }
    }

    override fun onFinish(isClientSide: Boolean) {
        if (isClientSide) {
            SparkCore.LOGGER.info("已加载 ${definitionRegistry.size} 个粒子定义")
            // This runs after all reads, so the loader gets the complete registry for this load.
            ParticleDefinitionLoader.getInstance().reload(definitionRegistry)
            ParticleTextureResolver.clear()
        }
    }

    // Uses the nested "particle_effect" object when present, otherwise the root object itself.
    private fun effectObject(root: JsonElement): JsonObject? {
        // Returns null for a non-object root, which makes both checks skip the file.
        return if (!root.isJsonObject) null
        else root.asJsonObject.get("particle_effect")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: root.asJsonObject
    }

    private fun warnUnsupportedComponents(
        root: JsonElement,
        pack: SparkPackage,
        id: ResourceLocation,
        pathSegments: List<String>,
        fileName: String
    ) {
        val effect = effectObject(root) ?: return
        val components = effect.getAsJsonObject("components") ?: return
        // Only component names are checked; their values are not examined here.
        components.entrySet().forEach { (component, _) ->
            if (!ParticleComponentRegistry.isRegistered(component)) {
                recordDiagnostic("unsupported_component", pack, id, pathSegments, fileName, component)
                SparkCore.LOGGER.warn(
                    "[ParticleDiag] unsupported_component pack={} module=particles path={} file={} effectId={} component={}",
                    pack.meta.id,
                    pathSegments.joinToString("/"),
                    fileName,
                    id,
                    component
                )
            }
        }
    }

    private fun warnUvBounds(
        root: JsonElement,
        pack: SparkPackage,
        id: ResourceLocation,
        pathSegments: List<String>,
        fileName: String
    ) {
        val effect = effectObject(root) ?: return
        val components = effect.getAsJsonObject("components") ?: return
        // Only a billboard appearance with a uv object is checked. If any field along the way is
        // missing or has the wrong type, the check is skipped silently instead of being reported.
        val appearance = components.getAsJsonObject("minecraft:particle_appearance_billboard") ?: return
        val uv = appearance.getAsJsonObject("uv") ?: return
        val textureWidth = uv.number("texture_width") ?: return
        val textureHeight = uv.number("texture_height") ?: return
        val uvStart = uv.vec2("uv") ?: return
        val uvSize = uv.vec2("uv_size") ?: return
        // Flags negative values, or a region that passes the texture edge. For example, a 16x16
        // texture with uv [8,8] and uv_size [10,4] gives 8+10=18 > 16, so it is flagged.
        if (uvStart[0] < 0.0 || uvStart[1] < 0.0 || uvSize[0] < 0.0 || uvSize[1] < 0.0 ||
            uvStart[0] + uvSize[0] > textureWidth || uvStart[1] + uvSize[1] > textureHeight
        ) {
            recordDiagnostic(
                "uv_out_of_bounds",
                pack,
                id,
                pathSegments,
                fileName,
                "textureSize=${textureWidth}x$textureHeight uv=[${uvStart[0]},${uvStart[1]}] uvSize=[${uvSize[0]},${uvSize[1]}]"
            )
            SparkCore.LOGGER.warn(
                "[ParticleDiag] uv_out_of_bounds pack={} module=particles path={} file={} effectId={} textureSize={}x{} uv=[{},{}] uvSize=[{},{}]",
                pack.meta.id,
                pathSegments.joinToString("/"),
                fileName,
                id,
                textureWidth,
                textureHeight,
                uvStart[0],
                uvStart[1],
                uvSize[0],
                uvSize[1]
            )
        }
    }

    private fun JsonObject.number(key: String): Double? {
        val element = get(key) ?: return null
        // Strings and other non-number primitives yield null, which makes the caller skip the UV
        // check.
        return if (element.isJsonPrimitive && element.asJsonPrimitive.isNumber) element.asDouble else null
    }

    private fun JsonObject.vec2(key: String): DoubleArray? {
        val element = get(key) ?: return null
        if (!element.isJsonArray) return null
        val array: JsonArray = element.asJsonArray
        // At least two elements are needed, and both must be numbers; any elements after the first
        // two are ignored.
        if (array.size() < 2) return null
        val x = array[0].takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble ?: return null
        val y = array[1].takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble ?: return null
        return doubleArrayOf(x, y)
    }

}
