/*
 * Builds a VirtualIkRigProfile for one IK chain from loosely typed config data, either a Map or a
 * Gson JsonObject, or derives a three-bone default from the chain's bone path. resolve chooses the
 * path. fromRaw first turns JSON into plain maps and lists through toRawValue, then passes each
 * section to a small parser. Every key lookup goes through the Map extension helpers, which try
 * camelCase and snake_case aliases in order. Absent or unparseable fields fall back to fixed
 * defaults, except root and tip, whose absence makes the whole profile null.
 */
package cn.tallenia.spark_core.animation.ik.virtual

import cn.tallenia.spark_core.animation.ik.BoneControlTargetResolver
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.minecraft.world.phys.Vec3

object VirtualIkRigProfileParser {

    fun resolve(
        enabled: Boolean,
        raw: Any?,
        chainId: String,
        bonePathNames: List<String>,
    ): VirtualIkRigProfile? {
        // A disabled chain yields null before any parsing, so not even the bone-path default is
        // built.
        if (!enabled) return null
        return if (hasDefinition(raw)) {
            fromRaw(raw, chainId, bonePathNames)
        } else {
            defaultFromBonePath(chainId, bonePathNames)
        }
    }

    /**
     * An empty map or empty JsonObject counts as no definition, so `{}` falls through to the
     * bone-path default. Any other non-null value, even a bare string, counts as a definition and
     * goes to fromRaw, which returns null for it.
     */
    fun hasDefinition(raw: Any?): Boolean {
        return when (raw) {
            null -> false
            is Map<*, *> -> raw.isNotEmpty()
            is JsonObject -> raw.size() > 0
            else -> true
        }
    }

    fun fromRaw(
        raw: Any?,
        chainId: String,
        bonePathNames: List<String>,
    ): VirtualIkRigProfile? {
        // Only a JsonObject is converted recursively; a Map input is used as given, so its nested
        // sections must already be Maps and Lists for the helpers to read them.
        val map = when (raw) {
            is Map<*, *> -> raw
            is JsonObject -> raw.entrySet().associate { it.key to toRawValue(it.value) }
            else -> return null
        }

        // root and tip are required; a missing value, or one that is neither a string nor a map,
        // aborts with null.
        val root = parseLandmark(map["root"]) ?: return null
        val tip = parseLandmark(map["tip"]) ?: return null
        val mode = parseEnum<VirtualIkMode>(map.string("mode")) ?: VirtualIkMode.BENT_FROM_MID
        val mid = parseLandmark(map["mid"])
        val pole = parsePole(map["pole"])
        // A segments list whose entries are all rejected also falls back to the defaults, which
        // are empty when fewer than two bone names exist.
        val segments = parseSegments(map["segments"])
            .ifEmpty { defaultSegments(bonePathNames) }

        return VirtualIkRigProfile(
            name = map.string("name") ?: chainId,
            mode = mode,
            root = root,
            mid = mid,
            tip = tip,
            pole = pole,
            upperRatio = map.float("upperRatio", "upper_ratio") ?: 0.5f,
            segments = segments,
            solveOptions = parseSolveOptions(map["solveOptions"] ?: map["solve_options"]),
            writeBack = parseWriteBackOptions(map["writeBack"] ?: map["write_back"]),
        )
    }

    fun defaultFromBonePath(chainId: String, bonePathNames: List<String>): VirtualIkRigProfile? {
        // Bone names 0, 1 and 2 become root, mid and tip, and later names are ignored. For
        // example, shoulder, elbow, wrist and hand give R=shoulder, M=elbow, T=wrist, with
        // upper=shoulder and lower=elbow segments.
        if (bonePathNames.size < 3) return null
        return VirtualIkRigProfile(
            name = chainId,
            mode = VirtualIkMode.BENT_FROM_MID,
            root = LandmarkSpec("R", LandmarkSource.BONE_PIVOT, bonePathNames[0]),
            mid = LandmarkSpec("M", LandmarkSource.BONE_PIVOT, bonePathNames[1]),
            tip = LandmarkSpec("T", LandmarkSource.BONE_PIVOT, bonePathNames[2]),
            pole = PoleSpec(PoleMode.FROM_MID),
            segments = defaultSegments(bonePathNames),
        )
    }

    /**
     * A bare string is shorthand for a BONE_PIVOT landmark on that bone, named after the bone.
     */
    private fun parseLandmark(raw: Any?): LandmarkSpec? {
        return when (raw) {
            is String -> LandmarkSpec(raw, LandmarkSource.BONE_PIVOT, raw)
            is Map<*, *> -> {
                val source = parseEnum<LandmarkSource>(raw.string("source")) ?: LandmarkSource.BONE_PIVOT
                val bone = raw.string("boneName", "bone")
                LandmarkSpec(
                    name = raw.string("name") ?: bone ?: source.name.lowercase(),
                    source = source,
                    boneName = bone,
                    cubeIndex = raw.int("cubeIndex", "cube", "cube_index"),
                    local = parseVec3(raw["local"]),
                    endpoint = parseEnum<CubeEndpoint>(raw.string("endpoint")),
                    locatorName = raw.string("locatorName", "locator", "locator_name"),
                )
            }
            else -> null
        }
    }

    private fun parsePole(raw: Any?): PoleSpec {
        // A non-map pole, including a string, gives a FROM_MID pole with no point or direction.
        val map = raw as? Map<*, *> ?: return PoleSpec(PoleMode.FROM_MID)
        return PoleSpec(
            mode = parseEnum<PoleMode>(map.string("mode")) ?: PoleMode.FROM_MID,
            point = parseLandmark(map["point"]),
            directionLocal = parseVec3(map["directionLocal"] ?: map["direction_local"]),
            referenceBoneName = map.string("referenceBoneName", "reference_bone", "boneName", "bone"),
            distance = map.float("distance") ?: 1f,
            fallback = parseEnum<PoleFallback>(map.string("fallback")) ?: PoleFallback.BIND_POSE_THEN_PREVIOUS,
        )
    }

    private fun parseSegments(raw: Any?): List<VirtualSegmentSpec> {
        val list = raw as? List<*> ?: return emptyList()
        // Default names and indices use the item's position in the raw list, even when earlier
        // items are dropped. For example, ["a", 5, {"bone":"c"}] yields segment_0 and segment_2.
        return list.mapIndexedNotNull { index, item ->
            when (item) {
                is String -> VirtualSegmentSpec("segment_$index", index, item)
                is Map<*, *> -> {
                    // A map entry with none of the driven-bone keys is skipped, not treated as an
                    // error.
                    val drivenBone = item.string("drivenBoneName", "driven_bone", "boneName", "bone") ?: return@mapIndexedNotNull null
                    VirtualSegmentSpec(
                        name = item.string("name") ?: "segment_$index",
                        index = item.int("index") ?: index,
                        drivenBoneName = drivenBone,
                        writeBackPolicy = parseEnum<WriteBackPolicy>(item.string("writeBackPolicy", "write_back_policy")) ?: WriteBackPolicy.ROTATION_ONLY,
                    )
                }
                else -> null
            }
        }
    }

    private fun defaultSegments(bonePathNames: List<String>): List<VirtualSegmentSpec> {
        if (bonePathNames.size < 2) return emptyList()
        return listOf(
            VirtualSegmentSpec("upper", 0, bonePathNames[0]),
            VirtualSegmentSpec("lower", 1, bonePathNames[1]),
        )
    }

    private fun parseSolveOptions(raw: Any?): VirtualIkSolveOptions {
        val map = raw as? Map<*, *> ?: return VirtualIkSolveOptions()
        return VirtualIkSolveOptions(
            allowStretch = map.bool("allowStretch", "allow_stretch") ?: false,
            startStretchRatio = map.float("startStretchRatio", "start_stretch_ratio") ?: 1f,
            maxStretchScale = map.float("maxStretchScale", "max_stretch_scale") ?: 1.05f,
            minPoleDistance = map.float("minPoleDistance", "min_pole_distance") ?: 1.0e-4f,
            singularityEpsilon = map.float("singularityEpsilon", "singularity_epsilon") ?: 1.0e-4f,
            preserveFkTwist = map.bool("preserveFkTwist", "preserve_fk_twist") ?: true,
        )
    }

    private fun parseWriteBackOptions(raw: Any?): VirtualIkWriteBackOptions {
        val map = raw as? Map<*, *> ?: return VirtualIkWriteBackOptions()
        return VirtualIkWriteBackOptions(
            defaultPolicy = parseEnum<WriteBackPolicy>(map.string("defaultPolicy", "default_policy")) ?: WriteBackPolicy.ROTATION_ONLY,
            ikWeight = map.float("ikWeight", "ik_weight") ?: 1f,
            maxResidualError = map.float("maxResidualError", "max_residual_error") ?: 0.05f,
        )
    }

    private fun parseVec3(raw: Any?): Vec3? = BoneControlTargetResolver.parseVec3Like(raw)

    private inline fun <reified T : Enum<T>> parseEnum(raw: String?): T? {
        if (raw == null) return null
        // Accepts "bent-from-mid", "bent from mid" etc. as BENT_FROM_MID
        val normalized = raw.replace("-", "_").replace(" ", "_").uppercase()
        // Only an exact match after normalization succeeds; an unknown name gives null, so each
        // caller's default applies.
        return enumValues<T>().firstOrNull { it.name == normalized }
    }

    /**
     * The first key with a non-null value wins even if that value is blank, and a blank value then
     * yields null instead of trying later keys. For example, {"boneName":" ","bone":"arm"} gives
     * null.
     */
    private fun Map<*, *>.string(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { this[it] }?.toString()?.takeIf { it.isNotBlank() }

    /**
     * Numbers are truncated, so 2.9 becomes 2. Strings must be whole integers, so "2.5" gives
     * null.
     */
    private fun Map<*, *>.int(vararg keys: String): Int? =
        when (val value = keys.firstNotNullOfOrNull { this[it] }) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }

    private fun Map<*, *>.float(vararg keys: String): Float? =
        when (val value = keys.firstNotNullOfOrNull { this[it] }) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }

    /**
     * Only "true" in any case, or "1", is true for strings. Numbers go through toInt first, so 0.5
     * becomes 0 and reads as false.
     */
    private fun Map<*, *>.bool(vararg keys: String): Boolean? =
        when (val value = keys.firstNotNullOfOrNull { this[it] }) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.equals("true", ignoreCase = true) || value == "1"
            else -> null
        }

    /**
     * Recursively mirrors a JSON tree as Maps, Lists and primitives, so JSON and Map inputs reach
     * the same helpers. JSON null becomes null, and the helpers skip null values as if the key
     * were absent.
     */
    private fun toRawValue(el: JsonElement): Any? {
        return when {
            el.isJsonNull -> null
            el.isJsonObject -> el.asJsonObject.entrySet().associate { it.key to toRawValue(it.value) }
            el.isJsonArray -> el.asJsonArray.map { toRawValue(it) }
            // Objects, arrays and nulls are handled above, so only primitives reach the
            // asJsonPrimitive checks.
            el.asJsonPrimitive.isBoolean -> el.asBoolean
            // Numbers stay as Number, so the int and float helpers decide later how to convert
            // them.
            el.asJsonPrimitive.isNumber -> el.asNumber
            else -> el.asString
        }
    }
}
