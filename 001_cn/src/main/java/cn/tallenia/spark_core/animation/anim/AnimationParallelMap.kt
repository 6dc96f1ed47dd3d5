package cn.tallenia.spark_core.animation.anim

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.Executor
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

/**
 * Maps [inputs] on [executor], one task each, and returns the results in input order. The first
 * failure is rethrown (with the stage in [diagnostic] named in the message) after all tasks end.
 */
fun <I, O> parallelMapOrdered(
    inputs: List<I>,
    executor: Executor,
    diagnostic: AnimationParallelStageContext,
    transform: (I) -> O,
): List<O> {
    // All tasks are started here, one per input, before anything waits on them.
    val futures = inputs.map { input -> CompletableFuture.supplyAsync({ transform(input) }, executor) }
    try {
        // allOf completes only after every task has ended, so no task is still running when the
        // failure is rethrown.
        CompletableFuture.allOf(*futures.toTypedArray()).join()
    } catch (e: CompletionException) {
        // Unwraps the CompletionException so the task's own exception becomes the cause.
        throw IllegalStateException("animation batch ${diagnostic.stage} failed (${diagnostic.source}/${diagnostic.side})", e.cause ?: e)
    }
    // Every future has completed by now, so join returns at once.
    return futures.map { it.join() }
}

/** The same as [parallelMapOrdered] for suspending work on a coroutine [dispatcher]. */
suspend fun <I, O> parallelMapOrderedSuspend(
    inputs: List<I>,
    dispatcher: CoroutineDispatcher,
    diagnostic: AnimationParallelStageContext,
    transform: suspend (I) -> O,
): List<O> = try {
    // coroutineScope cancels the remaining siblings on the first failure.
    coroutineScope { inputs.map { input -> async(dispatcher) { transform(input) } }.awaitAll() }
} catch (e: CancellationException) {
    // Cancellation passes through unwrapped so it is not reported as a failed batch.
    throw e
} catch (e: RuntimeException) {
    throw IllegalStateException("animation batch ${diagnostic.stage} failed (${diagnostic.source}/${diagnostic.side})", e)
}
