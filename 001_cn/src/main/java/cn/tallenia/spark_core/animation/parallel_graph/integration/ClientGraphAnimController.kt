/*
 * Client-side graph controller that builds parameter resolvers with optional debug overrides and
 * applies parameter syncs from the network. A sync first makes sure the named graph is active. It
 * then writes each value, except that on the local player, parameters chosen by
 * shouldPreserveLocalPredictedNetworkedParam are skipped and can be traced.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.parallel_graph.debug.DefaultParameterResolver
import cn.tallenia.spark_core.animation.parallel_graph.debug.OverlayParameterResolver
import cn.tallenia.spark_core.animation.parallel_graph.debug.ParameterResolver
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugBridge
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationGraphDamageEvents
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import kotlinx.coroutines.CoroutineDispatcher
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity

/**
 * 客户端动画控制器。
 */
class ClientGraphAnimController(
    animController: AnimController,
    dispatcher: CoroutineDispatcher? = null
) : GraphAnimController(animController, applyConfigsToAnimatable = false, dispatcher = dispatcher) {

    override fun createParameterResolver(
        definition: ParallelGraphDefinition,
        parameters: Map<String, Any>
    ): ParameterResolver {
        // Built first so it serves both as the overlay's delegate and as the fallback when there
        // are no overrides or the debug bridge throws.
        val baseResolver = DefaultParameterResolver(parameters, definition)
        return try {
            if (DebugBridge.hasParameterOverrides()) {
                OverlayParameterResolver(
                    delegate = baseResolver,
                    overlays = DebugBridge.getAllParameterOverrides()
                )
            } else {
                baseResolver
            }
        } catch (_: Exception) {
            baseResolver
        }
    }

    /**
     * When the graph differs it is switched first, and a failed switch drops the whole update, so
     * no value is written into the previously active graph.
     */
    fun handleAnimGraphSync(graphId: ResourceLocation, networkedParams: Map<String, Any?>) {
        val currentGraphId = graphInstance?.definition?.id
        if (currentGraphId != graphId) {
            val switched = switchGraph(graphId)
            if (!switched) return
        }

        // The match is on the exact class name, so subclasses and all other entities keep every
        // parameter writable.
        val preserveLocalPredictedLocomotionParams =
            animatable.animatable?.javaClass?.name == "net.minecraft.client.player.LocalPlayer"
        networkedParams.forEach { (name, value) ->
            if (preserveLocalPredictedLocomotionParams &&
                shouldPreserveLocalPredictedNetworkedParam(name)
            ) {
                traceLocalPredictedNetworkParamSkip(name, value)
                return@forEach
            }
            // A positive onDamaged value also marks a LivingEntity as damaged. The value is still
            // written as an ordinary parameter below.
            if (name == "onDamaged" && isDamagePulse(value)) {
                (animatable.animatable as? LivingEntity)?.let(AnimationGraphDamageEvents::markSyncedDamaged)
            }
            setGraphParameter(name, value)
        }
    }

    /**
     * Logs only when input tracing is on and the parameter is a traced locomotion one. Entries are
     * keyed by entity id and name, and a repeat with the same local and incoming values is
     * suppressed.
     */
    private fun traceLocalPredictedNetworkParamSkip(name: String, incomingValue: Any?) {
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled()) {
            return
        }
        if (!isLocomotionSyncTraceParam(name)) {
            return
        }
        val player = animatable.animatable as? Entity ?: return
        val currentValue = getGraphParameter(name)
        val signature = "${formatSyncTraceValue(currentValue)}|${formatSyncTraceValue(incomingValue)}"
        val key = "${player.id}|$name"
        if (lastLocalPredictedSyncSkipTrace[key] == signature) {
            return
        }
        lastLocalPredictedSyncSkipTrace[key] = signature
        SparkCore.LOGGER.debug(
            "[LocalPredictedSyncSkip] side=CLIENT id={} tick={} param={} local={} incoming={} reason={}",
            player.id,
            player.level().gameTime,
            name,
            formatSyncTraceValue(currentValue),
            formatSyncTraceValue(incomingValue),
            describeLocalPredictedSkipReason(name, currentValue, incomingValue),
        )
    }

    /**
     * For example, true, 2 or "0.5" count as a pulse. "0" parses to 0.0 and gives false without
     * the text check. "TRUE" matches ignoring case, and null gives false.
     */
    private fun isDamagePulse(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toDouble() > 0.0
            is String -> value.toDoubleOrNull()?.let { it > 0.0 } ?: value.equals("true", ignoreCase = true)
            else -> false
        }
    }

}
