package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import net.minecraft.world.phys.Vec3
import kotlin.math.ceil

private const val QUANTIZATION_SCALE = 10_000.0

// FNV-1a 64 位偏移基与质数
private const val FNV_OFFSET = -0x340D631B7BDDDCDBL

private const val FNV_PRIME = 0x0000_0100_0000_01B3L

private val STATE_PARAMETER_TOKENS = listOf("state", "action", "request", "section", "animation")

/** 构建姿态、根运动与状态参数的语义摘要。 */
fun buildAnimationSemanticDigest(
    pose: PoseData,
    rootMotion: RootMotionData?,
    networkedParameters: Map<String, Any>
): AnimationSemanticDigest {
    var fullFingerprint = FNV_OFFSET
    var poseNonFinite = 0
    fullFingerprint = mixString(fullFingerprint, pose.space.name)
    // Bones are sorted by name so the map's iteration order cannot change the fingerprint.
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
    // This presence flag makes a missing root motion hash differently from one that is present.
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
        rootMotionNonFinite += listOf(
            rootMotion.rotation.x,
            rootMotion.rotation.y,
            rootMotion.rotation.z,
            rootMotion.rotation.w,
            rootMotion.scale,
            rootMotion.blendWeight
        ).count { !it.isFinite() }
    }

    // State parameters get their own fingerprint so state changes can be compared alone. It is
    // then folded into the full fingerprint at line 68.
    var stateFingerprint = FNV_OFFSET
    val stateEntries = networkedParameters
        .filterKeys(::isStateParameter)
        .entries
        .sortedBy { it.key }
    stateEntries.forEach { (name, value) ->
        stateFingerprint = mixString(stateFingerprint, name)
        stateFingerprint = mixAny(stateFingerprint, value)
    }
    fullFingerprint = mix(fullFingerprint, stateFingerprint)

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
    // An empty input reports 0 for every percentile instead of failing.
    if (samples.isEmpty()) return AnimationValidationPercentiles(0L, 0L, 0L)
    // The samples are sorted on a copy, so the caller's array keeps its order.
    val sorted = samples.copyOf()
    sorted.sort()
    fun nearestRank(percentile: Double): Long {
        // Nearest-rank takes the ceil(p*n)-th smallest sample. With 10 samples, p50 gives rank 5,
        // which is index 4. The coerce keeps the index within bounds.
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
    // This is a case-insensitive substring match, so a name like "attackAnimationId" counts as a
    // state parameter.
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

private fun mixAny(seed: Long, value: Any?): Long = when (value) {
    // Null mixes 0 and booleans mix 1 or 2, so true, false and null never share a value here.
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
    // All NaN payloads collapse to one bit pattern, so every NaN hashes the same. Finite values
    // are scaled by 10,000 and rounded half-to-even, so 1.23456 becomes 12346; differences below
    // about 0.00005 do not change the hash.
    value.isNaN() -> java.lang.Double.doubleToRawLongBits(Double.NaN)
    value == Double.POSITIVE_INFINITY -> java.lang.Double.doubleToRawLongBits(value)
    value == Double.NEGATIVE_INFINITY -> java.lang.Double.doubleToRawLongBits(value)
    else -> Math.rint(value * QUANTIZATION_SCALE).toLong()
}

private fun mixString(seed: Long, value: String): Long {
    var result = seed
    // The length goes in before the characters, so splitting a string differently, as "ab","c"
    // versus "a","bc", gives a different hash.
    result = mix(result, value.length.toLong())
    value.forEach { character ->
        result = mix(result, character.code.toLong())
    }
    return result
}

private fun mix(seed: Long, value: Long): Long =
    (seed xor value) * FNV_PRIME
