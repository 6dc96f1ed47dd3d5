package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchEvent
import cn.tallenia.spark_core.animation.anim.AnimNotifyDispatchSource
import cn.tallenia.spark_core.animation.anim.AnimNotifyEventBus
import cn.tallenia.spark_core.animation.anim.AnimNotifyEventNames
import cn.tallenia.spark_core.animation.anim.AnimNotifyPhase
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.parallel_graph.AnimationFlowTrace
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.minecraft.world.entity.Entity
import org.slf4j.LoggerFactory

// This file shows part 11 of 14 of the class ClipNode. It handles clip parameter cleanup,
// request matching and logging, completion notifications, and payload normalisation.
// Members used here, declared in other parts:
//   private fun describeDiagnosticValue(value: Any?): String
//   private fun graphSide(context: GraphContext): String
//   private fun graphEntityId(context: GraphContext): Int
//   private fun graphGameTick(context: GraphContext): Long
//   private fun formatTraceFloat(value: Float): String
class ClipNode : NodeInstance() {
    
    companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
    }

    private var animationName: String = ""
    private var playbackElapsed = 0f
    private var completedOneShotPlayback: Boolean = false
    private var clipTag: String? = null
    private var lastHandledAnimationRequestToken: String? = null
    private var lastCompletedAnimationRequestToken: String? = null
    private var activeAnimationRequestName: String? = null
    private var activeAnimationRequestPayload: Any? = null
    private var lastObservedAnimationRequestKey: String? = null
    private var diagnosticAnimationRequestName: String? = null

    private fun clearCurrentClipParametersIfMatches(context: GraphContext) {
        // Falls back to animationName when no tag is set; with neither, there is nothing to match
        // and nothing is cleared.
        val tag = clipTag?.takeIf { it.isNotBlank() }
            ?: animationName.takeIf { it.isNotBlank() }
                ?: return
        val currentTag = context.getGraphParameter("clip.current.tag")?.toString()?.trim()
            ?: return
        // The clip.current.* parameters are left alone when another clip's tag is current.
        if (!currentTag.equals(tag, ignoreCase = true)) return
        try {
            graphInstance.setParameter("clip.current.active", false)
            graphInstance.setParameter("clip.current.tag", "")
            graphInstance.setParameter("clip.current.name", "")
            graphInstance.setParameter("clip.current.time", 0f)
            // Reset to Float.MAX_VALUE rather than 0, so a below-threshold test on the remaining
            // time does not pass after reset.
            graphInstance.setParameter("clip.current.timeRemaining", Float.MAX_VALUE)
            graphInstance.setParameter("clip.current.progress", 0f)
            graphInstance.setParameter("clip.current.playRate", 0f)
        } catch (error: Exception) {
            logger.debug("ClipNode ${definition.id}: 清理当前片段参数失败", error)
        }
    }

    private fun isCurrentAnimationRequest(context: GraphContext): Boolean {
        val requestName = context.getGraphParameter("spark.ability.animation.request_name")
            ?.toString()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return false
        // Case-sensitive here, unlike the case-insensitive tag check used when clearing
        // parameters.
        if (requestName != animationName && requestName != clipTag) return false
        val requestToken = context.getGraphParameter("spark.ability.animation.request_nonce")?.requestToken()
            ?: context.getGraphParameter("spark.ability.animation.request_id")?.requestToken()
        val handledToken = lastHandledAnimationRequestToken
        // Only two different tokens reject the request; if either the request or this clip has no
        // token, a matching name counts as current.
        return requestToken == null || handledToken == null || requestToken == handledToken
    }

    private fun logAnimationRequestObservation(
        context: GraphContext,
        instance: AnimInstance,
        requestName: String,
        requestToken: String?,
        matched: Boolean,
    ) {
        val important = shouldLogAnimationRequestObservation(requestName)
            || requestName.startsWith("attack", ignoreCase = true)
            || requestName.startsWith("jump", ignoreCase = true)
        // Attack, jump and attack-clip requests always log at info; other requests log only with
        // request tracing and debug logging both on.
        if (!important && (!SparkRuntimeDiagnostics.animationRequestTraceEnabled() || !logger.isDebugEnabled)) return
        val observationKey = "${requestToken ?: "no-token"}:$requestName"
        // Only the last key is kept, so repeats of the same request are suppressed but alternating
        // requests log every time.
        if (observationKey == lastObservedAnimationRequestKey) return
        lastObservedAnimationRequestKey = observationKey
        val message = "[GraphAnimationRequestObserve] side={} entity={} gameTick={} graph={} clip={} animation={} clipTag={} request={} token={} matched={} reason={} upperBodyWeight={} nodeWeight={} instanceWeight={} active={} state={} payload={} thread={}"
        val args = arrayOf(
            graphSide(context),
            graphEntityId(context),
            graphGameTick(context),
            graphInstance.definition.id,
            definition.id,
            describeDiagnosticValue(animationName),
            describeDiagnosticValue(clipTag),
            requestName,
            requestToken ?: "null",
            matched,
            when {
                matched && requestToken != null -> "matched"
                // Matched without a token means the name matched and the token check was skipped.
                matched -> "missing_token"
                requestName != animationName && requestName != clipTag -> "request_does_not_match_clip"
                else -> "unknown"
            },
            describeDiagnosticValue(context.getGraphParameter("spark.attack.upper_body_weight")),
            weight,
            instance.currentWeight,
            isActive,
            instance.state,
            describeDiagnosticValue(context.getGraphParameter("spark.ability.animation.payload")),
            Thread.currentThread().name,
        )
        if (important) {
            logger.info(message, *args)
        } else {
            logger.debug(message, *args)
        }
    }

    /**
     * Non-numeric, unparsable or non-finite values read as 0, e.g. the string "NaN" gives 0f.
     */
    private fun diagnosticFloat(context: GraphContext, key: String): Float {
        return when (val value = context.getGraphParameter(key)) {
            is Number -> value.toFloat().takeIf { it.isFinite() }
            is String -> value.toFloatOrNull()?.takeIf { it.isFinite() }
            else -> null
        } ?: 0f
    }

    private fun emitAnimationRequestCompletionIfNeeded(
        graphContext: GraphContext?,
        instance: AnimInstance,
        stateBeforeAdvance: AnimState,
        timeBeforeAdvance: Float,
        timeAfterAdvance: Float,
    ) {
        val context = graphContext ?: return
        if (instance.effectiveLoop != Loop.ONCE) return
        // Fires only on the single advance that moves the instance from WORK to EXIT, so a clip
        // that was already exiting or never reached WORK produces no completion.
        if (stateBeforeAdvance != AnimState.WORK || instance.state != AnimState.EXIT) return
        // Set before any token or payload check, so the one-shot is marked finished even when no
        // completion notify is sent below.
        completedOneShotPlayback = true
        if (AnimationFlowTrace.enabled() && logger.isDebugEnabled) {
            logger.debug(
                "[AnimFlow:ClipComplete] side={} entity={} gameTick={} graph={} clip={} animation={} stateBefore={} stateAfter={} timeBefore={} timeAfter={} maxLength={} token={} elapsed={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                animationName,
                stateBeforeAdvance,
                instance.state,
                formatTraceFloat(timeBeforeAdvance),
                formatTraceFloat(timeAfterAdvance),
                formatTraceFloat(instance.maxLength),
                lastHandledAnimationRequestToken.orEmpty(),
                formatTraceFloat(playbackElapsed),
            )
        }

        // Completion is keyed by request token: with no handled token nothing is emitted, and a
        // token already completed is never emitted twice.
        val requestToken = lastHandledAnimationRequestToken ?: return
        if (requestToken == lastCompletedAnimationRequestToken) return
        lastCompletedAnimationRequestToken = requestToken
        val requestName = activeAnimationRequestName
            ?: diagnosticAnimationRequestName
            ?: return
        val payloadEntries = requestPayloadEntries(activeAnimationRequestPayload)
        val completionNotifyName = completionNotifyName(payloadEntries) ?: return
        val level = context.animatable.animLevel ?: return
        // The synthetic notify is dispatched only on the logical server and only for entity
        // animatables.
        if (level.isClientSide) return
        val entity = context.animatable.animatable as? Entity ?: return
        val canonicalName = AnimNotifyEventNames.notifyKey(completionNotifyName)
        val gameTime = level.gameTime
        val requestPayload = payloadEntries.ifEmpty { emptyMap() }
        val triggerWeight = instance.currentWeight.takeIf { it.isFinite() }
        // filterValues drops triggerWeight when currentWeight is NaN or infinite. The times are
        // clamped to the clip length, so an advance ending at 2.05 on a 2.0 clip reports 2.0.
        val payload = linkedMapOf<String, Any?>(
            "notifyName" to completionNotifyName,
            "notifyKey" to canonicalName,
            "notifyInstanceId" to "completion:$requestToken",
            "notifyType" to "SyntheticAnimationRequestCompletion",
            "phase" to AnimNotifyPhase.POINT.id,
            "gameTime" to gameTime,
            "collectedGameTime" to gameTime,
            "animationId" to instance.animIndex.toString(),
            "timeSeconds" to timeAfterAdvance.coerceAtMost(instance.maxLength),
            "sampleTime" to timeAfterAdvance.coerceAtMost(instance.maxLength),
            "authoredNotifyTime" to instance.maxLength,
            "normalizedTime" to 1f,
            "requestName" to requestName,
            "requestToken" to requestToken,
            "requestPayload" to requestPayload,
            "customPayload" to requestPayload,
            "notifySource" to AnimNotifyDispatchSource.QUEUED_CLIP.id,
            "sampleSource" to definition.id,
            "triggerWeight" to triggerWeight,
            "completionReason" to "clip_finished",
        ).filterValues { it != null }

        val notifyEvent = AnimNotifyDispatchEvent(
            entity = entity,
            notifyName = completionNotifyName,
            notifyKey = canonicalName,
            notifyInstanceId = "completion:$requestToken",
            notifyType = "SyntheticAnimationRequestCompletion",
            phase = AnimNotifyPhase.POINT,
            gameTime = gameTime,
            payload = payload,
        )
        // The controller records the notify before listeners on the bus see it.
        context.animController.recordNotifyTriggered(completionNotifyName, notifyEvent.payload, gameTime)
        AnimNotifyEventBus.dispatch(notifyEvent)
        if (SparkRuntimeDiagnostics.animationRequestTraceEnabled() && logger.isDebugEnabled) {
            logger.debug(
                "[GraphAnimationRequestComplete] side={} entity={} gameTick={} graph={} clip={} animation={} request={} token={} notify={} key={} beforeTime={} afterTime={} maxLength={} payload={}",
                graphSide(context),
                graphEntityId(context),
                graphGameTick(context),
                graphInstance.definition.id,
                definition.id,
                animationName,
                requestName,
                requestToken,
                completionNotifyName,
                canonicalName,
                timeBeforeAdvance,
                timeAfterAdvance,
                instance.maxLength,
                describeDiagnosticValue(requestPayload),
            )
        }
    }

    private fun completionNotifyName(payloadEntries: Map<String, Any?>): String? {
        // Checked in this order; the first non-blank value wins.
        return payloadEntries.firstPayloadString(
            "completionNotifyName",
            "completion_notify_name",
            "finishedNotifyName",
            "finished_notify_name",
            "notifyName",
            "notify_name",
        )
    }

    /**
     * Blank values fall through to the next name: {"completionNotifyName": " ", "notifyName":
     * "hit_end"} yields "hit_end".
     */
    private fun Map<String, Any?>.firstPayloadString(vararg names: String): String? {
        for (name in names) {
            val value = this[name]
                ?.toString()
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            if (value != null) return value
        }
        return null
    }

    /**
     * Any payload that is not a map or JSON object gives an empty map, which means no completion
     * notify name. Map keys are stringified, so a null key becomes "null" and keys that stringify
     * alike keep the last value.
     */
    private fun requestPayloadEntries(payload: Any?): Map<String, Any?> {
        return when (payload) {
            is Map<*, *> -> payload.entries.associate { (key, value) -> key.toString() to normalizePayloadValue(value) }
            is JsonObject -> payload.entrySet().associate { (key, value) -> key to normalizeJsonPayloadValue(value) }
            else -> emptyMap()
        }
    }

    private fun normalizeJsonPayloadValue(value: JsonElement?): Any? {
        if (value == null || value.isJsonNull) return null
        // JSON arrays and objects are kept as their JSON text.
        if (!value.isJsonPrimitive) return value.toString()
        val primitive = value.asJsonPrimitive
        return when {
            primitive.isBoolean -> primitive.asBoolean
            primitive.isNumber -> primitive.asNumber
            primitive.isString -> primitive.asString
            else -> primitive.toString()
        }
    }

    /**
     * Anything other than a string, number, boolean or JSON element is reduced to its toString
     * form.
     */
    private fun normalizePayloadValue(value: Any?): Any? {
        return when (value) {
            null -> null
            is String, is Number, is Boolean -> value
            is JsonElement -> normalizeJsonPayloadValue(value)
            else -> value.toString()
        }
    }

    /**
     * A blank token counts as no token.
     */
    private fun Any.requestToken(): String? = toString().trim().takeIf { it.isNotEmpty() }

    private fun shouldLogAttackClipDiagnostics(
        rawAnimationNameCanonical: String?,
        rawAnimationNameLegacy: String?,
    ): Boolean {
        val candidates = listOfNotNull(
            definition.id,
            rawAnimationNameCanonical,
            rawAnimationNameLegacy,
            animationName,
            clipTag,
        )
        // Substring match ignoring case, so "heavy_Attack_2" qualifies.
        return candidates.any { it.contains("attack", ignoreCase = true) }
    }

    private fun shouldLogAnimationRequestObservation(requestName: String): Boolean {
        // An exact "attack" request, or any clip identifier containing "attack", marks the
        // observation as important.
        if (requestName.equals("attack", ignoreCase = true)) return true
        val candidates = listOfNotNull(definition.id, animationName, clipTag)
        return candidates.any { it.contains("attack", ignoreCase = true) }
    }

}
