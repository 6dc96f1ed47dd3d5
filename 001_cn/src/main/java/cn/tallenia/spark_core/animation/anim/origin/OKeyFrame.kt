package cn.tallenia.spark_core.animation.anim.origin

import cn.tallenia.spark_core.js.molang.JSMolangValue
import cn.tallenia.spark_core.js.molang.Vector3js
import com.mojang.datafixers.util.Either
import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * A keyframe: the value reached coming in ([pre]) and the value left with ([post]); they differ
 * only where the track jumps. [interpolation] shapes the segment that starts here.
 */
class OKeyFrame(
    preValue: Vector3js,
    postValue: Vector3js,
    lerpMode: InterpolationType = InterpolationType.LINEAR,
) {
    val pre: Vector3js = preValue
    val post: Vector3js = postValue
    val interpolation: InterpolationType = lerpMode

    /**
     * A one-element vector fills all three axes, so [5] reads as [5, 5, 5]. An empty list throws
     * on decoding.
     */
    companion object {
        /** `[x, y, z]`, each a number or a Molang/JS expression. */
        @JvmStatic
        val VECTOR_CODEC: Codec<Vector3js> = JSMolangValue.CODEC.listOf().xmap(
            { list -> Vector3js(list[0], list.getOrElse(1) { list[0] }, list.getOrElse(2) { list[0] }) },
            { v -> listOf(v.x, v.y, v.z) }
        )

        /**
         * Both pre and post are required in the object form. An object missing either fails, and
         * so does the bare-vector alternative.
         */
        private val FULL_CODEC: Codec<OKeyFrame> = RecordCodecBuilder.create { it.group(
            VECTOR_CODEC.fieldOf("pre").forGetter(OKeyFrame::pre),
            VECTOR_CODEC.fieldOf("post").forGetter(OKeyFrame::post),
            InterpolationType.CODEC.optionalFieldOf("lerp_mode", InterpolationType.LINEAR).forGetter(OKeyFrame::interpolation)
        ).apply(it, ::OKeyFrame) }

        /** A bare vector (pre = post, linear) or a `{pre, post, lerp_mode}` object. */
        @JvmStatic
        val CODEC: Codec<OKeyFrame> = Codec.either(VECTOR_CODEC, FULL_CODEC).xmap(
            { either -> either.map({ OKeyFrame(it, it) }, { it }) },
            { frame ->
                if (frame.pre == frame.post && frame.interpolation == InterpolationType.LINEAR) Either.left(frame.pre)
                else Either.right(frame)
            }
        )
    }
}
