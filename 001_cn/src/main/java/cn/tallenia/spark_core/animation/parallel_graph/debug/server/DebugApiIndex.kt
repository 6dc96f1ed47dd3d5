/*
 * Builds the JSON bodies for the animation and model index routes from the global origin
 * registries. The results are memoized in a DebugApiCache, keyed by route path. Callers must call
 * invalidate after those registries change, or the old JSON keeps being served. freezeCache
 * switches to rebuilding on every call.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.model.origin.OModel
import com.google.gson.Gson

class DebugApiIndex(
    private val gson: Gson,
    private val cache: DebugApiCache = DebugApiCache(),
) {
    fun invalidate() {
        cache.invalidateAll()
    }

    fun freezeCache(enabled: Boolean) {
        cache.freeze(enabled)
    }

    fun animationsIndexJson(): String = cache.getOrPut("/api/animations") {
        // Sorting the entries by key string, and the animation names too, keeps the output in the
        // same order on every call, whatever order the maps iterate in.
        val models = OAnimationSet.ORIGINS.entries
            .sortedBy { it.key.toString() }
            .map { (modelIndex, animSet) ->
                mapOf(
                    "modelIndex" to modelIndex.toString(),
                    "modelType" to modelIndex.type,
                    "modelLocation" to modelIndex.location.toString(),
                    "animations" to animSet.animations.keys.toList().sorted(),
                )
            }
        gson.toJson(models)
    }

    fun modelsIndexJson(): String = cache.getOrPut("/api/models") {
        val models = OModel.ORIGINS.entries
            .sortedBy { it.key.toString() }
            .map { (modelIndex, model) ->
                mapOf(
                    "modelIndex" to modelIndex.toString(),
                    "modelType" to modelIndex.type,
                    "modelLocation" to modelIndex.location.toString(),
                    "boneCount" to model.bones.size,
                )
            }
        gson.toJson(models)
    }
}
