package cn.tallenia.spark_core.util

import java.util.concurrent.ConcurrentHashMap

/**
 * A small key-value store carried by an object (for example a damage source) for extra data.
 */
class BlackBoard {
    private val values = ConcurrentHashMap<String, Any>()

    operator fun get(key: String): Any? = values[key]

    operator fun set(key: String, value: Any?) {
        // ConcurrentHashMap rejects null values, so null removes the key. get then returns null
        // just as for a missing key.
        if (value == null) values.remove(key) else values[key] = value
    }

    fun contains(key: String): Boolean = values.containsKey(key)
}
