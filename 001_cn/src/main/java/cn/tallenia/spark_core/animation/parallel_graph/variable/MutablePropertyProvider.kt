/*
 * Keeps an in-memory list of descriptors that callers add to or remove from at runtime, keyed by
 * path. getPropertyList returns a copy, so callers cannot change the internal list through it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

/**
 * 可在运行时注册属性描述的属性提供者基类。
 */
open class MutablePropertyProvider(
    override val providerId: String
) : PropertyProvider {

    private val _descriptors = mutableListOf<PropertyDescriptor>()

    override fun getPropertyList(): List<PropertyDescriptor> = _descriptors.toList()

    override fun get(name: String, context: Any?): Any? = null

    fun register(descriptor: PropertyDescriptor) {
        // Removing any entry with the same path first keeps paths unique. A replaced path moves to
        // the end of the list.
        _descriptors.removeAll { it.path == descriptor.path }
        _descriptors.add(descriptor)
    }

    fun unregister(path: String) {
        _descriptors.removeAll { it.path == path }
    }

    fun clear() {
        _descriptors.clear()
    }
}
