/*
 * Decides by flag checks whether an entity may use the five-stage serial path or a cross-entity
 * batch, and whether a batch is worth running in parallel. The two map helpers run a transform
 * over every input concurrently and return results in input order, one using futures on an
 * Executor and one using coroutines. Each opens a stall-diagnostics probe sized to the batch,
 * marks when every task starts and finishes, and closes the probe when the batch ends or fails.
 */
package cn.tallenia.spark_core.animation.anim

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

fun supportsAnimationFiveStageSerial(
    enabled: Boolean,
    isPlayer: Boolean,
    graphAvailable: Boolean,
    ikSnapshotEnabled: Boolean,
    rigPassEnabled: Boolean,
    rootMotionActive: Boolean,
    pendingTeleportReset: Boolean,
    graphSafe: Boolean
): Boolean {
    // True only when the feature is on, a graph exists and is safe, and the entity is not a
    // player, with no IK snapshot, rig pass, root motion or teleport reset in play.
    return enabled &&
        !isPlayer &&
        graphAvailable &&
        !ikSnapshotEnabled &&
        !rigPassEnabled &&
        !rootMotionActive &&
        !pendingTeleportReset &&
        graphSafe
}

fun supportsAnimationCrossEntityBatch(
    batchEnabled: Boolean,
    directAnimationEnabled: Boolean,
    isAnimatable: Boolean,
    isPlayer: Boolean,
    requiresHighFrequency: Boolean,
    controllerSafe: Boolean
): Boolean {
    return batchEnabled &&
        directAnimationEnabled &&
        isAnimatable &&
        !isPlayer &&
        !requiresHighFrequency &&
        controllerSafe
}

fun shouldRunParallelAnimationBatch(batchSize: Int, workerCount: Int): Boolean {
    // Needs at least two items and two workers, so 5 items on 1 worker gives false.
    return batchSize >= 2 && workerCount >= 2
}

fun <I, O> parallelMapOrdered(
    inputs: List<I>,
    executor: Executor,
    diagnostic: AnimationParallelStageContext? = null,
    transform: (I) -> O
): List<O> {
    val probe = AnimationBatchStallDiagnostics.begin(diagnostic, inputs.size)
    val futures = ArrayList<CompletableFuture<O>>(inputs.size)
    return try {
        for (input in inputs) {
            futures += CompletableFuture.supplyAsync({
                probe?.taskStarted()
                try {
                    transform(input)
                } finally {
                    probe?.taskFinished()
                }
            }, executor)
        }
        // Joining in list order keeps result i paired with input i.
        futures.map { it.join() }
    } catch (exception: Throwable) {
        for (future in futures) {
            future.cancel(true)
        }
        // Failures arrive wrapped in CompletionException, so rethrowing the cause gives callers
        // the transform's own exception.
        throw (exception as? CompletionException)?.cause ?: exception
    } finally {
        probe?.close()
    }
}

suspend fun <I, O> parallelMapOrderedSuspend(
    inputs: List<I>,
    dispatcher: CoroutineDispatcher,
    diagnostic: AnimationParallelStageContext? = null,
    transform: suspend (I) -> O
): List<O> {
    val probe = AnimationBatchStallDiagnostics.begin(diagnostic, inputs.size)
    return try {
        coroutineScope {
            inputs
                .map {
                    async(dispatcher) {
                        probe?.taskStarted()
                        try {
                            transform(it)
                        } finally {
                            probe?.taskFinished()
                        }
                    }
                }
                .awaitAll()
        }
    } finally {
        probe?.close()
    }
}
