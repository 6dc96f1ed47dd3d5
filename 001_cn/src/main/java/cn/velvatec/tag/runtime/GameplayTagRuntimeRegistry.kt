package cn.velvatec.tag.runtime

import java.util.Collections
import java.util.WeakHashMap

/**
 * The runtime tag container of each owner (a player, an entity), held only while the owner lives.
 */
object GameplayTagRuntimeRegistry {
    /**
     * Weak keys let a container go once its owner is collected; owners are matched by their equals
     * and hashCode.
     */
    private val containers: MutableMap<Any, GameplayTagRuntimeContainer> = Collections.synchronizedMap(WeakHashMap())

    /**
     * Lock on the map itself, which is the wrapper's own lock, so the lookup and the put in
     * getOrPut happen as one step.
     */
    fun container(owner: Any): GameplayTagRuntimeContainer =
        synchronized(containers) { containers.getOrPut(owner) { GameplayTagRuntimeContainer() } }

    /**
     * Looks up only: unlike container, it never creates one, and a null owner gives null.
     */
    fun find(owner: Any?): GameplayTagRuntimeContainer? = owner?.let { containers[it] }

    /**
     * Removes every tag the source granted to the owner; returns the tags removed.
     */
    fun removeSource(owner: Any?, source: String): Set<String> = find(owner)?.removeSource(source).orEmpty()
}
