/*
 * Turns export comments in Lua script text into script-sourced property descriptors and registers
 * them in this single shared provider. loadFromScript parses the text line by line and registers
 * each result through the base class, which replaces any earlier descriptor with the same path. It
 * then notifies PropertyRegistry once. Descriptors from several scripts accumulate until reset
 * clears them all, and reset always sends a notification.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

import cn.tallenia.spark_core.SparkCore
import org.slf4j.Logger

/**
 * 基于 Lua 注释注解的属性提供者。
 *
 * 解析脚本中的 `-- @export` 与 `-- @export_group` 注释，
 * 将紧随其后的 `local` 变量注册为 PropertyDescriptor；同路径的已注册变量会被替换。
 *
 * 使用方式：
 * ```
 * LuaScriptProvider.loadFromScript(scriptContent, scriptId)
 * ```
 */
object LuaScriptProvider : MutablePropertyProvider("sparkcore:lua_script") {

    private val logger: Logger = SparkCore.logger("LuaScriptProvider")

    fun reset() {
        clear()
        PropertyRegistry.notifyProviderUpdated(providerId)
    }

    fun loadFromScript(content: String, scriptId: String? = null) {
        val descriptors = parseExports(content, scriptId)
        // A script with no exports changes nothing, and no notification is sent for it.
        if (descriptors.isEmpty()) return
        descriptors.forEach { register(it) }
        PropertyRegistry.notifyProviderUpdated(providerId)
    }

    private fun parseExports(content: String, scriptId: String?): List<PropertyDescriptor> {
        val result = mutableListOf<PropertyDescriptor>()
        // pendingExport holds the attributes of the latest export comment until a local
        // declaration consumes it. currentGroup stays in force for all later lines of the script
        // once set.
        var pendingExport: Map<String, String>? = null
        var currentGroup: String? = null

        val lines = content.lines()
        val exportRegex = Regex("^\\s*--\\s*@export\\s*(.*)$")
        // This must be tried before exportRegex, which would also match an @export_group line and
        // capture "_group name" as its attributes.
        val exportGroupRegex = Regex("^\\s*--\\s*@export_group\\s+(.+)$")
        // Lines that match none of the patterns are skipped without clearing pendingExport, so
        // other lines may sit between an export and its local.
        val varRegex = Regex("^\\s*local\\s+([A-Za-z_]\\w*)\\s*=.*$")

        for (line in lines) {
            val exportGroupMatch = exportGroupRegex.matchEntire(line)
            if (exportGroupMatch != null) {
                val group = exportGroupMatch.groupValues[1].trim()
                // The group text may be only whitespace. After trimming, it becomes null, which
                // clears the current group.
                currentGroup = group.ifEmpty { null }
                continue
            }

            val exportMatch = exportRegex.matchEntire(line)
            if (exportMatch != null) {
                // A bare "-- @export" yields an empty map. That is still non-null, so the next
                // local is exported with all defaults.
                val attrs = parseAttributes(exportMatch.groupValues[1])
                pendingExport = attrs
                continue
            }

            val varMatch = varRegex.matchEntire(line)
            if (varMatch != null && pendingExport != null) {
                val variableName = varMatch.groupValues[1]
                val attrs = pendingExport
                // With scriptId "mod:anim/idle", the line "local speed = 1" and no path attribute,
                // the path becomes "$script.mod.anim.idle.speed".
                val path = attrs["path"] ?: buildScriptPath(scriptId, variableName)
                // Unknown or missing type, scope or access values fall back to ANY, ENTITY and
                // READ_ONLY without any warning.
                val type = parseVarType(attrs["type"]) ?: VarType.ANY
                val scope = parseVarScope(attrs["scope"]) ?: VarScope.ENTITY
                val access = parseVarAccess(attrs["access"]) ?: VarAccess.READ_ONLY
                // The group comes from the group attribute first, then the active @export_group,
                // then the scriptId, and finally an empty string.
                val group = attrs["group"] ?: currentGroup ?: scriptId ?: ""
                val description = attrs["description"] ?: attrs["desc"] ?: ""
                result.add(
                    PropertyDescriptor(
                        path = path,
                        type = type,
                        scope = scope,
                        access = access,
                        source = VarSource.SCRIPT,
                        group = group,
                        description = description
                    )
                )
                pendingExport = null
            }
        }

        // Only the last unmatched export can be logged, because each new export overwrote the
        // previous pending one.
        if (pendingExport != null) {
            logger.debug("Lua export annotation not matched to variable: {}", pendingExport)
        }

        return result
    }

    private fun parseAttributes(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        val result = mutableMapOf<String, String>()
        // Tokens are split on whitespace, so values cannot contain spaces. "description=hello
        // world" gives "hello", and "world" is dropped because it has no '='.
        raw.trim().split(Regex("\\s+")).forEach { token ->
            val idx = token.indexOf('=')
            // idx > 0 rejects tokens with no '=' or a leading '='. Only the first '=' splits, so
            // "a=b=c" gives key "a" with value "b=c". A repeated key keeps its last value.
            if (idx > 0) {
                val key = token.substring(0, idx).trim()
                val value = token.substring(idx + 1).trim()
                if (key.isNotEmpty() && value.isNotEmpty()) {
                    result[key] = value
                }
            }
        }
        return result
    }

    private fun buildScriptPath(scriptId: String?, name: String): String {
        // Colons and slashes become dots, and outer dots are trimmed. An id made only of
        // separators, such as ":", ends up empty and falls back to "$script.name".
        val sanitized = scriptId?.replace(":", ".")?.replace("/", ".")?.trim('.')
        return if (sanitized.isNullOrBlank()) {
            "\$script.$name"
        } else {
            "\$script.$sanitized.$name"
        }
    }

    private fun parseVarType(value: String?): VarType? {
        // Matching trims the text and ignores case. A null or unknown value returns null, so the
        // caller applies its default.
        return when (value?.trim()?.lowercase()) {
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
    }

    private fun parseVarScope(value: String?): VarScope? {
        return when (value?.trim()?.lowercase()) {
            "local" -> VarScope.LOCAL
            "graph" -> VarScope.GRAPH
            "entity" -> VarScope.ENTITY
            "global" -> VarScope.GLOBAL
            else -> null
        }
    }

    private fun parseVarAccess(value: String?): VarAccess? {
        return when (value?.trim()?.lowercase()) {
            "read_only", "readonly", "ro" -> VarAccess.READ_ONLY
            "readwrite", "read_write", "rw" -> VarAccess.READ_WRITE
            else -> null
        }
    }
}
