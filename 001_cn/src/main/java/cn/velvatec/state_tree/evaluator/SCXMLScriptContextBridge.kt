/*
 * Lets static callers reach the SCXML context of the current thread. withContext installs a
 * context for one block and clears it afterwards, even when the block throws. setVariable,
 * getVariable and sendEvent only act inside such a block; outside one they do nothing or return
 * null. Events are queued on the SCXMLExecutor stored under "executor".
 */
package cn.velvatec.state_tree.evaluator

import org.apache.commons.scxml2.Context
import org.apache.commons.scxml2.EventBuilder
import org.apache.commons.scxml2.SCXMLExecutor

object SCXMLScriptContextBridge {
    private val threadLocalContext = ThreadLocal<Context?>()

    fun <T> withContext(ctx: Context, block: () -> T): T {
        threadLocalContext.set(ctx)
        try {
            return block()
        } finally {
            // Nested calls are not stacked: when an inner block ends, the outer block no longer
            // sees a context.
            threadLocalContext.remove()
        }
    }

    @JvmStatic
    fun setVariable(name: String, value: Any?) {
        val ctx = threadLocalContext.get() ?: return
        ctx.set(name, value)
    }

    @JvmStatic
    fun getVariable(name: String): Any? {
        val ctx = threadLocalContext.get() ?: return null
        return ctx.get(name)
    }

    @JvmStatic
    fun sendEvent(eventName: String, data: Any? = null) {
        val ctx = threadLocalContext.get() ?: return
        // If "executor" is missing or is not an SCXMLExecutor, the event is silently dropped.
        val executor = ctx.get("executor") as? SCXMLExecutor ?: return
        // event type 3
        val event = (data?.let { EventBuilder(eventName, 3).data(it).build() }
            ?: EventBuilder(eventName, 3).build())
        executor.addEvent(event)
    }
}
