/*
 * Builds a sound id, volume and pitch triple from JSON action parameters or from field maps. The
 * three entry points only choose the JSON object and the key names. fromSource does all
 * validation, while string and float read each key leniently and turn unreadable values into empty
 * or null.
 */
package cn.velvatec.sound.action

import com.google.gson.Gson
import com.google.gson.JsonObject
import net.minecraft.resources.ResourceLocation

data class ActionSoundWindowConfig(
    val soundId: ResourceLocation,
    val volume: Float,
    val pitch: Float
) {
    companion object {
        private val gson = Gson()

        @JvmStatic
        fun fromParameters(parameters: JsonObject?): ActionSoundWindowConfig? {
            val root = parameters ?: return null
            // A typedFields object takes priority. If it is absent or JSON null the root itself is
            // read, and any other kind of value, such as an array or primitive, rejects the whole
            // config.
            val typedFields = root.get("typedFields")
            val source = when {
                typedFields == null || typedFields.isJsonNull -> root
                typedFields.isJsonObject -> typedFields.asJsonObject
                else -> return null
            }
            return fromSource(source)
        }

        @JvmStatic
        fun fromFields(fields: Map<String, Any?>): ActionSoundWindowConfig? {
            return fromSource(gson.toJsonTree(fields).asJsonObject)
        }

        @JvmStatic
        fun fromHitFields(fields: Map<String, Any?>): ActionSoundWindowConfig? {
            // Same rules as fromFields but with hit_-prefixed keys, e.g. {hit_sound_id:
            // "dbe_npc:clang", hit_sound_volume: 0.5} yields volume 0.5 and pitch 1.
            return fromSource(
                source = gson.toJsonTree(fields).asJsonObject,
                soundIdField = "hit_sound_id",
                volumeField = "hit_sound_volume",
                pitchField = "hit_sound_pitch"
            )
        }

        // Missing volume or pitch default to 1; invalid ids or non-finite/out-of-range values yield null.
        private fun fromSource(
            source: JsonObject,
            soundIdField: String = "sound_id",
            volumeField: String = "volume",
            pitchField: String = "pitch"
        ): ActionSoundWindowConfig? {
            val soundId = string(source, soundIdField)
                .takeIf { it.isNotBlank() }
                ?.let { runCatching { ResourceLocation.parse(it) }.getOrNull() }
                ?: return null
            val volume = float(source, volumeField) ?: 1.0f
            val pitch = float(source, pitchField) ?: 1.0f
            // Volume 0 passes here while pitch 0 does not; e.g. volume -0.1 or pitch 0 returns
            // null.
            if (!volume.isFinite() || volume < 0.0f || !pitch.isFinite() || pitch <= 0.0f) return null
            return ActionSoundWindowConfig(soundId, volume, pitch)
        }

        private fun string(source: JsonObject, name: String): String {
            return source.get(name)
                ?.takeUnless { it.isJsonNull }
                ?.let { runCatching { it.asString }.getOrNull() }
                .orEmpty()
                .trim()
        }

        /**
         * A value that is present but not numeric, such as "loud", also returns null, so
         * fromSource falls back to 1 rather than rejecting the config.
         */
        private fun float(source: JsonObject, name: String): Float? {
            val element = source.get(name) ?: return null
            if (element.isJsonNull) return null
            return runCatching { element.asFloat }.getOrNull()
        }
    }
}
