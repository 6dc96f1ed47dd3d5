package cn.velvatec.particle.action

import com.google.gson.Gson
import com.google.gson.JsonObject
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * The fields of a "dbe:particle_effect_window" (see ActionWindowTypeRegistry): which effect, how
 * many copies spread over [range], where (in the world, or on [bone] and following it or not),
 * its rotation in degrees, once or continuous, and what happens at the window's end.
 */
data class ActionParticleWindowConfig(
    val effectId: ResourceLocation,
    val count: Int,
    val positionMode: String,
    val position: Vec3,
    val bone: String,
    val offset: Vec3,
    val rotation: Vec3,
    val range: Vec3,
    val continuous: Boolean,
    val endMode: ActionWindowParticlePlayback.EndMode,
) {
    /** Bone modes place the effect relative to [bone]; "world" does not. */
    val boneRelative: Boolean get() = positionMode != "world" && bone.isNotBlank()

    /** Only "follow_bone" keeps moving the effect with its bone. */
    val follow: Boolean get() = boneRelative && positionMode == "follow_bone"

    /**
     * The position plus the offset, e.g. (0, 1, 0) + (0, 0.5, 0) = (0, 1.5, 0).
     */
    val finalPosition: Vec3 get() = position.add(offset)

    /**
     * The angles are in degrees, applied about X, then Y, then Z. For example, 90 becomes π/2
     * radians.
     */
    fun finalRotation(): Quaternionf = Quaternionf().rotationXYZ(
        Math.toRadians(rotation.x).toFloat(),
        Math.toRadians(rotation.y).toFloat(),
        Math.toRadians(rotation.z).toFloat(),
    )

    companion object {
        private val gson = Gson()

        /** Reads the window's parameters, whose fields sit under "typedFields" or on the root. */
        @JvmStatic
        fun fromParameters(parameters: JsonObject?): ActionParticleWindowConfig? {
            val root = parameters ?: return null
            // A missing or JSON-null typedFields reads from the root. Any other non-object value
            // rejects the whole config.
            val typedFields = root.get("typedFields")
            val source = when {
                typedFields == null || typedFields.isJsonNull -> root
                typedFields.isJsonObject -> typedFields.asJsonObject
                else -> return null
            }
            return fromSource(source)
        }

        @JvmStatic
        fun fromFields(fields: Map<String, Any?>): ActionParticleWindowConfig? =
            fromSource(gson.toJsonTree(fields).asJsonObject)

        /** Null without a valid particle_id; other fields take the registry's defaults. */
        private fun fromSource(source: JsonObject): ActionParticleWindowConfig? {
            // A blank or unparseable particle_id yields null, and nothing else is read.
            val effectId = string(source, "particle_id", "")
                .takeIf { it.isNotBlank() }
                ?.let { ResourceLocation.tryParse(it) }
                ?: return null
            return ActionParticleWindowConfig(
                effectId = effectId,
                count = runCatching { source.get("count")?.asInt }.getOrNull() ?: 1,
                positionMode = string(source, "position_mode", "world").lowercase(),
                position = vec3(source, "position", Vec3.ZERO),
                bone = string(source, "bone", ""),
                offset = vec3(source, "offset", Vec3.ZERO),
                rotation = vec3(source, "rotation", Vec3.ZERO),
                range = vec3(source, "range", Vec3(1.0, 1.0, 1.0)),
                continuous = string(source, "play_mode", "once").equals("continuous", ignoreCase = true),
                endMode = ActionWindowParticlePlayback.EndMode.fromInput(string(source, "end_mode", "remove")),
            )
        }

        // A missing, JSON-null or non-string value gives the fallback. Other values are trimmed.
        private fun string(source: JsonObject, name: String, fallback: String): String =
            runCatching { source.get(name)?.takeUnless { it.isJsonNull }?.asString?.trim() }.getOrNull() ?: fallback

        private fun vec3(source: JsonObject, name: String, fallback: Vec3): Vec3 {
            val array = source.get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: return fallback
            // Fewer than three elements, or a non-numeric one, gives the fallback. Extra elements
            // are ignored.
            if (array.size() < 3) return fallback
            return runCatching { Vec3(array[0].asDouble, array[1].asDouble, array[2].asDouble) }.getOrDefault(fallback)
        }
    }
}
