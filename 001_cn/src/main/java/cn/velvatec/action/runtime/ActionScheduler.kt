/*
 * Decides whether an action dispatch request is accepted by running it through a fixed chain of
 * checks. A request is first trimmed. A mirrored, non-authoritative request is accepted at once.
 * Any other request goes to the tag runtime and then to each registered rule in registration
 * order, and the first rejection wins. Rules sit in one shared copy-on-write list, so evaluate can
 * iterate it while registerRule or a returned closer changes it. Every outcome passes through
 * logDecision, which logs only when action tracing is on.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.tag.ActionTagRuntime
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import com.mojang.logging.LogUtils
import net.minecraft.world.entity.Entity
import java.util.concurrent.CopyOnWriteArrayList

/** 动作运行时统一调度点。 */
object ActionScheduler {
    private val logger = LogUtils.getLogger()
    /**
     * The list order is the order in which rules are checked, and iterating it needs no lock.
     */
    private val rules = CopyOnWriteArrayList<RegisteredRule>()

    /** 评估一次动作调度请求。 */
    @JvmStatic
    fun evaluate(request: ActionDispatchRequest): ActionDispatchDecision {
        // Trimming first means tags, rules and logs all see the same identifiers, so " sword "
        // becomes "sword".
        val normalized = normalized(request)
        if (!normalized.authoritative) {
            // Mirrored requests skip the tag and rule checks entirely.
            return logDecision(normalized, ActionDispatchDecision(accepted = true, reason = "mirrored_visual"))
        }
        // Tags are checked before any rule, and their cancel targets are carried only into a fully
        // approved decision.
        val tagDecision = ActionTagRuntime.evaluate(normalized)
        if (!tagDecision.accepted) {
            return logDecision(normalized, ActionDispatchDecision(accepted = false, reason = tagDecision.reason))
        }
        rules.forEach { registered ->
            val rejection = try {
                // A null, empty or whitespace-only reason counts as no objection, so a rule allows
                // a request by returning null or blank.
                registered.rule.rejectionReason(normalized)?.trim()?.takeIf { it.isNotEmpty() }
            } catch (error: Exception) {
                logger.error(
                    "[ActionScheduler] rule_failed rule={} operation={} action={} request={}",
                    registered.id,
                    normalized.operation,
                    normalized.actionId,
                    normalized.requestId,
                    error,
                )
                "rule_error:${registered.id}"
            }
            if (rejection != null) {
                // This return leaves evaluate from inside the inline forEach, so the later rules
                // are not run.
                return logDecision(normalized, ActionDispatchDecision(accepted = false, reason = rejection))
            }
        }
        return logDecision(
            normalized,
            ActionDispatchDecision(
                accepted = true,
                reason = "approved",
                cancelTargets = tagDecision.cancelTargets,
            ),
        )
    }

    /** 注册额外调度规则；同标识的旧规则会被替换，返回值关闭时注销该规则。 */
    @JvmStatic
    @Synchronized
    fun registerRule(id: String, rule: ActionDispatchRule): AutoCloseable {
        val normalizedId = id.trim()
        require(normalizedId.isNotEmpty()) { "调度规则标识不能为空。" }
        val registered = RegisteredRule(normalizedId, rule)
        // Removing before appending means a re-registered id moves to the end of the check order.
        rules.removeIf { it.id == normalizedId }
        rules += registered
        // The closer removes this exact instance, so a closer from a replaced registration leaves
        // its replacement in place.
        return AutoCloseable { rules.remove(registered) }
    }

    /** 是否存在额外注册的调度规则。 */
    fun hasAdditionalRules(): Boolean = rules.isNotEmpty()

    internal fun clearForTests() {
        rules.clear()
        ActionTagRuntime.clearForTests()
    }

    private fun logDecision(request: ActionDispatchRequest, decision: ActionDispatchDecision): ActionDispatchDecision {
        if (!SparkRuntimeDiagnostics.actionTraceEnabled()) {
            return decision
        }
        // Returns early when the level this decision would use is off, so the argument array is
        // not built.
        if (decision.accepted && !logger.isInfoEnabled) {
            return decision
        }
        if (!decision.accepted && !logger.isWarnEnabled) {
            return decision
        }
        val message =
            "[ActionScheduler] decision={} phase={} operation={} authority={} " +
                "owner={} source_pack={} source_action={} pack={} action={} slot={} " +
                "source_section={} target_section={} target_time={} request={} sequence={} reason={}"
        val arguments = arrayOf<Any?>(
            if (decision.accepted) "allow" else "reject",
            request.phase,
            request.operation,
            if (request.authoritative) "server" else "mirror",
            ownerLabel(request.owner),
            request.sourcePackId,
            request.sourceActionId,
            request.packId,
            request.actionId,
            request.slotId,
            request.sourceSectionName,
            request.targetSectionName,
            request.targetTime,
            request.requestId,
            request.requestSequence,
            decision.reason,
        )
        if (decision.accepted) {
            logger.info(message, *arguments)
        } else {
            logger.warn(message, *arguments)
        }
        return decision
    }

    private fun normalized(request: ActionDispatchRequest): ActionDispatchRequest = request.copy(
        sourcePackId = request.sourcePackId.trim(),
        sourceActionId = request.sourceActionId.trim(),
        packId = request.packId.trim(),
        actionId = request.actionId.trim(),
        slotId = request.slotId.trim(),
        sourceSectionName = request.sourceSectionName.trim(),
        targetSectionName = request.targetSectionName.trim(),
        requestId = request.requestId.trim(),
    )

    private fun ownerLabel(owner: Any?): String {
        return when (owner) {
            null -> "none"
            is Entity -> owner.uuid.toString()
            else -> "${owner.javaClass.simpleName}@${System.identityHashCode(owner).toString(16)}"
        }
    }

    /**
     * As a plain class, it compares by identity, and the closer from registerRule relies on that.
     */
    private class RegisteredRule(
        val id: String,
        val rule: ActionDispatchRule,
    )
}
