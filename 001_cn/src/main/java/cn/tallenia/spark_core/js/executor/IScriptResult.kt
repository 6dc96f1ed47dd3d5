/*
 * Declares engine-independent checks and conversions, so callers test a result's kind before
 * reading it.
 */
package cn.tallenia.spark_core.js.executor

/**
 * 与引擎无关的脚本结果。
 */
interface IScriptResult {
    fun isNull(): Boolean
    fun isBoolean(): Boolean
    fun isString(): Boolean
    fun isNumber(): Boolean
    fun asBoolean(): Boolean
    fun asString(): String
    fun asDouble(): Double
    fun asObject(): Any?
}
