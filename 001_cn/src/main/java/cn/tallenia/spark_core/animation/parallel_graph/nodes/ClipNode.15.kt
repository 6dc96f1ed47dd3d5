package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.model.ModelIndex
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.phys.Vec3
import kotlin.math.abs

internal val DEFAULT_SAMPLE_SCALE = Vec3(1.0, 1.0, 1.0)
private val DEFAULT_EXPLICIT_FRAME_RATE = 30f

internal fun resolveClipStartTransitionMode(
    externalRequestToken: String?,
    transitionMode: AnimInstance.TransitionMode,
    requestTransitionMode: AnimInstance.TransitionMode,
): AnimInstance.TransitionMode {
    return if (externalRequestToken != null) {
        requestTransitionMode
    } else {
        transitionMode
    }
}

internal fun resolveClipSourceModelIndex(
    sourceModelIndex: String?,
    sourceModelPath: String?,
    sourceModelType: String?,
    currentModelIndex: ModelIndex?,
): ClipSourceModelResolution {
    val explicitIndex = sourceModelIndex?.trim().orEmpty()
    val explicitPath = sourceModelPath?.trim().orEmpty()
    // A blank type falls back to the current model's type, then to "entity".
    val resolvedType = sourceModelType?.trim()?.takeIf { it.isNotEmpty() }
        ?: currentModelIndex?.type ?: "entity"
    // An explicit index wins over a path; a non-empty but unparsable index is an error and never
    // falls back to the path or the current model.
    if (explicitIndex.isNotEmpty()) {
        ModelIndex.parse(explicitIndex)?.let { return ClipSourceModelResolution(it) }
        parseClipSourceModelPath(explicitIndex, resolvedType)?.let {
            return ClipSourceModelResolution(it)
        }
        return ClipSourceModelResolution(
            modelIndex = null,
            error = "sourceModelIndex '$explicitIndex' 无效，预期 '[type]namespace:path' 或 'namespace:path'",
        )
    }
    if (explicitPath.isNotEmpty()) {
        return parseClipSourceModelPath(explicitPath, resolvedType)
            ?.let { ClipSourceModelResolution(it) }
            ?: ClipSourceModelResolution(
                modelIndex = null,
                error = "sourceModelPath '$explicitPath' 无效，预期 ResourceLocation，如 'minecraft:steve'",
            )
    }
    // With no explicit source, the current model is used; an error is reported only when it is
    // null.
    return ClipSourceModelResolution(
        modelIndex = currentModelIndex,
        error = if (currentModelIndex == null) "无法获取ModelIndex" else null,
    )
}

private fun parseClipSourceModelPath(path: String, type: String): ModelIndex? {
    // Parse failures become null so callers can report their own message.
    val location = runCatching { ResourceLocation.parse(path) }.getOrNull() ?: return null
    return ModelIndex(type, location)
}

internal fun computeExplicitSampleMoveDelta(
    previousTime: Float,
    currentTime: Float,
    maxLength: Float,
    loop: Loop,
): Float {
    // Non-finite times yield no movement rather than propagating NaN into root motion.
    if (!previousTime.isFinite() || !currentTime.isFinite()) return 0f
    // A near-zero or non-finite length cannot be wrapped, so the raw difference is returned
    // unclamped.
    if (!maxLength.isFinite() || maxLength <= 1.0E-6f) return currentTime - previousTime

    val length = maxLength
    val previous = previousTime.coerceIn(0f, length)
    val current = currentTime.coerceIn(0f, length)
    val rawDelta = current - previous
    // On a looping clip a jump over half the length is read as a wrap: length 2, previous 1.9,
    // current 0.1 gives raw -1.8, returned as +0.2.
    if (loop != Loop.TRUE || abs(rawDelta) <= length * 0.5f) return rawDelta

    return if (rawDelta > 0f) rawDelta - length else rawDelta + length
}

internal fun resolveRootMotionPreviousTimeFromAssetRange(
    range: AnimInstance.AssetTickRange?,
    currentTime: Float,
    maxLength: Float,
    loop: Loop,
    fallbackPreviousTime: Float,
): Float {
    if (range == null || !range.isValid) return fallbackPreviousTime
    // The recorded range is used only when it ends at the time being sampled, otherwise the
    // caller's fallback applies.
    if (!clipTimesNearlyEqual(range.currentTime, currentTime, maxLength, loop)) return fallbackPreviousTime
    return range.previousTime
}

private fun clipTimesNearlyEqual(a: Float, b: Float, length: Float, loop: Loop): Boolean {
    if (!a.isFinite() || !b.isFinite()) return false
    if (abs(a - b) <= 0.0001f) return true
    if (loop != Loop.TRUE || length <= 1.0E-6f) return false

    val wrappedA = normalizeTimeForCompare(a, length)
    val wrappedB = normalizeTimeForCompare(b, length)
    // After wrapping, values sitting on either side of the seam (near 0 and near length) also
    // count as equal.
    return abs(wrappedA - wrappedB) <= 0.0001f || abs(abs(wrappedA - wrappedB) - length) <= 0.0001f
}

private fun normalizeTimeForCompare(time: Float, length: Float): Float {
    val value = time % length
    // Kotlin's % keeps the sign of the dividend, so negatives are shifted into [0, length).
    return if (value < 0f) value + length else value
}
