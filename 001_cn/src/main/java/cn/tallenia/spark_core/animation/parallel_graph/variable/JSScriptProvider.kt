/*
 * Reads property declarations out of JavaScript source text and registers them in this mutable
 * provider, then notifies PropertyRegistry. A "// @export key=value ..." comment attaches its
 * attributes to the next let, const or var declaration, and "// @export_group name" sets the
 * default group for exports that follow it. loadFromScript adds to what is already registered, and
 * reset clears everything and notifies.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

import cn.tallenia.spark_core.SparkCore
import org.slf4j.Logger

object JSScriptProvider : MutablePropertyProvider("sparkcore:js_script") {
    private val logger: Logger = SparkCore.logger("JSScriptProvider")

    fun reset() {
        clear()
        PropertyRegistry.notifyProviderUpdated(providerId)
    }

    fun loadFromScript(content: String, scriptId: String? = null) {
        val descriptors = parseExports(content, scriptId)
        // Nothing found means nothing is registered and no update notification is sent.
        if (descriptors.isEmpty()) {
            return
        }
        descriptors.forEach { register(it) }
        PropertyRegistry.notifyProviderUpdated(providerId)
    }

    private fun parseExports(content: String, scriptId: String?): List<PropertyDescriptor> {
        val result = mutableListOf<PropertyDescriptor>()
        var pendingExport: Map<String, String>? = null
        var currentGroup: String? = null

        val lines = content.lines()
        val exportRegex = Regex("""^\s*//\s*@export\s*(.*)$""")
        val exportGroupRegex = Regex("""^\s*//\s*@export_group\s+(.+)$""")
        // Matches a declaration at line start whose name begins with a letter, underscore or $.
        val varRegex = Regex("""^\s*(?:let|const|var)\s+([A-Za-z_\$]\w*)\s*=""")

        for (line in lines) {
            // The group check must come first, because "// @export_group x" also matches the plain
            // export pattern, with "_group x" as its attributes.
            val groupMatch = exportGroupRegex.matchEntire(line)
            if (groupMatch != null) {
                currentGroup = groupMatch.groupValues[1].trim().ifEmpty { null }
                continue
            }

            val exportMatch = exportRegex.matchEntire(line)
            if (exportMatch != null) {
                // A second @export before any declaration replaces the first; blank or other lines
                // between an export and its declaration leave it pending.
                pendingExport = parseAttributes(exportMatch.groupValues[1])
                continue
            }

            val varMatch = varRegex.find(line)
            // Declarations with no pending export are not exported.
            if (varMatch != null && pendingExport != null) {
                val name = varMatch.groupValues[1]
                val attrs = pendingExport
                // With scriptId "mymod:anim/run" and variable speed, the default path is
                // "$script.mymod.anim.run.speed".
                val path = attrs["path"] ?: buildScriptPath(scriptId, name)
                // Missing or unrecognised type, scope or access values fall back to ANY, ENTITY
                // and READ_ONLY.
                val type = parseVarType(attrs["type"]) ?: VarType.ANY
                val scope = parseVarScope(attrs["scope"]) ?: VarScope.ENTITY
                val access = parseVarAccess(attrs["access"]) ?: VarAccess.READ_ONLY
                // An explicit group attribute beats the current @export_group, which beats the
                // script id, and the last of these may be empty.
                val group = attrs["group"] ?: currentGroup ?: scriptId.orEmpty()
                // "description" takes precedence over "desc" when both are given.
                val description = attrs["description"] ?: attrs["desc"].orEmpty()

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

        // An export left unmatched at the end of the text is only logged, not registered.
        if (pendingExport != null) {
            logger.debug("JS export annotation not matched to variable: {}", pendingExport)
        }

        return result
    }

    private fun parseAttributes(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        val result = mutableMapOf<String, String>()
        // Tokens are split on whitespace, so values cannot contain spaces: description=Hello world
        // keeps "Hello" and drops "world", which has no '='.
        raw.trim().split(Regex("\\s+")).forEach { token ->
            val idx = token.indexOf('=')
            // Tokens without '=' or starting with '=' are skipped.
            if (idx <= 0) return@forEach
            val key = token.substring(0, idx).trim()
            val value = token.substring(idx + 1).trim()
            if (key.isNotEmpty() && value.isNotEmpty()) {
                result[key] = value
            }
        }
        return result
    }

    private fun buildScriptPath(scriptId: String?, name: String): String {
        // Colons and slashes become dots and outer dots are trimmed; a null or blank prefix gives
        // "$script.name".
        val prefix = scriptId?.replace(":", ".")?.replace("/", ".")?.trim('.')
        return if (prefix.isNullOrBlank()) {
            "\$script.$name"
        } else {
            "\$script.$prefix.$name"
        }
    }

    private fun parseVarType(value: String?): VarType? {
        // Matching ignores case and surrounding spaces and accepts short and long aliases.
        return when (value?.trim()?.lowercase()) {
            "float" -> VarType.FLOAT
            "int", "integer" -> VarType.INTEGER
            "bool", "boolean" -> VarType.BOOLEAN
            "string" -> VarType.STRING
            "vec3", "vector3" -> VarType.VECTOR3
            "quat", "quaternion" -> VarType.QUATERNION
            "pose" -> VarType.POSE
            "any" -> VarType.ANY
            else -> null
        }
    }

    private fun parseVarScope(value: String?): VarScope? {
        return when (value?.trim()?.lowercase()) {
            "local" -> VarScope.LOCAL
            "entity" -> VarScope.ENTITY
            "global" -> VarScope.GLOBAL
            "graph" -> VarScope.GRAPH
            else -> null
        }
    }

    private fun parseVarAccess(value: String?): VarAccess? {
        // Unknown access text returns null, so the caller's READ_ONLY default applies.
        return when (value?.trim()?.lowercase()) {
            "read_only", "readonly", "ro" -> VarAccess.READ_ONLY
            "readwrite", "read_write", "rw" -> VarAccess.READ_WRITE
            else -> null
        }
    }

}
