/*
 * Turns the text of a variables.json file into property descriptors and registers them under this
 * provider's id. loadFromJson first lets parseRoot accept either a bare array or an object with a
 * 'variables' array. It then parses each item with parseDescriptor, which uses the string and enum
 * helpers below to check fields. Every problem goes into one error list, tagged with a JSON-style
 * path such as "variables[3].type", and is handed to VariableSchemaReporter and the log in one
 * pass. Good items are still registered when other items fail, and reset clears both the
 * descriptors and the recorded errors.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

import cn.tallenia.spark_core.SparkCore
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * 资源包提供者
 */
object ResourcePackProvider : MutablePropertyProvider("sparkcore:resource_pack") {

    private val logger = SparkCore.logger("变量资源包")

    /** 清空所有已注册的资源包变量 */
    fun reset() {
        // Clears the registered descriptors and the schema errors together, then notifies the
        // registry so anything reading this provider sees the emptied list.
        clear()
        VariableSchemaReporter.reset()
        PropertyRegistry.notifyProviderUpdated(providerId)
    }

    /** 从 variables.json 内容加载资源包变量定义 */
    fun loadFromJson(content: String, source: String? = null) {
        // One list gathers errors from every stage so they are reported once, after parsing
        // finishes.
        val errors = mutableListOf<VariableSchemaError>()
        // A null root means nothing usable was found, so its errors are reported and no descriptor
        // is registered or removed.
        val rootResult = parseRoot(content, source, errors) ?: run {
            reportErrors(errors, source)
            return
        }

        val descriptors = mutableListOf<PropertyDescriptor>()
        rootResult.elements.forEachIndexed { index, element ->
            val itemPath = buildItemPath(rootResult.basePath, index)
            // An exception from one item is recorded under that item's path and the loop moves on,
            // so one bad entry does not drop the rest. An example is Gson's asString on a nested
            // object given as 'scope'.
            val descriptor = try {
                parseDescriptor(element, itemPath, errors)
            } catch (error: Exception) {
                errors.add(VariableSchemaError(source, itemPath, "parse failed: ${error.message ?: error.javaClass.simpleName}"))
                null
            }
            if (descriptor != null) {
                descriptors.add(descriptor)
            }
        }

        // Errors are reported before registering, so a partly valid file still logs its problems
        // while its good items load.
        reportErrors(errors, source)

        // With no valid items, neither register nor the registry notification runs.
        if (descriptors.isEmpty()) return
        descriptors.forEach { register(it) }
        PropertyRegistry.notifyProviderUpdated(providerId)
    }

    private data class RootParseResult(
        val elements: List<JsonElement>,
        val basePath: String
    )

    /**
     * For "[{...}]" the base path is empty, so items become "[0]", "[1]". For {"variables": [...]}
     * it is "variables", giving "variables[0]". Malformed text, or a 'variables' value that is not
     * an array, makes Gson throw, and that is caught below as a "$" error.
     */
    private fun parseRoot(
        content: String,
        source: String?,
        errors: MutableList<VariableSchemaError>
    ): RootParseResult? {
        return try {
            val root = JsonParser.parseString(content)
            when {
                root.isJsonArray -> RootParseResult(root.asJsonArray.toList(), "")
                root.isJsonObject -> {
                    val obj = root.asJsonObject
                    val variables = obj.getAsJsonArray("variables")
                    if (variables == null) {
                        errors.add(VariableSchemaError(source, "variables", "missing 'variables' array"))
                        null
                    } else {
                        RootParseResult(variables.toList(), "variables")
                    }
                }
                else -> {
                    errors.add(VariableSchemaError(source, "$", "root must be array or object with 'variables'"))
                    null
                }
            }
        } catch (error: Exception) {
            errors.add(VariableSchemaError(source, "$", "json parse failed: ${error.message ?: error.javaClass.simpleName}"))
            null
        }
    }

    /**
     * Only 'path' and 'type' are required, and the item is dropped when either is missing or
     * invalid. Scope, access, group and description fall back to ENTITY, READ_ONLY and empty
     * strings. A present but unknown scope or access is logged, yet the item still loads with the
     * default.
     */
    private fun parseDescriptor(
        element: JsonElement,
        basePath: String,
        errors: MutableList<VariableSchemaError>
    ): PropertyDescriptor? {
        if (!element.isJsonObject) {
            errors.add(VariableSchemaError(null, basePath, "item must be an object"))
            return null
        }
        val obj = element.asJsonObject

        val path = requireString(obj, "path", "$basePath.path", errors) ?: return null
        val typeStr = requireString(obj, "type", "$basePath.type", errors) ?: return null
        val type = parseVarType(typeStr)
        if (type == null) {
            errors.add(VariableSchemaError(null, "$basePath.type", "unknown type: $typeStr"))
            return null
        }

        val scope = parseVarScope(obj.getAsString("scope"), "$basePath.scope", errors) ?: VarScope.ENTITY
        val access = parseVarAccess(obj.getAsString("access"), "$basePath.access", errors) ?: VarAccess.READ_ONLY
        val group = obj.optionalString("group", "$basePath.group", errors) ?: ""
        val description = obj.optionalString("description", "$basePath.description", errors) ?: ""

        // Slots are parsed against the descriptor's path so each slot name can be checked to
        // appear in it.
        val templateSlots = parseTemplateSlots(obj, "$basePath.templateSlots", errors, path)

        return PropertyDescriptor(
            path = path,
            type = type,
            scope = scope,
            access = access,
            source = VarSource.RESOURCE,
            group = group,
            description = description,
            templateSlots = templateSlots
        )
    }

    /**
     * 'templateSlots' takes precedence over 'parameterSlots', as 'dictionaryType' does over
     * 'dictionaryRef' and 'slotType' over 'type'. With neither array present the result is an
     * empty list. Slot error paths use "[]" rather than an index.
     */
    private fun parseTemplateSlots(
        obj: JsonObject,
        basePath: String,
        errors: MutableList<VariableSchemaError>,
        descriptorPath: String
    ): List<TemplateSlot> {
        val slotsArray = obj.getAsJsonArray("templateSlots")
            ?: obj.getAsJsonArray("parameterSlots")
            ?: return emptyList()

        return slotsArray.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val slotObj = element.asJsonObject
            val name = requireString(slotObj, "name", "$basePath[].name", errors) ?: return@mapNotNull null
            val dictionaryType = slotObj.getAsString("dictionaryType")
                ?: slotObj.getAsString("dictionaryRef")
                ?: run {
                    errors.add(VariableSchemaError(null, "$basePath[].dictionaryType", "missing dictionaryType"))
                    return@mapNotNull null
                }
            val slotTypeRaw = slotObj.getAsString("slotType") ?: slotObj.getAsString("type")
            // A missing or blank slot type gives STRING, and an unrecognised one is logged and
            // also falls back to STRING instead of dropping the slot.
            val slotType = when {
                slotTypeRaw.isNullOrBlank() -> VarType.STRING
                else -> parseVarType(slotTypeRaw) ?: run {
                    errors.add(VariableSchemaError(null, "$basePath[].slotType", "unknown slotType: $slotTypeRaw"))
                    VarType.STRING
                }
            }
            // For path "hand.<side>.pos", a slot named "side" matches "<side>". A name absent from
            // the path is logged, but the slot is still kept.
            if (!descriptorPath.contains("<$name>")) {
                errors.add(
                    VariableSchemaError(
                        null,
                        "$basePath[].name",
                        "template slot '$name' not found in path '$descriptorPath'"
                    )
                )
            }
            TemplateSlot(name, dictionaryType, slotType)
        }
    }

    /**
     * Input is trimmed and lowercased first, so " Vec3 " and "vector3" both map to VECTOR3. Null
     * or unknown text yields null, and the caller decides whether that counts as an error.
     */
    private fun parseVarType(value: String?): VarType? = when (value?.trim()?.lowercase()) {
        "float" -> VarType.FLOAT
        "int", "integer" -> VarType.INTEGER
        "bool", "boolean" -> VarType.BOOLEAN
        "string" -> VarType.STRING
        "vec3", "vector3" -> VarType.VECTOR3
        "quaternion", "quat" -> VarType.QUATERNION
        "pose" -> VarType.POSE
        "any" -> VarType.ANY
        else -> null
    }

    /**
     * An absent value returns null without an error so the caller's default applies; only
     * unrecognised text is recorded.
     */
    private fun parseVarScope(value: String?, path: String, errors: MutableList<VariableSchemaError>): VarScope? {
        val normalized = value?.trim()?.lowercase() ?: return null
        return when (normalized) {
            "entity" -> VarScope.ENTITY
            "graph" -> VarScope.GRAPH
            "global" -> VarScope.GLOBAL
            "local" -> VarScope.LOCAL
            else -> {
                errors.add(VariableSchemaError(null, path, "unknown scope: $value"))
                null
            }
        }
    }

    private fun parseVarAccess(value: String?, path: String, errors: MutableList<VariableSchemaError>): VarAccess? {
        val normalized = value?.trim()?.lowercase() ?: return null
        return when (normalized) {
            "read_only", "readonly", "ro" -> VarAccess.READ_ONLY
            "readwrite", "read_write", "rw" -> VarAccess.READ_WRITE
            else -> {
                errors.add(VariableSchemaError(null, path, "unknown access: $value"))
                null
            }
        }
    }

    /**
     * JSON null counts as absent. A non-primitive value makes Gson's asString throw, which
     * loadFromJson catches per item.
     */
    private fun JsonObject.getAsString(key: String): String? {
        val element = get(key) ?: return null
        return if (element.isJsonNull) null else element.asString
    }

    /**
     * Unlike getAsString, this rejects numbers and booleans: "path": 5 records "'path' must be a
     * string".
     */
    private fun requireString(
        obj: JsonObject,
        key: String,
        path: String,
        errors: MutableList<VariableSchemaError>
    ): String? {
        val element = obj.get(key)
        if (element == null || element.isJsonNull) {
            errors.add(VariableSchemaError(null, path, "missing '$key'"))
            return null
        }
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
            errors.add(VariableSchemaError(null, path, "'$key' must be a string"))
            return null
        }
        return element.asString
    }

    /**
     * A missing key is accepted, but an explicit JSON null is not a string primitive and is
     * recorded as an error.
     */
    private fun JsonObject.optionalString(
        key: String,
        path: String,
        errors: MutableList<VariableSchemaError>
    ): String? {
        val element = get(key) ?: return null
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
            errors.add(VariableSchemaError(null, path, "'$key' must be a string"))
            return null
        }
        return element.asString
    }

    private fun buildItemPath(basePath: String, index: Int): String {
        return if (basePath.isBlank()) "[$index]" else "$basePath[$index]"
    }

    /**
     * Errors built during item parsing carry a null source, so the file's source is filled in here
     * before they reach the reporter. The log line shows it in parentheses when it is known.
     */
    private fun reportErrors(errors: List<VariableSchemaError>, source: String?) {
        if (errors.isEmpty()) return
        VariableSchemaReporter.addAll(errors.map { it.copy(source = it.source ?: source) })
        errors.forEach { error ->
            val origin = if (source != null) "($source) " else ""
            logger.warn("variables.json schema error{}{}: {}", origin, error.path, error.message)
        }
    }

}
