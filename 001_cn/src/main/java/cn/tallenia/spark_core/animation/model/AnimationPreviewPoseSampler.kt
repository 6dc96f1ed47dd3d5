/*
 * Poses a model at a chosen time of one of its named animations for previewing, writing sampled
 * position, rotation and scale into each animated bone's pose. applySample finds the animation,
 * then reuses or builds a cached animation instance for that model and animation, and does nothing
 * when the clamped time equals the last time sampled. Each channel goes through sampleChannel,
 * which swaps exceptions and non-finite results for neutral values and logs each distinct failure
 * once. The cache holds a single model and sample in unsynchronized fields, and clear drops both.
 */
package cn.tallenia.spark_core.animation.model

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.anim.animInstance
import cn.tallenia.spark_core.animation.anim.origin.AnimIndex
import cn.tallenia.spark_core.animation.anim.origin.OAnimation
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.anim.origin.OBoneAnimation
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import java.util.concurrent.ConcurrentHashMap

object AnimationPreviewPoseSampler {
    /**
     * Holds the animation state for the cached model; sampleTime starts as NaN, which never
     * compares equal, so the first applySample always writes the pose.
     */
    private data class CachedSample(
        val animationName: String,
        val animation: OAnimation,
        val instance: AnimInstance,
        val animatedBones: List<String>,
        var sampleTime: Float = Float.NaN,
    )

    private val logger = SparkCore.logger("动画预览采样")
    // Keys of invalid samples that were already logged, so each is reported only once
    private val loggedInvalidSamples = ConcurrentHashMap.newKeySet<String>()
    /**
     * Compared by identity, so an equal but different model instance rebuilds the sample.
     */
    private var cachedModel: ModelInstance? = null
    private var cachedSample: CachedSample? = null

    fun clear() {
        cachedModel = null
        cachedSample = null
    }

    fun applySample(model: ModelInstance, animationName: String, timeSeconds: Float): Boolean {
        val animation = OAnimationSet.getOrEmpty(model.index).getAnimation(animationName) ?: return false
        // The upper bound is floored at zero because coerceIn throws when max is below min; for a
        // length of 2.5, a time of 3.1 becomes 2.5 and -1 becomes 0.
        val sampleTime = timeSeconds.coerceIn(0f, animation.animationLength.coerceAtLeast(0f))
        // Reuse needs the same model object, the same name and the same animation object, so a
        // reloaded animation set forces a rebuild.
        val sample = cachedSample?.takeIf { cachedModel === model && it.animationName == animationName && it.animation === animation }
            ?: run {
                // Returning false here leaves the previous cache untouched.
                val instance = animInstance(model.animatable, AnimIndex(model.index, animationName), false) ?: return false
                // Clears every bone first so bones moved by an earlier animation but missing from
                // this one fall back to the default pose.
                resetPose(model)
                CachedSample(
                    animationName = animationName,
                    animation = animation,
                    instance = instance,
                    animatedBones = model.origin.bones.keys.filter { it in animation.bones },
                ).also {
                    cachedModel = model
                    cachedSample = it
                }
            }
        // Same time as the last sample means the pose already shows it.
        if (sample.sampleTime == sampleTime) return true
        // Set before sampling because the keyframe getters below receive this instance.
        sample.instance.time = sampleTime
        sample.animatedBones.forEach { boneName ->
            val boneAnim = animation.bones.getValue(boneName)
            val keyAnimData = KeyAnimData(
                position = sampleChannel(model, animationName, boneName, "position", sampleTime, Vec3.ZERO, boneAnim) {
                    // A channel with no keyframes stays neutral: zero offset and rotation, and
                    // unit scale for the scale channel.
                    if (boneAnim.position.isEmpty()) Vec3.ZERO else boneAnim.getAnimPosAt(sampleTime, sample.instance).toVec3()
                },
                rotation = sampleChannel(model, animationName, boneName, "rotation", sampleTime, Vec3.ZERO, boneAnim) {
                    if (boneAnim.rotation.isEmpty()) Vec3.ZERO else boneAnim.getAnimRotAt(sampleTime, sample.instance).toVec3()
                },
                scale = sampleChannel(model, animationName, boneName, "scale", sampleTime, Vec3(1.0, 1.0, 1.0), boneAnim) {
                    if (boneAnim.scale.isEmpty()) Vec3(1.0, 1.0, 1.0) else boneAnim.getAnimScaleAt(sampleTime, sample.instance).toVec3()
                },
            )
            model.pose.getBonePoseOrCreateEmpty(boneName).apply {
                updateInternal(keyAnimData)
                setChanged()
            }
        }
        // Runs once after every bone is written, so the render state reflects the whole new pose.
        model.pose.snapRenderStateToCurrent()
        // Recorded only after all bones succeed, so an early exit leaves the next call free to
        // resample.
        sample.sampleTime = sampleTime
        return true
    }

    private fun resetPose(model: ModelInstance) {
        model.origin.bones.keys.forEach { boneName ->
            model.pose.getBonePoseOrCreateEmpty(boneName).apply {
                updateInternal(KeyAnimData())
                setChanged()
            }
        }
    }

    private fun Vector3f.toVec3(): Vec3 {
        return Vec3(x.toDouble(), y.toDouble(), z.toDouble())
    }

    private fun sampleChannel(
        model: ModelInstance,
        animationName: String,
        boneName: String,
        channel: String,
        sampleTime: Float,
        fallback: Vec3,
        keyframes: OBoneAnimation,
        sampler: () -> Vec3,
    ): Vec3 {
        // runCatching catches any Throwable, and the return inside getOrElse leaves sampleChannel
        // itself with the fallback.
        val sampled = runCatching(sampler).getOrElse { error ->
            logInvalidSample(
                model, animationName, boneName, channel, sampleTime, null, keyframes,
                "exception=${error::class.simpleName}: ${error.message.orEmpty()}"
            )
            return fallback
        }
        // One NaN or infinite axis rejects the whole vector.
        if (!sampled.isFinite()) {
            logInvalidSample(model, animationName, boneName, channel, sampleTime, sampled, keyframes, "non_finite")
            return fallback
        }
        return sampled
    }

    private fun Vec3.isFinite(): Boolean {
        return x.isFinite() && y.isFinite() && z.isFinite()
    }

    private fun logInvalidSample(
        model: ModelInstance,
        animationName: String,
        boneName: String,
        channel: String,
        sampleTime: Float,
        sampled: Vec3?,
        keyframes: OBoneAnimation,
        reason: String,
    ) {
        // The key leaves out time and sampled values, so repeats across frames log once; exception
        // messages sit inside reason, so different messages count as separate keys.
        val cacheKey = buildString {
            append(model.index).append('|')
            append(animationName).append('|')
            append(boneName).append('|')
            append(channel).append('|')
            append(reason)
        }
        // add returns false for a key already present, which suppresses the warning.
        if (!loggedInvalidSamples.add(cacheKey)) return
        logger.warn(
            "[AnimationPreviewSampleInvalid] model={} animation={} bone={} channel={} time={} reason={} sampled={} keyframes={}",
            model.index,
            animationName,
            boneName,
            channel,
            sampleTime,
            reason,
            sampled,
            describeChannel(keyframes, channel),
        )
    }

    /**
     * An unrecognized channel name yields an empty description.
     */
    private fun describeChannel(keyframes: OBoneAnimation, channel: String): String {
        val frames = when (channel) {
            "position" -> keyframes.position
            "rotation" -> keyframes.rotation
            "scale" -> keyframes.scale
            else -> emptyMap()
        }
        // Lists at most four keyframes and appends "..." when more exist.
        return frames.entries.joinToString(limit = 4, separator = ";", truncated = "...") { (time, frame) ->
            "$time pre=${frame.pre} post=${frame.post} mode=${frame.interpolation}"
        }
    }
}
