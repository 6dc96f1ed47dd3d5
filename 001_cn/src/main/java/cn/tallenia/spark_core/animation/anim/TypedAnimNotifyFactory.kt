/*
 * Turns a TypedAnimNotifyData record into a concrete AnimNotify. It picks the subtype by comparing
 * the type id without regard to case, then fills that subtype's parameters from a loosely typed
 * field map. create first works out the values every subtype shares: name, clamped times, track
 * and guid string. It then branches, and MotionWarp splits again on its "mode" field. Small
 * private readers coerce any stored value to the needed type and fall back to a default when the
 * key is missing, blank or unparseable. The object keeps no state, so calls are independent.
 */
package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.animation.anim.play.root.MotionWarpEasing
import cn.tallenia.spark_core.animation.anim.play.root.MotionWarpPathMode
import cn.tallenia.spark_core.animation.anim.play.root.MotionWarpRotationMethod
import cn.tallenia.spark_core.animation.anim.play.root.MotionWarpRotationType
import cn.tallenia.spark_core.animation.anim.play.root.WarpPointAnimProvider

object TypedAnimNotifyFactory {

    fun create(data: TypedAnimNotifyData): AnimNotify {
        // A blank type becomes "LegacyScript", which matches no branch below, so such data ends up
        // as a generic Point carrying only the custom payload.
        val typeId = data.type.ifBlank { "LegacyScript" }
        val name = data.notifyName.ifBlank { typeId }
        // Times are kept ordered and non-negative: startTime -0.5 with endTime -1 gives start 0
        // and end 0.
        val start = data.startTime.coerceAtLeast(0f)
        val end = data.endTime.coerceAtLeast(start)
        // With a descriptor, its normalizeFields result is used; without one, the raw fields are
        // copied into a LinkedHashMap, which keeps their insertion order.
        val fields = data.descriptor?.normalizeFields(data.fields) ?: LinkedHashMap(data.fields)
        val instanceId = data.guid.toString()
        val track = data.trackIndex.coerceAtLeast(0)
        val notify = when {
            // effectTag is read twice with the same default, so the event tag and the payload
            // entry always agree; a missing or non-finite volume becomes 1.
            typeId.equals("Footstep", true) -> AnimNotify.GameplayEventPoint(
                name = name,
                time = start,
                tag = string(fields, "effectTag", "ability.footstep"),
                payload = mapOf(
                    "foot" to string(fields, "foot", "left"),
                    "surface" to string(fields, "surface", ""),
                    "effectTag" to string(fields, "effectTag", "ability.footstep"),
                    "volume" to float(fields, "volume", 1f)
                ),
                notifyType = "Footstep",
                guid = instanceId,
                trackIndex = track,
                customPayload = data.customPayload
            )

            // Only the parsed fields and the custom payload reach motionWarpNotify, which picks
            // between the rotation and skew variants.
            typeId.equals("MotionWarp", true) -> motionWarpNotify(
                name, start, end, fields, data.customPayload, instanceId, track
            )

            typeId.equals("IkLock", true) -> AnimNotify.IkLockState(
                startTime = start,
                endTime = end,
                boneName = string(fields, "boneName", "leftFoot"),
                amount = float(fields, "amount", 1f),
                name = name,
                guid = instanceId,
                trackIndex = track,
                customPayload = data.customPayload
            )

            // Both particle branches put the merged fields and custom payload into one payload
            // map.
            typeId.equals("ParticleEffect", true) -> AnimNotify.Point(
                name = name,
                time = start,
                type = "ParticleEffect",
                guid = instanceId,
                trackIndex = track,
                payload = particlePayload(fields, data.customPayload)
            )

            typeId.equals("ParticleEffectState", true) -> AnimNotify.State(
                name = name,
                startTime = start,
                endTime = end,
                type = "ParticleEffectState",
                guid = instanceId,
                trackIndex = track,
                payload = particlePayload(fields, data.customPayload)
            )

            else -> AnimNotify.Point(
                name = name,
                time = start,
                type = typeId,
                guid = instanceId,
                trackIndex = track,
                payload = data.customPayload
            )
        }
        // branching is set on whatever notify was built, including the fallback Point.
        notify.branching = data.branching
        return notify
    }

    /**
     * customPayload is written second, so on a shared key it overrides the field value.
     */
    private fun particlePayload(fields: Map<String, Any?>, customPayload: Map<String, Any?>): Map<String, Any?> = buildMap {
        putAll(fields)
        putAll(customPayload)
    }

    private fun motionWarpNotify(
        name: String,
        start: Float,
        end: Float,
        fields: Map<String, Any?>,
        customPayload: Map<String, Any?>,
        instanceId: String,
        trackIndex: Int
    ): AnimNotify {
        // Any mode other than "rotation", such as "skew" or a misspelling, produces the skew warp
        // variant.
        val mode = string(fields, "mode", "rotation").lowercase()
        return if (mode.equals("rotation", true)) {
            AnimNotify.RootMotionWarp(
                name = name,
                startTime = start,
                endTime = end,
                rootBoneName = string(fields, "rootBoneName", "root"),
                warpRotationTimeMultiplier = float(fields, "warpRotationTimeMultiplier", 1f),
                maxRotationRate = float(fields, "maxRotationRate", 0f),
                guid = instanceId,
                trackIndex = trackIndex,
                customPayload = customPayload,
            )
        } else {
            // Enum fields go through parsers that map unknown text to a default constant, and a
            // blank warpPointBoneName is passed as null rather than an empty string.
            AnimNotify.RootMotionSkewWarp(
                name = name,
                startTime = start,
                endTime = end,
                rootBoneName = string(fields, "rootBoneName", "root"),
                warpTargetName = string(fields, "warpTargetName", "target"),
                warpTranslation = boolean(fields, "warpTranslation", true),
                ignoreYAxis = boolean(fields, "ignoreYAxis", false),
                warpRotation = boolean(fields, "warpRotation", true),
                rotationType = rotationType(fields, "rotationType"),
                rotationMethod = rotationMethod(fields, "rotationMethod"),
                warpRotationTimeMultiplier = float(fields, "warpRotationTimeMultiplier", 1f),
                maxRotationRate = float(fields, "maxRotationRate", 0f),
                warpPointAnimProvider = warpPointProvider(fields, "warpPointAnimProvider"),
                warpPointBoneName = string(fields, "warpPointBoneName", "").ifBlank { null },
                addTranslationEasing = easing(fields, "addTranslationEasing"),
                clampTargetByCollision = boolean(fields, "clampTargetByCollision", false),
                pathMode = pathMode(fields, "pathMode"),
                guid = instanceId,
                trackIndex = trackIndex,
                customPayload = customPayload,
            )
        }
    }

    /**
     * Any value is read through toString, so a stored number 3 becomes "3"; a blank string counts
     * as missing and yields the default.
     */
    private fun string(map: Map<String, Any?>, name: String, default: String): String =
        map[name]?.toString()?.takeIf { it.isNotBlank() } ?: default

    /**
     * Numbers are true when non-zero. Other values must read exactly "true" or "false", because
     * toBooleanStrictOrNull is case-sensitive, so "TRUE" or "yes" gives the default.
     */
    private fun boolean(map: Map<String, Any?>, name: String, default: Boolean): Boolean = when (val value = map[name]) {
        is Boolean -> value
        is Number -> value.toDouble() != 0.0
        null -> default
        else -> value.toString().toBooleanStrictOrNull() ?: default
    }

    /**
     * Numbers and numeric strings become floats, and anything not finite falls back. For example,
     * "2.5" gives 2.5f, while "NaN", "Infinity", "abc" or a missing key give the default.
     */
    private fun float(map: Map<String, Any?>, name: String, default: Float): Float = when (val value = map[name]) {
        is Number -> value.toFloat()
        null -> null
        else -> value.toString().toFloatOrNull()
    }.takeIf { it?.isFinite() == true } ?: default

    /**
     * Accepts an iterable, an array, a map with x/y/z keys, or text split on commas, spaces and
     * semicolons. Entries that cannot be read are dropped, and the result is used only if exactly
     * three numbers remain.
     */
    private fun vec3(map: Map<String, Any?>, name: String, default: List<Double>): List<Double> {
        val value = map[name]
        val entries = when (value) {
            is Iterable<*> -> value.mapNotNull { vecComponentOrNull(it) }
            is Array<*> -> value.mapNotNull { vecComponentOrNull(it) }
            is Map<*, *> -> listOf(value["x"], value["y"], value["z"]).mapNotNull { vecComponentOrNull(it) }
            else -> value?.toString()
                ?.split(',', ' ', ';')
                ?.filter { it.isNotBlank() }
                ?.mapNotNull { it.toDoubleOrNull() }
                ?: emptyList()
        }
        // For example, "1, 2;3" splits into "1", "", "2", "3"; the blank piece is filtered out,
        // leaving [1, 2, 3]. "1,x,2" keeps only two numbers and returns the default, as does a map
        // without a z key.
        return if (entries.size == 3) entries else default
    }

    /**
     * Strings are trimmed before parsing, and values of any other type, such as booleans, are
     * dropped.
     */
    private fun vecComponentOrNull(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    }

    /**
     * The enum readers below all use the same pattern: a missing value takes the textual default,
     * matching is done in lowercase, and unknown text maps to the last, default constant. Here,
     * only "facing" in any case selects FACING.
     */
    private fun rotationType(map: Map<String, Any?>, name: String): MotionWarpRotationType =
        when (string(map, name, "default").lowercase()) {
            "facing" -> MotionWarpRotationType.FACING
            else -> MotionWarpRotationType.DEFAULT
        }

    /**
     * "Slerp_Clamped" matches after lowercasing, while "slerp-clamped" falls through to SLERP.
     */
    private fun rotationMethod(map: Map<String, Any?>, name: String): MotionWarpRotationMethod =
        when (string(map, name, "slerp").lowercase()) {
            "slerp_clamped" -> MotionWarpRotationMethod.SLERP_CLAMPED
            "constant_rate" -> MotionWarpRotationMethod.CONSTANT_RATE
            else -> MotionWarpRotationMethod.SLERP
        }

    /**
     * Only "static" or "bone" choose a provider; anything else means NONE.
     */
    private fun warpPointProvider(map: Map<String, Any?>, name: String): WarpPointAnimProvider =
        when (string(map, name, "none").lowercase()) {
            "static" -> WarpPointAnimProvider.STATIC
            "bone" -> WarpPointAnimProvider.BONE
            else -> WarpPointAnimProvider.NONE
        }

    /**
     * Unknown easing names, including "ease-in" with a hyphen, fall back to LINEAR.
     */
    private fun easing(map: Map<String, Any?>, name: String): MotionWarpEasing =
        when (string(map, name, "linear").lowercase()) {
            "ease_in" -> MotionWarpEasing.EASE_IN
            "ease_out" -> MotionWarpEasing.EASE_OUT
            "ease_in_out" -> MotionWarpEasing.EASE_IN_OUT
            else -> MotionWarpEasing.LINEAR
        }

    /**
     * Only "avoid_obstacles" changes the path mode from DIRECT.
     */
    private fun pathMode(map: Map<String, Any?>, name: String): MotionWarpPathMode =
        when (string(map, name, "direct").lowercase()) {
            "avoid_obstacles" -> MotionWarpPathMode.AVOID_OBSTACLES
            else -> MotionWarpPathMode.DIRECT
        }
}
