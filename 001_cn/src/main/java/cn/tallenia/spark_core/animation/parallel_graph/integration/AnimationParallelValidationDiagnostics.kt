/*
 * Collects evaluation times and output fingerprints for the animation graphs of non-player
 * entities. Samples are grouped by side (client or server) and by route, and a summary is logged
 * for each fixed window after a warmup period. Everything is gated by a JVM system property that
 * is read once. Each record call finds or creates its stream, advances the stream's phase clock
 * and then adds the sample to the current window. A window is logged only when a later call
 * arrives after the window length, so an idle stream never logs. The top-level helpers hash pose,
 * root motion and state parameters into 64-bit digests, quantizing floats and sorting names.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import java.util.Locale
import net.minecraft.world.phys.Vec3
import kotlin.math.ceil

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

    /**
     * Read once at initialization, so changing the property later has no effect.
     * `Boolean.getBoolean` is true only when the property equals "true", ignoring case.
     */
    private val enabled = java.lang.Boolean.getBoolean(ENABLED_PROPERTY)
    /**
     * A missing or unparseable value falls back to the default, and a negative one becomes 0. With
     * zero warmup, the stream's first call ends warmup at once.
     */
    private val warmupNanos = readSeconds(
        WARMUP_SECONDS_PROPERTY,
        DEFAULT_WARMUP_SECONDS
    ) * NANOS_PER_SECOND
    private val windowNanos = readSeconds(
        WINDOW_SECONDS_PROPERTY,
        DEFAULT_WINDOW_SECONDS
    ) * NANOS_PER_SECOND

    private val streams = mutableMapOf<StreamKey, ValidationStream>()

    /**
     * Lets callers skip timing or digest work entirely when diagnostics are off.
     */
    fun enabled(): Boolean = enabled

    @Synchronized
    fun recordDuration(
        route: AnimationValidationRoute,
        entity: Entity?,
        graphId: String?,
        durationNanos: Long,
        nowNanos: Long = System.nanoTime()
    ) {
        // A null entity or a Player is ignored, and nothing is allocated when diagnostics are
        // disabled.
        if (!enabled || entity == null || entity is Player) return
        val stream = stream(route, entity, nowNanos)
        // The stream is advanced before recording, so a sample that crosses a boundary lands in
        // the fresh window rather than the one just logged.
        advance(stream, nowNanos)
        // Negative durations are clamped to zero before entering the ring buffer.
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
        // The side comes from the entity's level, so client and server streams stay apart even
        // when both run in one JVM.
        val side = if (entity.level().isClientSide) "client" else "server"
        val key = StreamKey(side, route)
        // The first call for a key logs warmup start and starts the phase clock at this call's
        // time.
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
            // Samples taken during warmup go into the initial window, which is discarded and
            // replaced once warmup ends.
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

        // Windows close lazily. If no sample arrives for a while, the logged window covers more
        // than `windowNanos`.
        if (nowNanos - stream.phaseStartedNanos < windowNanos) return
        logWindow(stream, nowNanos)
        stream.phaseStartedNanos = nowNanos
        stream.window = ValidationWindow()
    }

    private fun logWindow(stream: ValidationStream, nowNanos: Long) {
        val window = stream.window
        // Percentiles use only the stored durations (at most 65,536), while `durationSamples`
        // counts every recorded call.
        val percentiles = animationValidationPercentiles(window.durationValues())
        // This is the real window length. For example, a 15 s window whose next call arrives 17.2
        // s after the start logs windowSeconds=17.200.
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

    /**
     * Converts nanoseconds to milliseconds with three decimals, for example 2,500,000 ns gives
     * "2.500".
     */
    private fun formatMillis(nanos: Long): String = formatDecimal(nanos / 1_000_000.0)

    /**
     * `Locale.ROOT` keeps the decimal separator as '.' whatever the default locale is.
     */
    private fun formatDecimal(value: Double): String =
        String.format(Locale.ROOT, "%.3f", value)

    /**
     * For example, "abc" yields the default, "-5" yields 0 and "20" yields 20.
     */
    private fun readSeconds(name: String, defaultValue: Long): Long =
        System.getProperty(name)?.toLongOrNull()?.coerceAtLeast(0L) ?: defaultValue

    private data class StreamKey(
        val side: String,
        val route: AnimationValidationRoute
    )

    /**
     * `phaseStartedNanos` marks the start of the current phase (warmup or window), and `window` is
     * replaced at every phase change.
     */
    private class ValidationStream(
        val key: StreamKey,
        var phaseStartedNanos: Long,
        var warmingUp: Boolean = true,
        var window: ValidationWindow = ValidationWindow()
    )

    private class ValidationWindow {
        // Ring buffer of the most recent durations; older samples are overwritten.
        private val durations = LongArray(MAX_DURATION_SAMPLES)
        /**
         * The next slot to write. It wraps to 0 after the last slot.
         */
        private var durationCursor = 0

        /**
         * Equals min(calls, capacity), so it stops growing once the buffer has wrapped.
         */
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

        /**
         * Counts distinct entities from both duration and semantic samples in this window.
         */
        val entityIds = mutableSetOf<Int>()
        val graphIds = mutableSetOf<String>()
        /**
         * Chains each entity's sample hashes in arrival order. Order matters within one entity,
         * but not across entities, because `semanticHash` sorts the chains.
         */
        private val rollingSemanticByEntity = mutableMapOf<Int, Long>()
        /**
         * Starts empty in every window, so each entity's first state sample in a window never
         * counts as a change.
         */
        private val lastStateByEntity = mutableMapOf<Int, Long>()

        fun recordDuration(entityId: Int, graphId: String?, durationNanos: Long) {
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

            // The graph id is mixed in, so the same pose under two graphs yields different sample
            // hashes.
            val sampleHash = mix(mixString(-3750763034362895579L, graphId), digest.fingerprint)
            rollingSemanticByEntity[entityId] = mix(
                rollingSemanticByEntity[entityId] ?: -3750763034362895579L,
                sampleHash
            )

            if (digest.hasStateData) {
                val previous = lastStateByEntity.put(entityId, digest.stateFingerprint)
                // For example, state fingerprints A, A, B, A from one entity count 2 changes.
                if (previous != null && previous != digest.stateFingerprint) stateChanges++
            }
            if (digest.emptyPose) emptyPose++
            poseNonFinite += digest.poseNonFinite
            rootMotionNonFinite += digest.rootMotionNonFinite
            networkNonFinite += digest.networkNonFinite
        }

        /**
         * Before wrapping, the first `durationStored` slots are exactly the writes. After
         * wrapping, the whole array is copied. Slot order is not chronological, which does not
         * matter because percentiles sort.
         */
        fun durationValues(): LongArray = durations.copyOf(durationStored)

        fun semanticHash(): String {
            // A window with no semantic samples reports "0".
            if (rollingSemanticByEntity.isEmpty()) return "0"
            var aggregate = -3750763034362895579L
            // Sorting makes the aggregate independent of map iteration order. Entity ids are not
            // mixed in, so only the set of per-entity chains counts.
            for (fingerprint in rollingSemanticByEntity.values.sorted()) {
                aggregate = mix(aggregate, fingerprint)
            }
            // The value is printed unsigned in hex, so it never carries a minus sign.
            return aggregate.toULong().toString(16)
        }
    }
}

/**
 * Values are rounded to 1/10,000. For example, 1.00004 scales to 10000.4 and rounds to 10000, the
 * same as 1.0, so tiny jitter hashes identically.
 */
private const val QUANTIZATION_SCALE = 10_000.0

// FNV-1a 64 位偏移基与质数
private const val FNV_OFFSET = -0x340D631B7BDDDCDBL

private const val FNV_PRIME = 0x0000_0100_0000_01B3L

/**
 * Matched as lowercase substrings. For example, "StateIndex" and "currentAnimationId" count as
 * state, while "speed" does not.
 */
private val STATE_PARAMETER_TOKENS = listOf("state", "action", "request", "section", "animation")

/** 构建姿态、根运动与状态参数的语义摘要。 */
internal fun buildAnimationSemanticDigest(
    pose: PoseData,
    rootMotion: RootMotionData?,
    networkedParameters: Map<String, Any>
): AnimationSemanticDigest {
    // The full fingerprint covers pose space, every bone, root motion and the state fingerprint,
    // in that order.
    var fullFingerprint = FNV_OFFSET
    var poseNonFinite = 0
    fullFingerprint = mixString(fullFingerprint, pose.space.name)
    // Sorting by bone name makes the hash independent of the source map's ordering.
    pose.boneTransforms
        .toSortedMap()
        .forEach { (boneName, transform) ->
            fullFingerprint = mixString(fullFingerprint, boneName)
            fullFingerprint = mixVec3(fullFingerprint, transform.position)
            fullFingerprint = mixVec3(fullFingerprint, transform.rotation)
            fullFingerprint = mixVec3(fullFingerprint, transform.scale)
            poseNonFinite += countNonFinite(transform.position)
            poseNonFinite += countNonFinite(transform.rotation)
            poseNonFinite += countNonFinite(transform.scale)
        }
    var rootMotionNonFinite = 0
    // A presence flag keeps absent root motion distinct from root motion whose values are all
    // zero.
    fullFingerprint = mix(fullFingerprint, if (rootMotion == null) 0L else 1L)
    if (rootMotion != null) {
        fullFingerprint = mixVec3(fullFingerprint, rootMotion.translation)
        fullFingerprint = mix(fullFingerprint, quantize(rootMotion.rotation.x.toDouble()))
        fullFingerprint = mix(fullFingerprint, quantize(rootMotion.rotation.y.toDouble()))
        fullFingerprint = mix(fullFingerprint, quantize(rootMotion.rotation.z.toDouble()))
        fullFingerprint = mix(fullFingerprint, quantize(rootMotion.rotation.w.toDouble()))
        fullFingerprint = mix(fullFingerprint, quantize(rootMotion.scale.toDouble()))
        fullFingerprint = mix(fullFingerprint, quantize(rootMotion.blendWeight.toDouble()))
        rootMotionNonFinite += countNonFinite(rootMotion.translation)
        // Each non-finite rotation component, scale or blend weight adds one to the count.
        rootMotionNonFinite += listOf(
            rootMotion.rotation.x,
            rootMotion.rotation.y,
            rootMotion.rotation.z,
            rootMotion.rotation.w,
            rootMotion.scale,
            rootMotion.blendWeight
        ).count { !it.isFinite() }
    }

    // State parameters are hashed separately so that discrete state changes can be detected
    // without pose jitter affecting them.
    var stateFingerprint = FNV_OFFSET
    val stateEntries = networkedParameters
        .filterKeys(::isStateParameter)
        .entries
        .sortedBy { it.key }
    stateEntries.forEach { (name, value) ->
        stateFingerprint = mixString(stateFingerprint, name)
        stateFingerprint = mixAny(stateFingerprint, value)
    }
    // The state fingerprint is also folded into the full fingerprint, so a state change alters
    // both.
    fullFingerprint = mix(fullFingerprint, stateFingerprint)

    // The network non-finite count covers all parameters, not only the state-filtered ones.
    return AnimationSemanticDigest(
        fullFingerprint,
        stateFingerprint,
        stateEntries.isNotEmpty(),
        pose.boneTransforms.size,
        pose.boneTransforms.isEmpty(),
        poseNonFinite,
        rootMotionNonFinite,
        networkedParameters.values.sumOf { countNonFinite(it) }
    )
}

/** 按最近秩法计算 p50、p95、p99。 */
fun animationValidationPercentiles(samples: LongArray): AnimationValidationPercentiles {
    // An empty input yields zeros rather than throwing.
    if (samples.isEmpty()) return AnimationValidationPercentiles(0L, 0L, 0L)
    // Sorting a copy leaves the caller's array unchanged.
    val sorted = samples.copyOf()
    sorted.sort()
    fun nearestRank(percentile: Double): Long {
        // For example, with 10 samples, p50 gives ceil(5.0)=5, which is index 4. p95 gives
        // ceil(9.5)=10, which is index 9, the maximum. The `coerceIn` call keeps the index in
        // range.
        val index = ceil(percentile * sorted.size).toInt().coerceIn(1, sorted.size) - 1
        return sorted[index]
    }
    return AnimationValidationPercentiles(
        nearestRank(0.50),
        nearestRank(0.95),
        nearestRank(0.99)
    )
}

/** 参数名清单之外的数值瞬态差异不属于离散状态突变。 */
private fun isStateParameter(name: String): Boolean {
    val normalized = name.lowercase()
    return STATE_PARAMETER_TOKENS.any { normalized.contains(it) }
}

private fun mixVec3(seed: Long, value: Vec3): Long {
    var result = seed
    result = mix(result, quantize(value.x))
    result = mix(result, quantize(value.y))
    result = mix(result, quantize(value.z))
    return result
}

private fun countNonFinite(value: Vec3): Int =
    listOf(value.x, value.y, value.z).count { !it.isFinite() }

/**
 * Recurses through map values, iterables and arrays. Map keys and all other types count 0.
 */
private fun countNonFinite(value: Any?): Int = when (value) {
    is Double -> if (value.isFinite()) 0 else 1
    is Float -> if (value.isFinite()) 0 else 1
    is Map<*, *> -> value.values.sumOf { countNonFinite(it) }
    is Iterable<*> -> value.sumOf { countNonFinite(it) }
    is Array<*> -> value.sumOf { countNonFinite(it) }
    is DoubleArray -> value.count { !it.isFinite() }
    is FloatArray -> value.count { !it.isFinite() }
    else -> 0
}

/**
 * Null mixes 0 and Booleans mix 1 or 2, so null, true and false stay distinct. Numbers are
 * quantized, so Int 3 and Double 3.0 hash alike. Map entries are sorted by key text, iterables
 * keep their order, and anything else hashes via `toString`.
 */
private fun mixAny(seed: Long, value: Any?): Long = when (value) {
    null -> mix(seed, 0L)
    is Boolean -> mix(seed, if (value) 1L else 2L)
    is Number -> mix(seed, quantize(value.toDouble()))
    is String -> mixString(seed, value)
    is Enum<*> -> mixString(seed, value.name)
    is Map<*, *> -> value.entries
        .sortedBy { it.key.toString() }
        .fold(seed) { current, entry ->
            mixAny(mixString(current, entry.key.toString()), entry.value)
        }
    is Iterable<*> -> value.fold(seed) { current, item -> mixAny(current, item) }
    is Array<*> -> value.fold(seed) { current, item -> mixAny(current, item) }
    is DoubleArray -> value.fold(seed) { current, item -> mix(current, quantize(item)) }
    is FloatArray -> value.fold(seed) { current, item -> mix(current, quantize(item.toDouble())) }
    else -> mixString(seed, value.toString())
}

/** 网络浮点值保持有界量化，避免逐比特比较误判。 */
private fun quantize(value: Double): Long = when {
    // Every NaN maps to one canonical bit pattern, so NaNs with different payloads hash equally.
    value.isNaN() -> java.lang.Double.doubleToRawLongBits(Double.NaN)
    value == Double.POSITIVE_INFINITY -> java.lang.Double.doubleToRawLongBits(value)
    value == Double.NEGATIVE_INFINITY -> java.lang.Double.doubleToRawLongBits(value)
    else -> Math.rint(value * QUANTIZATION_SCALE).toLong()
}

/**
 * Mixing the length first separates splits such as ("ab","c") from ("a","bc").
 */
private fun mixString(seed: Long, value: String): Long {
    var result = seed
    result = mix(result, value.length.toLong())
    value.forEach { character ->
        result = mix(result, character.code.toLong())
    }
    return result
}

/**
 * Kotlin Long multiplication wraps on overflow, so the result always stays within 64 bits.
 */
private fun mix(seed: Long, value: Long): Long =
    (seed xor value) * FNV_PRIME
