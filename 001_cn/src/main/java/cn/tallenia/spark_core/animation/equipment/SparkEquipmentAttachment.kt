/*
 * Pairs a bone name with an optional transform and converts it to and from JSON. An identity
 * transform is written as a bare string, any other as an object, and parsing accepts either form.
 */
package cn.tallenia.spark_core.animation.equipment

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject

data class SparkEquipmentAttachment(
    val bone: String,
    val transform: SparkEquipmentTransform = SparkEquipmentTransform.IDENTITY
) {
    fun isValid(): Boolean = bone.isNotBlank()

    fun toJson(): JsonElement {
        if (transform.isIdentity()) return jsonString(bone)
        return JsonObject().apply {
            addProperty("bone", bone)
            // The bone is written under both keys; fromJson reads "bone" and falls back to "group"
            // only when "bone" is absent.
            addProperty("group", bone)
            add("transform", transform.toJson())
        }
    }

    companion object {
        fun fromJson(element: JsonElement?): SparkEquipmentAttachment? {
            if (element == null || element is JsonNull) return null
            if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
                return SparkEquipmentAttachment(element.asString.trim()).takeIf { it.isValid() }
            }
            if (!element.isJsonObject) return null
            val obj = element.asJsonObject
            // With neither key present the bone is empty, isValid rejects it, and fromJson returns
            // null.
            val bone = (obj.string("bone") ?: obj.string("group") ?: "").trim()
            return SparkEquipmentAttachment(bone, SparkEquipmentTransform.fromJson(obj.get("transform")))
                .takeIf { it.isValid() }
        }
    }
}
