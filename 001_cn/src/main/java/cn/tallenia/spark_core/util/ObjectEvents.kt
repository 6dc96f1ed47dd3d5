package cn.tallenia.spark_core.util

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Weak keys: an object's listeners go once the object is collected. Keys match by equals/hashCode,
 * so equal objects share listeners.
 */
private val OBJECT_LISTENERS: MutableMap<Any, CopyOnWriteArrayList<(Any) -> Unit>> =
    Collections.synchronizedMap(WeakHashMap())

/**
 * Hands [event] to every listener registered on this object with [onEvent].
 */
fun Any.triggerEvent(event: Any) {
    // A copy-on-write list lets listeners subscribe or dispose during dispatch without breaking
    // the loop.
    OBJECT_LISTENERS[this]?.forEach { it(event) }
}

/**
 * Registers a listener for the events of type [type] triggered on this object.
 */
fun <E : Any> Any.onEvent(type: Class<E>, listener: (E) -> Unit): Subscription {
    // Events of other types are skipped. Subclasses of type are delivered.
    val wrapped: (Any) -> Unit = { event -> if (type.isInstance(event)) listener(type.cast(event)) }
    OBJECT_LISTENERS.getOrPut(this) { CopyOnWriteArrayList() }.add(wrapped)
    return Subscription { OBJECT_LISTENERS[this]?.remove(wrapped) }
}
