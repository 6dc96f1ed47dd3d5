/*
 * Adapts a GraalVM polyglot Context to IScriptContext by sending every bind, lookup and removal
 * through one bindings Value taken once at construction. Closing it clears those bindings but
 * leaves the Context itself open for reuse.
 */
package cn.tallenia.spark_core.js.executor.graaljs

import cn.tallenia.spark_core.js.getJSBindings
import cn.tallenia.spark_core.js.executor.IScriptContext
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Value

/**
 * GraalJS 的脚本上下文实现。
 *
 * 封装 [Context] 和其顶层 [Value] bindings，提供统一的变量绑定接口。
 *
 * @param context GraalJS 原生上下文
 */
class GraalJSContext(
    private val context: Context
) : IScriptContext {
    
    private val bindings = context.getJSBindings()
    
    override fun bind(name: String, value: Any) {
        bindings.putMember(name, value)
    }
    
    override fun unbind(name: String) {
        bindings.removeMember(name)
    }
    
    override fun hasBinding(name: String): Boolean {
        return bindings.hasMember(name)
    }
    
    override fun getBinding(name: String): Any? {
        // hasMember is checked first so that an absent name yields null instead of depending on
        // what getMember returns for it.
        return if (bindings.hasMember(name)) bindings.getMember(name) else null
    }
    
    override fun clearBindings() {
        // Keys are copied into a list before removal so the loop does not iterate the member set
        // it is shrinking.
        bindings.memberKeys.toList().forEach { key ->
            bindings.removeMember(key)
        }
    }
    
    /**
     * 获取原生 GraalJS 上下文。
     */
    fun getRawContext(): Context = context
    
    /**
     * 获取原生 GraalJS bindings。
     */
    fun getRawBindings(): Value = bindings
    
    override fun close() {
        // 只清除绑定，不关闭 context
        clearBindings()
    }
}
