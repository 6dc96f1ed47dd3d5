package cn.velvatec.state_tree.evaluator

import org.apache.commons.scxml2.Context

/** Reads and writes state tree variables in an SCXML context (through its parent chain). */
object StateTreeVariableResolver {
    /**
     * Null both for a missing variable and a null-valued one.
     */
    fun getVar(ctx: Context, name: String): Any? = ctx.get(name)

    fun setVar(ctx: Context, name: String, value: Any?) {
        ctx.set(name, value)
    }
}
