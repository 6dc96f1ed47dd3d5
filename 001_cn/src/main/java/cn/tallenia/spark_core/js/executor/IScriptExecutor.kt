/*
 * Declares an engine that builds contexts from a binding map and evaluates code within them.
 */
package cn.tallenia.spark_core.js.executor

/**
 * 脚本执行器：创建带绑定的上下文并在其中执行代码。
 */
interface IScriptExecutor {
    fun createContext(bindings: Map<String, Any> = emptyMap()): IScriptContext
    fun eval(code: String, context: IScriptContext): IScriptResult
    fun getName(): String
    fun getLanguage(): String
}
