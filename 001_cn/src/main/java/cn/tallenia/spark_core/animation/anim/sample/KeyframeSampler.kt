package cn.tallenia.spark_core.animation.anim.sample

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.origin.InterpolationType
import cn.tallenia.spark_core.animation.anim.origin.KeyframeInterpolation
import cn.tallenia.spark_core.animation.anim.origin.OKeyFrame
import cn.tallenia.spark_core.js.molang.JSMolangValue
import cn.tallenia.spark_core.js.molang.Vector3js
import org.joml.Vector3f

/**
 * Turns keyframe values into numbers.
 */
fun interface KeyframeValueResolver {
    fun resolve(value: Vector3js): Vector3f
}

/**
 * Resolves keyframe values without an entity: numbers only; an expression counts as 0.
 */
class OfflineResolver : KeyframeValueResolver {
    override fun resolve(value: Vector3js): Vector3f = evalStatic(value)
}

/** The numeric value of a keyframe vector; expressions, which need an entity, count as 0. */
fun evalStatic(value: Vector3js): Vector3f = Vector3f(
    value.x.value.trim().toFloatOrNull() ?: 0f,
    value.y.value.trim().toFloatOrNull() ?: 0f,
    value.z.value.trim().toFloatOrNull() ?: 0f,
)

/**
 * Prefixes that mark a read of entity, variable or animation state. They match case-insensitively
 * at a word boundary, so "Q.anim_time" counts.
 */
private val ENTITY_REFERENCE = Regex("""\b(q|query|v|variable|c|context|t|temp|anim|gas|warp|ctx)\.""", RegexOption.IGNORE_CASE)

/** True when the expression reads nothing of an entity or animation (a number or pure maths). */
fun isEntityIndependent(expr: JSMolangValue): Boolean {
    val text = expr.value.trim()
    // A plain number returns early. Otherwise any matching prefix makes it entity-dependent, while
    // something like math.sin(1) stays independent.
    return text.toFloatOrNull() != null || !ENTITY_REFERENCE.containsMatchIn(text)
}

/**
 * Samples keyframe tracks: before the first key the track holds the first key's incoming value,
 * after the last the last key's outgoing value; between two keys the segment's
 * [InterpolationType] blends from the first key's post to the second key's pre value.
 */
object KeyframeSampler {

    /** Pixels to blocks. */
    fun applyPositionTransform(raw: Vector3f): Vector3f = Vector3f(raw).div(16f)

    /** Degrees to radians. */
    fun applyRotationTransform(raw: Vector3f): Vector3f = Vector3f(raw).mul(Math.PI.toFloat() / 180f)

    private data class Segment(val index: Int, val progress: Float)

    /** The keyframe the segment starts at and how far [time] is into it; null before the first key. */
    private fun locate(times: List<Float>, time: Float): Segment? {
        // Times must be ascending, which the track codec ensures, and there must be at least one
        // key.
        if (time < times[0]) return null
        // Scans from the end so the last key at or before time wins, including among keys with
        // equal times.
        for (i in times.indices.reversed()) {
            if (time >= times[i]) {
                // At or past the last key there is no next key, so progress is 0.
                if (i == times.size - 1) return Segment(i, 0f)
                val span = times[i + 1] - times[i]
                // Keys at 0.5 and 1.0 with time 0.75 give progress 0.5. Two keys at the same time
                // give 1, jumping to the later key's incoming value.
                return Segment(i, if (span > 0f) (time - times[i]) / span else 1f)
            }
        }
        return null
    }

    fun sample(keyframes: LinkedHashMap<Float, OKeyFrame>, time: Float, resolver: KeyframeValueResolver, default: Vector3f): Vector3f {
        // Only an empty track uses the default. A single key holds its value for all time.
        if (keyframes.isEmpty()) return default
        val times = keyframes.keys.toList()
        val frames = keyframes.values.toList()
        // Before the first key the track holds that key's incoming value.
        val segment = locate(times, time) ?: return resolver.resolve(frames[0].pre)
        val from = frames[segment.index]
        if (segment.index == frames.size - 1) return resolver.resolve(from.post)
        return when (from.interpolation) {
            InterpolationType.LINEAR ->
                KeyframeInterpolation.linear(resolver.resolve(from.post), resolver.resolve(frames[segment.index + 1].pre), segment.progress)
            InterpolationType.CATMULLROM -> KeyframeInterpolation.catmullRomSegment(
                frames, segment.index, segment.progress,
                preValue = { resolver.resolve(it.pre) },
                postValue = { resolver.resolve(it.post) },
            )
        }
    }

    /** Samples with the animation instance, so expressions read the playing entity. */
    fun sample(keyframes: LinkedHashMap<Float, OKeyFrame>, time: Float, anim: AnimInstance, default: Vector3f): Vector3f {
        if (keyframes.isEmpty()) return default
        val times = keyframes.keys.toList()
        // The interpolation type's own lerp receives the whole track and the instance, so
        // expressions can read the entity.
        val segment = locate(times, time) ?: return keyframes.values.first().pre.eval(anim)
        val from = keyframes.values.elementAt(segment.index)
        return from.interpolation.lerp(segment.progress, keyframes, segment.index, anim)
    }
}
