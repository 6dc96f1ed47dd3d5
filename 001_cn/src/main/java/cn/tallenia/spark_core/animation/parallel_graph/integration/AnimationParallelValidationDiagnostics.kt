package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import java.util.Locale

internal object AnimationParallelValidationDiagnostics {

    private const val ENABLED_PROPERTY =
        "spark_core.animation_parallel_validation_diag"
    private const val WARMUP_SECONDS_PROPERTY =
        "spark_core.animation_parallel_validation_warmup_seconds"
    private const val WINDOW_SECONDS_PROPERTY =
        "spark_core.animation_parallel_validation_window_seconds"

    private const val DEFAULT_WARMUP_SECONDS = 30L
    private const val DEFAULT_WINDOW_SECONDS = 15L
    private const val NANOS_PER_SECOND = 1_000_000_000L
    private const val MAX_DURATION_SAMPLES = 65_536

    private val enabled = java.lang.Boolean.getBoolean(ENABLED_PROPERTY)
    private val warmupNanos = readSeconds(
        WARMUP_SECONDS_PROPERTY,
        DEFAULT_WARMUP_SECONDS
    ) * NANOS_PER_SECOND
    private val windowNanos = readSeconds(
        WINDOW_SECONDS_PROPERTY,
        DEFAULT_WINDOW_SECONDS
    ) * NANOS_PER_SECOND

    private val streams = mutableMapOf<StreamKey, ValidationStream>()

    fun enabled(): Boolean = enabled

    /**
     * All entry points are synchronized on the object because streams and windows are plain
     * mutable collections shared across callers.
     */
    @Synchronized
    fun recordDuration(
        route: AnimationValidationRoute,
        entity: Entity?,
        graphId: String?,
        durationNanos: Long,
        nowNanos: Long = System.nanoTime()
    ) {
        // Players are excluded, and so are null entities. With the system property unset the whole
        // call is a no-op.
        if (!enabled || entity == null || entity is Player) return
        val stream = stream(route, entity, nowNanos)
        advance(stream, nowNanos)
        // Negative durations are clamped to 0 so they still count as samples and cannot pull the
        // percentiles below zero.
        stream.window.recordDuration(entity.id, graphId, durationNanos.coerceAtLeast(0L))
    }

    @Synchronized
    fun recordSemantic(
        route: AnimationValidationRoute,
        entity: Entity?,
        graphId: String,
        pose: PoseData,
        rootMotion: RootMotionData?,
        networkedParameters: Map<String, Any>,
        nowNanos: Long = System.nanoTime()
    ) {
        if (!enabled || entity == null || entity is Player) return
        val stream = stream(route, entity, nowNanos)
        advance(stream, nowNanos)
        val digest = buildAnimationSemanticDigest(pose, rootMotion, networkedParameters)
        stream.window.recordSemantic(entity.id, graphId, digest)
    }

    private fun stream(
        route: AnimationValidationRoute,
        entity: Entity,
        nowNanos: Long
    ): ValidationStream {
        // Client and server keep separate streams per route because both sides can run in one
        // process, for example in singleplayer. This gives them separate warmup and window timers.
        val side = if (entity.level().isClientSide) "client" else "server"
        val key = StreamKey(side, route)
        return streams.getOrPut(key) {
            SparkCore.LOGGER.info(
                "[AnimationParallelValidation] phase=warmup_start side={} route={} " +
                        "warmupSeconds={} windowSeconds={}",
                side, route.label,
                warmupNanos / NANOS_PER_SECOND,
                windowNanos / NANOS_PER_SECOND
            )
            ValidationStream(key, nowNanos)
        }
    }

    private fun advance(stream: ValidationStream, nowNanos: Long) {
        if (stream.warmingUp) {
            // Samples recorded during warmup go into a window that is thrown away once warmup
            // ends. The first logged window starts at the first call after warmupNanos, for
            // example 30 s after the stream was created.
            if (nowNanos - stream.phaseStartedNanos < warmupNanos) return
            stream.warmingUp = false
            stream.phaseStartedNanos = nowNanos
            stream.window = ValidationWindow()
            SparkCore.LOGGER.info(
                "[AnimationParallelValidation] phase=warmup_complete side={} route={} " +
                        "warmupSeconds={}",
                stream.key.side, stream.key.route.label,
                warmupNanos / NANOS_PER_SECOND
            )
            return
        }

        // Windows are closed only by incoming records, never by a timer. A route that goes idle
        // keeps its last window open until the next sample arrives, so the logged windowSeconds
        // can exceed the configured value.
        if (nowNanos - stream.phaseStartedNanos < windowNanos) return
        // The window is logged before phaseStartedNanos is reset so that the logged elapsed time
        // covers the window being closed. Reversing these steps would log about zero seconds.
        logWindow(stream, nowNanos)
        stream.phaseStartedNanos = nowNanos
        stream.window = ValidationWindow()
    }

    private fun logWindow(stream: ValidationStream, nowNanos: Long) {
        val window = stream.window
        val percentiles = animationValidationPercentiles(window.durationValues())
        val elapsedSeconds = (nowNanos - stream.phaseStartedNanos).toDouble() /
                NANOS_PER_SECOND
        SparkCore.LOGGER.info(
            "[AnimationParallelValidation] phase=record side={} route={} " +
                    "windowSeconds={} durationSamples={} semanticSamples={} " +
                    "distinctEntities={} graphCount={} p50Ms={} p95Ms={} p99Ms={} " +
                    "avgBones={} semanticHash={} stateChanges={} emptyPose={} " +
                    "poseNonFinite={} rootMotionNonFinite={} networkNonFinite={} " +
                    "droppedDurations={}",
            stream.key.side,
            stream.key.route.label,
            formatDecimal(elapsedSeconds),
            window.durationSamples,
            window.semanticSamples,
            window.entityIds.size,
            window.graphIds.size,
            formatMillis(percentiles.p50Nanos),
            formatMillis(percentiles.p95Nanos),
            formatMillis(percentiles.p99Nanos),
            formatDecimal(
                if (window.semanticSamples == 0L) 0.0
                else window.boneSamples.toDouble() / window.semanticSamples
            ),
            window.semanticHash(),
            window.stateChanges,
            window.emptyPose,
            window.poseNonFinite,
            window.rootMotionNonFinite,
            window.networkNonFinite,
            (window.durationSamples - window.durationStored).coerceAtLeast(0L)
        )
    }

    private fun formatMillis(nanos: Long): String = formatDecimal(nanos / 1_000_000.0)

    private fun formatDecimal(value: Double): String =
        String.format(Locale.ROOT, "%.3f", value)

    /**
     * A missing or non-numeric property falls back to the default, and negative values become 0. A
     * value of 0 disables warmup, or closes a window on every record.
     */
    private fun readSeconds(name: String, defaultValue: Long): Long =
        System.getProperty(name)?.toLongOrNull()?.coerceAtLeast(0L) ?: defaultValue

    private data class StreamKey(
        val side: String,
        val route: AnimationValidationRoute
    )

    private class ValidationStream(
        val key: StreamKey,
        var phaseStartedNanos: Long,
        var warmingUp: Boolean = true,
        var window: ValidationWindow = ValidationWindow()
    )

    private class ValidationWindow {
        // Ring buffer of the most recent durations; older samples are overwritten.
        private val durations = LongArray(MAX_DURATION_SAMPLES)
        private var durationCursor = 0

        var durationStored = 0
            private set
        var durationSamples = 0L
            private set
        var semanticSamples = 0L
            private set
        var boneSamples = 0L
            private set
        var stateChanges = 0L
            private set
        var emptyPose = 0L
            private set
        var poseNonFinite = 0L
            private set
        var rootMotionNonFinite = 0L
            private set
        var networkNonFinite = 0L
            private set

        val entityIds = mutableSetOf<Int>()
        val graphIds = mutableSetOf<String>()
        private val rollingSemanticByEntity = mutableMapOf<Int, Long>()
        private val lastStateByEntity = mutableMapOf<Int, Long>()

        fun recordDuration(entityId: Int, graphId: String?, durationNanos: Long) {
            // Ring write: with 65,536 slots, sample 65,537 overwrites slot 0. durationStored caps
            // at 65,536 while durationSamples keeps counting, and the difference is logged as
            // droppedDurations.
            durations[durationCursor] = durationNanos
            durationCursor = (durationCursor + 1) % durations.size
            durationStored = (durationStored + 1).coerceAtMost(durations.size)
            durationSamples++
            entityIds += entityId
            graphId?.let { graphIds += it }
        }

        fun recordSemantic(
            entityId: Int,
            graphId: String,
            digest: AnimationSemanticDigest
        ) {
            semanticSamples++
            boneSamples += digest.boneCount
            entityIds += entityId
            graphIds += graphId

            val sampleHash = mix(mixString(-3750763034362895579L, graphId), digest.fingerprint)
            // Each entity's rolling value depends on the order of its own samples, so reordering
            // one entity's poses changes the hash. Interleaving between different entities does
            // not change it.
            rollingSemanticByEntity[entityId] = mix(
                rollingSemanticByEntity[entityId] ?: -3750763034362895579L,
                sampleHash
            )

            if (digest.hasStateData) {
                // A state change is counted only when a previous fingerprint exists and differs.
                // The first state sample for an entity in a window is never counted, and a fresh
                // window starts with no history.
                val previous = lastStateByEntity.put(entityId, digest.stateFingerprint)
                if (previous != null && previous != digest.stateFingerprint) stateChanges++
            }
            if (digest.emptyPose) emptyPose++
            poseNonFinite += digest.poseNonFinite
            rootMotionNonFinite += digest.rootMotionNonFinite
            networkNonFinite += digest.networkNonFinite
        }

        /**
         * Once the ring buffer has wrapped, copying the first durationStored slots returns all
         * 65,536 retained samples. The percentiles are then computed over the newest window, with
         * no ordering between samples.
         */
        fun durationValues(): LongArray = durations.copyOf(durationStored)

        fun semanticHash(): String {
            // "0" marks a window with no semantic samples, as distinct from any computed
            // aggregate.
            if (rollingSemanticByEntity.isEmpty()) return "0"
            var aggregate = -3750763034362895579L
            // Sorting the per-entity rolling values makes the aggregate independent of map
            // iteration order. Two runs that give each entity the same sample sequence therefore
            // log the same hash, whatever order the entities were first seen in.
            for (fingerprint in rollingSemanticByEntity.values.sorted()) {
                aggregate = mix(aggregate, fingerprint)
            }
            return aggregate.toULong().toString(16)
        }
    }
}
