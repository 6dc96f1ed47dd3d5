/*
 * Builds a particle definition from parsed JSON: the identifier and render parameters come from
 * description, and each component is stored under its registry-canonical name twice, once as the
 * parsed object and once as raw JSON. The billboard and lighting components are also read into a
 * preset.
 */
package cn.velvatec.particle.client

import cn.velvatec.particle.common.data.ParticleComponentRegistry
import cn.velvatec.particle.common.data.ParticleEffectDefinition
import cn.velvatec.particle.common.data.ParticlePreset
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.minecraft.resources.ResourceLocation

/**
 * Reads a particle definition file ({"particle_effect": {"description": ..., "components": ...}},
 * the wrapper may be left out). Components this mod does not run are skipped.
 */
object ParticleEffectDeserializer {
    fun deserialize(id: ResourceLocation, root: JsonElement): ParticleEffectDefinition {
        val rootObject = root.asJsonObject
        // If the wrapper is absent or not an object, the root itself is read as the effect.
        val effect = rootObject.get("particle_effect")?.takeIf { it.isJsonObject }?.asJsonObject ?: rootObject
        val description = effect.getAsJsonObject("description") ?: JsonObject()
        val render = description.getAsJsonObject("basic_render_parameters") ?: JsonObject()
        // Falls back to the file's id when the identifier is missing or does not parse.
        val identifier = description.get("identifier")?.asString?.let(ResourceLocation::tryParse) ?: id
        val componentJson = linkedMapOf<String, JsonObject>()
        val components = linkedMapOf<String, Any>()
        effect.getAsJsonObject("components")?.entrySet()?.forEach { (name, value) ->
            val key = ParticleComponentRegistry.canonical(name)
            ParticleComponentRegistry.parse(key, value)?.let { components[key] = it }
            // Raw JSON is kept even when parse returned null, so unparsed components stay readable
            // here, as the billboard lookup below does.
            if (value.isJsonObject) componentJson[key] = value.asJsonObject
        }
        val billboard = componentJson["minecraft:particle_appearance_billboard"]
        // Lighting depends only on the lighting component having parsed; its fields are not read.
        val preset = ParticlePreset(
            faceCameraMode = ParticlePreset.BillboardMode.fromJson(billboard?.get("face_camera_mode")?.asString),
            lighting = "minecraft:particle_appearance_lighting" in components,
        )
        // Material and texture become empty strings when absent.
        return ParticleEffectDefinition(
            ParticleEffectDefinition.Description(
                identifier,
                render.get("material")?.asString.orEmpty(),
                render.get("texture")?.asString.orEmpty(),
            ),
            components,
            componentJson,
            preset,
        )
    }
}
