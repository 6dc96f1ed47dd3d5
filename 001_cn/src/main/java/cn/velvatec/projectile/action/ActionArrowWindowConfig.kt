/*
 * Turns an action window's JSON parameters into an immutable set of arrow-volley settings.
 * fromParameters reads fields from a nested "typedFields" object when one is present, otherwise
 * from the parameters object itself. The private helpers fall back to defaults when a field is
 * absent, JSON null or of the wrong kind. Non-finite values, or negative speed, inaccuracy or
 * damage, reject the whole config with null. Arrow count, height ratio and lead time are clamped
 * instead of rejected.
 */
package cn.velvatec.projectile.action

import com.google.gson.JsonElement
import com.google.gson.JsonObject

data class ActionArrowWindowConfig(
    val arrowCount: Int,
    val horizontalAngleStep: Float,
    val verticalAngleStep: Float,
    val speed: Float,
    val inaccuracy: Float,
    val damage: Double,
    val forwardOffset: Double,
    val verticalOffset: Double,
    val sourceBone: String,
    val aimAtTarget: Boolean,
    val targetHeightRatio: Double,
    val leadSeconds: Double
) {
    companion object {
        @JvmStatic
        fun fromParameters(parameters: JsonObject?): ActionArrowWindowConfig? {
            if (parameters == null) return null
            // A JSON null "typedFields" falls back to the top-level parameters, but a non-object
            // value such as an array or string makes the whole parse return null.
            val fields = parameters.get("typedFields")
                ?.takeUnless(JsonElement::isJsonNull)
                ?.let { if (it.isJsonObject) it.asJsonObject else return null }
                ?: parameters
            // toInt truncates, so 2.9 gives 2 arrows; the 1..64 clamp below then turns 0 into 1
            // and 100 into 64.
            val arrowCount = fields.number("arrow_count")?.toInt() ?: 1
            val horizontalAngleStep = fields.number("horizontal_angle_step")?.toFloat() ?: 0.0f
            val verticalAngleStep = fields.number("vertical_angle_step")?.toFloat() ?: 0.0f
            val speed = fields.number("speed")?.toFloat() ?: 3.0f
            val inaccuracy = fields.number("inaccuracy")?.toFloat() ?: 0.0f
            val damage = fields.number("damage")?.toDouble() ?: 2.0
            val forwardOffset = fields.number("forward_offset")?.toDouble() ?: 0.5
            val verticalOffset = fields.number("vertical_offset")?.toDouble() ?: -0.15
            val sourceBone = fields.string("source_bone", "rightItem").trim()
            val aimAtTarget = fields.boolean("aim_at_target", true)
            val targetHeightRatio = fields.number("target_height_ratio")?.toDouble() ?: 0.65
            val leadSeconds = fields.number("lead_seconds")?.toDouble() ?: 0.1
            // Angle steps and offsets may be negative, because only their finiteness is checked;
            // arrowCount needs no check here because it is clamped.
            if (!horizontalAngleStep.isFinite() || !verticalAngleStep.isFinite() ||
                !speed.isFinite() || speed < 0.0f || !inaccuracy.isFinite() ||
                inaccuracy < 0.0f || !damage.isFinite() || damage < 0.0 ||
                !forwardOffset.isFinite() || !verticalOffset.isFinite() ||
                !targetHeightRatio.isFinite() || !leadSeconds.isFinite()
            ) {
                return null
            }
            return ActionArrowWindowConfig(
                arrowCount.coerceIn(1, 64),
                horizontalAngleStep,
                verticalAngleStep,
                speed,
                inaccuracy,
                damage,
                forwardOffset,
                verticalOffset,
                sourceBone,
                aimAtTarget,
                targetHeightRatio.coerceIn(0.0, 1.5),
                leadSeconds.coerceIn(0.0, 1.0)
            )
        }

        /**
         * An object or array in the slot makes asNumber throw; runCatching turns that into null,
         * so the caller's default applies.
         */
        private fun JsonObject.number(name: String): Number? =
            get(name)?.takeUnless(JsonElement::isJsonNull)
                ?.let { runCatching { it.asNumber }.getOrNull() }

        /**
         * A numeric primitive is returned as its text, so source_bone 5 yields "5" rather than the
         * fallback.
         */
        private fun JsonObject.string(name: String, fallback: String): String =
            get(name)?.takeUnless(JsonElement::isJsonNull)
                ?.let { runCatching { it.asString }.getOrNull() } ?: fallback

        private fun JsonObject.boolean(name: String, fallback: Boolean): Boolean =
            get(name)?.takeUnless(JsonElement::isJsonNull)
                ?.let { runCatching { it.asBoolean }.getOrNull() } ?: fallback
    }
}
