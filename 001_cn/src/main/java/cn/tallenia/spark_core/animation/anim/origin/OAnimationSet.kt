package cn.tallenia.spark_core.animation.anim.origin

import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.model.ModelIndex
import com.google.gson.JsonParser
import com.mojang.serialization.Codec
import com.mojang.serialization.JsonOps
import com.mojang.serialization.codecs.RecordCodecBuilder
import java.util.concurrent.ConcurrentHashMap

/**
 * The animations of one model, by name (the `animations` object of a `*.animation.json` file).
 */
data class OAnimationSet(
    val animations: LinkedHashMap<String, OAnimation> = linkedMapOf()
) {
    fun getAnimation(name: String): OAnimation? = animations[name]

    fun hasAnimation(name: String): Boolean = animations.containsKey(name)

    companion object {
        // A shared fallback returned by getOrEmpty. Its map is a mutable LinkedHashMap, so callers
        // must not add to it.
        @JvmStatic
        val EMPTY = OAnimationSet()

        // The animations field is required here, so a file without it fails to parse.
        @JvmStatic
        val CODEC: Codec<OAnimationSet> = RecordCodecBuilder.create { it.group(
            Codec.unboundedMap(Codec.STRING, OAnimation.CODEC).xmap({ LinkedHashMap(it) }, { it })
                .fieldOf("animations").forGetter(OAnimationSet::animations)
        ).apply(it, ::OAnimationSet) }

        /** The built-in humanoid sets, read from the classpath on first use. */
        internal val BUILTINS: Map<ModelIndex, OAnimationSet> = LinkedHashMap<ModelIndex, OAnimationSet>().also { origins ->
            DefaultHumanoidModel.builtinAnimationResources.forEach { (index, path) ->
                val text = OAnimationSet::class.java.classLoader.getResourceAsStream(path)
                    ?.use { String(it.readAllBytes(), Charsets.UTF_8) } ?: return@forEach
                // A resource missing from the classpath is skipped by the return above. A
                // malformed one throws here, which fails initialisation of the whole companion.
                origins[index] = parse(text)
            }
        }

        /**
         * The loaded animation sets by model: the built-in sets, and what the packages'
         * `animations` folders add (AnimationModule).
         */
        @JvmStatic
        val ORIGINS: MutableMap<ModelIndex, OAnimationSet> = ConcurrentHashMap(BUILTINS)

        // Throws when the text is not JSON or the codec rejects the data.
        @JvmStatic
        fun parse(json: String): OAnimationSet =
            CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).orThrow

        // An unknown model gets the shared empty set, never null.
        @JvmStatic
        fun getOrEmpty(index: ModelIndex): OAnimationSet = ORIGINS[index] ?: EMPTY

        /** The set of a model, or null when none is loaded. */
        @JvmStatic
        fun getLoaded(index: ModelIndex): OAnimationSet? = ORIGINS[index]
    }
}
