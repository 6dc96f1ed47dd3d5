/*
 * Enumerates keyframe interpolation modes and computes the value between keyframe presentIndex and
 * the next one. lerp caps progress at 1, evaluates the current frame's post and the next frame's
 * pre against the AnimInstance, and returns the current value when presentIndex is the last frame.
 * Otherwise LINEAR goes to KeyframeInterpolation.linear and CATMULLROM to catmullRomSegment. The
 * companion holds a text codec and a network codec.
 */
package cn.tallenia.spark_core.animation.anim.origin

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.util.math.toVector3f
import com.mojang.serialization.Codec
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import org.joml.Vector3d
import org.joml.Vector3f
import kotlin.math.min

/**
 * 插值类型，目前只有线性 [LINEAR] （直接将起始值和目标值插值）和 CatmullRom [CATMULLROM] 。
 */
enum class InterpolationType {

    LINEAR,
    CATMULLROM

    ;

    fun lerp(progress: Float, keyFrames: LinkedHashMap<Float, OKeyFrame>, presentIndex: Int, anim: AnimInstance): Vector3f {
        var progress = progress
        // Only the upper bound is capped: 1.3 becomes 1, while a negative progress passes through.
        progress = min(progress, 1f)
        val keyFrameGroup = keyFrames.values.toList()

        val preCache = keyFrameGroup[presentIndex].post.eval(anim)
        // The min keeps the index in range, so on the last frame this reads the last frame itself.
        val postCache = keyFrameGroup[min(presentIndex + 1, keyFrameGroup.size - 1)].pre.eval(anim)
        if (presentIndex == keyFrameGroup.size - 1) return preCache

        return when (this) {
            // The linear result is rebuilt as a Vector3d and converted back so the branch returns
            // a Vector3f.
            LINEAR -> KeyframeInterpolation.linear(preCache, postCache, progress)
                .let { Vector3d(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }
                .toVector3f()
            // The whole frame list goes in so that the spline can reach frames beyond the current
            // pair, with the lambdas evaluating each frame against this instance.
            CATMULLROM -> KeyframeInterpolation.catmullRomSegment(
                keyFrames = keyFrameGroup,
                presentIndex = presentIndex,
                progress = progress,
                preValue = { keyframe -> keyframe.pre.eval(anim) },
                postValue = { keyframe -> keyframe.post.eval(anim) },
            )
        }
    }

    companion object {
        @JvmStatic
        val CODEC: Codec<InterpolationType> = Codec.STRING.xmap(
            { InterpolationType.valueOf(it.uppercase()) },
            { it.name.lowercase() }
        )

        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, InterpolationType> = object : StreamCodec<FriendlyByteBuf, InterpolationType> {
            override fun decode(buffer: FriendlyByteBuf): InterpolationType = buffer.readEnum(InterpolationType::class.java)
            override fun encode(
                buffer: FriendlyByteBuf,
                value: InterpolationType
            ) {
                buffer.writeEnum(value)
            }
        }
    }
}
