/*
 * Declares a script context that holds named bindings, which callers close after each evaluation,
 * as ScriptRuntime does with use.
 */
package cn.tallenia.spark_core.js.executor

/**
 * 脚本上下文：持有一组变量绑定，关闭时清除绑定（池化实现会同时归还上下文）。
 */
interface IScriptContext : AutoCloseable {
    fun bind(name: String, value: Any)
    fun unbind(name: String)
    fun hasBinding(name: String): Boolean
    fun getBinding(name: String): Any?
    fun clearBindings()
    override fun close()
}
