package cn.tallenia.spark_core.animation.anim.origin

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.sample.KeyframeSampler
import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import org.joml.Vector3f

/**
 * The keyframe tracks of one bone, keyed by time in seconds. Values are as written in the file
 * (pixels, degrees); the `getAnim*At` readers return them in model units (blocks, radians).
 */
class OBoneAnimation(
    val rotation: LinkedHashMap<Float, OKeyFrame> = linkedMapOf(),
    val position: LinkedHashMap<Float, OKeyFrame> = linkedMapOf(),
    val scale: LinkedHashMap<Float, OKeyFrame> = linkedMapOf(),
) {
    /** The animation these tracks belong to. */
    var rootAnimation: OAnimation? = null

    /**
     * Sampled in pixels, then divided by 16. An empty track stays at zero.
     */
    fun getAnimPosAt(time: Float, anim: AnimInstance): Vector3f =
        KeyframeSampler.applyPositionTransform(KeyframeSampler.sample(position, time, anim, Vector3f()))

    /**
     * Sampled in degrees, then converted to radians. An empty track gives zero rotation.
     */
    fun getAnimRotAt(time: Float, anim: AnimInstance): Vector3f =
        KeyframeSampler.applyRotationTransform(KeyframeSampler.sample(rotation, time, anim, Vector3f()))

    /**
     * Scale has no unit change, and an empty track gives 1 on every axis.
     */
    fun getAnimScaleAt(time: Float, anim: AnimInstance): Vector3f =
        KeyframeSampler.sample(scale, time, anim, Vector3f(1f))

    /**
     * Keys are sorted by time on reading because sampling walks the map in order. A key that is
     * not a number fails decoding. Writing always uses the map form, with keys printed as floats,
     * for example "0.0".
     */
    companion object {
        /**
         * A track is a map from time (a number written as a string) to keyframe, or a bare vector
         * that holds for the whole animation (read as one keyframe at time 0).
         */
        @JvmStatic
        val TRACK_CODEC: Codec<LinkedHashMap<Float, OKeyFrame>> = Codec.either(
            OKeyFrame.VECTOR_CODEC,
            Codec.unboundedMap(Codec.STRING, OKeyFrame.CODEC)
        ).xmap(
            { either ->
                either.map(
                    { v -> linkedMapOf(0f to OKeyFrame(v, v)) },
                    { map -> LinkedHashMap(map.entries.map { it.key.toFloat() to it.value }.sortedBy { it.first }.toMap()) }
                )
            },
            { track -> com.mojang.datafixers.util.Either.right(track.entries.associate { it.key.toString() to it.value }) }
        )

        // Each track is optional and empty when absent.
        @JvmStatic
        val CODEC: Codec<OBoneAnimation> = RecordCodecBuilder.create { it.group(
            TRACK_CODEC.optionalFieldOf("rotation", linkedMapOf()).forGetter(OBoneAnimation::rotation),
            TRACK_CODEC.optionalFieldOf("position", linkedMapOf()).forGetter(OBoneAnimation::position),
            TRACK_CODEC.optionalFieldOf("scale", linkedMapOf()).forGetter(OBoneAnimation::scale)
        ).apply(it, ::OBoneAnimation) }
    }
}
