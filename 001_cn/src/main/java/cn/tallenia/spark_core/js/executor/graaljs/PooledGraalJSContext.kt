/*
 * Wraps a Context borrowed from GraalJSExecutor's pool and exposes its top-level js bindings for
 * binding variables. When closed, it hands the Context back through the releaser callback.
 */
package cn.tallenia.spark_core.js.executor.graaljs

import cn.tallenia.spark_core.js.executor.IScriptContext
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Value

class PooledGraalJSContext(
    private val context: Context,
    private val releaser: (Context) -> Unit
) : IScriptContext {

    private val bindings = context.getBindings("js")

    fun getRawContext(): Context = context
    fun getRawBindings(): Value = bindings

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
        return bindings.getMember(name)
    }

    override fun clearBindings() {
        bindings.memberKeys.toList().forEach {
            bindings.removeMember(it)
        }
    }

    // 清除绑定后将上下文交还给池
    override fun close() {
        // Clearing before releasing means the next borrower of this Context does not see names
        // bound through this wrapper.
        clearBindings()
        releaser(context)
    }
}
