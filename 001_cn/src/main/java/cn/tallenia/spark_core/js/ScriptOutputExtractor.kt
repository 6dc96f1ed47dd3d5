package cn.tallenia.spark_core.js

import cn.tallenia.spark_core.js.executor.IScriptResult
import cn.tallenia.spark_core.js.executor.graaljs.GraalJSResult

/**
 * Reads the numeric and boolean fields of the object a graph script returns, by name; other
 * results give no outputs.
 */
object ScriptOutputExtractor {
    fun extract(result: IScriptResult): Map<String, Double> {
        // Only a GraalJSResult carries a raw value; results from any other executor yield no
        // outputs.
        val value = (result as? GraalJSResult)?.getRawValue() ?: return emptyMap()
        if (value.isNull || !value.hasMembers()) return emptyMap()
        // A LinkedHashMap keeps the order in which the script's object lists its members.
        val outputs = LinkedHashMap<String, Double>()
        for (key in value.memberKeys) {
            val member = value.getMember(key) ?: continue
            when {
                // Booleans become 1.0 or 0.0, so every output is a double.
                member.isBoolean -> outputs[key] = if (member.asBoolean()) 1.0 else 0.0
                // Strings, objects and numbers that do not fit a double without loss are left out.
                member.isNumber && member.fitsInDouble() -> outputs[key] = member.asDouble()
            }
        }
        return outputs
    }
}
