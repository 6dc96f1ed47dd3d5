/*
 * Provides an Apache Commons SCXML evaluator that only does real work for conditions. evalCond
 * sends inline script references to a condition executor, hands plain expressions to
 * StateTreeConditionExpression, and treats anything else as true. eval and evalScript return null,
 * and evalAssign writes straight into the given context. The Entity/Level constructor binds the
 * executor to StateTreeScriptDispatch.executeRef in the CONDITION phase. The tree id passed to the
 * executor is read from the root context.
 */
package cn.velvatec.state_tree.evaluator

import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptPhase
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptRef
import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptResult
import cn.velvatec.state_tree.runtime.StateTreeInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import org.apache.commons.scxml2.Context
import org.apache.commons.scxml2.Evaluator
import org.apache.commons.scxml2.env.SimpleContext

class DefaultStateTreeEvaluator private constructor(
    private val conditionExecutor: (Context, ResourceLocation, StateTreeScriptRef) -> StateTreeScriptResult,
) : Evaluator {
    constructor(
        entity: Entity,
        level: Level,
    ) : this({ ctx, stateTreeId, scriptRef ->
        StateTreeScriptDispatch.executeRef(
            entity,
            stateTreeId,
            ctx,
            StateTreeScriptPhase.CONDITION,
            scriptRef,
        )
    })

    /**
     * The trailing Unit parameter gives this public constructor a JVM signature distinct from the
     * private primary one, which takes the same function type.
     */
    constructor(
        conditionExecutor: (Context, ResourceLocation, StateTreeScriptRef) -> StateTreeScriptResult,
        @Suppress("UNUSED_PARAMETER") testOnly: Unit = Unit,
    ) : this(conditionExecutor)

    override fun getSupportedDatamodel(): String = "ecmascript"

    override fun requiresGlobalContext(): Boolean = false

    override fun newContext(parent: Context?): Context = SimpleContext(parent)

    /**
     * Returns the same reference, so no copy is made.
     */
    override fun cloneData(data: Any?): Any? = data

    override fun eval(ctx: Context, expression: String): Any? = null

    override fun evalCond(ctx: Context, expression: String): Boolean {
        // A parsable inline reference goes on to dispatch. A reference-like string that fails to
        // parse yields false. An expression whose evaluation gives null also yields false. Text
        // matching neither form passes as true.
        val scriptRef = StateTreeScriptDispatch.parseInline(expression) ?: return if (looksLikeInlineScript(expression)) {
            false
        } else if (StateTreeConditionExpression.looksLikeExpression(expression)) {
            StateTreeConditionExpression.evaluate(ctx, expression) ?: false
        } else {
            true
        }
        // Without a tree id the script cannot be dispatched, so the condition fails.
        val stateTreeId = stateTreeId(ctx) ?: return false
        return StateTreeScriptDispatch.toConditionBoolean(conditionExecutor(ctx, stateTreeId, scriptRef))
    }

    override fun evalScript(ctx: Context, script: String): Any? = null

    override fun evalAssign(ctx: Context, location: String, data: Any?) {
        ctx.set(location, data)
    }

    fun reset() {
    }

    /**
     * A StateTreeInstance stored under "stateTreeInstance" wins over the "stateTreeId" string.
     * runCatching turns lookup errors into null, and an unparsable id string also gives null.
     */
    private fun stateTreeId(ctx: Context): ResourceLocation? {
        val root = StateTreeScriptDispatch.rootContext(ctx)
        (runCatching { root.get("stateTreeInstance") }.getOrNull() as? StateTreeInstance)?.id?.let { return it }

        return runCatching { root.get("stateTreeId") }.getOrNull()
            ?.toString()
            ?.let(ResourceLocation::tryParse)
    }

    private fun looksLikeInlineScript(expression: String): Boolean {
        val trimmed = expression.trim()
        // The match ignores case and surrounding whitespace, so "  Blueprint:x" counts as inline
        // script.
        return trimmed.startsWith("blueprint:", ignoreCase = true)
            || trimmed.startsWith("mgmc_blueprint:", ignoreCase = true)
    }
}
