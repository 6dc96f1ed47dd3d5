/*
 * Builds debug summaries of an animation's root bone position track. summarize looks up the bone
 * "root", then "Root", sorts its position keyframes by time, and statically evaluates the post
 * values of the first and last keyframes. describe and hasMeaningfulRootDelta both depend on that
 * summary, and both fall back (to a "none" text or false) when there is no root track or it has no
 * keys.
 */
package cn.tallenia.spark_core.animation.anim.origin

import cn.tallenia.spark_core.animation.anim.sample.evalStatic
import org.joml.Vector3f
import java.util.Locale

object AnimationRootTrackDebug {

    data class Summary(
        val keyCount: Int,
        val startTime: Float,
        val endTime: Float,
        val start: Vector3f,
        val end: Vector3f,
        val delta: Vector3f,
    )

    fun summarize(animation: OAnimation): Summary? {
        val root = animation.bones["root"] ?: animation.bones["Root"] ?: return null
        if (root.position.isEmpty()) return null

        /**
         * Sorting by time makes first and last the earliest and latest keys whatever order the map
         * yields.
         */
        val entries = root.position.entries.sortedBy { it.key }
        val first = entries.first()
        val last = entries.last()
        /**
         * The copies give the summary its own vectors, and delta uses another copy because JOML's
         * sub changes its receiver.
         */
        val start = Vector3f(evalStatic(first.value.post))
        val end = Vector3f(evalStatic(last.value.post))

        return Summary(
            keyCount = entries.size,
            startTime = first.key,
            endTime = last.key,
            start = start,
            end = end,
            delta = Vector3f(end).sub(start),
        )
    }

    fun describe(animation: OAnimation): String {
        // Even without a root track the line still reports the animation length.
        val summary = summarize(animation) ?: return "root.position=none length=${animation.animationLength.format()}"
        return buildString {
            append("keys=")
            append(summary.keyCount)
            append(" time=")
            append(summary.startTime.format())
            append("..")
            append(summary.endTime.format())
            append(" start=")
            append(summary.start.format())
            append(" end=")
            append(summary.end.format())
            append(" delta=")
            append(summary.delta.format())
            append(" length=")
            append(animation.animationLength.format())
        }
    }

    fun hasMeaningfulRootDelta(animation: OAnimation): Boolean {
        val summary = summarize(animation) ?: return false
        // Any single axis moving more than 0.01 counts, so a delta of (0, 0.005, -0.02) is
        // meaningful because of z.
        return kotlin.math.abs(summary.delta.x) > 0.01f ||
            kotlin.math.abs(summary.delta.y) > 0.01f ||
            kotlin.math.abs(summary.delta.z) > 0.01f
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator, and trimming turns "1.5000" into "1.5" and
     * "2.0000" into "2".
     */
    private fun Float.format(): String = "%.4f".format(Locale.ROOT, this).trimEnd('0').trimEnd('.')

    private fun Vector3f.format(): String = "(${x.format()}, ${y.format()}, ${z.format()})"
}
