/*
 * Exposes the GraalVM Value returned by an evaluation through IScriptResult. Any value that fits
 * in a double counts as a number, and booleans, numbers and strings are coerced between one
 * another.
 */
package cn.tallenia.spark_core.js.executor.graaljs

import cn.tallenia.spark_core.js.executor.IScriptResult
import org.graalvm.polyglot.Value

/**
 * GraalJS 的脚本结果实现。
 * 
 * 封装 GraalJS 的 [Value] 对象，提供统一的结果访问接口。
 */
class GraalJSResult(
    private val value: Value
) : IScriptResult {
    
    /**
     * 获取原生 GraalJS 值对象。
     */
    fun getRawValue(): Value = value
    
    override fun isNull(): Boolean {
        return value.isNull
    }
    
    override fun isBoolean(): Boolean {
        return value.isBoolean
    }
    
    override fun isString(): Boolean {
        return value.isString
    }
    
    override fun isNumber(): Boolean {
        return value.fitsInDouble()
    }
    
    override fun asBoolean(): Boolean {
        return when {
            value.isBoolean -> value.asBoolean()
            // Numbers use the zero-is-false rule, so 0.0 gives false and 3 gives true.
            value.fitsInDouble() -> value.asDouble() != 0.0
            else -> throw IllegalStateException("Cannot convert value to boolean: $value")
        }
    }
    
    override fun asString(): String {
        return when {
            value.isString -> value.asString()
            else -> value.toString()
        }
    }
    
    override fun asDouble(): Double {
        return when {
            // true becomes 1.0 and false becomes 0.0, matching asBoolean's number rule.
            value.isBoolean -> if (value.asBoolean()) 1.0 else 0.0
            value.fitsInDouble() -> value.asDouble()
            else -> throw IllegalStateException("Cannot convert value to double: $value")
        }
    }
    
    override fun asObject(): Any? {
        // The checks run in this order, so null maps to Kotlin null and a JS string stays a
        // String. Anything that is neither null nor one of these primitives, such as an object,
        // falls back to its toString text.
        return when {
            value.isNull() -> null
            value.isBoolean -> value.asBoolean()
            value.isString -> value.asString()
            value.fitsInDouble() -> value.asDouble()
            else -> value.toString()
        }
    }
}
