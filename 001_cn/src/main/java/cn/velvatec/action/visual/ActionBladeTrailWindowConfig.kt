/*
 * Builds a sanitized blade trail configuration from a window's JSON parameters. Keys are read from
 * a nested typedFields object when one is present, and from the root otherwise. A missing, null or
 * unconvertible value falls back to a default. Numbers are then checked and clamped, and the shape
 * decides which length and width keys apply. fromFields wraps a plain map into the same JSON form
 * and reuses fromParameters.
 */
package cn.velvatec.action.visual

import com.google.gson.Gson
import com.google.gson.JsonObject
import net.minecraft.resources.ResourceLocation

data class ActionBladeTrailWindowConfig(
    val shape: Shape,
    val bone: String,
    val texture: String,
    val length: Float,
    val width: Float,
    val height: Float,
    val offsetForward: Float,
    val offsetRight: Float,
    val offsetUp: Float,
    val lifetime: Int
) {
    enum class Shape(val id: String) {
        PLANE("plane"),
        BOX("box");

        companion object {
            /**
             * Matching trims the input and ignores case, so " Box " gives BOX; any unknown id,
             * such as "cone", gives PLANE.
             */
            fun fromId(value: String): Shape =
                entries.firstOrNull { it.id.equals(value.trim(), ignoreCase = true) } ?: PLANE
        }
    }

    companion object {
        /**
         * These caps limit the parsed values: sizes must be positive, offsets are symmetric, and
         * the string lengths bound the texture and bone.
         */
        const val MAX_LENGTH = 16.0f
        const val MAX_WIDTH = 8.0f
        const val MAX_HEIGHT = 8.0f
        const val MAX_OFFSET = 16.0f
        const val MAX_TEXTURE_LENGTH = 256
        const val MAX_BONE_LENGTH = 128
        const val DEFAULT_TEXTURE = "spark_core:textures/test.png"
        const val DEFAULT_BONE = "rightItem"

        // 优先读取 typedFields 对象，没有时直接从根对象读取
        @JvmStatic
        fun fromParameters(parameters: JsonObject?): ActionBladeTrailWindowConfig {
            val root = parameters ?: JsonObject()
            // typedFields is used only when it is a JSON object; any other value makes the root
            // itself the source.
            val fields = root.get("typedFields")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
            val shape = Shape.fromId(fields.string("shape", Shape.PLANE.id))
            // The plain length and width keys serve only as fallbacks for PLANE; BOX ignores them
            // and uses its own defaults.
            val legacyLength = fields.float("length", 1.2f)
            val legacyWidth = fields.float("width", 0.25f)
            val length = when (shape) {
                // With no planeLength and length 3, the result is 3; planeLength 20 is capped to
                // 16, and -1 or NaN gives 1.2.
                Shape.PLANE -> fields.float("planeLength", legacyLength).positive(1.2f, MAX_LENGTH)
                Shape.BOX -> fields.float("boxLength", 0.6f).positive(0.6f, MAX_LENGTH)
            }
            val width = when (shape) {
                Shape.PLANE -> fields.float("planeBandWidth", legacyWidth).positive(0.25f, MAX_WIDTH)
                Shape.BOX -> fields.float("boxWidth", 0.6f).positive(0.6f, MAX_WIDTH)
            }
            val height = when (shape) {
                // A plane has no height, so the value is fixed at 0 whatever the input.
                Shape.PLANE -> 0.0f
                Shape.BOX -> fields.float("boxHeight", 0.6f).positive(0.6f, MAX_HEIGHT)
            }
            // A blank bone falls back to the default, and longer names are cut to 128 characters.
            val bone = fields.string("bone", DEFAULT_BONE).trim()
                .ifBlank { DEFAULT_BONE }
                .take(MAX_BONE_LENGTH)
            val texture = normalizeTexture(fields.string("texture", DEFAULT_TEXTURE))
            // 20 becomes 16, -20 becomes -16, and NaN or infinity becomes 0.
            val offsetForward = fields.float("offsetForward", 0.0f).bounded(MAX_OFFSET)
            val offsetRight = fields.float("offsetRight", 0.0f).bounded(MAX_OFFSET)
            val offsetUp = fields.float("offsetUp", 0.0f).bounded(MAX_OFFSET)
            // 0 becomes 1 and 100 becomes 60.
            val lifetime = fields.int("lifetime", 15).coerceIn(1, 60)
            return ActionBladeTrailWindowConfig(
                shape = shape,
                bone = bone,
                texture = texture,
                length = length,
                width = width,
                height = height,
                offsetForward = offsetForward,
                offsetRight = offsetRight,
                offsetUp = offsetUp,
                lifetime = lifetime
            )
        }

        @JvmStatic
        fun fromFields(fields: Map<String, Any?>): ActionBladeTrailWindowConfig {
            val root = JsonObject()
            // Gson turns the map into a JSON tree, and nesting it under typedFields makes
            // fromParameters read these keys instead of the root.
            root.add("typedFields", Gson().toJsonTree(fields))
            return fromParameters(root)
        }

        /**
         * A value that cannot be read as a string, such as an object or array, throws inside
         * runCatching and yields the fallback.
         */
        private fun JsonObject.string(name: String, fallback: String): String =
            get(name)?.takeIf { !it.isJsonNull }?.let { value ->
                runCatching { value.asString }.getOrNull()
            } ?: fallback

        /**
         * A value that cannot be converted, such as the string "abc", makes asFloat throw, and the
         * fallback is used.
         */
        private fun JsonObject.float(name: String, fallback: Float): Float =
            get(name)?.takeIf { !it.isJsonNull }?.let { value ->
                runCatching { value.asFloat }.getOrNull()
            } ?: fallback

        private fun JsonObject.int(name: String, fallback: Int): Int =
            get(name)?.takeIf { !it.isJsonNull }?.let { value ->
                runCatching { value.asInt }.getOrNull()
            } ?: fallback

        /**
         * A non-finite or non-positive value is replaced by the fallback without clamping;
         * otherwise only the upper bound applies.
         */
        private fun Float.positive(fallback: Float, maximum: Float): Float =
            if (isFinite() && this > 0.0f) coerceAtMost(maximum) else fallback

        private fun Float.bounded(maximum: Float): Float =
            if (isFinite()) coerceIn(-maximum, maximum) else 0.0f

        private fun normalizeTexture(value: String): String {
            val text = value.trim().ifBlank { DEFAULT_TEXTURE }
            // An over-long path is replaced rather than truncated; tryParse returns null for
            // invalid text, and a bare path such as "stone" comes back with the default minecraft
            // namespace.
            if (text.length > MAX_TEXTURE_LENGTH) return DEFAULT_TEXTURE
            return ResourceLocation.tryParse(text)?.toString() ?: DEFAULT_TEXTURE
        }
    }
}
