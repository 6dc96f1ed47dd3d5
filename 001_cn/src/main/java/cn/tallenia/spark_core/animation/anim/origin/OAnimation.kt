package cn.tallenia.spark_core.animation.anim.origin

import cn.tallenia.spark_core.animation.anim.sync.AnimSyncMarker
import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * One animation of a set (Bedrock animation format): its length in seconds, how it loops, the
 * keyframe tracks per bone, the sync markers, and the timeline of notify scripts by time.
 */
data class OAnimation(
    val animationLength: Float,
    val loop: Loop = Loop.ONCE,
    val bones: LinkedHashMap<String, OBoneAnimation> = linkedMapOf(),
    val syncMarkers: List<AnimSyncMarker> = emptyList(),
    val timeline: LinkedHashMap<String, String> = linkedMapOf(),
) {
    init {
        // Links each bone track back to this animation. copy() runs this again and relinks shared
        // tracks to the copy, and a track shared between animations keeps the last owner.
        bones.values.forEach { it.rootAnimation = this }
    }

    fun getBoneAnimation(boneName: String): OBoneAnimation? = bones[boneName]

    companion object {
        /**
         * Every field is optional: a missing length reads as 0, a missing loop as ONCE, and
         * missing maps as empty.
         */
        @JvmStatic
        val CODEC: Codec<OAnimation> = RecordCodecBuilder.create { it.group(
            Codec.FLOAT.optionalFieldOf("animation_length", 0f).forGetter(OAnimation::animationLength),
            Loop.CODEC.optionalFieldOf("loop", Loop.ONCE).forGetter(OAnimation::loop),
            Codec.unboundedMap(Codec.STRING, OBoneAnimation.CODEC).xmap({ LinkedHashMap(it) }, { it })
                .optionalFieldOf("bones", linkedMapOf()).forGetter(OAnimation::bones),
            AnimSyncMarker.LIST_CODEC.optionalFieldOf("sync_markers", emptyList()).forGetter(OAnimation::syncMarkers),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).xmap({ LinkedHashMap(it) }, { it })
                .optionalFieldOf("timeline", linkedMapOf()).forGetter(OAnimation::timeline)
        ).apply(it, ::OAnimation) }
    }
}
