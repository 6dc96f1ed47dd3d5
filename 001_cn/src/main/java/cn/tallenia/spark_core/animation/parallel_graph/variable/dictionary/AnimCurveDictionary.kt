/*
 * Offers animation curve names as a property dictionary. Curve names come from bone keys with the
 * "_curve." prefix. refresh scans every loaded animation set, stores the stripped names per
 * animation name and in one sorted list, then notifies DictionaryRegistry. The entries property
 * and getCurvesForAnimation refresh lazily while their cache is empty, and getCurvesForModel reads
 * one model's set directly without touching the cache.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary

import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.model.ModelIndex
import java.util.concurrent.ConcurrentHashMap

object AnimCurveDictionary : PropertyDictionary {

    private const val CURVE_PREFIX = "_curve."

    @Volatile
    private var cachedEntries: List<String> = emptyList()

    /**
     * Keyed by animation name alone, so two animation sets using the same name share one entry,
     * and the set scanned later wins.
     */
    private val curvesByAnimation = ConcurrentHashMap<String, Set<String>>()

    override val id: String get() = "AnimCurveDictionary"

    override val entries: List<String> get() {
        if (cachedEntries.isEmpty() && OAnimationSet.ORIGINS.isNotEmpty()) refresh()
        return cachedEntries
    }

    override fun refresh() {
        val allCurves = mutableSetOf<String>()
        // Clears first so animations that are gone, or no longer have curves, drop out.
        curvesByAnimation.clear()
        for ((_, animSet) in OAnimationSet.ORIGINS) {
            for ((animName, anim) in animSet.animations) {
                // A bone "_curve.blink" gives the curve "blink". Other bones are ignored.
                val curves = anim.bones.keys
                    .filter { it.startsWith(CURVE_PREFIX) }
                    .map { it.removePrefix(CURVE_PREFIX) }
                    .toSet()
                // Animations without curves get no map entry and add nothing to the list.
                if (curves.isNotEmpty()) {
                    curvesByAnimation[animName] = curves
                    allCurves.addAll(curves)
                }
            }
        }
        cachedEntries = allCurves.sorted()
        DictionaryRegistry.notifyUpdated(id)
    }

    fun getCurvesForAnimation(animName: String): Set<String> {
        if (curvesByAnimation.isEmpty() && OAnimationSet.ORIGINS.isNotEmpty()) refresh()
        // An unknown name, or one with no curves, gives an empty set.
        return curvesByAnimation[animName] ?: emptySet()
    }

    fun getCurvesForModel(modelIndex: ModelIndex): Set<String> {
        // An unloaded model gives an empty set.
        val animSet = OAnimationSet.ORIGINS[modelIndex] ?: return emptySet()
        return animSet.animations.values
            .flatMap { anim ->
                anim.bones.keys
                    .filter { it.startsWith(CURVE_PREFIX) }
                    .map { it.removePrefix(CURVE_PREFIX) }
            }
            .toSet()
    }
}
