/*
 * Converts action assets to and from pretty-printed JSON text. encode walks the asset and hands
 * blend, root motion, head look, windows and markers to matching private encoders. decode parses
 * the text, requires a top-level object with a version and a model, and rebuilds each part through
 * the matching decoder, filling absent optional sections from the config classes' defaults. Every
 * decode failure ends up in a failed Result instead of escaping as an exception: malformed JSON, a
 * missing or wrongly typed field, a bad UUID or an unknown interpolation name. The typed field
 * readers at the bottom enforce the field types for every decoder.
 */
package cn.velvatec.action.asset

import cn.velvatec.action.window.ActionWindowTypeRegistry
import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

object ActionAssetCodec {
    /**
     * A single stateless Gson instance is used only to render the finished tree, so encode output
     * is always indented across multiple lines.
     */
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Builds the whole tree with Gson's JsonObject API rather than reflection, so the key names
     * here must stay in step with the names decode reads.
     */
    fun encode(asset: ActionAsset): String = gson.toJson(JsonObject().apply {
        addProperty("version", asset.schemaVersion)
        addProperty("id", asset.id)
        asset.slotId?.let { addProperty("slot", it) }
        add("model", JsonObject().apply {
            addProperty("id", asset.model.modelId)
            addProperty("type", asset.model.modelType)
        })
        add("blend", encodeBlend(asset.blend))
        add("root_motion", encodeRootMotion(asset.rootMotion))
        add("head_look", encodeHeadLook(asset.headLook))
        add("segments", JsonArray().apply {
            asset.segments.forEach { segment -> add(JsonObject().apply {
                addProperty("id", segment.id.toString())
                // Animation and reaction table names are trimmed before writing, and blank ones
                // are left out entirely. Decode does not trim, so an untrimmed name comes back
                // trimmed after one save.
                segment.animationName.trim().takeIf(String::isNotEmpty)?.let { addProperty("animation", it) }
                segment.reactionTableId?.trim()?.takeIf(String::isNotEmpty)?.let { addProperty("reaction_table", it) }
                addProperty("start", segment.startTime)
                addProperty("speed", segment.speedMultiplier)
            }) }
        })
        add("windows", JsonArray().apply { asset.windows.forEach { add(encodeWindow(it)) } })
        add("markers", JsonArray().apply { asset.markers.forEach { add(encodeMarker(it)) } })
    })

    /**
     * runCatching turns any throw below into Result.failure, including Gson parse errors, UUID
     * format errors and the IllegalStateException raised by required().
     */
    fun decode(raw: String): Result<ActionAsset> = runCatching {
        val root = requiredObject(JsonParser.parseString(raw), "动作资产")
        val model = requiredObject(root.required("model"), "model")
        ActionAsset(
            schemaVersion = root.requiredInt("version"),
            id = root.optionalString("id") ?: root.requiredString("name"),
            model = ActionModelBinding(model.requiredString("id"), model.requiredString("type")),
            blend = decodeBlend(root.optionalObject("blend")),
            rootMotion = decodeRootMotion(root.optionalObject("root_motion")),
            headLook = decodeHeadLook(root.optionalObject("head_look")),
            segments = root.optionalArray("segments").map { value ->
                val obj = requiredObject(value, "segment")
                // The start time defaults to 0.0 and the speed multiplier to 1.0 when they are
                // absent. A segment id that is missing or not a UUID fails the whole decode.
                ActionAnimationSegment(
                    id = UUID.fromString(obj.requiredString("id")),
                    animationName = obj.optionalString("animation").orEmpty(),
                    reactionTableId = obj.optionalString("reaction_table"),
                    startTime = obj.optionalDouble("start", 0.0),
                    speedMultiplier = obj.optionalDouble("speed", 1.0),
                )
            },
            windows = root.optionalArray("windows").map { decodeWindow(requiredObject(it, "window")) },
            markers = root.optionalArray("markers").map { decodeMarker(requiredObject(it, "marker")) },
            slotId = root.optionalString("slot"),
        )
    }

    private fun encodeBlend(config: ActionBlendConfig) = JsonObject().apply {
        addProperty("enter_time", config.enterTime)
        addProperty("exit_time", config.exitTime)
        // Enum names are written in lower case. Decoding matches them case-insensitively, so
        // "SMOOTH" and "smooth" both load.
        addProperty("interpolation", config.interpolation.name.lowercase())
        add("curve", JsonArray().apply {
            config.keys.forEach { key -> add(JsonObject().apply {
                addProperty("time", key.time)
                addProperty("weight", key.weight)
            }) }
        })
        add("bone_curves", JsonArray().apply {
            config.boneCurves.forEach { curve -> add(JsonObject().apply {
                addProperty("bone", curve.boneName)
                addProperty("include_descendants", curve.includeDescendants)
                addProperty("enter_time", curve.enterTime)
                addProperty("exit_time", curve.exitTime)
                addProperty("interpolation", curve.interpolation.name.lowercase())
                add("curve", JsonArray().apply {
                    curve.keys.forEach { key -> add(JsonObject().apply {
                        addProperty("time", key.time)
                        addProperty("weight", key.weight)
                    }) }
                })
            }) }
        })
    }

    /**
     * optionalObject hands in an empty object when "blend" is absent, so every field below falls
     * back to the ActionBlendConfig() defaults.
     */
    private fun decodeBlend(json: JsonObject): ActionBlendConfig {
        val defaults = ActionBlendConfig()
        val enterTime = json.optionalDouble("enter_time", defaults.enterTime)
        val exitTime = json.optionalDouble("exit_time", defaults.exitTime)
        val interpolation = json.optionalString("interpolation")?.let { value ->
            ActionBlendInterpolation.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("interpolation 不是支持的插值方式。")
        } ?: defaults.interpolation
        // Keys are kept in file order with no sorting or range check. The index only labels error
        // messages, e.g. "curve[2]" for the third entry.
        val keys = json.optionalArray("curve").mapIndexed { index, value ->
            val keyObj = requiredObject(value, "curve[$index]")
            ActionBlendCurveKey(
                time = keyObj.requiredDouble("time"),
                weight = keyObj.requiredDouble("weight"),
            )
        }
        // Bone curves default include_descendants to true.
        val boneCurves = json.optionalArray("bone_curves").mapIndexed { curveIndex, value ->
            val curveObj = requiredObject(value, "bone_curves[$curveIndex]")
            val boneName = curveObj.requiredString("bone")
            val includeDescendants = curveObj.optionalBoolean("include_descendants", true)
            // A bone curve's missing enter and exit times fall back to the constructor defaults,
            // not to the enterTime and exitTime decoded above for the whole blend.
            val boneEnterTime = curveObj.optionalDouble("enter_time", defaults.enterTime)
            val boneExitTime = curveObj.optionalDouble("exit_time", defaults.exitTime)
            val boneInterpolation = curveObj.optionalString("interpolation")?.let { rawValue ->
                ActionBlendInterpolation.entries.firstOrNull { it.name.equals(rawValue, ignoreCase = true) }
                    ?: throw IllegalArgumentException("bone_curves[$curveIndex].interpolation 不是支持的插值方式。")
            } ?: defaults.interpolation
            val boneKeys = curveObj.optionalArray("curve").mapIndexed { keyIndex, keyValue ->
                val keyObj = requiredObject(keyValue, "bone_curves[$curveIndex].curve[$keyIndex]")
                ActionBlendCurveKey(
                    time = keyObj.requiredDouble("time"),
                    weight = keyObj.requiredDouble("weight"),
                )
            }
            ActionBoneBlendCurve(
                boneName = boneName,
                includeDescendants = includeDescendants,
                enterTime = boneEnterTime,
                exitTime = boneExitTime,
                interpolation = boneInterpolation,
                keys = boneKeys,
            )
        }
        return ActionBlendConfig(
            enterTime = enterTime,
            exitTime = exitTime,
            interpolation = interpolation,
            keys = keys,
            boneCurves = boneCurves,
        )
    }

    /**
     * The axis mask is stored as a nested object with one boolean per axis plus yaw.
     */
    private fun encodeRootMotion(config: ActionRootMotionConfig) = JsonObject().apply {
        addProperty("enabled", config.enabled)
        addProperty("root_bone", config.rootBoneName)
        add("axis", JsonObject().apply {
            addProperty("x", config.axisMask.x)
            addProperty("y", config.axisMask.y)
            addProperty("z", config.axisMask.z)
            addProperty("yaw", config.axisMask.yaw)
        })
        addProperty("weight", config.rootMotionWeight)
        // weight_curve is written only when a curve is set, which lets decode tell "no curve"
        // apart from a curve with settings.
        config.weightCurve?.let { add("weight_curve", encodeWeightCurve(it)) }
        addProperty("yaw_scale", config.rootYawScale)
        addProperty("vanilla_movement_retention", config.vanillaMovementRetention)
    }

    private fun decodeRootMotion(json: JsonObject): ActionRootMotionConfig {
        val defaults = ActionRootMotionConfig()
        // A missing axis object becomes an empty one, so each axis flag falls back to the default
        // mask individually.
        val axis = json.optionalObject("axis")
        return ActionRootMotionConfig(
            enabled = json.optionalBoolean("enabled", defaults.enabled),
            rootBoneName = json.optionalString("root_bone") ?: defaults.rootBoneName,
            axisMask = AxisMask(
                x = axis.optionalBoolean("x", defaults.axisMask.x),
                y = axis.optionalBoolean("y", defaults.axisMask.y),
                z = axis.optionalBoolean("z", defaults.axisMask.z),
                yaw = axis.optionalBoolean("yaw", defaults.axisMask.yaw),
            ),
            rootMotionWeight = json.optionalDouble("weight", defaults.rootMotionWeight),
            weightCurve = decodeWeightCurve(json.getAsJsonObject("weight_curve"), "weight_curve")?.takeIf { it.keys.isNotEmpty() },
            rootYawScale = json.optionalDouble("yaw_scale", defaults.rootYawScale),
            vanillaMovementRetention = json.optionalDouble("vanilla_movement_retention", defaults.vanillaMovementRetention),
        )
    }

    /**
     * With no animation weight curve the head look section is written as an empty object.
     */
    private fun encodeHeadLook(config: ActionHeadLookConfig) = JsonObject().apply {
        config.animationWeightCurve?.let { add("animation_weight_curve", encodeWeightCurve(it)) }
    }

    private fun decodeHeadLook(json: JsonObject): ActionHeadLookConfig {
        val curve = decodeWeightCurve(json.getAsJsonObject("animation_weight_curve"), "head_look.animation_weight_curve")
            ?.takeIf { it.keys.isNotEmpty() }
        return ActionHeadLookConfig(animationWeightCurve = curve)
    }

    /**
     * Only the interpolation and keys are written. The other ActionBlendConfig fields are fixed
     * again by decodeWeightCurve on load.
     */
    private fun encodeWeightCurve(curve: ActionBlendConfig) = JsonObject().apply {
        addProperty("interpolation", curve.interpolation.name.lowercase())
        add("curve", JsonArray().apply {
            curve.keys.forEach { key -> add(JsonObject().apply {
                addProperty("time", key.time)
                addProperty("weight", key.weight)
            }) }
        })
    }

    /**
     * The path argument only prefixes error messages, e.g.
     * "head_look.animation_weight_curve.curve[0]". A missing interpolation defaults to SMOOTH
     * here, not to ActionBlendConfig's default.
     */
    private fun decodeWeightCurve(json: JsonObject?, path: String): ActionBlendConfig? = json?.let { curveObj ->
        val interpolation = curveObj.optionalString("interpolation")?.let { value ->
            ActionBlendInterpolation.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("$path.interpolation 不是支持的插值方式。")
        } ?: ActionBlendInterpolation.SMOOTH
        val keys = curveObj.optionalArray("curve").mapIndexed { index, value ->
            val keyObj = requiredObject(value, "$path.curve[$index]")
            ActionBlendCurveKey(keyObj.requiredDouble("time"), keyObj.requiredDouble("weight"))
        }
        // Weight curves carry no enter/exit times of their own.
        ActionBlendConfig(0.0, 0.0, interpolation, keys, emptyList(), false)
    }

    private fun encodeWindow(window: ActionWindow) = JsonObject().apply {
        addProperty("id", window.id.toString())
        addProperty("type", window.typeId)
        addProperty("name", window.name)
        addProperty("start", window.startTime)
        addProperty("end", window.endTime)
        addProperty("track", window.trackIndex)
        // A blank notify graph reference is left out of the file. On load, decodeWindow may then
        // fill in a default instead of restoring the blank.
        if (window.notifyGraphRef.isNotBlank()) addProperty("notify_graph", window.notifyGraphRef)
        // deepCopy keeps the written tree from sharing the window's live parameters object, so
        // later edits to either side do not leak into the other.
        add("parameters", window.parameters.deepCopy())
    }

    private fun encodeMarker(marker: ActionMarker) = JsonObject().apply {
        addProperty("id", marker.id.toString())
        addProperty("type", marker.typeId)
        addProperty("name", marker.name)
        addProperty("time", marker.time)
        addProperty("track", marker.trackIndex)
        if (marker.notifyGraphRef.isNotBlank()) addProperty("notify_graph", marker.notifyGraphRef)
        add("parameters", marker.parameters.deepCopy())
    }

    private fun decodeWindow(json: JsonObject): ActionWindow {
        val id = UUID.fromString(json.requiredString("id"))
        val typeId = json.requiredString("type")
        return ActionWindow(
            id = id,
            typeId = typeId,
            name = json.requiredString("name"),
            startTime = json.requiredDouble("start"),
            endTime = json.requiredDouble("end"),
            trackIndex = json.optionalInt("track", 0),
            parameters = json.optionalObject("parameters").deepCopy(),
            // Without an explicit graph, types that support notify graphs default to one named after the window id.
            notifyGraphRef = json.optionalString("notify_graph")
                ?: id.toString().takeIf { ActionWindowTypeRegistry.standard().supportsNotifyGraph(typeId) }
                ?: "",
        )
    }

    /**
     * Markers need one time, not a start and end. The track defaults to 0.
     */
    private fun decodeMarker(json: JsonObject): ActionMarker {
        val id = UUID.fromString(json.requiredString("id"))
        val typeId = json.requiredString("type")
        return ActionMarker(
            id = id,
            typeId = typeId,
            name = json.requiredString("name"),
            time = json.requiredDouble("time"),
            trackIndex = json.optionalInt("track", 0),
            parameters = json.optionalObject("parameters").deepCopy(),
            notifyGraphRef = if (typeId == "dbe:section") "" else json.optionalString("notify_graph") ?: id.toString(),
        )
    }

    /**
     * Raised through error(), so a missing field fails with IllegalStateException, unlike the
     * IllegalArgumentException used by the type checks.
     */
    private fun JsonObject.required(name: String): JsonElement = get(name) ?: error("缺少字段：$name")
    /**
     * Only JSON string primitives pass: a number such as 5 is rejected, not converted to "5".
     */
    private fun JsonObject.requiredString(name: String): String = required(name).let { if (it.isJsonPrimitive && it.asJsonPrimitive.isString) it.asString else throw IllegalArgumentException("$name 必须是文本。") }
    /**
     * The value is read as a double and then checked. 3.0 becomes 3, while 2.5, NaN, infinities or
     * anything beyond the Int range are rejected.
     */
    private fun JsonObject.requiredInt(name: String): Int = requiredNumber(name).let { if (!it.isFinite() || it % 1.0 != 0.0 || it < Int.MIN_VALUE || it > Int.MAX_VALUE) throw IllegalArgumentException("$name 必须是整数。") else it.toInt() }
    private fun JsonObject.requiredDouble(name: String): Double = requiredNumber(name)
    /**
     * The optional readers test only whether the key exists. An explicit JSON null therefore
     * counts as present and fails the type check rather than taking the fallback.
     */
    private fun JsonObject.optionalInt(name: String, fallback: Int): Int = if (has(name)) requiredInt(name) else fallback
    private fun JsonObject.optionalDouble(name: String, fallback: Double): Double = if (has(name)) requiredDouble(name) else fallback
    /**
     * Only real JSON booleans are accepted, so strings like "true" and numbers like 1 are
     * rejected.
     */
    private fun JsonObject.optionalBoolean(name: String, fallback: Boolean): Boolean = get(name)?.let { if (it.isJsonPrimitive && it.asJsonPrimitive.isBoolean) it.asBoolean else throw IllegalArgumentException("$name 必须是布尔值。") } ?: fallback
    private fun JsonObject.optionalString(name: String): String? = if (has(name)) requiredString(name) else null
    /**
     * An absent key gives a fresh empty array, so missing segments, windows, markers or curves
     * decode as empty lists.
     */
    private fun JsonObject.optionalArray(name: String): JsonArray = get(name)?.let { if (it.isJsonArray) it.asJsonArray else throw IllegalArgumentException("$name 必须是数组。") } ?: JsonArray()
    private fun JsonObject.optionalObject(name: String): JsonObject = get(name)?.let { if (it.isJsonObject) it.asJsonObject else throw IllegalArgumentException("$name 必须是对象。") } ?: JsonObject()
    /**
     * Numeric strings such as "1.5" fail here, because isNumber holds only for unquoted JSON
     * numbers.
     */
    private fun JsonObject.requiredNumber(name: String): Double = required(name).let { if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber) it.asDouble else throw IllegalArgumentException("$name 必须是数字。") }
    /**
     * The label names the element in the error message, since array items have no field name of
     * their own.
     */
    private fun requiredObject(element: JsonElement, label: String): JsonObject = if (element.isJsonObject) element.asJsonObject else throw IllegalArgumentException("$label 必须是对象。")
}
