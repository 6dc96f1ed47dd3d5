/*
 * Decides how an input is handled. predictionAdvice tells the client whether it may start an
 * action before the server answers, and handle produces the authoritative result. handle first
 * offers the input to an open input window of a running action, and uses route dispatch only when
 * no window accepts it. Prediction loads the first readable target among the candidate routes and
 * passes four flags to resolveActionInputPredictionAdvice, whose fixed order picks the mode.
 * Controllers are limited to those on the owner's side that animate that same entity.
 */
package cn.velvatec.action.input

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.runtime.ActionScheduler
import cn.velvatec.action.runtime.ActionSlotPlaybackRequestIdentity
import cn.velvatec.action.runtime.ActionSlotPlaybackRequests
import cn.velvatec.action.runtime.PlaybackInstanceManager
import cn.velvatec.storage.action.ActionAssetStorage
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerRegistry
import net.minecraft.world.entity.Entity

/**
 * 统一处理输入窗口、自动路由和预测资格判断。
 */
object ActionInputRouter {
    /**
     * 仅在已有安全默认 Action 时允许预测创建新的 Action。
     * 存在追加 Scheduler 规则时交由服务端决定。
     */
    fun predictionAdvice(owner: Entity, inputTag: String): ActionInputPredictionAdvice {
        val routes = ActionInputRouteRuntime.candidates(inputTag)
        if (routes.isEmpty()) return ActionInputPredictionAdvice(
            ActionInputPredictionMode.WAIT_FOR_SERVER,
            "route_not_found"
        )
        val controllers = controllersFor(owner)
        if (controllers.isEmpty()) return ActionInputPredictionAdvice(
            ActionInputPredictionMode.WAIT_FOR_SERVER,
            "controller_unavailable"
        )
        // Any running action instance on the owner blocks prediction, whichever route matched.
        val hasLocalActionState = PlaybackInstanceManager.actionInstanceIds(owner).isNotEmpty()
        for (route in routes) {
            if (route.targetSlot.isBlank()) continue
            // Routes with a blank slot or an unreadable target are skipped. The loop returns on
            // the first route that loads, so later routes never affect the advice.
            val target = loadTarget(route).getOrNull() ?: continue
            // This counts if any of the owner's controllers already holds a queued request for
            // this pack and action id.
            val hasPendingTarget = controllers.any {
                ActionSlotPlaybackRequests.hasPendingAction(it, route.targetPack, target.id)
            }
            // Activation rules, or rules for the route's starting section, depend on tag state
            // that the server owns.
            val requiresAuthoritativeTags =
                target.tagRules.execution.activation.isNotEmpty() ||
                    target.tagRules.section(route.startingSection).isNotEmpty()
            return resolveActionInputPredictionAdvice(
                hasLocalActionState = hasLocalActionState,
                hasPendingTarget = hasPendingTarget,
                requiresAuthoritativeTags = requiresAuthoritativeTags,
                hasAdditionalSchedulerRules = ActionScheduler.hasAdditionalRules()
            )
        }
        // This is reached when every candidate was skipped.
        return ActionInputPredictionAdvice(ActionInputPredictionMode.WAIT_FOR_SERVER, "no_safe_candidate")
    }

    /** 处理一个完整输入动作，并在候选路由之间给出唯一权威结果。 */
    fun handle(
        owner: Entity,
        inputTag: String,
        clientSequence: Long,
        gameTick: Long,
        requestIdentity: ActionSlotPlaybackRequestIdentity? = null
    ): ActionInputRoutingResult {
        // An input consumed by a window never reaches route dispatch, so no second action is
        // submitted for it.
        val window = PlaybackInstanceManager.acceptMappedInput(owner, inputTag, gameTick)
        if (window != null) {
            return ActionInputRoutingResult(
                decision = ActionInputRoutingDecision.WINDOW_CONSUMED,
                reason = "action_input_window",
                targetAction = window.actionId
            )
        }
        val routes = ActionInputRouteRuntime.candidates(inputTag)
        // The prefix carries the client sequence. For example, sequence 42 gives "input-route:42".
        return ActionRouteDispatcher.dispatch(
            owner = owner,
            sourceTag = inputTag,
            routes = routes,
            requestIdentity = requestIdentity,
            sourcePrefix = "input-route:$clientSequence"
        )
    }

    private fun loadTarget(route: ActionInputRouteBinding): Result<ActionAsset> {
        // A failed read is rethrown, and a null asset becomes action_not_found. runCatching turns
        // both into a failed Result.
        return runCatching {
            ActionAssetStorage(route.targetPack).readOfficial(route.targetAction).getOrThrow()
                ?: throw IllegalArgumentException("action_not_found")
        }
    }

    // 输入动作只面向真正拥有该 GraphAnim 控制器的实体执行。
    private fun controllersFor(owner: Entity): List<GraphAnimController> {
        // Sorting by the graph definition id string gives a stable order. A missing graph or
        // definition sorts under the string "null".
        return GraphAnimControllerRegistry.all
            .asSequence()
            .filter {
                actionInputControllerMatchesSide(
                    ownerClientSide = owner.level().isClientSide,
                    controllerServerRuntime = it.isServerRuntime
                )
            }
            .filter { it.animatable.animatable == owner }
            .sortedBy { it.graphInstance?.definition?.id.toString() }
            .toList()
    }
}

fun resolveActionInputPredictionAdvice(
    hasLocalActionState: Boolean,
    hasPendingTarget: Boolean,
    requiresAuthoritativeTags: Boolean,
    hasAdditionalSchedulerRules: Boolean
): ActionInputPredictionAdvice {
    // The first true flag wins. With both local state and a pending target, the reason is
    // local_action_state.
    return when {
        hasLocalActionState -> ActionInputPredictionAdvice(
            ActionInputPredictionMode.WAIT_FOR_SERVER,
            "local_action_state"
        )
        hasPendingTarget -> ActionInputPredictionAdvice(
            ActionInputPredictionMode.WAIT_FOR_SERVER,
            "pending_target"
        )
        requiresAuthoritativeTags -> ActionInputPredictionAdvice(
            ActionInputPredictionMode.WAIT_FOR_SERVER,
            "tag_state_required"
        )
        hasAdditionalSchedulerRules -> ActionInputPredictionAdvice(
            ActionInputPredictionMode.WAIT_FOR_SERVER,
            "additional_scheduler_rules"
        )
        else -> ActionInputPredictionAdvice(
            ActionInputPredictionMode.PREDICT,
            "safe_idle_start"
        )
    }
}

fun actionInputControllerMatchesSide(
    ownerClientSide: Boolean,
    controllerServerRuntime: Boolean
): Boolean {
    // True when both are server side or both are client side. For example, a client owner (true)
    // with a client controller (false) matches, and a client owner with a server controller does
    // not.
    return controllerServerRuntime != ownerClientSide
}
