/*
 * Creates one probe per animation batch when the system property enables diagnostics, and logs
 * warnings when a batch runs too long. When the probe is created, a one-shot watchdog is scheduled
 * on a single daemon thread; if the batch is still open at the threshold, it logs the owner
 * thread's stack and each active worker's stack. Workers call taskStarted and taskFinished to
 * count tasks and track which threads are inside a task. The owner must close the probe, which
 * logs a completion line only for batches that reached the threshold. Both log paths share one
 * rate limiter and compute GC and heap deltas against the snapshot taken in begin.
 */
package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.SparkCore
import java.lang.management.ManagementFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * 动画 batch 窄状态诊断。
 *
 * 默认关闭；阈值有上下限，冷却不低于阈值，stack 帧数有上限。
 */
internal object AnimationBatchStallDiagnostics {
    /**
     * Limits each compact stack to this many frames, counted after java.lang.Thread frames are
     * dropped.
     */
    private const val MAX_STACK_FRAMES = 8

    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; the value is
     * read once when the object is initialised.
     */
    private val enabled = java.lang.Boolean.getBoolean("spark_core.animation_batch_stall_diag")
    /**
     * Long.getLong falls back to 200 when the property is missing or not a number; the clamp turns
     * 20 into 50 and 60000 into 10000.
     */
    private val thresholdMillis = java.lang.Long.getLong("spark_core.animation_batch_stall_threshold_ms", 200L)
        .coerceIn(50L, 10_000L)
    /**
     * A configured cooldown below the threshold is raised to it; for example, a threshold of 800
     * with a cooldown of 300 gives 800.
     */
    private val cooldownMillis = java.lang.Long.getLong("spark_core.animation_batch_stall_cooldown_ms", 5_000L)
        .coerceAtLeast(thresholdMillis)
    private val nextBatchId = AtomicLong()
    /**
     * Holds one entry per distinct key, and entries are never removed here.
     */
    private val lastLogs = ConcurrentHashMap<String, Long>()
    private val scheduler: ScheduledExecutorService by lazy {
        // 独立的守护调度线程，只用于观测 batch 等待状态。
        Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "Spark-AnimationBatch-StallWatch").apply { isDaemon = true }
        }
    }

    /** 在诊断开启且 batch 上下文存在时创建 probe；关闭时完全零分配返回。 */
    fun begin(context: AnimationParallelStageContext?, taskCount: Int): Probe? {
        if (!enabled || context == null) return null
        return Probe(
            id = nextBatchId.incrementAndGet(),
            context = context,
            taskCount = taskCount,
            ownerThread = Thread.currentThread(),
            startedNanos = System.nanoTime(),
            startedRuntime = runtimeSnapshot()
        ).also { it.arm() }
    }

    /** 按日志类型、side、来源和阶段限流，冷却期内同一 key 只记录一次。 */
    @Synchronized
    private fun allowLog(kind: String, context: AnimationParallelStageContext, nowMillis: Long): Boolean {
        // Including kind in the key rate-limits watchdog and complete lines separately for the
        // same batch context.
        val key = "$kind:${context.side}:${context.source}:${context.stage}"
        val last = lastLogs[key]
        // With a 5000 ms cooldown and a last log at 1000, a call at 4000 is suppressed while a
        // call at 6000 logs and records 6000; @Synchronized keeps this check and the update
        // together.
        if (last != null && nowMillis - last < cooldownMillis) return false
        lastLogs[key] = nowMillis
        return true
    }

    private fun runtimeSnapshot(): AnimationBatchRuntimeSnapshot {
        // GC counts and times are summed across all collector beans, and a bean reporting a
        // negative value (unavailable) is skipped.
        var gcCount = 0L
        var gcTimeMillis = 0L
        var hasGcCount = false
        var hasGcTime = false
        ManagementFactory.getGarbageCollectorMXBeans().forEach { bean ->
            val count = bean.collectionCount
            if (count >= 0L) {
                gcCount += count
                hasGcCount = true
            }
            val time = bean.collectionTime
            if (time >= 0L) {
                gcTimeMillis += time
                hasGcTime = true
            }
        }
        // When no bean reported a value, -1 is stored so that deltaTo yields -1 rather than a zero
        // delta.
        return AnimationBatchRuntimeSnapshot(
            gcCount = if (hasGcCount) gcCount else -1L,
            gcTimeMillis = if (hasGcTime) gcTimeMillis else -1L,
            heapUsedBytes = ManagementFactory.getMemoryMXBean().heapMemoryUsage.used
        )
    }

    /** 单个 batch 生命周期的诊断探针。 */
    class Probe(
        private val id: Long,
        private val context: AnimationParallelStageContext,
        private val taskCount: Int,
        private val ownerThread: Thread,
        private val startedNanos: Long,
        private val startedRuntime: AnimationBatchRuntimeSnapshot
    ) : AutoCloseable {
        /**
         * Makes close run only once and tells a later watchdog run to skip logging.
         */
        private val closed = AtomicBoolean(false)
        private val startedTasks = AtomicInteger()
        private val completedTasks = AtomicInteger()
        /**
         * Maps each thread to how many tasks it is currently inside, so size equals the number of
         * threads busy in a task.
         */
        private val activeWorkers = ConcurrentHashMap<Thread, AtomicInteger>()
        private var watchdog: ScheduledFuture<*>? = null

        /** 安排 watchdog，在阈值时间后检查 batch 是否仍未关闭。 */
        fun arm() {
            // The schedule is one-shot, so each probe logs at most one watchdog line.
            watchdog = scheduler.schedule(
                { logWatchdog() },
                thresholdMillis,
                TimeUnit.MILLISECONDS
            )
        }

        fun taskStarted() {
            startedTasks.incrementAndGet()
            activeWorkers.compute(Thread.currentThread()) { _, count ->
                val value = count ?: AtomicInteger()
                value.incrementAndGet()
                value
            }
        }

        fun taskFinished() {
            completedTasks.incrementAndGet()
            // Returning null removes the thread once its count reaches zero; a finish without a
            // matching start on this thread leaves the map unchanged but still increments
            // completedTasks.
            activeWorkers.computeIfPresent(Thread.currentThread()) { _, count ->
                if (count.decrementAndGet() <= 0) null else count
            }
        }

        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            // cancel(false) does not interrupt a watchdog that is already running, so it may still
            // log if it passed its closed check first.
            watchdog?.cancel(false)
            val elapsed = elapsedMillis()
            // Batches shorter than the threshold log nothing; for example, 150 ms against 200 ms
            // returns here.
            if (elapsed < thresholdMillis) return
            val now = System.currentTimeMillis()
            if (!allowLog("complete", context, now)) return

            val endedRuntime = runtimeSnapshot()
            val runtimeDelta = startedRuntime.deltaTo(endedRuntime)
            SparkCore.LOGGER.warn(
                "[AnimationBatchStall] phase=complete id={} source={} side={} stage={} elapsedMs={} thresholdMs={} tasks={} started={} completed={} activeWorkers={} gcObserved={} gcCountDelta={} gcTimeMsDelta={} heapUsedMb={} heapDeltaMb={}",
                id,
                context.source,
                context.side,
                context.stage,
                elapsed,
                thresholdMillis,
                taskCount,
                startedTasks.get(),
                completedTasks.get(),
                activeWorkers.size,
                runtimeDelta.gcObserved,
                runtimeDelta.gcCount,
                runtimeDelta.gcTimeMillis,
                bytesToMiB(endedRuntime.heapUsedBytes),
                bytesToMiB(runtimeDelta.heapUsedBytes)
            )
        }

        private fun logWatchdog() {
            // A batch closed before the watchdog fires produces no watchdog line.
            if (closed.get()) return
            val now = System.currentTimeMillis()
            if (!allowLog("watchdog", context, now)) return

            val currentRuntime = runtimeSnapshot()
            val runtimeDelta = startedRuntime.deltaTo(currentRuntime)
            // Sorting by thread name keeps the output order stable, and an empty set prints
            // "none".
            val activeWorkerSummary = activeWorkers.keys
                .sortedBy { it.name }
                .joinToString("|") { worker ->
                    "${worker.name}:${worker.state}:${compactStack(worker)}"
                }
                .ifEmpty { "none" }

            SparkCore.LOGGER.warn(
                "[AnimationBatchStall] phase=watchdog id={} source={} side={} stage={} elapsedMs={} thresholdMs={} tasks={} started={} completed={} activeWorkers={} ownerState={} ownerStack={} workerStates={} gcObserved={} gcCountDelta={} gcTimeMsDelta={} heapUsedMb={} heapDeltaMb={}",
                id,
                context.source,
                context.side,
                context.stage,
                elapsedMillis(),
                thresholdMillis,
                taskCount,
                startedTasks.get(),
                completedTasks.get(),
                activeWorkers.size,
                ownerThread.state,
                compactStack(ownerThread),
                activeWorkerSummary,
                runtimeDelta.gcObserved,
                runtimeDelta.gcCount,
                runtimeDelta.gcTimeMillis,
                bytesToMiB(currentRuntime.heapUsedBytes),
                bytesToMiB(runtimeDelta.heapUsedBytes)
            )
        }

        /**
         * Clamping keeps the elapsed time at zero or above before converting nanoseconds to
         * milliseconds.
         */
        private fun elapsedMillis(): Long =
            TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startedNanos).coerceAtLeast(0L))

        /**
         * Dropping frames whose class name starts with java.lang.Thread removes getStackTrace
         * itself from the trace.
         */
        private fun compactStack(thread: Thread): String = thread.stackTrace
            .asSequence()
            .filterNot { frame -> frame.className.startsWith("java.lang.Thread") }
            .take(MAX_STACK_FRAMES)
            .joinToString("<-") { frame ->
                "${frame.className.substringAfterLast('.')}.${frame.methodName}:${frame.lineNumber}"
            }
            .ifEmpty { "empty" }
    }

    /**
     * Integer division truncates toward zero: 1,572,864 bytes gives 1, and a delta of -1.5 MiB
     * gives -1.
     */
    private fun bytesToMiB(bytes: Long): Long = bytes / (1024L * 1024L)
}
