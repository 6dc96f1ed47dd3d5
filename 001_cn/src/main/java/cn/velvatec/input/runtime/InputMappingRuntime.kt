/*
 * Holds the active mapping asset and turns bound input triggers into numbered MappedInputResult
 * events for subscribers. reload reads, normalizes and validates an asset, then swaps it in and
 * clears combination state. handle first passes each binding's output tag through the combination
 * engine, and a match can add a second emission or suppress the original one. The activate,
 * deactivate, tick and clear calls forward to that same engine. The engine reads the asset through
 * currentAsset.
 */
package cn.velvatec.input.runtime

import cn.velvatec.input.asset.InputMappingAsset
import cn.velvatec.input.asset.InputMappingBinding
import cn.velvatec.input.asset.InputMappingValidator
import cn.velvatec.input.asset.InputTriggerType
import cn.velvatec.storage.input.InputMappingAssetStorage
import cn.velvatec.tag.registry.GameplayTagRegistry
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import com.mojang.logging.LogUtils
import org.slf4j.Logger
import java.util.concurrent.CopyOnWriteArrayList

object InputMappingRuntime {
    /**
     * Iteration works on a snapshot, so subscribe and close can run while emit is delivering.
     */
    private val listeners = CopyOnWriteArrayList<(MappedInputResult) -> Unit>()
    /**
     * Volatile lets other threads see a newly reloaded asset without taking a lock.
     */
    @Volatile
    private var asset = InputMappingAsset()
    /**
     * Changed only inside the synchronized block in emit.
     */
    private var sequence = 0L
    private inline fun traceInput(block: () -> Unit) {
        // Because the function is inline, the log arguments built inside the block are never
        // evaluated unless both checks pass.
        if (SparkRuntimeDiagnostics.actionTraceEnabled() && LOGGER.isDebugEnabled) block()
    }
    fun currentAsset(): InputMappingAsset = asset

    fun acceptsOutputTag(rawTag: String): Boolean {
        // Both the query and each tag are resolved before they are compared, so matching uses the
        // resolved form, and disabled entries never count.
        val resolved = GameplayTagRegistry.resolve(rawTag)
        return asset.bindings.any { it.enabled && GameplayTagRegistry.resolve(it.outputTag) == resolved } ||
            asset.combinations.any { it.enabled && GameplayTagRegistry.resolve(it.outputTag) == resolved }
    }

    fun reload(packId: String = "default"): Result<InputMappingAsset> = runCatching {
        // A null result (no official asset) becomes an empty asset, while getOrThrow turns a
        // storage failure into a failure of this runCatching.
        val loaded = InputMappingAssetStorage(packId).readOfficial().getOrThrow() ?: InputMappingAsset()
        val normalized = loaded.normalized()
        val validation = InputMappingValidator().validate(normalized)
        require(validation.valid) { validation.errors.joinToString("；") }
        // Clearing first means combination state built against the old asset does not carry over.
        combinationEngine.clear()
        asset = normalized
        LOGGER.debug("[InputMapping] event=reload pack={} bindings={} enabled={} decision=success", packId, normalized.bindings.size, normalized.bindings.count { it.enabled })
        normalized
    }.onFailure {
        combinationEngine.clear()
        // On failure the previous asset is also dropped, so the runtime runs with an empty asset
        // and the failed Result goes back to the caller.
        asset = InputMappingAsset()
        LOGGER.error("[InputMapping] event=reload decision=reject reason={}", it.message.orEmpty())
    }

    fun subscribe(listener: (MappedInputResult) -> Unit): AutoCloseable {
        listeners += listener
        // Closing removes one occurrence, so a listener subscribed twice needs both handles
        // closed.
        return AutoCloseable { listeners -= listener }
    }

    /**
     * Passing a function reference lets the engine look up the current asset each time it calls
     * it, instead of holding a copy taken here.
     */
    private val combinationEngine = InputTagCombinationEngine(::currentAsset)

    internal fun handle(binding: InputMappingBinding, trigger: InputTriggerType, timeNanos: Long) {
        val combinationMatch = combinationEngine.record(binding.outputTag, timeNanos)
        // A null match or consumeFinalInput=false emits the original first, so one press yields
        // two results, for example sequence 5 then 6, unless another emit interleaves.
        // consumeFinalInput=true leaves only the combination result.
        if (combinationMatch?.consumeFinalInput != true) emit(binding, trigger, timeNanos)
        combinationMatch?.let { match ->
            traceInput {
                LOGGER.debug(
                    "[InputCombination] event=match rule={} final_input={} output={} priority={} consume_final={} source_time_nanos={}",
                    match.ruleId,
                    GameplayTagRegistry.resolve(binding.outputTag),
                    match.outputTag,
                    match.priority,
                    match.consumeFinalInput,
                    timeNanos,
                )
            }
            // The combination result reuses the trigger and time of the final input, and the
            // "combination:" id lets listeners tell it apart.
            emit(binding.copy(id = "combination:${match.ruleId}", outputTag = match.outputTag), trigger, timeNanos)
        }
    }

    internal fun activateMappedTag(binding: InputMappingBinding, timeNanos: Long) {
        combinationEngine.activate(binding.outputTag, binding.id)
        traceInput { LOGGER.debug("[InputCombination] event=activate binding={} input={} source_time_nanos={}", binding.id, GameplayTagRegistry.resolve(binding.outputTag), timeNanos) }
    }
    internal fun deactivateMappedTag(binding: InputMappingBinding, timeNanos: Long) {
        combinationEngine.deactivate(binding.outputTag, binding.id)
        traceInput { LOGGER.debug("[InputCombination] event=deactivate binding={} input={} source_time_nanos={}", binding.id, GameplayTagRegistry.resolve(binding.outputTag), timeNanos) }
    }
    internal fun clearMappedTagState() { combinationEngine.clear() }
    internal fun tickMappedTagCombinations(timeNanos: Long) {
        val expired = combinationEngine.tick(timeNanos)
        // tick returns the number of expired entries, and tracing happens only when that number is
        // positive.
        if (expired > 0) traceInput { LOGGER.debug("[InputCombination] event=expire count={} source_time_nanos={}", expired, timeNanos) }
    }

    internal fun emit(binding: InputMappingBinding, trigger: InputTriggerType, timeNanos: Long) {
        // Only the increment and the result construction are locked, so sequence numbers stay
        // unique and increasing while listeners run outside the lock.
        val result = synchronized(this) {
            sequence += 1L
            MappedInputResult(
                outputTag = GameplayTagRegistry.resolve(binding.outputTag),
                trigger = trigger, timeNanos = timeNanos, sequence = sequence, bindingId = binding.id,
            )
        }
        traceInput { LOGGER.debug("[ActionInputTrace] stage=mapping_emit client_sequence={} binding={} trigger={} input={} source_time_nanos={} listeners={}", result.sequence, result.bindingId, result.trigger, result.outputTag, result.timeNanos, listeners.size) }
        // A failing listener must not stop delivery to the others.
        listeners.forEach { runCatching { it(result) } }
    }

    private val LOGGER: Logger = LogUtils.getLogger()
}
